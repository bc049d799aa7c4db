/*
 * Shows the items of one user list in a ListView, lets the user toggle an item's checked state or
 * delete it, and syncs each change through ListItemService. In onViewCreated the fragment makes
 * itself the service delegate and attaches ListItemAdapter. If only listId is set, ListService
 * fetches the list first, and entityFound turns the result into userList before loadData runs.
 * allFetched rebuilds listItems, sorted so unfinished items come first. Clicks and deletions
 * change that same list in place, and entityUpdated reloads it. Either userList or listId must be
 * set before the view is created, because loadData dereferences userList.
 */
package quavatix.com.quavatix.home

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
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseFragment
import quavatix.com.quavatix.models.ListItem
import quavatix.com.quavatix.models.UserList
import quavatix.com.quavatix.services.ListItemService
import quavatix.com.quavatix.services.ListService
import org.json.JSONObject
import java.util.ArrayList

class ListFragment : BaseFragment(), AdapterView.OnItemClickListener {

    var listAdapter: ListItemAdapter? = null
    var listId: Int? = null
    var listItems: ArrayList<ListItem>? = null
    var userList: UserList? = null
    /**
     * This refers to ListItemService itself as a value. onViewCreated and loadData assign its
     * userToken and delegate so its callbacks come back to this fragment.
     */
    var service = ListItemService

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The list starts empty so the adapter in onViewCreated can be built before any data
        // arrives.
        listItems = ArrayList<ListItem>()

        return inflater.inflate(
            R.layout.list_fragment,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val homeActivity = activity as HomeActivity
        homeActivity.currentFragment = this

        val rightNavButton = homeActivity.findViewById<Button>(R.id.rightNavButton)
        rightNavButton.visibility = View.VISIBLE
        rightNavButton.text = resources.getString(R.string.edit)

        // This throws if the activity has no current user.
        service.userToken = homeActivity.currentUser()!!.access_token
        service.delegate = this
        listAdapter = ListItemAdapter(this, context!!, listItems!!)
        val listView = this.view!!.findViewById(R.id.listItemsListView) as ListView
        listView.adapter = listAdapter

        rightNavButton.setOnClickListener{
            editList()
        }

        // With a listId, the list is fetched first and entityFound later calls loadData. Without
        // one, userList must already be set or loadData throws.
        if(listId != null) {
            ListService.userToken = service.userToken
            ListService.delegate = this
            ListService.find(listId!!, JSONObject())
        }else{
            loadData()
        }

    }

    override fun refresh(){
        loadData()
    }

    override fun refreshList() {
        loadData()
    }


    /**
     * Loads data from server
     */
    fun loadData(){
        (activity as HomeActivity).title = userList!!.title
        (activity as HomeActivity).startLoading()
        val params = JSONObject()
        params.put("list_id", userList!!.remote_id)
        service.delegate = this
        service.all(params)
    }

    override fun entityFound(response: JSONObject) {
        super.entityFound(response)

        // Callbacks can arrive after the fragment is detached. Returning on a null activity avoids
        // a failing cast to HomeActivity.
        if (activity == null) return

        (activity as HomeActivity).stopLoading()

        val listData = response.getJSONObject("list")
        userList = UserList(listData)

        loadData()
    }

    override fun displayError(message: String) {
        super.displayError(message)

        if (activity == null) return

        (activity as HomeActivity).stopLoading()
        (activity as HomeActivity).displayError(message)
    }

    override fun allFetched(response: JSONObject) {

        if (activity == null) return
        (activity as HomeActivity).stopLoading()

        // The catch also covers a null view or a missing container, so the list update below still
        // runs.
        try {
            val swipeRefreshLayout = view!!.findViewById(R.id.listItemsListSwipeContainer) as SwipeRefreshLayout
            swipeRefreshLayout.isRefreshing = false
        }catch (e: Exception){
            // there is no refresh layout - can safely continue
        }

        // The list is rebuilt from the response on every fetch, so earlier items are replaced, not
        // kept.
        listItems = ArrayList<ListItem>()
        val listItemData = response.getJSONArray("list_items")
        for (i in 0..listItemData.length() - 1) {
            val listItemJson = listItemData.getJSONObject(i)
            val listItem = ListItem(listItemJson)
            listItems!!.add(listItem)
        }

        /**
         * Sort by completion status
         */
        val sortedListItems = listItems!!.sortedWith(compareBy {
            // Booleans compare false before true, so unfinished items come first. sortedWith is
            // stable, so server order is kept within each group.
            it.finished()
        })

        // This copies the sorted read-only result into an ArrayList. Assigning that same object to
        // the adapter keeps list positions equal to row positions.
        listItems = ArrayList(sortedListItems)

        listAdapter!!.items = listItems!!

        listAdapter!!.notifyDataSetChanged()
        val listView = view!!.findViewById(R.id.listItemsListView) as ListView

        // The listener is attached only after the first fetch, so rows cannot be clicked before
        // data arrives.
        listView.onItemClickListener = this
    }


    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        // position indexes listItems directly. That is correct only while the adapter's items are
        // this same list.
        val listItem = listItems!![position]
        // The new state is shown at once. The server reply reaches entityUpdated, which reloads
        // and re-sorts the list.
        listItem.checked = !listItem.checked // toggle checked status
        service.update(listItem) // update on server
        listAdapter!!.notifyDataSetChanged()

    }

    override fun entityUpdated(response: JSONObject) {
        if (activity == null) return
        // reload data, including sorting
        loadData()
    }

    /**
     * User Deletes the ListItem
     */
    private fun deleteItem(listItem: ListItem) {
        // The item is removed locally right away, without waiting for a reply from the server.
        service.delegate = this
        service.delete(listItem)


        listItems!!.remove(listItem)
        listAdapter!!.items = listItems!!
        listAdapter!!.notifyDataSetChanged()
    }

    /**
     * Opens the editor for this list
     */
    fun editList(){
        (activity as HomeActivity).editList(userList)
    }

    /**
     * Caches the three subviews of one row. Each lookup throws if the inflated layout lacks that
     * id.
     */
    private class ViewHolder(view: View?) {
        val listItemNameView: TextView = view?.findViewById<TextView>(R.id.listItemNameView)!!
        val listItemCheckView: TextView = view?.findViewById<TextView>(R.id.listItemCheckView)!!
        val listItemDeleteButton: TextView = view?.findViewById<TextView>(R.id.listItemDeleteButton)!!
    }


    /**
     * Binds each ListItem to a row and routes delete taps back to the fragment. The fragment
     * replaces items after each fetch.
     */
    class ListItemAdapter(private var fragment: ListFragment, private var context: Context, var items: ArrayList<ListItem>): BaseAdapter(){

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            val listItem = items[position]
            val view: View
            val holder: ViewHolder
            // A fresh row is inflated and its holder is stored in the tag. A recycled row reads
            // the holder back instead of looking up its views again.
            if (convertView == null) {
                view =
                    fragment.layoutInflater.inflate(
                        R.layout.list_item_item,
                        parent, false
                    )
                holder = ViewHolder(view)
                view.tag = holder
            } else  {
                view = convertView
                holder = view.tag as ViewHolder
            }



            holder.listItemNameView.text = listItem.title
            if(listItem.checked){
                holder.listItemCheckView.background = ContextCompat.getDrawable(fragment.activity!!, R.drawable.checkedicon)
            }else{
                holder.listItemCheckView.background = ContextCompat.getDrawable(fragment.activity!!, R.drawable.uncheckedicon)
            }

            // The listener is replaced on every bind, so a recycled row deletes the item it
            // currently shows.
            holder.listItemDeleteButton.setOnClickListener{
                fragment.deleteItem(listItem)
            }

            return view
        }

        override fun getItem(position: Int): Any {
           return items[position]
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItemId(position: Int): Long {
            // The id is just the position, so ids change whenever sorting or deletion moves items.
            return position.toLong()
        }
    }
}
