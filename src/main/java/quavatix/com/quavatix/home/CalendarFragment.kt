/*
 * Shows the calendar events for one chosen day in a paged list, with a header row before each new
 * start date, under a horizontal date strip, a toolbar date picker, and a search button. Picking a
 * day, pulling to refresh, searching, deleting or assigning all go through loadData. loadData
 * builds the request and calls the service, and the page comes back asynchronously to allFetched,
 * which appends rows to calendarItems. That list is the same object the adapter shows. Scrolling
 * near the end makes EndlessScrollListener call onLoadMore, which fetches the next page without
 * clearing the list. loadData needs both the adapter (made in setupViews) and the service (set in
 * onResume), or its non-null assertions throw.
 */
package quavatix.com.quavatix.home

import android.app.DatePickerDialog
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseFragment
import quavatix.com.quavatix.models.CalendarItem
import quavatix.com.quavatix.services.CalendarItemService
import quavatix.com.quavatix.utils.EndlessScrollListener
import quavatix.com.quavatix.viewhelpers.ParticipantsComponent

import devs.mulham.horizontalcalendar.HorizontalCalendar
import devs.mulham.horizontalcalendar.HorizontalCalendarView
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class CalendarFragment : BaseFragment(),
    AssignmentDispatchDelegate,
    AdapterView.OnItemClickListener,
    EndlessScrollListener.OnLoadMoreListener {

    /**
     * Holds header rows and event rows interleaved. The adapter keeps this same list object, so
     * clearing or adding here changes what the list shows once notifyDataSetChanged is called.
     */
    var calendarItems = ArrayList<CalendarItem>()
    /**
     * Page 1 is the first page. A non-forced loadData is refused while this is still 1, and a
     * forced reload sets it back to 1.
     */
    var currentPage = 1
    /**
     * The day the list is loaded for. loadData overwrites it with its fromDate on every request
     * that goes ahead.
     */
    var currentDate: Date = Date()
    val endlessScrollListener = EndlessScrollListener(PAGE_SIZE)
    /**
     * Anchors the date strip's range. Only the date picker changes it, so tapping days on the
     * strip moves currentDate but not the range.
     */
    var startDate = Calendar.getInstance()
    var calendarItemsAdapter : CalendarItemsAdapter? = null
    var currentQuery : String? = null
    var service : CalendarItemService? = null
    /**
     * While null, the next startScrollingCalendar builds a new strip; otherwise it reuses this
     * one.
     */
    var horizontalCalendar : HorizontalCalendar? = null

    companion object {
        /**
         * Sent to the server as page_size and given to the scroll listener.
         */
        val PAGE_SIZE = 10
    }

    /**
     * Binds calendarItems to two row layouts: a header row and an event row.
     */
    inner class CalendarItemsAdapter :
        BaseAdapter {

        var items = ArrayList<CalendarItem>()

        constructor(itemsList : ArrayList<CalendarItem>) {
            this.items = itemsList
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(pos: Int): Any {
            return items.get(pos)
        }

        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }

        /**
         * Headers are type 0 and events type 1. With two view types, ListView passes back a
         * recycled convertView only of the same type, so the tag casts in getView match the
         * layout.
         */
        override fun getItemViewType(position: Int): Int {
            val calendarItem = items[position]
            if (calendarItem.isSectionTitle) return 0
            return 1
        }

        override fun getViewTypeCount(): Int {
            return 2
        }

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            val calendarItem = items.get(pos)

            val view: View

            if (calendarItem.isSectionTitle) {
                val holder: HeaderViewHolder

                if (convertView == null) {
                    view = layoutInflater.inflate(R.layout.calendar_item_section, parent, false)
                    holder = HeaderViewHolder(view)
                    view.tag = holder
                } else {
                    view = convertView
                    holder = convertView.getTag() as HeaderViewHolder
                }

                holder.calendarSectionTitle.setText(calendarItem.title)
            } else {
                val holder: ViewHolder

                if (convertView == null) {
                    view = layoutInflater.inflate(R.layout.calendar_item_item, parent, false)
                    holder = ViewHolder(view)
                    view.tag = holder
                } else {
                    view = convertView
                    holder = convertView.getTag() as ViewHolder
                }

                holder.calendarItemTitleView.setText(calendarItem.title)

                // INVISIBLE keeps the hidden views' space, so rows with and without times stay
                // aligned.
                if(calendarItem.all_day) {
                    holder.startTimeView.visibility = View.INVISIBLE
                    holder.endTimeView.visibility = View.INVISIBLE
                    holder.allDayView.visibility = View.VISIBLE
                }
                else {
                    holder.startTimeView.visibility = View.VISIBLE
                    holder.endTimeView.visibility = View.VISIBLE
                    holder.allDayView.visibility = View.INVISIBLE
                    holder.startTimeView.setText(calendarItem.startTimeParsed())
                    holder.endTimeView.setText(calendarItem.endTimeParsed())
                }

                // The listener is set on every bind because rows are recycled. Each closure
                // captures the item at this position.
                holder.deleteButton.setOnClickListener {
                    deleteItem(calendarItem)
                }

                // Both branches set visibility, so a recycled row never keeps the button state of
                // the item it last showed.
                if (calendarItem.current_owner) {
                    holder.assignButton.visibility = View.VISIBLE
                    holder.assignButton.setOnClickListener {
                        startAssignment(calendarItem)
                    }
                } else {
                    holder.assignButton.visibility = View.INVISIBLE
                }

                // The participants row is rebuilt on every bind. Event items must have non-null
                // participants, or the assertion throws.
                val participantsRow = ParticipantsComponent()
                participantsRow.buildParticipantsRowInContainer(
                    activity!!,
                    calendarItem.calendar_item_participants!!,
                    holder.participantsContainer
                )
            }

            return view
        }
    }

    /**
     * Looks up the event row's views once, when the row is inflated. The assertions throw if the
     * layout lacks any of these ids.
     */
    private class ViewHolder(
        view: View?
    )  {
        val calendarItemTitleView : TextView
        val startTimeView : TextView
        val endTimeView : TextView
        val allDayView : TextView
        val participantsContainer : LinearLayout
        var deleteButton : Button
        var assignButton : Button

        init {
            calendarItemTitleView = view?.findViewById<TextView>(R.id.calendar_item_title_view)!!
            startTimeView = view?.findViewById<TextView>(R.id.start_time_view)!!
            endTimeView = view?.findViewById<TextView>(R.id.end_time_view)!!
            allDayView = view?.findViewById<TextView>(R.id.all_day_view)!!
            participantsContainer = view?.findViewById<LinearLayout>(R.id.participantsContainer)!!
            deleteButton = view?.findViewById<Button>(R.id.calendarItemDeleteButton)!!
            assignButton = view?.findViewById<Button>(R.id.calendarItemAssignButton)!!
        }
    }

    private class HeaderViewHolder(
        view: View?
    )  {
        val calendarSectionTitle : TextView

        init {
            calendarSectionTitle = view?.findViewById<TextView>(R.id.calendar_section_title)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.calendar_fragment, container, false)
    }

    /**
     * Nulling the adapter and strip first makes setupViews build new ones for this view instead of
     * reusing ones built for an earlier view of the same fragment.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        resetVariables()
        setupViews()

        // The fragment assumes it is hosted by HomeActivity; every cast below fails in any other
        // activity.
        val homeActivity = (activity as HomeActivity)
        homeActivity.currentFragment = this
        homeActivity.setParticipantSheetMode(false)
        homeActivity.buildFamilySelector()

        val assignButton = homeActivity.findViewById<Button>(R.id.assignByEmailButton)
        assignButton.visibility = View.INVISIBLE


        homeActivity.title = currentDateTitle()
    }

    /**
     * Token and delegate are set on the CalendarItemService object itself. They stay until
     * something else sets them, which is why refreshList and entityDeleted set the delegate again
     * before loading.
     */
    override fun onResume() {
        super.onResume()
        service = CalendarItemService
        service!!.userToken = (activity as HomeActivity).currentUser()!!.access_token
        service!!.delegate = this

        // Wait for UI creation
        // and then refresh
        val handler = Handler()
        // The first load waits 400 ms after resume. refresh checks activity first, because by then
        // the fragment may be detached.
        handler.postDelayed({
            refresh()
        }, 400)
    }

    // ****************************
    // Views Setup
    // ****************************

    fun setupViews() {
        startScrollingCalendar(view!!)

        setupSearchButton()

        requireView().findViewById<Button>(R.id.addCalendarItemButton).setOnClickListener {
            (activity as HomeActivity).addEvent(currentDate)
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.calendarSwipeContainer).setOnRefreshListener {
            loadData(currentDate, currentQuery, true)
        }

        // Built on calendarItems itself, not a copy, so later clear and add calls reach the list.
        calendarItemsAdapter = CalendarItemsAdapter(calendarItems)

        requireView().findViewById<ListView>(R.id.calendarListView).adapter = calendarItemsAdapter!!
        requireView().findViewById<ListView>(R.id.calendarListView).onItemClickListener = this

        // Set Endless Scroll
        endlessScrollListener.setOnLoadMoreListener(this)
        requireView().findViewById<ListView>(R.id.calendarListView).setOnScrollListener(endlessScrollListener)

        // Setup Title OnClickListener
        // for datepicker
        setupTitleOnClickListener()
    }

    fun resetVariables() {
        calendarItemsAdapter = null
        horizontalCalendar = null
    }

    /**
     * Tapping the toolbar opens the date picker. The activity check skips a tap that arrives after
     * the fragment has detached.
     */
    fun setupTitleOnClickListener() {
        (this.activity!!.findViewById(R.id.homeToolbar) as Toolbar).setOnClickListener {
            if (activity != null) {
                this.chooseDateToRebuildCalendar()
            }
        }
    }

    // ****************************
    // Date Handling
    // ****************************
    fun chooseDateToRebuildCalendar() {
        // The picker opens on the list's date
        val shownDate = this.dateToCalendar(this.currentDate)
        // The chosen day becomes both the range anchor and the list date. startScrollingCalendar
        // then calls dateSelected with that same day, which returns early, so only the explicit
        // forced load below fetches data.
        val datePickerDialog = DatePickerDialog(this.activity!!,
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                val calendar = Calendar.getInstance()
                // getInstance starts at the current moment, so the result keeps today's time of
                // day; only year, month and day are replaced.
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, monthOfYear)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                this.startDate = calendar
                this.currentDate = calendar.time
                this.startScrollingCalendar(this.view!!)
                this.loadData(this.currentDate, this.currentQuery, true)
            }, shownDate.get(Calendar.YEAR), shownDate.get(Calendar.MONTH), shownDate.get(Calendar.DAY_OF_MONTH))

        datePickerDialog.show()
    }


    /**
     * UI delegate
     */
    override fun refresh() {
        if(activity != null) this.refreshList()
    }


    /**
     * Reclaims the service delegate, then reloads from page 1 for the current day and query.
     */
    override fun refreshList() {
        service!!.delegate = this
        loadData(currentDate, currentQuery, true)
    }

    /**
     * Formats currentDate as the full month name and four-digit year in the device locale.
     */
    fun currentDateTitle(): String {
        val sdf = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        return sdf.format(currentDate)
    }

    /**
     * Clears the query both in the activity and here, reloads from page 1, and puts the title and
     * button back to their date and search states.
     */
    fun clearSearch() {
        (activity as HomeActivity).setCurrentQuery(null)
        currentQuery = null
        loadData(currentDate, currentQuery, true)

        // Update Title and search button
        (activity as HomeActivity).title = currentDateTitle()
        val rightNavButton = (activity as HomeActivity).findViewById<Button>(R.id.rightNavButton)
        rightNavButton.text = getString(R.string.search)
        rightNavButton.setOnClickListener { search() }
    }

    fun search() {
        (activity as HomeActivity).startSearch()
    }

    /**
     * A null query means no search; loadData then leaves out the query parameter.
     */
    override fun performSearch(query: String?) {
        currentQuery = query
        setupSearchButton()
        this.loadData(currentDate, currentQuery, true)
    }

    /**
     * While a query is on, the title names it and the button clears it.
     */
    fun setupSearchButton() {
        // With no query the title is left as it is; loadData sets it on each request.
        val homeActivity = (activity as HomeActivity)
        val rightNavButton = homeActivity.findViewById<Button>(R.id.rightNavButton)
        rightNavButton.visibility = View.VISIBLE

        if (currentQuery != null) {
            homeActivity.title = "Search for: " + currentQuery
            rightNavButton.text = getString(R.string.clear)
            rightNavButton.setOnClickListener { clearSearch() }
        } else {
            rightNavButton.text = getString(R.string.search)
            rightNavButton.setOnClickListener {  search() }
        }
    }


    /**
     * endDate copies startDate's year, month and day but keeps the current time of day.
     */
    fun startScrollingCalendar(view: View) {
        val currentSelectedDate = Calendar.getInstance()
        currentSelectedDate.time = currentDate

        val endDate = Calendar.getInstance()
        endDate.set(Calendar.YEAR, startDate.get(Calendar.YEAR) )
        endDate.set(Calendar.MONTH, startDate.get(Calendar.MONTH))
        endDate.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH))

        // The range runs one month before startDate to twelve months after it. Day 15 of month 3
        // gives day 15 of month 2 through day 15 of month 3 a year later; startDate stays as it is.
        val rangeStart = startDate.clone() as Calendar
        rangeStart.add(Calendar.MONTH, -1)
        endDate.add(Calendar.MONTH, 12)

        // The first call builds the strip with a 7-day window. Later calls move the range to the
        // new anchor, select currentDate and redraw.
        if(horizontalCalendar == null) {
            horizontalCalendar = HorizontalCalendar.Builder(view,
                R.id.scrollingCalendarView)
                .range(rangeStart, endDate)
                .datesNumberOnScreen(7)
                .build()

            horizontalCalendar!!.calendarListener = object : HorizontalCalendarListener() {
                override fun onDateSelected(date: Calendar, position: Int) {
                    this@CalendarFragment.dateSelected(date)
                }

                override fun onCalendarScroll(calendarView: HorizontalCalendarView?, dx: Int, dy: Int) {
                    this@CalendarFragment.dateScrolled(calendarView, dx, dy)
                }

                // Returning true consumes long clicks, so they do nothing.
                override fun onDateLongClicked(date: Calendar, position: Int): Boolean {
                    return true
                }
            }
        } else {
            horizontalCalendar!!.setRange(rangeStart, endDate)
            horizontalCalendar!!.selectDate(currentSelectedDate, true)
            // currentSelectedDate was made from currentDate, so dateSelected sees the same day
            // here and returns without loading.
            this.dateSelected(currentSelectedDate)
            horizontalCalendar!!.refresh()
        }
    }

    private fun dateScrolled(calendarView: HorizontalCalendarView?, dx: Int, dy: Int) {

    }

    /**
     * Tapping the day already shown does nothing. Any other day becomes currentDate and triggers a
     * reload from page 1.
     */
    private fun dateSelected(date: Calendar) {
        if(isSameDate(date, dateToCalendar(currentDate))) {
            return
        } else {
            currentDate = date.time
            loadData(currentDate, currentQuery, true)
        }
    }

    fun dateToCalendar(date: Date) : Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = date
        return calendar
    }

    /**
     * Compares only day, month and year, so two moments on the same calendar day at different
     * times count as equal.
     */
    fun isSameDate(cal1: Calendar, cal2: Calendar): Boolean {
        return (cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(
                Calendar.YEAR
            ) == cal2.get(Calendar.YEAR))
    }

    /**
     * A forced load resets the scroll listener and page, and empties the list at once so old rows
     * disappear before the reply. A non-forced load only goes ahead for pages above 1. For
     * example, onLoadMore(2) sends page 2 for the same date and query, and its rows are appended.
     */
    fun loadData(fromDate: Date, query: String?, forceReload: Boolean) {
        if(forceReload) {
            endlessScrollListener.resetLoader()
            currentPage = 1
            calendarItems.clear()
            calendarItemsAdapter!!.notifyDataSetChanged()
        } else {
            // Without a force, only pages above 1 are fetched, which onLoadMore sets.
            if(currentPage == 1) {
                // If the first page is being fetched
                // refuse to load more pages
                return
            }
        }
        (activity as HomeActivity).setTitle(if (query != null) "Search for: " + query else currentDateTitle())
        // The date goes out as year-month-day, for example a fourth-of-March date as 2024-03-04,
        // computed in the default time zone.
        val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(fromDate)
        val params = JSONObject()
        params.put("date", dateStr)
        params.put("type", "event")
        params.put("page", currentPage)
        params.put("page_size", PAGE_SIZE)
        if(query != null) params.put("query", query)
        currentDate = fromDate
        (activity as HomeActivity).startLoading()
        // The reply arrives later through allFetched, or through displayError on failure.
        service!!.all(params)
    }

    /**
     * If the fragment has no view, requireView throws; the catch returns before the list is
     * touched.
     */
    override fun allFetched(response: JSONObject) {
        if(activity == null) return
        (activity as HomeActivity).stopLoading()
        try {
            this.requireView().findViewById<SwipeRefreshLayout>(R.id.calendarSwipeContainer).isRefreshing = false
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // For example, a list ending with an event on day A that receives events A, A, B gets A,
        // A, a header for B, then B. Items with no start time are skipped and do not change the
        // key.
        val jsonCalendarItems = response.get("calendar_items") as JSONArray
        // The key starts from the last row shown, so a page that continues its day adds no second
        // header; after a reload the list is empty and the response opens with a header.
        var previousCalendarItemDateKey: String? = calendarItems.lastOrNull { !it.isSectionTitle }?.startDateKey()
        for (i in 0 until jsonCalendarItems.length()) {
            val json = jsonCalendarItems.getJSONObject(i)
            val calendarItem = CalendarItem(json)
            if(calendarItem.starts_at == null) continue
            val currentDateKey = calendarItem.startDateKey()
            val currentSectionTitle = calendarItem.formatedStartDate()

            if(previousCalendarItemDateKey == null ||
                previousCalendarItemDateKey != currentDateKey) {
                val calendarSectionItem = CalendarItem()
                calendarSectionItem.isSectionTitle = true
                calendarSectionItem.title = currentSectionTitle
                calendarItems.add(calendarSectionItem)
            }
            calendarItems.add(calendarItem)
            previousCalendarItemDateKey = currentDateKey
        }

        calendarItemsAdapter!!.notifyDataSetChanged()
    }

    /**
     * The row is removed locally before the server answers. entityDeleted then reloads from page
     * 1, which also drops a header left with no events.
     */
    private fun deleteItem(calendarItem: CalendarItem) {
        service!!.delete(calendarItem)
        calendarItems.remove(calendarItem)
        calendarItemsAdapter!!.notifyDataSetChanged()
    }

    override fun entityDeleted(response: JSONObject) {
        service!!.delegate = this
        // The pages after a deleted item have moved up by one, so the list is loaded afresh
        loadData(currentDate, currentQuery, true)
    }

    /**
     * Stops the spinner and the pull-to-refresh indicator so the screen does not stay in a loading
     * state after a failed request.
     */
    override fun displayError(message: String) {
        super.displayError(message)
        if(activity == null) return
        val homeActivity = activity as HomeActivity
        homeActivity.stopLoading()
        homeActivity.displayError(message)
        homeActivity.findViewById<SwipeRefreshLayout>(R.id.calendarSwipeContainer).isRefreshing = false
    }

    /**
     * Registers this fragment as the assignment delegate, so assignmentDispatched reloads the list
     * once the assignment is sent.
     */
    private fun startAssignment(calendarItem: CalendarItem) {
        val homeActivity = activity as HomeActivity
        homeActivity.setAssignmentDelegate(this)
        homeActivity.startAssignment(calendarItem)
    }

    override fun assignmentDispatched() {
        loadData(currentDate, currentQuery, true)
    }

    /**
     * The position indexes calendarItems directly, the same list the adapter shows, so header rows
     * map to their header items too.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val calendarItem = calendarItems.get(position)
        (activity as HomeActivity).showCalendarItem(calendarItem)
    }

    /**
     * The page number comes from the scroll listener. It is stored before the non-forced load,
     * which refuses only page 1.
     */
    override fun onLoadMore(page: Int) {
        currentPage = page
        this.loadData(currentDate, currentQuery,false)
    }
}
