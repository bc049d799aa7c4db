/*
 * Shows the user's tasks in a pull-to-refresh list, where each task can be opened, checked off,
 * deleted or handed to an assignment flow. loadData binds a fresh adapter to the current list,
 * points the shared CalendarItemService at this fragment with the user's token, and asks for all
 * items of type "task". allFetched rebuilds the list from the response, and entityUpdated and
 * assignmentDispatched both trigger another load. The fragment's calendarItems and the adapter's
 * items are kept as the same list object, so a row position always indexes the same task in both.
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
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseFragment
import quavatix.com.quavatix.models.CalendarItem
import quavatix.com.quavatix.models.Person
import quavatix.com.quavatix.services.CalendarItemService
import quavatix.com.quavatix.viewhelpers.ParticipantsComponent
import org.json.JSONArray
import org.json.JSONObject

class TasksFragment : BaseFragment(), AdapterView.OnItemClickListener, AssignmentDispatchDelegate {
    /**
     * Null until onCreateView runs, which is why onViewCreated and its loadData call must follow
     * it; each rebuild replaces the list object rather than mutating it.
     */
    var calendarItems: ArrayList<CalendarItem>? = null
    var service: CalendarItemService? = null
    var adapter: CalendarItemsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        calendarItems = ArrayList<CalendarItem>()
        return inflater.inflate(R.layout.tasks_fragment, container, false)
    }

    fun search() {
        val home = (activity as HomeActivity)
        home.startSearch()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val home = (activity as HomeActivity)
        home.currentFragment = this
        val rightNavButton = home.findViewById<Button>(R.id.rightNavButton)
        home.setTitle("${resources.getString(R.string.tasks)}")
        rightNavButton.visibility = View.INVISIBLE
        rightNavButton.text = ""
        view!!.findViewById<Button>(R.id.addTaskButton)
                .setOnClickListener {
                    (activity as HomeActivity).addTask()
                }
        loadData()
    }

    override fun refresh() {
        loadData()
    }

    override fun refreshList() {
        loadData()
    }

    fun loadData() {
        (activity as HomeActivity).startLoading()
        // Each load binds a new adapter over the current list, so rows stay visible until the
        // fetched data replaces them.
        adapter = CalendarItemsAdapter(this, context!!, calendarItems!!)
        val listView = requireView().findViewById<ListView>(R.id.tasksListView)
        listView.adapter = adapter
        val data = JSONObject();
        data.put("type", "task")
        // CalendarItemService is referenced without construction, so token and delegate are set on
        // one shared object and must be reassigned on every load before calling all.
        val service = CalendarItemService
        this.service = service
        service!!.userToken = (activity as HomeActivity).currentUser()!!.access_token
        service.delegate = this
        service.all(data)
    }

    override fun allFetched(response: JSONObject) {
        (activity as HomeActivity?)?.stopLoading()
        try {
            val layout = requireView().findViewById<SwipeRefreshLayout>(R.id.tasksSwipeContainer)
            layout.isRefreshing = false
        } catch (e: Exception){
            e.printStackTrace()
        }
        // A response without a calendar_items array makes get throw before any state changes.
        val calendarItems = response.get("calendar_items") as JSONArray
        this.calendarItems = ArrayList<CalendarItem>()
        // For an empty array the range is 0..-1, so no items are added and the list ends up empty.
        for (i in 0..(calendarItems.length()-1)) {
            val calendarItemDict = calendarItems.getJSONObject(i)
            val calendarItem = CalendarItem(calendarItemDict)
            this.calendarItems!!.add(calendarItem)
        }
        // sortedWith is stable, so items with equal finished() values keep their fetched order.
        this.calendarItems = ArrayList(this.calendarItems!!.sortedWith(compareBy { it.finished() }))
        try {
            // The adapter takes the new list object so its positions match calendarItems for
            // onItemClick.
            adapter!!.items = this.calendarItems!!
            adapter!!.notifyDataSetChanged()
            val listView = requireView().findViewById<ListView>(R.id.tasksListView)
            listView.onItemClickListener = this
        } catch (e: Exception){
            e.printStackTrace()
        }

    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Valid because every rebuild also assigns the same list to adapter.items, so the clicked
        // row's position indexes this list.
        val itemObj = calendarItems!!.get(position)
        (activity as HomeActivity).showTask(itemObj)
    }

    private fun deleteItem(calendarItem: CalendarItem) {
        service!!.delete(calendarItem)
        // The row is removed locally right after the delete request, without waiting for a reply.
        calendarItems!!.remove(calendarItem)
        adapter!!.items = calendarItems!!
        adapter!!.notifyDataSetChanged()
    }

    private fun startAssignment(calendarItem: CalendarItem) {
        val activity = (activity as HomeActivity)
        activity.setAssignmentDelegate(this)
        activity.startAssignment(calendarItem)
    }

    override fun assignmentDispatched() {
        loadData()
    }

    private fun checkItem(position: Int) {
        val item = calendarItems!!.get(position)
        // Toggles between "finished" and an empty status; any other status, such as "open",
        // becomes "finished" on the first tap.
        if (item.status == "finished") {
            item.status = ""
        } else {
            item.status = "finished"
        }
        // Re-sorting moves the toggled task into its new place, and notifyDataSetChanged rebinds
        // rows so their stored positions match the new order.
        this.calendarItems = ArrayList(this.calendarItems!!.sortedWith(compareBy { it.finished() }))
        adapter!!.items = this.calendarItems!!
        adapter!!.notifyDataSetChanged()
        service!!.update(item)
    }

    /**
     * Caches the row's child views in the row's tag; each !! throws if the inflated layout lacks
     * that id.
     */
    private class ViewHolder constructor(view: View?) {
        val taskItemTitleView: TextView = view?.findViewById<TextView>(R.id.taskItemTitleView)!!
        val taskItemCheckView: TextView = view?.findViewById<TextView>(R.id.taskItemCheckView)!!
        var taskOwnerContainer: LinearLayout = view?.findViewById<LinearLayout>(com.quavatix.android.familycalendar.familyplanner.familyorganizer.R.id.taskOwnerContainer)!!
        var deleteButton: Button = view?.findViewById<Button>(R.id.taskDeleteButton)!!
        var assignButton: Button = view?.findViewById<Button>(R.id.taskAssignButton)!!
    }

    override fun entityUpdated(response: JSONObject) {
        loadData()
    }

    class CalendarItemsAdapter constructor(fragment: TasksFragment, context: Context, itemsList: ArrayList<CalendarItem>) : BaseAdapter(){
        private val fragment: TasksFragment
        private val context: Context
        var items: ArrayList<CalendarItem>

        init {
            this.fragment = fragment
            this.context = context
            this.items = itemsList
        }

        /**
         * Rebinds every field and listener on each call, because a recycled convertView still
         * carries the previous task's state.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val calendarItem = this.items[position]
            var view: View?
            var holder: ViewHolder
            if (convertView == null) {
                view = fragment.layoutInflater.inflate(R.layout.task_item, parent, false)
                holder = ViewHolder(view!!)
                view.tag = holder
            } else {
                view = convertView!!
                holder = view.tag as ViewHolder
            }
            holder.taskItemTitleView.text = calendarItem.title
            if (calendarItem.status == "finished") {
                holder.taskItemCheckView.background = ContextCompat.getDrawable(fragment.activity!!, R.drawable.checkedicon)
            } else {
                holder.taskItemCheckView.background = ContextCompat.getDrawable(fragment.activity!!, R.drawable.uncheckedicon)
            }
            // The captured position stays correct only until the list is reordered, which is why
            // each reorder is followed by notifyDataSetChanged.
            holder.taskItemCheckView.setOnClickListener {
                fragment.checkItem(position)
            }
            holder.deleteButton.setOnClickListener {
                fragment.deleteItem(calendarItem)
            }
            // INVISIBLE rather than GONE keeps the button's space, so rows line up whether or not
            // the user owns the task.
            if (calendarItem.current_owner) {
                holder.assignButton.visibility = View.VISIBLE
                holder.assignButton.setOnClickListener {
                    fragment.startAssignment(calendarItem)
                }
            } else {
                holder.assignButton.visibility = View.INVISIBLE
            }
            val participantsComponent = ParticipantsComponent()
            participantsComponent.buildParticipantsRowInContainer(fragment.activity!!, calendarItem.calendar_item_participants as ArrayList<Person>, holder.taskOwnerContainer)
            return view!!
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        /**
         * Ids are plain positions, so they are not stable across re-sorts or deletions.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return items.size
        }
    }
}
