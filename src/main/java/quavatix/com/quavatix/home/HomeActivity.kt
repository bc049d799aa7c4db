/*
 * Runs the signed-in home screen: five tab buttons swap screens into homeContainer, and other
 * screens are pushed on top of them there, so Back returns to the one before. Form screens are
 * started with FORM_REQUEST, and one that finishes with RESULT_OK makes the shown screen refresh.
 * The bottom sheet lists family members once the family answer has arrived. Picking a person
 * either creates a pending assignment or adds them to an item's participants. Before each call,
 * the shared service objects get their userToken and delegate set to this activity, so replies
 * come back through entityCreated, entityUpdated and entityFound. Notification data from the
 * launch intent or a later intent opens the matching conversation, list, event or accept/decline
 * dialog.
 */
package quavatix.com.quavatix.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentManager

import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseActivity
import quavatix.com.quavatix.base.BaseFragment
import quavatix.com.quavatix.conversations.ConversationFragment
import quavatix.com.quavatix.conversations.ConversationsFragment
import quavatix.com.quavatix.events.EventFormActivity
import quavatix.com.quavatix.families.InviteFamilyMembersActivity
import quavatix.com.quavatix.family.FamilyFragment
import quavatix.com.quavatix.family.FamilymemberForm
import quavatix.com.quavatix.lists.ListFormActivity
import quavatix.com.quavatix.models.Assignment
import quavatix.com.quavatix.models.CalendarData
import quavatix.com.quavatix.models.CalendarItem
import quavatix.com.quavatix.models.Conversation
import quavatix.com.quavatix.models.FamilyMember
import quavatix.com.quavatix.models.NotificationDevice
import quavatix.com.quavatix.models.Person
import quavatix.com.quavatix.models.Task
import quavatix.com.quavatix.models.UserList
import quavatix.com.quavatix.models.UserNotification
import quavatix.com.quavatix.notifications.NotificationsFragment
import quavatix.com.quavatix.services.AssignmentService
import quavatix.com.quavatix.services.CalendarItemService
import quavatix.com.quavatix.services.CalendarService
import quavatix.com.quavatix.services.NotificationDeviceService
import quavatix.com.quavatix.services.VolleyService
import quavatix.com.quavatix.tasks.TaskFormActivity
import quavatix.com.quavatix.viewhelpers.ParticipantsComponent
import quavatix.com.quavatix.viewhelpers.ParticipantsComponentDelegate

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.iid.FirebaseInstanceId
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.tuyenmonkey.mkloader.MKLoader

import java.util.Date

import net.hockeyapp.android.CrashManager

import org.json.JSONObject

/**
 * The home screen: hosts the calendar, tasks, lists, messages and more tabs and the screens opened
 * from them in homeContainer, the assignment bottom sheet and the push and Pusher connections.
 */
class HomeActivity : BaseActivity(), ParticipantsComponentDelegate {
    /**
     * Every form started from here uses FORM_REQUEST, so onActivityResult cannot tell which form
     * finished and refreshes the shown screen in every case.
     */
    val FORM_REQUEST = 1
    val CALENDAR_PERMISSION_REQUEST = 2
    val PUSHER_KEY = "PUSHER_APP_KEY"

    /**
     * The sheet starts hidden. startAssignment expands it, and both personSelected and the email
     * button hide it again.
     */
    var assignSheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * Only one delegate is kept: each setAssignmentDelegate call replaces the last. It is told
     * only when a created reply holds an "assignment" key.
     */
    private var assignmentDelegate: AssignmentDispatchDelegate? = null
    // The item the bottom sheet works on: assigned in assignment mode, joined in participant mode
    private var sheetCalendarItem: CalendarItem? = null
    /**
     * When true, personSelected adds the person to sheetCalendarItem's participants instead of
     * assigning the item, and assignFamily leaves the selector as it is. startAssignment sets it
     * back to false.
     */
    private var participantSheetMode = false
    private var currentQuery: String? = null
    private var pusher: Pusher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashManager.register(this)
        setContentView(R.layout.home_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.homeToolbar))

        assignSheetBehavior = BottomSheetBehavior.from(findViewById<View>(R.id.assignSheet))
        // isHideable is set before the state, because a sheet only takes STATE_HIDDEN when it is
        // hideable.
        assignSheetBehavior!!.isHideable = true
        assignSheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
        // This needs sheetCalendarItem to be set beforehand; otherwise the !! throws. Both extras
        // go as strings, including the "true" flag, and the invite screen's result comes back as a
        // FORM_REQUEST.
        findViewById<Button>(R.id.assignByEmailButton).setOnClickListener {
            val intent = Intent(this, InviteFamilyMembersActivity::class.java)
            intent.putExtra("participantMode", "true")
            intent.putExtra("calendar_item_id", sheetCalendarItem!!.remote_id.toString())
            assignSheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
            startActivityForResult(intent, FORM_REQUEST)
        }

        // Each click builds a new fragment, so a tab opens fresh and does not restore its earlier
        // scroll or state.
        findViewById<Button>(R.id.calendarTab).setOnClickListener { showTab(CalendarFragment()) }
        findViewById<Button>(R.id.tasksTab).setOnClickListener { showTab(TasksFragment()) }
        findViewById<Button>(R.id.listsTab).setOnClickListener { showTab(ListsFragment()) }
        findViewById<Button>(R.id.messagesTab).setOnClickListener { showTab(ConversationsFragment()) }
        findViewById<Button>(R.id.moreTab).setOnClickListener { showTab(MoreFragment()) }

        showTab(CalendarFragment())
        // The family answer arrives later through entityFound. Until then, buildFamilySelector
        // does nothing.
        fetchFamily()
        registerDevice()
        // This handles a launch from a notification. If the activity is already running, the next
        // notification arrives through onNewIntent instead.
        showNotificationData(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showNotificationData(intent)
    }

    // ! Navigation -------------------------------------------------------------------------------*

    fun showTab(fragment: BaseFragment) {
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears every pushed screen, so a
        // tab is the bottom of the stack and Back from it leaves the activity.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.homeContainer, fragment).commit()
    }

    fun showFragment(fragment: BaseFragment) {
        // Unlike showTab, this pushes onto the back stack, so Back brings back the screen it
        // replaced.
        supportFragmentManager.beginTransaction().replace(R.id.homeContainer, fragment)
                .addToBackStack(null).commit()
    }

    fun addEvent(date: Date) {
        val intent = Intent(this, EventFormActivity::class.java)
        // The day is passed as epoch milliseconds under "date", which is how EventFormTest presets
        // a new event's start date.
        intent.putExtra("date", date.time)
        startActivityForResult(intent, FORM_REQUEST)
    }

    fun showCalendarItem(item: CalendarItem) {
        // Section title rows are headers in the calendar list and open nothing.
        if (item.isSectionTitle) return
        val intent = Intent(this, EventFormActivity::class.java)
        intent.putExtra("calendar_item_id", item.remote_id.toString())
        startActivityForResult(intent, FORM_REQUEST)
    }

    fun addTask() {
        startActivityForResult(Intent(this, TaskFormActivity::class.java), FORM_REQUEST)
    }

    fun editTask(task: Task) {
        val intent = Intent(this, TaskFormActivity::class.java)
        intent.putExtra("task_id", task.remote_id.toString())
        startActivityForResult(intent, FORM_REQUEST)
    }

    fun showTask(item: CalendarItem) {
        val fragment = TaskFragment()
        fragment.task = item
        showFragment(fragment)
    }

    fun addList() {
        startActivityForResult(Intent(this, ListFormActivity::class.java), FORM_REQUEST)
    }

    fun editList(list: UserList?) {
        val intent = Intent(this, ListFormActivity::class.java)
        intent.putExtra("user_list_id", list?.remote_id.toString())
        startActivityForResult(intent, FORM_REQUEST)
    }

    fun showList(list: UserList) {
        val fragment = ListFragment()
        fragment.userList = list
        showFragment(fragment)
    }

    fun showFamily(startConversation: Boolean) {
        val fragment = FamilyFragment()
        fragment.startConversation = startConversation
        showFragment(fragment)
    }

    fun addConversation() {
        showFamily(true)
    }

    fun showConversation(conversation: Conversation) {
        val fragment = ConversationFragment()
        fragment.conversation = conversation
        showFragment(fragment)
    }

    fun newFamilyMember() {
        startActivityForResult(Intent(this, FamilymemberForm::class.java), FORM_REQUEST)
    }

    fun showFamilyMember(member: FamilyMember) {
        val intent = Intent(this, FamilymemberForm::class.java)
        intent.putExtra("family_member_id", member.remote_id.toString())
        startActivityForResult(intent, FORM_REQUEST)
    }

    fun displayNotifications() {
        showFragment(NotificationsFragment())
    }

    fun displayManageCalendars() {
        showFragment(ManageCalendarsFragment())
    }

    fun displaySupport() {
        showFragment(SupportFragment())
    }

    fun showCalendarProviders() {
        showFragment(CalendarProvidersFragment())
    }

    fun showWebPage(title: String, url: String) {
        val fragment = WebFragment()
        fragment.webPageTitle = title
        fragment.webPageUrl = url
        showFragment(fragment)
    }

    /**
     * A form that is cancelled, or that returns any result other than RESULT_OK, leaves the shown
     * screen untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FORM_REQUEST && resultCode == Activity.RESULT_OK) {
            currentFragment?.refresh()
        }
    }

    fun startLoading() {
        findViewById<MKLoader>(R.id.loadingView).visibility = View.VISIBLE
    }

    fun stopLoading() {
        // INVISIBLE hides the loader but keeps its space in the layout.
        findViewById<MKLoader>(R.id.loadingView).visibility = View.INVISIBLE
    }

    // ! Family and assignments -------------------------------------------------------------------*

    override fun entityFound(response: JSONObject) {
        // Only replies with a non-null "family" key are handled here; any other found entity is
        // ignored.
        if (!response.isNull("family")) {
            assignFamily(response)
        }
    }

    override fun assignFamily(response: JSONObject) {
        // The base class is run first, and then the sheet's selector and the shown screen are
        // given the answer.
        super.assignFamily(response)
        if (!participantSheetMode) {
            buildFamilySelector()
        }
        // A fragment already left (Back before the answer came) gets nothing
        if (currentFragment?.isAdded == true) {
            currentFragment!!.assignFamily(response)
        }
    }

    fun setAssignmentDelegate(delegate: AssignmentDispatchDelegate) {
        assignmentDelegate = delegate
    }

    fun setParticipantSheetMode(mode: Boolean) {
        participantSheetMode = mode
    }

    fun setCalendarItem(item: CalendarItem?) {
        sheetCalendarItem = item
    }

    fun startAssignment(item: CalendarItem) {
        // The item and the mode are set before the selector is built, because personSelected reads
        // both when a member is tapped.
        sheetCalendarItem = item
        participantSheetMode = false
        buildFamilySelector()
        // Nothing in this file makes the email button visible again.
        findViewById<Button>(R.id.assignByEmailButton).visibility = View.INVISIBLE
        assignSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun buildFamilySelector() {
        // This does nothing until the family has loaded. The !! expects the loaded family to hold
        // a members list.
        if (family != null) {
            buildParticipantsSelector(family!!.family_members!!)
        }
    }

    fun buildParticipantsSelector(people: List<Person>) {
        // Each call builds a new component with this activity as its delegate, so a tap on a
        // member ends in personSelected. The members are shown as named buttons in
        // assignFamilyContainer.
        val component = ParticipantsComponent()
        component.asButtons = true
        component.containerWithName = true
        component.delegate = this
        component.buildParticipantsRowInContainer(this, people, findViewById<LinearLayout>(R.id.assignFamilyContainer))
    }

    /**
     * In participant mode the person joins the item's participants; otherwise the item is
     * assigned to them.
     */
    override fun personSelected(person: Person) {
        // The loader shown here is stopped by entityCreated or entityUpdated when the service
        // replies.
        assignSheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
        startLoading()
        if (participantSheetMode) {
            // The person's userId is converted to an Int and appended to member_ids. The whole
            // item is then sent as an update, whose reply lands in entityUpdated and refreshes the
            // screen.
            sheetCalendarItem!!.member_ids += person.userId.toInt()
            CalendarItemService.userToken = currentUser()!!.access_token
            CalendarItemService.delegate = this
            CalendarItemService.update(sheetCalendarItem!!)
        } else {
            // The assignment links the sheet's item, as a "CalendarItem", to the person with
            // status "pending". Its created reply, keyed "assignment", reaches the assignment
            // delegate.
            val assignment = Assignment()
            assignment.assignable_id = sheetCalendarItem!!.remote_id
            assignment.assignable_type = "CalendarItem"
            assignment.assignee_id = person.userId.toInt()
            assignment.status = "pending"
            AssignmentService.userToken = currentUser()!!.access_token
            AssignmentService.delegate = this
            AssignmentService.create(assignment)
        }
    }

    override fun entityCreated(response: JSONObject) {
        // Replies are told apart by key: "assignment" tells the delegate, and "calendar" shows the
        // sync-started message. Any other created reply only stops the loader.
        stopLoading()
        if (response.has("assignment")) {
            assignmentDelegate?.assignmentDispatched()
        } else if (response.has("calendar")) {
            displaySuccess(getString(R.string.calendar_sync_started), getString(R.string.calendar_sync_contents))
        }
    }

    override fun entityUpdated(response: JSONObject) {
        stopLoading()
        currentFragment?.refresh()
    }

    // ! Search -----------------------------------------------------------------------------------*

    fun startSearch() {
        // Search stores the typed text and hands it to the shown screen. Cancel closes the dialog
        // without doing either.
        val queryField = EditText(this)
        AlertDialog.Builder(this)
                .setTitle(R.string.search)
                .setView(queryField)
                .setPositiveButton(R.string.search) { _, _ ->
                    setCurrentQuery(queryField.text.toString())
                    currentFragment?.performSearch(queryField.text.toString())
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    fun setCurrentQuery(query: String?) {
        currentQuery = query
    }

    // ! Messages and notifications ---------------------------------------------------------------*

    /**
     * One connection for every conversation, to the server's host (VolleyService.basePath) and,
     * where that names a port, the port after it.
     */
    fun getPusher(): Pusher? {
        // The connection is created and connected on the first call, reused by later calls, and
        // closed in onDestroy. For example, a base path on port 3000 sets both websocket ports to
        // 3001. When the path has no port, Uri.port is -1 and Pusher's default ports stay.
        if (pusher == null) {
            val server = Uri.parse(VolleyService().basePath)
            val options = PusherOptions()
            options.setHost(server.host)
            // Encryption is chosen only for the "https" scheme.
            options.setEncrypted(server.scheme == "https")
            if (server.port != -1) {
                options.setWsPort(server.port + 1)
                options.setWssPort(server.port + 1)
            }
            pusher = Pusher(PUSHER_KEY, options)
            pusher!!.connect()
        }
        return pusher
    }

    override fun onDestroy() {
        // The connection is closed only if getPusher ever created one, and this happens before the
        // base class tears the activity down.
        pusher?.disconnect()
        super.onDestroy()
    }

    fun showNotificationData(intent: Intent?) {
        // A missing extra returns quietly. Data that does not parse as JSON is printed and shows
        // nothing.
        val data = intent?.getStringExtra("notification_data") ?: return
        try {
            showNotification(UserNotification(JSONObject(data)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showNotification(notification: UserNotification) {
        // The checks run in order and the first match wins. For example, a notification with both
        // conversation_id and calendar_item_id opens the conversation.
        if (notification.conversation_id != null) {
            val fragment = ConversationFragment()
            fragment.conversationId = notification.conversation_id.toString()
            showFragment(fragment)
        } else if (notification.list_id != null) {
            val fragment = ListFragment()
            fragment.listId = notification.list_id
            showFragment(fragment)
        } else if (notification.status == "pending" && notification.assignment_id != null) {
            val item = CalendarItem()
            // assignable_id is used when present; otherwise calendar_item_id is used.
            item.remote_id = notification.assignable_id ?: notification.calendar_item_id
            // The token and delegate are set before the dialog opens, so a later Accept or Decline
            // tap sends with them and replies to this activity.
            CalendarItemService.userToken = currentUser()!!.access_token
            CalendarItemService.delegate = this
            AlertDialog.Builder(this)
                    .setTitle(R.string.notifications)
                    .setMessage(notification.message)
                    .setPositiveButton("Accept") { _, _ -> CalendarItemService.accept(item) }
                    .setNegativeButton("Decline") { _, _ -> CalendarItemService.decline(item) }
                    .show()
        } else if (notification.calendar_item_id != null) {
            // Only the id is filled in, which is all showCalendarItem passes on to the event form.
            val item = CalendarItem()
            item.remote_id = notification.calendar_item_id
            showCalendarItem(item)
        }
    }

    fun registerDevice() {
        try {
            // The token arrives asynchronously, and only a successful lookup registers the device.
            // An exception thrown while asking is printed, and no device is sent.
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { registerDevice(it.token) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun registerDevice(token: String) {
        val device = NotificationDevice()
        device.device_type = "android"
        device.token = token
        NotificationDeviceService.userToken = currentUser()!!.access_token
        NotificationDeviceService.delegate = this
        NotificationDeviceService.create(device)
    }

    // ! Phone calendars --------------------------------------------------------------------------*

    fun requestCalendarPermission() {
        // Only READ_CALENDAR is requested, so onRequestPermissionsResult checks just the first
        // result.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CALENDAR), CALENDAR_PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, which Android reports when the request is interrupted, counts as
        // not granted. The grant is passed on only if the shown screen is ManageCalendarsFragment.
        if (requestCode == CALENDAR_PERMISSION_REQUEST && grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            (currentFragment as? ManageCalendarsFragment)?.onPermissionGranted()
        }
    }

    /**
     * Sends the phone calendar's events to the server, which stores them as calendar items.
     */
    fun syncCalendarEvents(calendarPhone: ManageCalendarsFragment.CalendarPhone) {
        val calendarData = CalendarData()
        calendarData.account_email = calendarPhone.accountName
        calendarData.account_provider = calendarPhone.accountType
        calendarData.calendar_identifier = calendarPhone.id.toString()
        calendarData.calendar_title = calendarPhone.calendarDisplayName
        // The cursor below reads columns by index 0 to 5, so this order must stay in step with
        // those reads.
        val projection = arrayOf(CalendarContract.Events._ID, CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
                CalendarContract.Events.ALL_DAY, CalendarContract.Events.EVENT_LOCATION)
        // The calendar id is bound to the "?" placeholder, so only that calendar's events are
        // returned.
        val cursor = contentResolver.query(CalendarContract.Events.CONTENT_URI, projection,
                CalendarContract.Events.CALENDAR_ID + " = ?", arrayOf(calendarPhone.id.toString()), null)
        // A null cursor yields no events, and the empty CalendarData is still sent.
        while (cursor != null && cursor.moveToNext()) {
            val event = CalendarItem()
            event.ical_id = cursor.getString(0)
            event.title = cursor.getString(1)
            event.starts_at = Date(cursor.getLong(2))
            event.ends_at = Date(cursor.getLong(3))
            // ALL_DAY is stored as an integer; only 1 counts as all-day.
            event.all_day = cursor.getInt(4) == 1
            event.address = cursor.getString(5)
            event.type = "Event"
            calendarData.events.add(event)
        }
        cursor?.close()
        // A created reply holding "calendar" makes entityCreated show the sync-started message.
        CalendarService.userToken = currentUser()!!.access_token
        CalendarService.delegate = this
        CalendarService.sync(calendarData, applicationContext)
    }
}
