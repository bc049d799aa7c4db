/*
 * Runs a six-page onboarding pager. onCreate fills parallel arrays of subtitles, headings, image
 * names, button labels, action keys and "maybe later" flags, and buildFragments turns index i of
 * every array into one SignupFlowFragment for the pager. Page buttons lead to methods such as
 * newEventForm, which open a form for result, and onActivityResult advances with nextPage when
 * that form returns RESULT_OK. Moving past the last page marks the user's signup flow as done,
 * saves it and sends an update, and entityUpdated then opens HomeActivity and closes this screen.
 * Back steps to the previous page until the first.
 */
package quavatix.com.quavatix.loginsignup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseActivity
import quavatix.com.quavatix.events.EventFormActivity
import quavatix.com.quavatix.families.InviteFamilyMembersActivity
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.lists.ListFormActivity
import quavatix.com.quavatix.services.UserService
import quavatix.com.quavatix.tasks.TaskFormActivity
import net.hockeyapp.android.CrashManager
import org.json.JSONObject

class SignupFlowActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    /**
     * All six arrays are read by position in buildFragments, so each must have one entry per page
     * in the same order; titles sets the page count.
     */
    var titles: Array<String>? = null
    var topTitles: Array<String>? = null
    var buttonTitles: Array<String>? = null
    var buttonActions: Array<String>? = null
    var imageNames: Array<String>? = null
    var fragments: ArrayList<SignupFlowFragment>? = null
    var maybeLaterVisibility: Array<Boolean>? = null
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    val EVENT_FORM = 1
    val TASK_FORM = 2
    val LIST_FORM = 3
    var FAMILY_MEMBERS_FORM = 5


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashManager.register(this)

        this.setContentView(R.layout.signup_flow_activity)
        // Index 3, the assign page, is the only page whose "maybe later" button is hidden.
        this.maybeLaterVisibility = arrayOf(true, true, true, false, true, true)
        val welcomeMessage = resources.getString(R.string.welcome)
        val addTaskTitle = resources.getString(R.string.create_new_task)
        val addShoppingListTitle = resources.getString(R.string.create_new_shopping_list)
        val assignTitle = resources.getString(R.string.assign_events_tasks)
        val inviteTitle = resources.getString(R.string.invite_family_members)
        val stayUpToDate = resources.getString(R.string.stay_up_to_date)
        this.topTitles = arrayOf(welcomeMessage, addTaskTitle, addShoppingListTitle, assignTitle, inviteTitle, stayUpToDate)
        val addEventTitle = resources.getString(R.string.add_event_subtitle)
        val addTaskSubtitle = resources.getString(R.string.add_task_subtitle)
        val addShoppingListSubtitle = resources.getString(R.string.add_shopping_list_subtitle)
        val assignSubtitle = resources.getString(R.string.assign_subtitle)
        val inviteSubtitle = resources.getString(R.string.invite_family_subtitle)
        val reminderSubtitle = resources.getString(R.string.receive_reminders_subtitle)
        this.titles = arrayOf(addEventTitle, addTaskSubtitle, addShoppingListSubtitle, assignSubtitle, inviteSubtitle, reminderSubtitle)
        // Names rather than resource ids; each fragment receives one as its image value.
        this.imageNames = arrayOf("eventgfx", "taskgfx", "foodgfx", "assigngfx", "invitegfx", "notifygfx")
        val adEventButtonTitle = resources.getString(R.string.try_it_now)
        val addTaskButtonTitle = resources.getString(R.string.try_it_now)
        val addListButtonTitle = resources.getString(R.string.try_it_now)
        val assignButtonTitle = resources.getString(R.string.got_it)
        val inviteButtonTitle = resources.getString(R.string.invite_family)
        val allowNotificationsButtonTitle = resources.getString(R.string.allow_notifications)
        this.buttonTitles = arrayOf(adEventButtonTitle, addTaskButtonTitle, addListButtonTitle, assignButtonTitle, inviteButtonTitle, allowNotificationsButtonTitle)
        // Action keys in page order, one per fragment.
        this.buttonActions = arrayOf("new_event", "new_task", "new_list", "assign", "family", "notifications")
        this.fragments = buildFragments()

        val pager = this.findViewById<ViewPager>(R.id.signupFlowPager)
        pager.addOnPageChangeListener(this)
        // The pager adapter receives the same fragment list and titles, so page i shows
        // fragments[i].
        pager.adapter = SignupFlowPagerAdapter(this, supportFragmentManager, this.fragments!!, this.titles!!)
    }

    private fun buildFragments(): ArrayList<SignupFlowFragment> {
        var fragments = ArrayList<SignupFlowFragment>()
        // With six titles this builds pages 0 to 5.
        for(i in (0 until this.titles!!.size)) {
            val arguments = Bundle()
            arguments.putInt("position", i)
            // The index goes both into the arguments bundle as "position" and into the index
            // property.
            val fragment = Fragment.instantiate(this, SignupFlowFragment::class.java.name, arguments) as SignupFlowFragment
            fragment.title = this.titles!![i]
            fragment.topTitle = this.topTitles!![i]
            fragment.image = this.imageNames!![i]
            fragment.buttonTitle = this.buttonTitles!![i]
            fragment.buttonAction = this.buttonActions!![i]
            fragment.flowLaterButtonVisible = this.maybeLaterVisibility!![i]
            fragment.index = i
            fragments.add(fragment)
        }
        return fragments
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result, such as a cancelled form, leaves the pager on the current page.
        if (requestCode == EVENT_FORM) {
            if (resultCode == Activity.RESULT_OK) {
                nextPage()
            }
        } else if (requestCode == TASK_FORM) {
            if (resultCode == Activity.RESULT_OK) {
                nextPage()
            }
        } else if (requestCode == LIST_FORM) {
            if (resultCode == Activity.RESULT_OK) {
                nextPage()
            }
        } else if (requestCode == FAMILY_MEMBERS_FORM) {
            if (resultCode == Activity.RESULT_OK) {
                nextPage()
            }
        }
    }

    fun newEventForm() {
        this.startActivityForResult(Intent(this, EventFormActivity::class.java), EVENT_FORM)
    }

    fun newTaskForm() {
        this.startActivityForResult(Intent(this, TaskFormActivity::class.java), TASK_FORM)
    }

    fun newListForm() {
        this.startActivityForResult(Intent(this, ListFormActivity::class.java), TASK_FORM)
    }

    fun assignmentVideo() {
        this.nextPage()
    }

    fun newFamilyMember() {
        this.startActivityForResult(Intent(this, InviteFamilyMembersActivity::class.java), FAMILY_MEMBERS_FORM)
    }

    fun allowNoficications() {
        this.nextPage()
    }

    /**
     * The bound 5 is the last index of the six pages. From 4 it moves to 5, and from 5 it finishes
     * the flow through redirectHome.
     */
    fun nextPage() {
        val pager = this.findViewById<ViewPager>(R.id.signupFlowPager)
        val currentPosition = pager.currentItem
        if (currentPosition < 5) {
            pager.currentItem = currentPosition + 1
        } else if (currentPosition == 5) {
            this.redirectHome()
        }
    }

    /**
     * Returns false on the first page so onBackPressed can fall back to the default back
     * behaviour.
     */
    fun previousPage(): Boolean {
        val pager = this.findViewById<ViewPager>(R.id.signupFlowPager)
        val currentPosition = pager.currentItem
        if (currentPosition > 0) {
            pager.setCurrentItem(currentPosition - 1)
            return true
        }
        return false
    }

    /**
     * The flag is set and saved locally before the update is sent. Going home happens in
     * entityUpdated, not here.
     */
    fun redirectHome() {
        val user = currentUser()!!
        user.has_signup_flow = true
        user.save()
        UserService.delegate = this
        // The token comes from the current user again, just after the flag was saved.
        UserService.userToken = this.currentUser()!!.access_token
        UserService.update(user)
    }

    /**
     * Shows the step image for the current page, one-based: page 2 loads the drawable named
     * "step3". If no drawable has that name, getIdentifier returns 0.
     */
    fun showIndex() {
        val pager = this.findViewById<ViewPager>(R.id.signupFlowPager)
        val currentPosition = pager.currentItem
        val drawableName = "step${currentPosition + 1}"
        val drawableId = resources.getIdentifier(drawableName, "drawable", this.packageName)
        this.findViewById<ImageView>(R.id.flowStepImage).setImageResource(drawableId)
    }

    // Required calls for the OnPageChangeListener interface
    override fun onPageScrollStateChanged(state: Int) { }
    /**
     * Runs on every scroll frame, so the step image follows the pager while it moves, not only
     * once a page settles.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        this.showIndex()
    }
    override fun onPageSelected(position: Int) { }

    /**
     * Leaves the flow for the home screen and removes this activity from the back stack.
     */
    override fun entityUpdated(response: JSONObject) {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    /**
     * Back moves one page at a time. Only on page 0 does it close the activity.
     */
    override fun onBackPressed() {
        if (!this.previousPage()) {
            super.onBackPressed()
        }
    }
}
