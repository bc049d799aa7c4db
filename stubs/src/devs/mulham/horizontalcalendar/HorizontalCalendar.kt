// Stand-in for HorizontalCalendar (devs.mulham.horizontalcalendar), which no registry serves here:
// a horizontally scrolling row with a cell per day of the range, a given number on screen.
package devs.mulham.horizontalcalendar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * This is a HorizontalScrollView that holds every cell at once, unlike HorizontalCalendar's view,
 * which is a RecyclerView.
 */
class HorizontalCalendarView(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {
    val row = LinearLayout(context)
    var calendar: HorizontalCalendar? = null

    init {
        addView(row)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        calendar?.calendarListener?.onCalendarScroll(this, l - oldl, t - oldt)
    }
}

class HorizontalCalendar private constructor(val calendarView: HorizontalCalendarView, private val numberOfDatesOnScreen: Int) {
    var calendarListener: HorizontalCalendarListener? = null
    private val dates = ArrayList<Calendar>()
    private var selectedPosition = -1

    class Builder(private val rootView: View, private val viewId: Int) {
        private var start = Calendar.getInstance()
        private var end = Calendar.getInstance()
        private var number = 5

        fun range(startDate: Calendar, endDate: Calendar): Builder {
            start = startDate.clone() as Calendar
            end = endDate.clone() as Calendar
            return this
        }

        fun datesNumberOnScreen(size: Int): Builder {
            number = size
            return this
        }

        fun build(): HorizontalCalendar {
            val calendar = HorizontalCalendar(rootView.findViewById(viewId), number)
            calendar.calendarView.calendar = calendar
            calendar.setRange(start, end)
            calendar.selectDate(Calendar.getInstance(), true)
            return calendar
        }
    }

    fun setRange(startDate: Calendar, endDate: Calendar) {
        dates.clear()
        val day = startDate.clone() as Calendar
        while (!day.after(endDate)) {
            dates.add(day.clone() as Calendar)
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
        refresh()
    }

    fun positionOf(date: Calendar): Int = dates.indexOfFirst {
        it.get(Calendar.YEAR) == date.get(Calendar.YEAR) && it.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * The immediate flag is ignored, and the row is never scrolled to the date, whereas
     * HorizontalCalendar moves the selected date to the centre and scrolls smoothly unless
     * immediate is true.
     */
    fun selectDate(date: Calendar, immediate: Boolean) {
        selectedPosition = positionOf(date)
        refresh()
    }

    fun refresh() {
        val context = calendarView.context
        val width = context.resources.displayMetrics.widthPixels / numberOfDatesOnScreen
        val format = SimpleDateFormat("EEE\nd", Locale.getDefault())
        calendarView.row.removeAllViews()
        for ((position, date) in dates.withIndex()) {
            val cell = TextView(context)
            cell.text = format.format(date.time)
            cell.gravity = Gravity.CENTER
            cell.setTextColor(if (position == selectedPosition) Color.WHITE else Color.BLACK)
            cell.setBackgroundColor(if (position == selectedPosition) Color.parseColor("#2E7D8C") else Color.TRANSPARENT)
            cell.setOnClickListener {
                selectedPosition = position
                refresh()
                calendarListener?.onDateSelected(date.clone() as Calendar, position)
            }
            cell.setOnLongClickListener { calendarListener?.onDateLongClicked(date.clone() as Calendar, position) ?: false }
            calendarView.row.addView(cell, LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }
}
