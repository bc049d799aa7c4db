/*
 * Shows the support menu as a list of four labels, reusing MoreFragment's screen and row layouts
 * and its holder-based adapter pattern. onViewCreated sets the title, hides the activity's right
 * nav button, and calls loadData. loadData binds SupportListAdapter and registers this fragment as
 * the click listener. Clicks are routed by row position. The first two rows open a plain-text send
 * chooser with a fixed recipient and subject, and the last two ask HomeActivity to show a titled
 * web page. The host must be a HomeActivity for the casts to succeed.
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

class SupportFragment : BaseFragment(), AdapterView.OnItemClickListener {

    var listItems = ArrayList<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.more_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = getActivity() as HomeActivity
        val rightNavButton = activity.findViewById<Button>(R.id.rightNavButton)
        rightNavButton.visibility = View.VISIBLE
        activity.setTitle(resources.getString(R.string.supoprt))
        // This second assignment wins, so the button ends up INVISIBLE, which hides it but keeps
        // its space in the nav bar.
        rightNavButton.visibility = View.INVISIBLE
        loadData()
    }

    /**
     * Row order must match onItemClick: 0 customer support, 1 app feedback, 2 terms of service, 3
     * privacy policy.
     */
    fun loadData() {
        listItems = ArrayList()
        listItems.add(resources.getString(R.string.customer_support))
        listItems.add(resources.getString(R.string.app_feedback))
        listItems.add(resources.getString(R.string.terms_of_service))
        listItems.add(resources.getString(R.string.privacy_policy))
        val adapter = SupportListAdapter(this, getActivity()!!, listItems)
        // The id is shared with MoreFragment because both inflate the same more_fragment layout.
        requireView().findViewById<ListView>(R.id.moreListView).adapter = adapter
        requireView().findViewById<ListView>(R.id.moreListView).onItemClickListener = this
    }

    class SupportListAdapter(fragment: SupportFragment, context: Context, itemsList: ArrayList<String>) : BaseAdapter() {
        var items: ArrayList<String> = ArrayList()
        private val fragment: SupportFragment
        private val context: Context

        init {
            items = itemsList
            this.fragment = fragment
            this.context = context
        }


        override fun getView(position: Int, moreItem: View?, parent: ViewGroup?): View? {
            val item = items.get(position)
            var holder: ViewHolder
            var more = moreItem
            if (more == null) {
                more = fragment.layoutInflater.inflate(R.layout.more_list_item, parent, false)
                holder = ViewHolder(more)
                more.tag = holder
            } else {
                // Inside this class, ViewHolder resolves to SupportFragment's own ViewHolder, a
                // different type from MoreFragment's. Rows inflated here always carry it, so the
                // cast holds for any row this adapter recycles.
                holder = more.tag as ViewHolder
            }
            Log.i("ITEM", item)
            holder.moreItemName.text = item

            return more
        }

        override fun getItem(position: Int): Any {
            return items.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return items.size
        }

    }

    private class ViewHolder constructor(view: View?) {
        /**
         * The !! throws if more_list_item lacks a moreItemName view.
         */
        val moreItemName: TextView = view?.findViewById<TextView>(R.id.moreItemName)!!
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // For example, tapping the fourth row (position 3) opens the privacy policy; any other
        // position is ignored.
        when (position) {
            0 -> customerSupport()
            1 -> appFeedback()
            2 -> termsOfService()
            3 -> privacyPolicy()
        }
    }

    /**
     * ACTION_SEND with text/plain, pre-filled with a recipient array and a subject. Any app that
     * accepts plain-text sends may appear in the chooser, not only mail apps.
     */
    fun customerSupport() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@planner.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Android customer support")
        intent.putExtra(Intent.EXTRA_TEXT, "")
        startActivity(Intent.createChooser(intent, ""))
    }

    /**
     * Same send flow as customerSupport, with a different recipient and subject.
     */
    fun appFeedback() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@planner.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Android feedback")
        intent.putExtra(Intent.EXTRA_TEXT, "")
        startActivity(Intent.createChooser(intent, ""))
    }

    fun termsOfService() {
        // Navigation is delegated to HomeActivity.showWebPage, which takes the localized title and
        // a fixed address.
        var activity = getActivity() as HomeActivity
        var title = resources.getString(R.string.terms_of_service)
        activity.showWebPage(title, "http://www.planner.example/app-terms-of-service")
    }

    fun privacyPolicy() {
        // Same delegation as termsOfService, with the privacy policy title and address.
        var activity = getActivity() as HomeActivity
        var title = resources.getString(R.string.privacy_policy)
        activity.showWebPage(title, "https://www.planner.example/app-privacy-policy")
    }
}
