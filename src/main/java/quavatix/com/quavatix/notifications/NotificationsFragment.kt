/*
 * Lists the signed-in user's notifications and lets them clear all of them after a confirmation.
 * onViewCreated wires an empty shared list into the adapter, gives the singleton
 * UserNotificationService the user's token and this fragment as delegate, then calls loadData. The
 * service answers through allFetched, which refills that list in place and redraws the rows, or
 * through displayError. The activity's right navigation button becomes a Clear button that opens a
 * confirmation dialog, and only confirming it calls clearAll.
 */
package quavatix.com.quavatix.notifications

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseFragment
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.models.UserNotification
import quavatix.com.quavatix.services.UserNotificationService

import org.json.JSONArray
import org.json.JSONObject

class NotificationsFragment : BaseFragment(), AdapterView.OnItemClickListener {

    /**
     * One list instance is shared by this fragment and the adapter; getView and onItemClick index
     * it directly, so it must stay the same object the adapter holds.
     */
    var userNotifications: ArrayList<UserNotification> = ArrayList()
    /**
     * UserNotificationService is an object, so the token and delegate set here are shared app-wide
     * and replaced by whichever caller sets them last.
     */
    var service: UserNotificationService = UserNotificationService
    /**
     * Assigned in onViewCreated; allFetched dereferences it with !!.
     */
    var adapter: UserNotificationAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.notifications_fragment, container, false)
    }

    /**
     * The adapter, click listener, token and delegate are all set before loadData, so the first
     * response has both a list to fill and a route back here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val homeActivity: HomeActivity = activity as HomeActivity
        homeActivity.currentFragment = this
        // The button belongs to the activity layout, so its text, visibility and click listener
        // are overwritten each time this view is created.
        val confirmButton: Button = homeActivity.findViewById(R.id.rightNavButton)
        homeActivity.title = getString(R.string.notifications)
        confirmButton.text = getString(R.string.clear)
        confirmButton.visibility = View.VISIBLE
        confirmButton.setOnClickListener { clearUserNotifications() }
        // A fresh empty list each time the view is recreated, so the screen shows no rows until
        // the first fetch returns.
        userNotifications = ArrayList<UserNotification>()
        adapter = UserNotificationAdapter(this, context!!, userNotifications)
        view!!.findViewById<ListView>(R.id.userNotificationsListView).adapter = adapter
        view!!.findViewById<ListView>(R.id.userNotificationsListView).onItemClickListener = this
        // Requires a signed-in user; currentUser() returning null throws here.
        this.service.userToken = (activity as HomeActivity).currentUser()!!.access_token
        this.service.delegate = this
        loadData()
    }

    /**
     * Both refresh hooks simply refetch the whole list.
     */
    override fun refresh() {
        loadData()
    }

    override fun refreshList() {
        loadData()
    }

    /**
     * Only allFetched and displayError in this class stop the loading indicator started here.
     */
    fun loadData() {
        service.all(JSONObject())
        (activity as HomeActivity).startLoading()
    }

    override fun allFetched(response: JSONObject) {
        // The response can arrive after the user has left this screen.
        if (activity == null) return
        val homeActivity: HomeActivity = activity as HomeActivity
        homeActivity.stopLoading()
        // getJSONArray throws if the response has no "notifications" key.
        val notificationsArray: JSONArray = response.getJSONArray("notifications")
        // Cleared in place rather than replaced, keeping the adapter's reference valid: a list of
        // 3 answered with 2 items ends with exactly those 2.
        this.userNotifications.clear()
        // For an empty array the range 0..-1 is empty, leaving the list cleared.
        for (i in 0..notificationsArray.length() - 1) {
            val userNotificationJson: JSONObject = notificationsArray.getJSONObject(i)
            val notification: UserNotification = UserNotification(userNotificationJson)
            this.userNotifications.add(notification)
        }
        // Reassigns the same list; notifyDataSetChanged makes the ListView call getCount and
        // getView again.
        adapter!!.items = userNotifications
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Stored in each row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder(view: View?) {

        val userNotificationTitleView: TextView = view!!.findViewById(R.id.userNotificationTitleView) as TextView

    }

    class UserNotificationAdapter(private val fragment: NotificationsFragment, private var context: Context, var items : ArrayList<UserNotification>) : BaseAdapter() {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

            // Reads the fragment's list rather than items; both refer to the same instance after
            // allFetched.
            val notification: UserNotification = fragment.userNotifications.get(position)
            var notificationView: View? = convertView

            val holder : ViewHolder?

            if (convertView == null) {

                val inflater : LayoutInflater = fragment.layoutInflater
                // Passing the parent with attachToRoot false gives the row correct layout params
                // while letting the ListView attach it.
                notificationView = inflater.inflate(R.layout.user_notification_item, parent, false)
                holder = ViewHolder(notificationView)
                notificationView?.tag = holder

            } else {
                // A recycled row already carries the holder set in its tag when it was first
                // inflated.
                holder = notificationView?.tag as ViewHolder
            }

            holder.userNotificationTitleView.text = notification.message

            return notificationView

        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            // Row ids are just positions, so they change whenever the list is refilled.
            return position.toLong()
        }

        override fun getCount(): Int {
            return items.size
        }

    }

    override fun displayError(message: String) {
        super.displayError(message)
        // After the base handling, this stops when the fragment is no longer attached, because the
        // activity cast would fail.
        if (activity == null) return
        (activity as HomeActivity).displayError(message)
        (activity as HomeActivity).stopLoading()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The clicked position indexes the same list the adapter draws from.
        val notification: UserNotification = userNotifications.get(position)
        (activity as HomeActivity).showNotification(notification)
    }

    fun clearUserNotifications() {
        // The icon is wrapped with DrawableCompat so the primary-colour tint can be applied to it.
        val unwrappedDrawable = AppCompatResources.getDrawable(context!!, R.drawable.ic_white_transparent)!!
        val wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable)
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context!!, R.color.colorPrimary))
        AlertDialog.Builder(context)
                .setIcon(wrappedDrawable)
                .setTitle(getString(R.string.clear))
                .setMessage(getString(R.string.confirm_clear_notifications))
                .setPositiveButton(getString(android.R.string.yes), { dialog, whichButton ->
                    clearConfirmed()
                })
                .setNegativeButton(getString(android.R.string.cancel), null).create().show()
    }

    fun clearConfirmed() {
        (activity as HomeActivity).startLoading()
        // Sends the request with the token and delegate set in onViewCreated.
        this.service.clearAll()
    }


}
