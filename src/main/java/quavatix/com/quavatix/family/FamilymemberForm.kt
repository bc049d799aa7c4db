/*
 * Lets the user invite a family member by email, add one by name only, or edit a member whose id
 * comes in the launching intent. The activity sets itself as delegate on the shared
 * FamilyMemberService object, so every server result returns through the entityFound,
 * entityCreated, entityUpdated and displayError overrides. In edit mode, loadFamilyMember requests
 * the member, and entityFound rebuilds family_member and shows the matching fields. Saving checks
 * only the visible fields, copies them into family_member, then creates or updates depending on
 * its remote id; success returns RESULT_OK and closes the screen.
 */
package quavatix.com.quavatix.family

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseActivity
import quavatix.com.quavatix.models.FamilyMember
import quavatix.com.quavatix.services.FamilyMemberService

import com.tapadoo.alerter.Alerter
import com.tuyenmonkey.mkloader.MKLoader

import net.hockeyapp.android.CrashManager

import org.json.JSONObject

class FamilymemberForm : BaseActivity() {


    /**
     * The member being built or edited; it starts blank in onCreate and is replaced by the loaded
     * member in entityFound.
     */
    var family_member : FamilyMember? = null
    var  service: FamilyMemberService? = null

    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashManager.register(this)

        this.setContentView(R.layout.family_member_form_activity)

        val toolbar = findViewById<Toolbar>(R.id.familyMemberToolbar)
        setSupportActionBar(toolbar)
        title = resources.getString(R.string.invite_family)


        family_member = FamilyMember()
        // FamilyMemberService is a singleton object, so the token and delegate set below are
        // shared state on that one instance, and the last activity to set delegate receives its
        // callbacks.
        service = FamilyMemberService

        // The token must be in place before any find, create or update call; the !! means this
        // screen needs a logged-in user.
        service!!.userToken = currentUser()!!.access_token
        service!!.delegate = this

        var saveButton = findViewById<Button>(R.id.saveFamilyMemberButton)
        saveButton.setOnClickListener(object: View.OnClickListener {
           override fun onClick(view: View?) {
               saveFamilyMember()
            }

        })

        // A non-empty id switches the screen into edit mode; a missing or empty one means a new
        // member.
        val familyMemberID = intent.getStringExtra("family_member_id")

        // Editing an existing member: fields stay hidden until the member is loaded
        if ( familyMemberID != null && familyMemberID.toString() != "" ) {
            // Must be set before loadFamilyMember, which reads it, and it also turns on the save
            // guard in saveFamilyMember.
            family_member_id = familyMemberID.toString()
            loadFamilyMember()
            var firstNamefield = findViewById<EditText>(R.id.familyMemberFirstNameField)
            firstNamefield.visibility = View.INVISIBLE
            var lastNamefield = findViewById<EditText>(R.id.familyMemberLastNameField)
            lastNamefield.visibility = View.INVISIBLE
            var emailfield = findViewById<EditText>(R.id.familyMemberEmailField)
            emailfield.visibility = View.INVISIBLE

            var addWithoutEmailButton = findViewById<Button>(R.id.addWithoutEmail)
            // Edit mode hides the toggle, so a loaded member keeps the mode that
            // loadFamilyMemberData picks.
            addWithoutEmailButton.visibility = View.GONE
            var addWithoutEmailTip = findViewById<TextView>(R.id.addWithoutEmailTip)
            addWithoutEmailTip.visibility = View.GONE
            var inviteFamilyTip = findViewById<TextView>(R.id.inviteFamilyTip)
            inviteFamilyTip.visibility = View.GONE



        } else {
            // A new member starts in email-invite mode: only the email field shows, which is the
            // state the toggle below checks for.
            var firstNamefield = findViewById<EditText>(R.id.familyMemberFirstNameField)
            firstNamefield.visibility = View.GONE
            var lastNamefield = findViewById<EditText>(R.id.familyMemberLastNameField)
            lastNamefield.visibility = View.GONE
            var emailfield = findViewById<EditText>(R.id.familyMemberEmailField)
            emailfield.visibility = View.VISIBLE
        }

        // Toggles between inviting by email and adding a member by name only
        findViewById<Button>(R.id.addWithoutEmail).setOnClickListener(object :View.OnClickListener {

            override fun onClick(view : View) {
                var emailfield = findViewById<EditText>(R.id.familyMemberEmailField)
                

                // Email visibility alone decides the current mode, so each tap flips both the
                // fields and the button and tip texts.
                if ( emailfield.visibility == View.VISIBLE ) {

                    var firstNamefield = findViewById<EditText>(R.id.familyMemberFirstNameField)
                    firstNamefield.visibility = View.VISIBLE
                    var lastNamefield = findViewById<EditText>(R.id.familyMemberLastNameField)
                    lastNamefield.visibility = View.VISIBLE
                    emailfield = findViewById<EditText>(R.id.familyMemberEmailField)
                    emailfield.visibility = View.GONE
                    (findViewById<Button>(R.id.addWithoutEmail)).setText(getString(R.string.invite_by_email))
                    (findViewById<TextView>(R.id.addWithoutEmailTip)).setText(getString(R.string.add_with_email_tip))

                    
                } else {
                    var firstNamefield = findViewById<EditText>(R.id.familyMemberFirstNameField)
                    firstNamefield.visibility = View.GONE
                    var lastNamefield = findViewById<EditText>(R.id.familyMemberLastNameField)
                    lastNamefield.visibility = View.GONE
                    var emailfield = findViewById<EditText>(R.id.familyMemberEmailField)
                    emailfield.visibility = View.VISIBLE

                    (findViewById<Button>(R.id.addWithoutEmail)).setText(getString(R.string.add_without_email))
                    (findViewById<TextView>(R.id.addWithoutEmailTip)).setText(getString(R.string.add_without_email_tip))

                }

           }
        })



    }


    /**
     * Stays null for a new member; holds the intent's id string in edit mode.
     */
    var family_member_id: String? = null

    private fun loadFamilyMember() {

        // The id must be a decimal integer string, for example "42" becomes 42. The empty
        // JSONObject is passed as the call's extra parameters.
        service!!.find(family_member_id!!.toInt(), JSONObject())

    }


    fun validData(): Boolean {
        // Each failed check adds a newline and its message, so two failures give two lines, each
        // starting with a newline.
        var errorMessage = ""

        // Hidden fields are skipped, so the name fields are only required in name-only mode.
        if (findViewById<EditText>(R.id.familyMemberFirstNameField).text.toString() == "" && findViewById<EditText>(R.id.familyMemberFirstNameField).visibility == View.VISIBLE) {
            errorMessage = errorMessage + "\n" + resources.getString(R.string.enter_first_name)
        }

        if (findViewById<EditText>(R.id.familyMemberLastNameField).text.toString() == "" && findViewById<EditText>(R.id.familyMemberLastNameField).visibility == View.VISIBLE) {
            errorMessage += "\n" + resources.getString(R.string.enter_last_name)
        }




        // The email is checked against Android's built-in address pattern only while the email
        // field is shown.
        if ((findViewById<EditText>(R.id.familyMemberEmailField)).visibility == View.VISIBLE && !Patterns.EMAIL_ADDRESS.matcher((findViewById<EditText>(R.id.familyMemberEmailField)).text.toString()).matches()) {
            errorMessage = errorMessage + "\n" + resources.getString(R.string.enter_member_email)

        }

        // Any message means at least one check failed; all failures show together in one alert.
        if (!errorMessage.isEmpty()) {
            Alerter.create(this)
                    .setTitle(R.string.error_title)
                    .setText(errorMessage)
                    .setBackgroundColorRes(R.color.error)
                    .show()
            return false
        }
        return true
    }

    fun saveFamilyMember() {
        // A member opened for editing is saved only once it has loaded, never as a new blank one.
        if (family_member_id != null && family_member!!.remote_id == null) return
        if (validData()) {

           // Names are copied even in email mode, where those hidden fields may hold empty text or
           // the loaded values.
           family_member!!.first_name = findViewById<EditText>(R.id.familyMemberFirstNameField).text.toString()
           family_member!!.last_name = findViewById<EditText>(R.id.familyMemberLastNameField).text.toString()

           // A member added without an email, by name alone, is saved as a child
           if (findViewById<EditText>(R.id.familyMemberEmailField).visibility != View.VISIBLE ){
               family_member!!.is_child = true
           } else {
               // The email is set only in email mode.
               family_member!!.email = findViewById<EditText>(R.id.familyMemberEmailField).text.toString()

           }


            // The loader stays visible until one of the delegate callbacks below calls
            // stopLoading.
            startLoading()
            // In Kotlin a null remote_id turns into the string "null", so a member never saved
            // goes to create and a loaded one goes to update.
            if(family_member!!.remote_id.toString() == "null" ) {
                service!!.create(family_member!!)

            } else {
                service!!.update(family_member!!)

            }

        }
    }

    fun startLoading() {
        var loader = findViewById<MKLoader>(R.id.loadingView)
        loader.visibility = View.VISIBLE
    }

    fun stopLoading() {
        var loader = findViewById<MKLoader>(R.id.loadingView)
        loader.visibility = View.INVISIBLE
    }

    /**
     * Shows the message through the base class, then hides the loader so the form can be used
     * again.
     */
    override fun displayError(message: String) {
        super.displayError(message)
        stopLoading()
    }

    override fun entityFound(response: JSONObject) {
        stopLoading()
        var familymemberLoaded = false

        // The response holds either a family member or family data to assign
        try {
            // If the key is missing or not an object, the exception is swallowed and
            // familymemberLoaded stays false.
            var result = response.get("family_member") as JSONObject
            familymemberLoaded = true
        }catch (e: Exception){

        }
        if(familymemberLoaded) {
            // Replaces the blank member, carrying its remote_id, which lets saveFamilyMember go
            // past its guard and choose update.
            family_member = FamilyMember(response.get("family_member") as JSONObject)
            loadFamilyMemberData()

        } else {
            assignFamily(response)
        }


    }

    private fun loadFamilyMemberData() {
        (findViewById<EditText>(R.id.familyMemberFirstNameField)).setText(family_member!!.first_name)
        (findViewById<EditText>(R.id.familyMemberLastNameField)).setText(family_member!!.last_name)
        (findViewById<EditText>(R.id.familyMemberEmailField)).setText(family_member!!.email)

        // Shows the same field set that saveFamilyMember links to is_child: name fields for a
        // child, email otherwise. This reveals the fields hidden in onCreate.
        if(family_member!!.is_child) {
            findViewById<EditText>(R.id.familyMemberFirstNameField).visibility = View.VISIBLE
            findViewById<EditText>(R.id.familyMemberLastNameField).visibility = View.VISIBLE
            findViewById<EditText>(R.id.familyMemberEmailField).visibility = View.GONE

        } else {
            findViewById<EditText>(R.id.familyMemberFirstNameField).visibility = View.GONE
            findViewById<EditText>(R.id.familyMemberLastNameField).visibility = View.GONE
            findViewById<EditText>(R.id.familyMemberEmailField).visibility = View.VISIBLE


        }

    }

    /**
     * The caller only learns that the save worked; the returned intent has no extras.
     */
    override fun entityCreated(response: JSONObject) {
        stopLoading()
        var returnIntent = Intent()
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * Same result as a create, so the caller cannot tell a new member from an edited one.
     */
    override fun entityUpdated(response: JSONObject) {
        stopLoading()
        var returnIntent = Intent()
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }



}
