/*
 * Shows the "More" menu inside HomeActivity as a list of five labels, each opening another
 * HomeActivity screen or a share chooser. onCreateView inflates the layout. onViewCreated then
 * sets the host's title, turns the activity's right nav button into a log-out action, and calls
 * loadData. loadData fills listItems, binds MoreListAdapter and registers this fragment as the
 * click listener. Clicks are routed by row position alone, so the order in loadData must match the
 * indices in onItemClick. The host must be a HomeActivity, or the casts throw ClassCastException.
 */
package quavatix.com.quavatix.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseFragment
import java.util.ArrayList

class MoreFragment : BaseFragment(), AdapterView.OnItemClickListener {

    /**
     * Replaced by a new list on every loadData call; the adapter holds a reference to that same
     * instance.
     */
    var listItems = ArrayList<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.more_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The nav button belongs to the activity's layout rather than this fragment, so it is
        // found through the activity.
        val activity = getActivity() as HomeActivity
        val rightNavButton = activity.findViewById<Button>(R.id.rightNavButton)
        rightNavButton.visibility = View.VISIBLE
        activity.setTitle(resources.getString(R.string.more))
        rightNavButton.text = resources.getString(R.string.log_out)
        rightNavButton.setOnClickListener { v -> activity.logOut() }
        // loadData looks up the ListView through requireView(), so it can only run once the view
        // exists, as it does here.
        loadData()
    }

    /**
     * Row order here sets the click mapping: position 0 is family through position 4 support.
     */
    fun loadData() {
        listItems = ArrayList()
        listItems.add(resources.getString(R.string.family))
        listItems.add(resources.getString(R.string.notifications))
        listItems.add(resources.getString(R.string.manage_calendars))
        listItems.add(resources.getString(R.string.refer_a_friend))
        listItems.add(resources.getString(R.string.supoprt))
        // getActivity()!! throws if the fragment is not attached.
        val adapter = MoreListAdapter(this, getActivity()!!, listItems)
        requireView().findViewById<ListView>(R.id.moreListView).adapter = adapter
        requireView().findViewById<ListView>(R.id.moreListView).onItemClickListener = this
    }

    class MoreListAdapter(fragment: MoreFragment, context: Context, itemsList: ArrayList<String>) : BaseAdapter() {
        var items: ArrayList<String> = ArrayList()
        private val fragment: MoreFragment
        private val context: Context

        init {
            items = itemsList
            this.fragment = fragment
            this.context = context
        }


        /**
         * A recycled row already carries its ViewHolder in its tag, so only new rows are inflated
         * and searched; rebinding just replaces the label text.
         */
        override fun getView(position: Int, moreItem: View?, parent: ViewGroup?): View? {
            val item = items.get(position)
            var holder: ViewHolder
            var more = moreItem
            if (more == null) {
                // Passing parent with false gives the row correct layout params without attaching
                // it, because ListView attaches rows itself.
                more = fragment.layoutInflater.inflate(R.layout.more_list_item, parent, false)
                holder = ViewHolder(more)
                more.tag = holder
            } else {
                // Every row this adapter inflates gets its tag set above, so any recycled row it
                // receives holds a MoreFragment.ViewHolder.
                holder = more.tag as MoreFragment.ViewHolder
            }
            Log.i("ITEM", item)
            holder.moreItemName.text = item

            return more
        }

        override fun getItem(position: Int): Any {
            return items.get(position)
        }

        /**
         * The list has no other identity, so position doubles as the row id.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return items.size
        }

    }

    private class ViewHolder constructor(view: View?) {
        /**
         * The !! throws if the row layout has no moreItemName view.
         */
        val moreItemName: TextView = view?.findViewById<TextView>(R.id.moreItemName)!!
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // For example, tapping the third row (position 2) opens manage calendars; positions
        // outside 0 to 4 do nothing.
        when (position) {
            0 -> displayFamily()
            1 -> displayNotifications()
            2 -> displayManageCalendars()
            3 -> displayReferral()
            4 -> displaySupport()
        }
    }

    fun displayFamily() {
        (getActivity() as HomeActivity).showFamily(false)
    }

    fun displayNotifications() {
        (getActivity() as HomeActivity).displayNotifications()
    }

    fun displayManageCalendars() {
        (getActivity() as HomeActivity).displayManageCalendars()
    }

    /**
     * Shares the referral text as plain text, and the chooser titled with the refer-a-friend label
     * lets the user pick the target app each time.
     */
    fun displayReferral() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.refer_a_friend_text))
        startActivity(Intent.createChooser(intent, resources.getString(R.string.refer_a_friend)))
    }

    fun displaySupport() {
        (getActivity() as HomeActivity).displaySupport()
    }

}
