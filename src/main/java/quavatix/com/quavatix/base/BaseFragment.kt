/*
 * Base fragment that answers the same REST delegate callbacks as BaseActivity with empty defaults
 * and relies on its host activity for the user and logout. While hosted by HomeActivity, it hides
 * the second right navigation button and takes over the toolbar's click listener. Subclasses can
 * listen for a broadcast action through an inner receiver, which forwards to onReceiveBroadcast
 * and is unregistered on every pause.
 */
package quavatix.com.quavatix.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import quavatix.com.quavatix.R
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.models.CalendarItem
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.services.RestEntityServiceDelegate

import org.json.JSONObject

open class BaseFragment: Fragment(), RestEntityServiceDelegate{
    var calendarItem: CalendarItem? = null
    var fragmentBroadcastReceiver: FragmentBroadcastReceiver? = null

    override fun allFetched (response: JSONObject) {

    }

    open fun assignFamily (response: JSONObject) {}

    override fun entityCreated (response: JSONObject) {

    }

    override fun entityFound (response: JSONObject) {

    }

    override fun entityDeleted (response: JSONObject) {

    }

    override fun entityUpdated (response: JSONObject) {

    }

    override fun displayError(message: String) {

    }

    /**
     * Casts the host to BaseActivity, so this fragment must be hosted by one, and the same holds
     * for currentUser().
     */
    override fun logout() {
        (activity as BaseActivity).logOut()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity != null && activity is HomeActivity) {
            val rightButton2 = (activity as HomeActivity).findViewById<Button>(R.id.rightNavButton2)
            rightButton2.visibility = View.GONE

            // An empty listener replaces any earlier toolbar click handler, so toolbar taps do
            // nothing once this fragment's view is created.
            val searchToolbar = (activity!!.findViewById(R.id.homeToolbar) as Toolbar)
            searchToolbar.setOnClickListener {
            }
        }
    }

    fun currentUser() : User? {
        return (activity as BaseActivity).currentUser()
    }

    open fun onReceiveBroadcast(context: Context, intent: Intent) {

    }

    open fun refresh() {

    }

    /**
     * Builds a fresh receiver for the given action and registers it with the host activity.
     * Nothing is registered if the fragment has no activity.
     */
    fun registerReceiverFor(intentAction: String) {
        fragmentBroadcastReceiver = FragmentBroadcastReceiver()
        val intentFilter = IntentFilter(intentAction)
        activity?.registerReceiver(fragmentBroadcastReceiver, intentFilter)
    }

    open fun performSearch(query: String?) {
    }

    inner class FragmentBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onReceiveBroadcast(context, intent)
        }
    }

    /**
     * Receivers are dropped on every pause, so a subclass that needs broadcasts again after
     * resuming must call registerReceiverFor again.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver()
    }

    /**
     * Only unregisters when a receiver has been created by registerReceiverFor.
     */
    fun unregisterReceiver() {
        if (fragmentBroadcastReceiver != null) {
            activity?.unregisterReceiver(fragmentBroadcastReceiver)
        }
    }

    open fun refreshList() {}

    open fun softRefresh() {}


}
