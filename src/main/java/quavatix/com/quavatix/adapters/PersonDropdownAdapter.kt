/*
 * Supplies the rows for a person picker, and the closed spinner and its drop-down list share one
 * layout. Each row shows the person's participant icon, their first name in black and a check mark
 * background. Whether the mark is checked comes from the optional calendarItem or task set on the
 * adapter. The multi flag decides once, for the whole adapter, whether the mark is shown at all.
 */
package quavatix.com.quavatix.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import quavatix.com.quavatix.R
import quavatix.com.quavatix.models.CalendarItem
import quavatix.com.quavatix.models.FamilyMember
import quavatix.com.quavatix.models.Person
import quavatix.com.quavatix.models.Task
import quavatix.com.quavatix.viewhelpers.ParticipantsComponent

class PersonDropdownAdapter(private val mContext: Context,
                            var people: ArrayList<FamilyMember>,
                            internal val multi: Boolean) :
        ArrayAdapter<Person>(mContext, 0, people.toList()) {
    /**
     * When set, a person counts as selected if this item lists them, and it is consulted before
     * task.
     */
    var calendarItem: CalendarItem? = null
    var task: Task? = null
    val helper = ParticipantsComponent()

    fun getCustomView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Check if an existing view is being reused, otherwise inflate the view
        val view = convertView ?: LayoutInflater.from(mContext).inflate(R.layout.person_dropdown_item, parent, false)

        // The row reads its person from people by position, not from the adapter's own item list.
        val person = people.get(position)
        // The container is cleared first because a recycled row still holds the icon added for its
        // previous person.
        view.findViewById<LinearLayout>(R.id.iconContainer).removeAllViews()
        helper.addParticipant(view.context, view.findViewById<LinearLayout>(R.id.iconContainer), person)

        view.findViewById<TextView>(R.id.nameView).text = person.firstName
        view.findViewById<TextView>(R.id.nameView).setTextColor(Color.parseColor("#000000"))

        // The mark is reset to unchecked on every bind so a recycled row does not keep an earlier
        // check mark. For example, with calendarItem null and task holding the person, the else-if
        // branch still marks the row checked.
        view.findViewById<TextView>(R.id.personDropdownSelectedView).background = ContextCompat.getDrawable(mContext, R.drawable.uncheckedicon)
        if (calendarItem?.hasParticipant(person) == true) {
            view.findViewById<TextView>(R.id.personDropdownSelectedView).background = ContextCompat.getDrawable(mContext, R.drawable.checkedicon)
        } else if (task != null && task!!.hasParticipant(person)) {
            view.findViewById<TextView>(R.id.personDropdownSelectedView).background = ContextCompat.getDrawable(mContext, R.drawable.checkedicon)
        }

        // Since multi is fixed at construction, every row of one adapter takes the same branch. In
        // single mode the mark also gets zero size so it takes no room, and multi mode sets
        // VISIBLE explicitly.
        if (!multi) {
            view.findViewById<TextView>(R.id.personDropdownSelectedView).setLayoutParams(LinearLayout.LayoutParams(0, 0))
            view.findViewById<TextView>(R.id.personDropdownSelectedView).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.personDropdownSelectedView).visibility = View.VISIBLE
        }

        return view
    }

    /**
     * The closed spinner view and the drop-down list both build the same custom row.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent)
    }
}
