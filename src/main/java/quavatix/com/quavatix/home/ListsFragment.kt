/*
 * Shows the signed-in user's lists in a ListView and lets the user open, add or delete them, with
 * the host activity cast to HomeActivity throughout. onViewCreated sets the activity's title and
 * nav button, gives the shared UserListService the user's token and makes this fragment its
 * delegate, binds an adapter to an empty list, then calls loadData. allFetched rebuilds userLists
 * from a response's "lists" array and pushes it to the adapter through reloadAdapter. Row delete
 * buttons call deleteItem, which requests deletion and drops the row locally at once.
 */
package quavatix.com.quavatix.home

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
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
import quavatix.com.quavatix.models.UserList
import quavatix.com.quavatix.services.UserListService
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as its own item-click listener so reloadAdapter can register the fragment on the list view.
 */
class ListsFragment : BaseFragment(), AdapterView.OnItemClickListener {
    /**
     * Replaced by a new instance on each fetch, so the adapter's items must be reassigned to
     * match, as reloadAdapter does.
     */
    var userLists = ArrayList<UserList>()


    var service: UserListService? = null
    var adapter: UserListAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.lists_fragment, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val homeActivity = activity as HomeActivity
        homeActivity.currentFragment = this

        val rightNavButton = homeActivity.findViewById<Button>(R.id.rightNavButton)
        homeActivity.setTitle(resources.getString(R.string.lists))
        rightNavButton.visibility = View.INVISIBLE

        // UserListService is used as a single shared object, so its token and delegate hold
        // whatever was set last; refresh and deleteItem set the delegate again for that reason.
        service = UserListService
        service!!.userToken = homeActivity.currentUser()!!.access_token
        service!!.delegate = this

        // The adapter starts on this same list instance, so rows and userLists stay in step until
        // allFetched replaces the list.
        userLists = ArrayList()
        adapter = UserListAdapter(this, requireContext(), userLists)
        val listView = requireView().findViewById<ListView>(R.id.userListsListView)
        listView.adapter = adapter

        val addButton = requireView().findViewById<Button>(R.id.addListButton)
        addButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                val homeActivity = activity as HomeActivity
                homeActivity.addList()
            }
        })

        loadData()
    }


    override fun refresh() {
        service!!.delegate = this
        loadData()
    }


    fun loadData() {
        val homeActivity = activity as HomeActivity
        // The loading indicator started here is stopped in allFetched.
        homeActivity.startLoading()

        // An empty JSON object is the request body passed to all.
        val json = JSONObject()

        service!!.all(json)
    }


    override fun allFetched(response: JSONObject) {
        try {
            // The cast is guarded so a reply arriving when no activity is attached still gets
            // parsed.
            val homeActivity = activity as HomeActivity
            homeActivity.stopLoading()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        userLists = ArrayList<UserList>()
        // A response without a "lists" array throws here and leaves the current rows unchanged.
        val jsonLists = response.get("lists") as JSONArray
        for (k in 0 until jsonLists.length()) {
            val objectJSON = jsonLists.getJSONObject(k)
            val itemObject = UserList(objectJSON)
            userLists.add(itemObject)
        }

        try {
            // Guarded because requireView throws when the fragment has no view.
            reloadAdapter()
        }catch(e: Exception) {
            e.printStackTrace()
        }


    }

    fun reloadAdapter() {
        adapter!!.items = userLists
        adapter!!.notifyDataSetChanged()

        val listView = requireView().findViewById<ListView>(R.id.userListsListView)
        listView.onItemClickListener = this
    }


    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        // Positions index userLists directly, which is valid because reloadAdapter makes the
        // adapter show this same list.
        val userList = userLists[position]
        (activity as HomeActivity).showList(userList)
    }


    fun deleteItem(userList: UserList) {
            service!!.delegate = this
            service!!.delete(userList)

            // Removal uses equals and takes the first match; the row vanishes without waiting for
            // the service.
            userLists.remove(userList)
            reloadAdapter()
    }




    class UserListAdapter(private val fragment: ListsFragment, private var context: Context, var items: ArrayList<UserList>): BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val userList = items[position]

            //VIEW HOLDER
            val view: View
            val holder: ViewHolder
            // A row is inflated only when no recycled view is offered; the badge colour and the
            // holder in the tag are set once per new row.
            if(convertView == null) {
                view = fragment.layoutInflater.inflate(R.layout.user_list_item, parent, false)
                holder = ViewHolder(view)

                val drawable = holder.uncheckedItemsView.background as GradientDrawable
                drawable.setColor(Color.parseColor("#f48727"))

                view.tag = holder
            }
            else {
                view = convertView
                holder = view.tag as ViewHolder
            }

            holder.userListTitleView.text = userList.title
            holder.uncheckedItemsView.text = userList.unchecked_count.toString()
            // A count of 0 or below hides the badge, while 3 shows "3".
            if(userList.unchecked_count < 1)
                holder.uncheckedItemsView.visibility = View.INVISIBLE
            else
                holder.uncheckedItemsView.visibility = View.VISIBLE

            // The listener is replaced on every bind so a recycled row deletes the list it
            // currently shows.
            holder.userListItemDeleteButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    fragment.deleteItem(userList)
                }

            })

            return view
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            // Ids are just positions, so they change when rows are removed.
            return position.toLong()
        }

        override fun getCount(): Int {
            return items.count()
        }
    }




    private class ViewHolder(view: View?) {
        /**
         * Each lookup throws if the row layout lacks that id.
         */
        val userListTitleView: TextView = view?.findViewById<TextView>(R.id.userListTitleView)!!
        var uncheckedItemsView: TextView = view?.findViewById<TextView>(R.id.uncheckedItemsView)!!
        var userListItemDeleteButton: Button = view?.findViewById<Button>(R.id.userListItemDeleteButton)!!
    }

}
