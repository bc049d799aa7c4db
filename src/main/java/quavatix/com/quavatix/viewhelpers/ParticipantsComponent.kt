/*
 * Builds a row of colored circles showing each person's initial inside a LinearLayout. In one mode
 * each circle is a clickable button, and in another it has the person's first name beneath it. The
 * public var properties hold sizes and margins in dp plus the mode flags, and every addParticipant
 * call reads them, so set them before building a row. The build methods clear the container, then
 * add one view per person in list order through addParticipant. In button mode a click passes the
 * person to the delegate, if one is set at click time.
 */
package quavatix.com.quavatix.viewhelpers

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import quavatix.com.quavatix.models.Person

class ParticipantsComponent {

    var itemId: Int? = null
    /**
     * Sizes and margins here are in dp and are converted to pixels for the device density on each
     * addParticipant call.
     */
    var textSize = 3f
    var circleTextSize = 4.5f
    var circleSize = 30f
    var containerSize = 30f
    var marginLeft: Float = 0f
    var marginRight = 5f
    var marginTop: Float = 0f
    var marginBottom: Float = 0f
    /**
     * When true, each circle is wrapped in a vertical layout with the person's first name shown
     * beneath it.
     */
    var containerWithName: Boolean = false
    var asButtons: Boolean = false
    var delegate: ParticipantsComponentDelegate? = null

    fun buildParticipantsRowInContainer(context: Context, people: ArrayList<Person>, container: LinearLayout) {
        // Clearing first makes a repeated call replace the row instead of appending to it; an
        // empty list just leaves the container empty, because 0..-1 is an empty range.
        container.removeAllViews()

        for (i in 0..people.size - 1) {
            val person = people[i]
            addParticipant(context, container, person)
        }
    }

    fun buildParticipantsRowInContainer(context: Context, people: List<Person>, container: LinearLayout) {
        container.removeAllViews()

        for (i in 0..people.size - 1) {
            val person = people[i]
            addParticipant(context, container, person)
        }
    }

    fun addParticipant(context: Context, container: LinearLayout, p: Person): View {
        val r = context.resources
        val textSizePxl = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, r.displayMetrics)
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 2 gives 6.0
        // px, which becomes 6.
        val textSizeInt = (textSizePxl + 0.5f).toInt()

        val circleSizePxl = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, circleSize, r.displayMetrics)
        val circleSizeInt = (circleSizePxl + 0.5f).toInt()

        // A corner radius of half the side turns the square view into a circle: 30 dp at density 2
        // gives a 60 px square with a 30.5 px radius.
        val cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (circleSize / 2), r.displayMetrics) + 0.5f

        val circleTextSizePxl = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, circleTextSize, r.displayMetrics)

        // The name label is twice as wide as the pixel text size, so 6 px text gives a 12 px wide
        // label.
        val nameWidthInt = textSizeInt * 2

        val participantLayoutParams = LinearLayout.LayoutParams(circleSizeInt, circleSizeInt)
        var lblPerson: View

        if (asButtons) {
            lblPerson = Button(context)
            lblPerson.text = p.initialLetter
            lblPerson.textSize = circleTextSizePxl + 0.6f
            lblPerson.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

            // The delegate is read when the click happens, so a delegate set after the row is
            // built still receives the selection.
            lblPerson.setOnClickListener({
                if (delegate != null) {
                    delegate!!.personSelected(p)
                }
            })

            lblPerson.setTextColor(Color.parseColor("#FFFFFF"))
        } else {
            lblPerson = TextView(context)
            lblPerson.text = p.initialLetter
            lblPerson.textSize = circleTextSizePxl + 0.5f
            lblPerson.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            lblPerson.setTextColor(Color.parseColor("#FFFFFF"))

            val marginRightPxl = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginRight, r.displayMetrics)
            val marginRightIntPxl = (marginRightPxl + 0.5f).toInt()
            // Only the non-button branch spaces the circles apart with a right margin.
            participantLayoutParams.setMargins(0, 0, marginRightIntPxl, 0)
        }

        lblPerson.id = p.id.toInt()
        lblPerson.layoutParams = participantLayoutParams

        val shape = GradientDrawable()
        // rgbColor must be hex digits without a leading '#'; Color.parseColor throws
        // IllegalArgumentException on text it cannot parse.
        shape.setColor(Color.parseColor("#" + p.rgbColor))
        shape.cornerRadius = cornerRadius
        lblPerson.background = shape

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginLeft, r.displayMetrics) + 0.5f).toInt(),
                (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginTop, r.displayMetrics) + 0.5f).toInt(),
                (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginRight, r.displayMetrics) + 0.5f).toInt(),
                (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginBottom, r.displayMetrics) + 0.5f).toInt())

        if (containerWithName) {
            val participantContainer = LinearLayout(context)
            participantContainer.orientation = LinearLayout.VERTICAL
            val participantContainerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // The margins go on the wrapper, so the circle and its name are spaced as one unit.
            participantContainerParams.setMargins((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginLeft, r.displayMetrics) + 0.5f).toInt(),
                    (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginTop, r.displayMetrics) + 0.5f).toInt(),
                    (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginRight, r.displayMetrics) + 0.5f).toInt(),
                    (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginBottom, r.displayMetrics) + 0.5f).toInt())

            participantContainer.layoutParams = participantContainerParams
            participantContainer.addView(lblPerson)

            val lblName = TextView(context)
            lblName.width = nameWidthInt
            lblName.text = p.firstName
            lblName.textSize = textSizeInt.toFloat()
            lblName.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

            participantContainer.addView(lblName)

            container.addView(participantContainer)

            // The method returns the view it added to the container: the wrapper here, the bare
            // circle below.
            return participantContainer
        } else {
            container.addView(lblPerson)

            return lblPerson

        }
    }
}
