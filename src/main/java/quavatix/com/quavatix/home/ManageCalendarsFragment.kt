/*
 * Shows one list that combines the calendars found on the device with the calendar accounts
 * returned by CalendarAccountService, and lets the user turn syncing on or off for each row. When
 * the view is created, the fragment registers itself as the service's delegate with the current
 * user's token. If READ_CALENDAR is granted, it reads the device calendars into listItems and then
 * asks the service for the server accounts; otherwise it asks HomeActivity to request the
 * permission. The server response is merged into the same listItems that ManageCalendarsAdapter
 * wraps, so each change shows after notifyDataSetChanged. Each service call starts the activity's
 * loading indicator, and the response handlers stop it.
 */
package quavatix.com.quavatix.home

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseFragment
import quavatix.com.quavatix.models.CalendarAccount
import quavatix.com.quavatix.services.CalendarAccountService

import org.json.JSONObject

class ManageCalendarsFragment: BaseFragment(), AdapterView.OnItemClickListener {

    var calendarsAdapter: ManageCalendarsAdapter? = null
    /**
     * Shared by reference with the adapter. Device calendars come first, followed by server
     * accounts that match no Google calendar on the device.
     */
    var listItems: ArrayList<CalendarPhone> = ArrayList<CalendarPhone>()
    /**
     * Null until the first server response arrives.
     */
    var calendarAccounts: ArrayList<CalendarAccount>? = null
    var service: CalendarAccountService? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.manage_calendars_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = getActivity() as HomeActivity
        activity.currentFragment = this
        activity.setTitle(getString(R.string.manage_calendars))
        service = CalendarAccountService
        // Set before onPermissionGranted runs, so the fetch that follows already carries the
        // current user's token.
        service!!.userToken = activity.currentUser()!!.access_token
        service!!.delegate = this
        // Without the permission, only the request is made here, and nothing is loaded until
        // onPermissionGranted is called.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted()
        } else {
            activity.requestCalendarPermission()
        }
        setupViews()
    }

    /**
     * Device calendars are read before the server request so that allFetched has rows to match
     * accounts against.
     */
    fun onPermissionGranted() {
        fillPhoneCalendars()
        fetchCalendarAccounts()
    }

    fun setupViews() {
        val activity = getActivity() as HomeActivity
        val menuButton = activity.findViewById(R.id.rightNavButton) as Button
        menuButton.setVisibility(View.INVISIBLE)
        // The adapter keeps the same list instance it is given, so later edits to listItems need
        // only notifyDataSetChanged to appear.
        calendarsAdapter = ManageCalendarsAdapter(this, getActivity()!!, listItems)
        val calendarsListView = getView()!!.findViewById(R.id.manageCalendarsListView) as ListView
        calendarsListView.setAdapter(calendarsAdapter)
        calendarsListView.setOnItemClickListener(this)

        val addCalendarButton = getView()!!.findViewById(R.id.addCalendarButton) as Button
        addCalendarButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val activity = getActivity() as HomeActivity
                activity.showCalendarProviders()
            }
        })
    }

    fun fillPhoneCalendars() {
        // Cleared first, so a null cursor leaves the list empty rather than holding old rows.
        listItems.clear()
        val projection = arrayOf("_id", "account_name", "account_type", "calendar_displayName",
                "ownerAccount", "calendar_access_level")
        val calendarUri = Uri.parse("content://com.android.calendar/calendars")

        val cr = getActivity()!!.getContentResolver()
        val cursor = cr.query(calendarUri, projection, null, null, null) ?: return
        // Rows are read by counting from the first one. Indexes 0 to 5 follow the order of the
        // projection array, so changing that array means changing the getInt and getString indexes
        // as well.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst()
            var i = 0
            val count = cursor.getCount()
            while (i < count) {
                val id = cursor.getInt(0)
                // A column the calendar leaves empty reads as ""
                val accountName = cursor.getString(1) ?: ""
                val accountType = cursor.getString(2) ?: ""
                val calendarDisplayName = cursor.getString(3) ?: ""
                val ownerAccount = cursor.getString(4) ?: ""
                val accessLevel = cursor.getString(5) ?: ""
                val calendarPhone = CalendarPhone(id, accountName, accountType, calendarDisplayName,
                        ownerAccount, accessLevel)
                // Google calendars get the Google icon, and every other calendar keeps the default
                // ic_cellphone.
                if (calendarPhone.accountType.equals("com.google")) {
                    calendarPhone.iconResource = R.drawable.ic_google
                }
                if (isAcceptableCalendar(calendarPhone)) {
                    listItems.add(calendarPhone)
                }
                cursor.moveToNext()
                ++i
            }
        }
        cursor.close()
    }

    // Google calendars are only listed when they belong to the account itself
    fun isAcceptableCalendar(calendarPhone: CalendarPhone): Boolean {
        // Example: a calendar in account A owned by A is kept, while a calendar in account A owned
        // by B returns false. Calendars that are not Google calendars always pass.
        if (calendarPhone.accountType.equals("com.google")) {
            return calendarPhone.accountName.equals(calendarPhone.ownerAccount)
        }
        return true
    }

    fun fetchCalendarAccounts() {
        val activity = getActivity() as HomeActivity
        activity.startLoading()
        // The resulting account list is handled in allFetched.
        service!!.all(JSONObject())
    }

    fun disconnect(calendarAccount: CalendarAccount) {
        val activity = getActivity() as HomeActivity
        activity.startLoading()
        // Disconnecting is sent as a delete of the account, and entityDeleted stops the loading
        // indicator.
        service!!.delete(calendarAccount)
    }

    fun connect(calendarAccount: CalendarAccount) {
        val activity = getActivity() as HomeActivity
        activity.startLoading()
        service!!.connect(calendarAccount)
    }

    override fun allFetched(response: JSONObject) {
        // The response can arrive after the fragment has been detached, and in that case it is
        // dropped without touching any views.
        if (getActivity() == null) {
            return
        }
        val activity = getActivity() as HomeActivity
        activity.stopLoading()
        // The property is reset on each response.
        calendarAccounts = ArrayList<CalendarAccount>()
        val calendarAccountsJson = response.getJSONArray("calendar_accounts")
        // For an empty array the range 0..-1 is empty, so only the adapter refresh below runs.
        for (i in 0..calendarAccountsJson.length()-1) {
            val calendarAccountJson = calendarAccountsJson.getJSONObject(i)
            val calendarAccount = CalendarAccount(calendarAccountJson)
            this.calendarAccounts!!.add(calendarAccount)
            // Attach the account to a matching Google calendar on the phone, otherwise list it on its own
            var google_exists = false
            for (calendarPhone in listItems) {
                if (calendarPhone.accountType.equals("com.google")) {
                    if (calendarAccount.email.equals(calendarPhone.accountName)) {
                        calendarPhone.isSelected = calendarAccount.status.equals(
                                CalendarAccount.STATUS_CONNECTED)
                        calendarPhone.calendarAccount = calendarAccount
                        calendarPhone.iconResource = R.drawable.ic_google
                        google_exists = true
                        // Only the first matching Google row is linked to the account.
                        break
                    }
                }
            }
            if (google_exists == false) {
                // An account that matches no row becomes its own row. It uses remote_id as the id,
                // the provider as the account type, the email as the name, display name and owner,
                // and an empty access level, and it keeps the cellphone icon.
                var calendarPhone = CalendarPhone(calendarAccount.remote_id!!,
                        calendarAccount.email!!, calendarAccount.provider!!,
                        calendarAccount.email!!, calendarAccount.email!!, "")
                calendarPhone.isSelected = calendarAccount.status.equals(
                        CalendarAccount.STATUS_CONNECTED)
                calendarPhone.calendarAccount = calendarAccount
                listItems.add(calendarPhone)
            }
        }
        calendarsAdapter!!.notifyDataSetChanged()
    }

    override fun entityDeleted(response: JSONObject) {
        // The base handling runs even when the fragment is detached; only the loading stop is
        // skipped.
        super.entityDeleted(response)

        if (getActivity() == null) {
            return
        }
        val activity = getActivity() as HomeActivity
        activity.stopLoading()
    }

    override fun entityCreated(response: JSONObject) {
        super.entityCreated(response)
        if (getActivity() == null) {
            return
        }
        val activity = getActivity() as HomeActivity
        activity.stopLoading()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        // The position indexes listItems directly, because the adapter shows that same list in the
        // same order.
        val phone = listItems[position]
        syncCalendar(phone)
    }

    fun syncCalendar(calendarPhone: CalendarPhone) {
        // The flag is flipped and the list redrawn before any request is sent, so the row shows
        // its new state straight away.
        calendarPhone.isSelected = !calendarPhone.isSelected
        calendarsAdapter!!.notifyDataSetChanged()
        if (calendarPhone.isSelected) {
            val activity = getActivity() as HomeActivity
            activity.displaySuccess(getString(R.string.calendar_sync_started),
                    getString(R.string.calendar_sync_contents))
            // Rows with no linked server account are synced through HomeActivity, and linked rows
            // are connected through the service.
            if (calendarPhone.calendarAccount == null) {
                activity.syncCalendarEvents(calendarPhone)
            } else {
                connect(calendarPhone.calendarAccount!!)
            }
        } else {
            // Unchecking a row with no linked account only shows the stopped message, and no
            // request is sent.
            if (calendarPhone.calendarAccount != null) {
                disconnect(calendarPhone.calendarAccount!!)
            } else {
                val activity = getActivity() as HomeActivity
                activity.displaySuccess(getString(R.string.calendar_sync_stopped),
                        getString(R.string.calendar_sync_stopped_contents))
            }
        }
    }

    override fun displayError(message: String) {
        // After the base handling, and only while attached, the loading indicator is stopped and
        // the message is shown through the activity.
        super.displayError(message)
        if (getActivity() == null) {
            return
        }
        val activity = getActivity() as HomeActivity
        activity.stopLoading()
        activity.displayError(message)
    }

    /**
     * Holds the three child views of a row so that a recycled row can skip the findViewById
     * lookups. It is stored in the row view's tag.
     */
    private class ViewHolder(view: View?) {
        val calendarIcon: ImageView
        val calendarName: TextView
        val calendarItemCheckView: TextView

        init {
            this.calendarIcon = view!!.findViewById(R.id.calendarIcon) as ImageView
            this.calendarName = view.findViewById(R.id.calendarName) as TextView
            this.calendarItemCheckView = view.findViewById(R.id.calendarItemCheckView) as TextView
        }
    }

    class ManageCalendarsAdapter : BaseAdapter {
        private val fragment: ManageCalendarsFragment
        private val context: Context
        var items: ArrayList<CalendarPhone> = ArrayList<CalendarPhone>()

        constructor(fragment: ManageCalendarsFragment, context: Context,
                    itemsList : ArrayList<CalendarPhone>) : super() {
            this.fragment = fragment
            this.items = itemsList
            this.context = context
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val phone = items[position]
            val name = phone.calendarDisplayName

            var cellView: View
            var viewHolder: ViewHolder
            // A recycled convertView already carries the ViewHolder that was set in its tag when
            // it was inflated.
            if (convertView == null) {
                cellView = fragment.getLayoutInflater().inflate(R.layout.manage_calendars_item,
                        parent, false)
                viewHolder = ViewHolder(cellView)
                cellView.setTag(viewHolder)
            } else {
                cellView = convertView
                viewHolder = convertView.getTag() as ViewHolder
            }

            // Every bound property is set on each call, so a recycled row never keeps the icon or
            // check state of the item it showed before.
            viewHolder.calendarIcon.setImageResource(phone.iconResource)
            if (phone.isSelected) {
                viewHolder.calendarItemCheckView.setBackground(
                        ContextCompat.getDrawable(fragment.getActivity()!!, R.drawable.checkedicon))
            } else {
                viewHolder.calendarItemCheckView.setBackground(
                        ContextCompat.getDrawable(fragment.getActivity()!!,
                        R.drawable.uncheckedicon))
            }
            viewHolder.calendarName.setText(name)

            return cellView
        }

        override fun getItem(index: Int): Any {
            return items[index]
        }

        override fun getItemId(index: Int): Long {
            // The id is simply the position.
            return index.toLong()
        }

        override fun getCount(): Int {
            return items.size
        }
    }

    /**
     * One list row, coming either from a device calendar or from a server account. The constructor
     * values are fixed, while the linked account, icon and selection change during merging and
     * toggling.
     */
    class CalendarPhone(internal val id: Int, internal val accountName: String,
                        internal val accountType: String, internal val calendarDisplayName: String,
                        internal val ownerAccount: String, internal val accessLevel: String) {

        var calendarAccount: CalendarAccount? = null
        var iconResource: Int = R.drawable.ic_cellphone
        var isSelected: Boolean = false
    }
}
