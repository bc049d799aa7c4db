/*
 * Collects up to three email addresses from the form, checks each against a regex, and sends them
 * as invitees. Without the "participantMode" extra they go to the current user's family via
 * FamilyService.update. With it, CalendarItemService first loads the calendar item, entityFound
 * puts the emails on it, and CalendarItemService.update saves it. Either update reports back to
 * entityUpdated, which ends the screen with RESULT_OK. Each service gets its token and delegate
 * just before the call, so the callbacks come back to this activity.
 */
package quavatix.com.quavatix.families

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseActivity
import quavatix.com.quavatix.models.CalendarItem
import quavatix.com.quavatix.models.Family
import quavatix.com.quavatix.services.CalendarItemService
import quavatix.com.quavatix.services.FamilyService

import java.util.regex.Pattern

import net.hockeyapp.android.CrashManager

import org.json.JSONObject

class InviteFamilyMembersActivity() : BaseActivity() {
    /**
     * validData rebuilds this list on each press, and entityFound reads it later, so it holds the
     * emails that passed the last check.
     */
    var familyMemberEmails = arrayListOf<String>()
    private var calendar_item_id: String? = null
    public val EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9+._%\\-+]{1,256}" +
                    "@" +
                    "[a-zA-Z0-9][a-zA-Z0-9-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9-]{0,25}" +
                    ")+"
    )

    override fun onCreate(bundle: Bundle?){
        super.onCreate(bundle)

        CrashManager.register(this)

        setContentView(R.layout.invite_family_members_activity)

        val myToolbar = findViewById<Toolbar>(R.id.inviteFamilyMembersFormToolBar)
        setSupportActionBar(myToolbar)
        title = resources.getString(R.string.invite_family)

        // Only the extra's presence counts; any non-null value switches to participant mode.
        if (intent.getStringExtra("participantMode") != null) {
            calendar_item_id = intent.getStringExtra("calendar_item_id")
            title = resources.getString(R.string.external_participants)
            findViewById<TextView>(R.id.inviteFamilyTitle).text = resources.getString(R.string.invite_by_email)
        }

        findViewById<Button>(R.id.saveFamilyMembersButton).setOnClickListener {
            if (intent.getStringExtra("participantMode") != null) {
                if (validData()) {
                    submitParticipants()
                }
            } else {
                if (validData()) {
                    submitFamilyMembers()
                }
            }
        }

    }

    fun validData(): Boolean {
        familyMemberEmails = arrayListOf<String>()

        // Only exactly empty fields are skipped; nothing is trimmed, so a field holding a space is
        // added and then fails the pattern.
        if (findViewById<EditText>(R.id.familyMember1).text.toString() != "") { familyMemberEmails.add(findViewById<EditText>(R.id.familyMember1).text.toString()) }
        if (findViewById<EditText>(R.id.familyMember2).text.toString() != "") { familyMemberEmails.add(findViewById<EditText>(R.id.familyMember2).text.toString()) }
        if (findViewById<EditText>(R.id.familyMember3).text.toString() != "") { familyMemberEmails.add(findViewById<EditText>(R.id.familyMember3).text.toString()) }

        if (familyMemberEmails.size > 0) {
            var errors: String = ""

            // Every bad address adds its own line, so one message lists them all.
            for(email in familyMemberEmails) {
                if (!checkEmail(email)) {
                    errors += email + " " + resources.getString(R.string.is_not_a_valid_email) + "\n"
                }
            }

            // If we get validation errors on the client, display the error message
            if(errors != "") {
                displayError(errors)
                return false
            } else {
                return true
            }
        } else {
            val errors = resources.getString(R.string.enter_at_least_one_email)
            displayError(errors)
            return false
        }
    }

    fun submitParticipants() {
        CalendarItemService.userToken = currentUser()!!.access_token
        CalendarItemService.delegate = this
        // calendar_item_id is only set in participant mode. A missing or non-numeric extra throws
        // here. The item is loaded first, so that the update keeps its participants and fields.
        CalendarItemService.find(calendar_item_id!!.toInt(), JSONObject())
    }

    /**
     * Called back after find. It needs a "calendar_item" object in the response; a missing key or
     * another type throws.
     */
    override fun entityFound(response: JSONObject) {
        var item: CalendarItem = CalendarItem(response.get("calendar_item") as JSONObject)
        // The entered emails replace the item's invitee list, and the rest of the loaded fields
        // are saved as they were.
        item.invitee_emails = familyMemberEmails
        CalendarItemService.update(item)
    }

    fun submitFamilyMembers() {
        val family = Family()
        // The family carries only its remote id and the invitees; currentUser() must not be null
        // here.
        family.remote_id = currentUser()!!.family_id
        family.invitee_emails = familyMemberEmails
        FamilyService.userToken = currentUser()!!.access_token
        FamilyService.delegate = this

        FamilyService.update(family)
    }

    public fun checkEmail(email: String): Boolean {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches()
    }

    /**
     * Both submit paths end here, with an empty result intent.
     */
    override fun entityUpdated(response: JSONObject) {
        val returnIntent = Intent()
        setResult(Activity.RESULT_OK,returnIntent)
        finish()
    }

    /**
     * Finishes without setting a result, so the caller gets RESULT_CANCELED.
     */
    override fun onBackPressed() {
        finish()
    }

}
