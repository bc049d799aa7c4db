/*
 * An Android screen for creating or editing a calendar event, using pickers, spinners and a
 * recurrence bottom sheet, and sending the result through CalendarItemService. The two date
 * calendars hold the chosen start and end, and the date and time text fields show them in a fixed
 * US format. saveEvent later parses that text back into the shared calendarItem before creating or
 * updating it. onCreate either asks the service for an existing item or fills in presets, and then
 * requests the family. The service answers through callbacks on this activity, such as
 * entityFound, assignFamily, entityCreated, entityUpdated and displayError. setupFieldListeners
 * runs only after the family arrives, because the owner and participant spinners need its member
 * list.
 */
package quavatix.com.quavatix.events

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import com.tuyenmonkey.mkloader.MKLoader

import androidx.core.content.ContextCompat

import quavatix.com.quavatix.R
import quavatix.com.quavatix.adapters.PersonDropdownAdapter
import quavatix.com.quavatix.base.BaseActivity
import quavatix.com.quavatix.models.CalendarItem
import quavatix.com.quavatix.models.Family
import quavatix.com.quavatix.services.CalendarItemService
import quavatix.com.quavatix.utils.CustomSpinner

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.tapadoo.alerter.Alerter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import net.hockeyapp.android.CrashManager

import org.json.JSONObject

/**
 * Serves as the focus listener for the date and time fields, so that focusing one opens its
 * picker. Serves as the selection listener for every spinner, and onItemSelected tells them apart
 * by comparing the parent view.
 */
class EventFormActivity : BaseActivity(), View.OnFocusChangeListener,
        AdapterView.OnItemSelectedListener {

    /**
     * The picker callbacks stay null until setupControlListneers builds them. The click and focus
     * handlers dereference them with !!, so that setup must run first.
     */
    var startDatePicker: DatePickerDialog.OnDateSetListener? = null
    var startTimePicker: TimePickerDialog.OnTimeSetListener? = null
    var endDatePicker: DatePickerDialog.OnDateSetListener? = null
    var endTimePicker: TimePickerDialog.OnTimeSetListener? = null
    var finalDatePicker: DatePickerDialog.OnDateSetListener? = null
    /**
     * Calendar equivalent of the start fields. The pickers change it field by field, and the
     * consistency checks compare it with endDateCalendar.
     */
    var startDateCalendar: Calendar = Calendar.getInstance()
    var endDateCalendar: Calendar = Calendar.getInstance()
    /**
     * Holds the recurrence end date. doneRecurrenceSettings copies it into recurring_events_until
     * only when finalDateField has text.
     */
    var finalDateCalendar: Calendar = Calendar.getInstance()
    var bottomSheet: View? = null
    var recurrenceSheetBehavior: BottomSheetBehavior<View>? = null
    private var participantsAdapter: PersonDropdownAdapter? = null
    var calendarItem: CalendarItem? = null
    var service: CalendarItemService? = null
    var calendar_item_id: String? = null
    /**
     * The participants spinner reports a selection when its adapter is first set, and this flag
     * lets onItemSelected swallow that first call so it does not toggle anyone.
     */
    var isFirstLoadParticipantSelection: Boolean = true
    /**
     * Remembered so that onNothingSelected can toggle the same participant again.
     */
    var lastSelectedPosition: Int = 0
    /**
     * Set from endTimeField's height when all-day is switched on.
     */
    var lineHeight: Int = 0
    /**
     * True from the moment a create or update is sent until a success or error callback resets it.
     * saveEvent sends nothing while it is set.
     */
    var processingSave = false

    /**
     * Stored values for the repeat spinner, indexed by spinner position. The order must match
     * repeatOptions in setupFieldListeners. For example, position 2 saves "Every Week" whatever
     * language the label is shown in.
     */
    val repeatValues = arrayOf("Never", "Every Day", "Every Week", "Every Month", "Every Year")

    // The layout's views, looked up by id under their synthetic names
    val eventFormToolbar: Toolbar get() = findViewById(R.id.eventFormToolbar)
    /**
     * Each access runs findViewById again, so nothing is cached between uses.
     */
    val titleField: EditText get() = findViewById(R.id.titleField)
    val locationField: EditText get() = findViewById(R.id.locationField)
    val allDaySwitchButton: Switch get() = findViewById(R.id.allDaySwitchButton)
    val startDateField: EditText get() = findViewById(R.id.startDateField)
    val startTimeField: EditText get() = findViewById(R.id.startTimeField)
    val endDateField: EditText get() = findViewById(R.id.endDateField)
    val endTimeField: EditText get() = findViewById(R.id.endTimeField)
    val repeatSelect: Spinner get() = findViewById(R.id.repeatSelect)
    val alertTypeSelect: Spinner get() = findViewById(R.id.alertTypeSelect)
    val ownerLabel: TextView get() = findViewById(R.id.ownerLabel)
    val ownerSelect: Spinner get() = findViewById(R.id.ownerSelect)
    val ownerSeparator: View get() = findViewById(R.id.ownerSeparator)
    val participantsLabel: TextView get() = findViewById(R.id.participantsLabel)
    val participantsSelect: CustomSpinner get() = findViewById(R.id.participantsSelect)
    val participantsSeparator: View get() = findViewById(R.id.participantsSeparator)
    val visibilitySelect: Spinner get() = findViewById(R.id.visibilitySelect)
    val saveEventButton: Button get() = findViewById(R.id.saveEventButton)
    val loadingView: MKLoader get() = findViewById(R.id.loadingView)
    val repeatDaysField: EditText get() = findViewById(R.id.repeatDaysField)
    val repeatRuleOccurrences: TextView get() = findViewById(R.id.repeatRuleOccurrences)
    val repeatRuleDate: TextView get() = findViewById(R.id.repeatRuleDate)
    val occurrencesLabel: TextView get() = findViewById(R.id.occurrencesLabel)
    val occurrencesField: EditText get() = findViewById(R.id.occurrencesField)
    val finalDateLabel: TextView get() = findViewById(R.id.finalDateLabel)
    val finalDateField: EditText get() = findViewById(R.id.finalDateField)
    val doneRecurrenceRulesButton: Button get() = findViewById(R.id.doneRecurrenceRulesButton)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers crash reporting for this activity before any layout work.
        CrashManager.register(this)
        setContentView(R.layout.event_form_activity)
        setSupportActionBar(eventFormToolbar)

        // The owner and participant rows stay invisible until setupFieldListeners finds at least
        // one family member.
        hideFamilySelectors()

        calendarItem = CalendarItem()
        // Every new item starts with the current user as its only member. parseInt throws if the
        // remote id is not numeric.
        calendarItem!!.member_ids = intArrayOf(Integer.parseInt(currentUser()!!.getRemoteId()))
        // The service is a shared object. Setting the token and delegate here routes all later
        // service callbacks to this activity.
        service = CalendarItemService
        service!!.userToken = currentUser()!!.access_token
        service!!.delegate = this
        title = resources.getString(R.string.create_event_title)

        // Edit mode needs a non-empty calendar_item_id. It returns early, so presets and the
        // "date" extra are skipped, and the form is filled when entityFound arrives.
        if (intent.getStringExtra("calendar_item_id") != null && intent.getStringExtra("calendar_item_id")!!.toString() != "") {
            calendar_item_id = intent.getStringExtra("calendar_item_id")!!.toString()
            loadCalendarItem()
            fetchFamily()
            startRecurrenceSheet()
            setupControlListneers()
            return
        }

        // Create mode: default times and alarm are written into calendarItem and shown in the form
        // before any passed date changes them.
        loadCalendarItemPresets()

        // If a date was passed in, use it for the start date and correct the end date
        if (intent.hasExtra("date")) {
                // Keep original hour and minuts vlaues for start date
                val originalHour = startDateCalendar.get(Calendar.HOUR_OF_DAY)
                // Example: presets give a start at 14:00 today. A "date" extra for the 10th moves
                // the start to 14:00 on the 10th, with seconds and milliseconds zeroed.
                val originalMin = startDateCalendar.get(Calendar.MINUTE)

                var startDate = Date()
                // The -1 default is never used here, because hasExtra was checked above.
                startDate.setTime(intent.getLongExtra("date", -1L))

                startDateCalendar.setTime(startDate)
                startDateCalendar.set(Calendar.HOUR_OF_DAY, originalHour)
                startDateCalendar.set(Calendar.MINUTE, originalMin)
                startDateCalendar.set(Calendar.SECOND, 0)
                startDateCalendar.set(Calendar.MILLISECOND, 0)

                updateDateField(startDateField, startDateCalendar.getTime(), false)

                // Without animation the end becomes start plus one hour. For example, it becomes
                // 15:00 on the 10th, and the end date field is rewritten to match.
                adjustEndDate(false)
        }

        fetchFamily()
        startRecurrenceSheet()
        setupControlListneers()
    }

    /**
     * Formatting and parsing with a minute-level pattern drops the seconds and milliseconds of
     * now. Example: at 09:47 the start becomes 10:00 and the end 11:00. Minutes and seconds are
     * zeroed after adding the hours, and the alarm defaults to 30 minutes, which the alert spinner
     * shows as thirty minutes before.
     */
    fun loadCalendarItemPresets() {
        val dateSdf = SimpleDateFormat("yyyy:MM:dd:HH:mm", Locale.getDefault())
        val now = Date()
        val today = dateSdf.parse(dateSdf.format(now))

        val start = Calendar.getInstance()
        start.time = today!!
        start.add(Calendar.HOUR, 1)
        start.set(Calendar.MINUTE, 0)
        start.set(Calendar.SECOND, 0)

        val end = Calendar.getInstance()
        end.time = today
        end.add(Calendar.HOUR, 2)
        end.set(Calendar.MINUTE, 0)
        end.set(Calendar.SECOND, 0)

        calendarItem!!.starts_at = start.time
        calendarItem!!.ends_at = end.time
        calendarItem!!.alarms = intArrayOf(30)

        loadCalendaritemData()
    }

    /**
     * Flashes a field's background from the primary colour to white over one second, then puts
     * back the drawable it had before. It is used to show which end or start field was moved
     * automatically.
     */
    private fun startColorAlert(view: View) {
        var colorFrom = ContextCompat.getColor(this, R.color.colorPrimary)
        var colorTo = Color.WHITE

        val animator = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
        animator.setDuration(1000)

        var originalBackground = view.background

        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator?) {
                view.setBackgroundColor(animator!!.getAnimatedValue() as Int)
            }
        })

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                view.setBackground(originalBackground)
            }

            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {}
        })

        animator.start()
    }

    /**
     * Compares only day, month and year as each calendar reports them. The time of day is ignored.
     */
    fun isSameDate(cal1: Calendar, cal2: Calendar):Boolean {
        return cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
    }

    /**
     * Animated form, used when the user's own pick has pushed the start past the end.
     */
    fun adjustEndDate() {
        adjustEndDate(true)
    }

    /**
     * Resets the end to one hour after the start. The date and time fields are rewritten only
     * where their shown value changes. Those rewrites pass no listener flag, so they do not
     * trigger another consistency check.
     */
    fun adjustEndDate(animate:Boolean) {
        if (isSameDate(startDateCalendar, endDateCalendar)) {
            // just adjust time field
            endDateCalendar.setTime(startDateCalendar.getTime())
            endDateCalendar.add(Calendar.HOUR_OF_DAY, 1)
            updateTimeField(endTimeField, endDateCalendar.getTime())
            if (animate) {
                startColorAlert(endTimeField)
            }

            // The extra hour can cross midnight. Example: a start at 23:30 gives an end at 00:30
            // the next day, so the date field must change too.
            if (!isSameDate(startDateCalendar, endDateCalendar)){
                updateDateField(endDateField, endDateCalendar.getTime())
                if (animate) {
                    startColorAlert(endDateField)
                }
            }
        }
        else {
            // adjust both fields if needed
            val originalHour = endDateCalendar.get(Calendar.HOUR_OF_DAY)
            val originalMin = endDateCalendar.get(Calendar.MINUTE)

            endDateCalendar.setTime(startDateCalendar.getTime())
            endDateCalendar.add(Calendar.HOUR_OF_DAY, 1)

            updateDateField(endDateField, endDateCalendar.getTime())
            if (animate) {
                startColorAlert(endDateField)
            }

            if (originalHour != endDateCalendar.get(Calendar.HOUR_OF_DAY) || originalMin != endDateCalendar.get(Calendar.MINUTE)) {
                updateTimeField(endTimeField, endDateCalendar.getTime())
                if (animate) {
                    startColorAlert(endTimeField)
                }
            }
        }
    }

    /**
     * Mirror of adjustEndDate for when the end is picked before the start. It always flashes the
     * fields it changes.
     */
    fun adjustStartDate() {
        if (isSameDate(startDateCalendar, endDateCalendar)) {
            // just adjust time field
            startDateCalendar.setTime(endDateCalendar.getTime())
            // Example: an end at 00:30 gives a start at 23:30. That start falls on the previous
            // day, so the date check below also rewrites the start date.
            startDateCalendar.add(Calendar.HOUR_OF_DAY, -1)
            updateTimeField(startTimeField, startDateCalendar.getTime())
            startColorAlert(startTimeField)

            if (!isSameDate(startDateCalendar, endDateCalendar)){
                updateDateField(startDateField, startDateCalendar.getTime())
                startColorAlert(startDateField)
            }
        }
        else {
            // adjust both fields if needed
            val originalHour = startDateCalendar.get(Calendar.HOUR_OF_DAY)
            val originalMin = startDateCalendar.get(Calendar.MINUTE)

            startDateCalendar.setTime(endDateCalendar.getTime())
            startDateCalendar.set(Calendar.HOUR_OF_DAY, originalHour)
            startDateCalendar.set(Calendar.MINUTE, originalMin)
            startDateCalendar.add(Calendar.DAY_OF_MONTH, -1)

            updateDateField(startDateField, startDateCalendar.getTime())
            startColorAlert(startDateField)
        }
    }

    /**
     * Runs only after a picker callback. Equal start and end times count as valid and trigger no
     * adjustment.
     */
    fun handleDateAndTimeChanges(changedView:View) {

        if (changedView == startDateField || changedView == startTimeField) {

            if (startDateCalendar.getTime().after(endDateCalendar.getTime())) {
                adjustEndDate()
            }
        }
        else if (changedView == endDateField || changedView == endTimeField) {

            if (endDateCalendar.getTime().before(startDateCalendar.getTime())) {
                adjustStartDate()
            }
        }
    }

    /**
     * Rebuilds the picker callbacks and reattaches the click handlers. It is called from onCreate
     * and from every loadCalendaritemData, and each call replaces the previous handlers.
     */
    fun setupControlListneers() {

        startDatePicker = object : DatePickerDialog.OnDateSetListener {

            // The date pickers change only year, month and day, so the time already chosen is
            // kept.
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                startDateCalendar.set(Calendar.YEAR, year)
                startDateCalendar.set(Calendar.MONTH, month)
                startDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateDateField(startDateField, startDateCalendar.getTime(), true)
            }

        }

        startTimePicker = object : TimePickerDialog.OnTimeSetListener {

            override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                startDateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                startDateCalendar.set(Calendar.MINUTE, minute)
                updateTimeField(startTimeField, startDateCalendar.getTime(), true)

            }

        }

        endDatePicker = object : DatePickerDialog.OnDateSetListener {

            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                endDateCalendar.set(Calendar.YEAR, year)
                endDateCalendar.set(Calendar.MONTH, month)
                endDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateDateField(endDateField, endDateCalendar.getTime(), true)
            }

        }

        endTimePicker = object : TimePickerDialog.OnTimeSetListener {

            override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                endDateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                endDateCalendar.set(Calendar.MINUTE, minute)
                updateTimeField(endTimeField, endDateCalendar.getTime(), true)

            }

        }

        // The final-date picker passes no listener flag, so it never takes part in the start/end
        // consistency check.
        finalDatePicker = object : DatePickerDialog.OnDateSetListener {

            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                finalDateCalendar.set(Calendar.YEAR, year)
                finalDateCalendar.set(Calendar.MONTH, month)
                finalDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateDateField(finalDateField, finalDateCalendar.getTime())
            }

        }

        startDateField.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loadDatePicker(this@EventFormActivity.startDatePicker!!, this@EventFormActivity, startDateCalendar, null)
            }

        })

        endDateField.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The end date dialog cannot go before the start's day. Times are still checked
                // afterwards by handleDateAndTimeChanges.
                loadDatePicker(endDatePicker!!, this@EventFormActivity, endDateCalendar, startDateCalendar.getTime())
            }

        })

        startTimeField.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loadTimePicker(startTimePicker!!, this@EventFormActivity, startDateCalendar)
            }

        })

        endTimeField.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loadTimePicker(endTimePicker!!, this@EventFormActivity, endDateCalendar)
            }

        })

        repeatRuleOccurrences.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selectOccurrencesRule()
            }

        })

        repeatRuleDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selectDateRule()
            }

        })

        doneRecurrenceRulesButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                doneRecurrenceSettings()
            }

        })

    }

    private fun loadCalendarItem() {
        // Sends an empty parameter object. The answer arrives in entityFound, or in displayError.
        service!!.find(Integer.parseInt(calendar_item_id!!), JSONObject())
    }

    /**
     * Expects a "family" object in the response, and the cast throws otherwise. The family must be
     * set before setupFieldListeners, which dereferences it with !!.
     */
    override fun assignFamily(response: JSONObject) {
        val familyJson = response.get("family") as JSONObject
        family = Family(familyJson)
        family!!.sortFamilyMembers(currentUser()!!)
        setupFieldListeners()
        // An event that arrived before the family gets its choices selected again
        if (calendarItem!!.remote_id != null) {
            loadCalendaritemData()
        }
    }

    /**
     * Both kinds of find response come here. A response without calendar_item is treated as the
     * family answer.
     */
    override fun entityFound(response: JSONObject) {
        if (!response.isNull("calendar_item")) {
            val calendarItemJson = response.get("calendar_item") as JSONObject
            // Switches the title to edit mode and replaces the blank item with the loaded one
            // before the form is filled.
            title = resources.getString(R.string.edit_event_title)
            calendarItem = CalendarItem(calendarItemJson)
            loadCalendaritemData()
        }
        else {
            assignFamily(response)
        }
    }

    /**
     * Clears the in-flight flag and re-enables the button so the user can try the save again.
     */
    override fun displayError(message:String) {
        super.displayError(message)
        stopLoading()
        processingSave = false
        saveEventButton.setEnabled(true)
    }

    fun startLoading() {
        loadingView.setVisibility(View.VISIBLE)
    }

    fun stopLoading() {
        loadingView.setVisibility(View.INVISIBLE)
    }

    /**
     * Copies calendarItem into every control. starts_at and ends_at must be non-null, or the !!
     * throws. This also runs again after the family arrives, so that the owner and alert spinners,
     * whose adapters may have been set later, show the item's values.
     */
    private fun loadCalendaritemData() {
        // load calendar item data into the form
        if (participantsAdapter != null) {
            participantsAdapter!!.calendarItem = calendarItem!!
            participantsAdapter!!.notifyDataSetChanged()
        }

        startDateCalendar.setTime(calendarItem!!.starts_at!!)
        endDateCalendar.setTime(calendarItem!!.ends_at!!)
        titleField.setText(calendarItem!!.title)
        locationField.setText(calendarItem!!.address)
        updateDateField(startDateField, calendarItem!!.starts_at!!)
        updateDateField(endDateField, calendarItem!!.ends_at!!)
        updateTimeField(startTimeField, calendarItem!!.starts_at!!)
        updateTimeField(endTimeField, calendarItem!!.ends_at!!)

        val alertTimes = intArrayOf(0, 5, 15, 30, 60)

        try {
            // Position 0 of the alert spinner is None, hence the +1. Example: alarms [30] gives
            // index 3, which is position 4, thirty minutes before. A value not in the list gives
            // position 0. An empty alarms array throws and is caught, which leaves the selection
            // as it was.
            alertTypeSelect.setSelection(alertTimes.indexOf(calendarItem!!.alarms[0]) + 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // The rule is matched against the English repeatValues, not against the shown labels.
        if (calendarItem!!.recurrence_rule != null) {
            for ((index, value) in repeatValues.withIndex()) {
                if (value.equals(calendarItem!!.recurrence_rule)) {
                    repeatSelect.setSelection(index)
                    break
                }
            }
        }

        // Position 1 is the participants option, which corresponds to a private item, and position
        // 0 is the family option.
        if (calendarItem!!.private_item) {
            visibilitySelect.setSelection(1)
        }
        else {
            visibilitySelect.setSelection(0)
        }

        // select family member
        var memberId = currentUser()!!.getRemoteId()

        if (calendarItem!!.owner != null) {
            memberId = calendarItem!!.owner!!.userId
        }

        if (family != null) {
            var index = 0

            // index counts only non-matching members, so at the first match it equals that
            // member's position in the list.
            for (person in family!!.family_members!!) {
                if (person.userId.equals(memberId)) {
                    ownerSelect.setSelection(index)
                } else {
                    index++
                }
            }
        }

        setupControlListneers()
    }

    /**
     * Needs family to be non-null. It sets the adapters on all the spinners, and setting each
     * adapter and selection may fire onItemSelected.
     */
    fun setupFieldListeners() {
        saveEventButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                saveEvent()
            }

        })

        // These fields never show the soft keyboard. Focusing one goes to onFocusChange, which
        // opens its picker.
        prepareNonKeyboardinput(startDateField)
        prepareNonKeyboardinput(startTimeField)
        prepareNonKeyboardinput(endDateField)
        prepareNonKeyboardinput(endTimeField)
        prepareNonKeyboardinput(finalDateField)
        // INVISIBLE keeps the end fields' layout space. When the switch is checked, validData
        // stops requiring them, but saveEvent still parses them if they have text.
        allDaySwitchButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val s = findViewById<Switch>(R.id.allDaySwitchButton)

                if (s.isChecked()) {
                    lineHeight = endTimeField.getHeight()
                    endTimeField.setVisibility(View.INVISIBLE)
                    endDateField.setVisibility(View.INVISIBLE)
                }
                else {
                    endTimeField.setVisibility(View.VISIBLE)
                    endDateField.setVisibility(View.VISIBLE)
                }

            }

        })

        // Same order as repeatValues, so a spinner position maps straight to the stored value.
        val repeatOptions = arrayOf(resources.getString(R.string.never),
                resources.getString(R.string.every_day),
                resources.getString(R.string.every_week),
                resources.getString(R.string.every_month),
                resources.getString(R.string.every_year))
        val repeatAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, repeatOptions)

        repeatSelect.setAdapter(repeatAdapter)
        repeatSelect.setOnItemSelectedListener(this)

        // None first, then the same order as alertTimes. This is why the selection index is the
        // alertTimes index plus one.
        val alertOptions = arrayOf(resources.getString(R.string.none),
                resources.getString(R.string.at_time_of_event),
                resources.getString(R.string.five_minutes_before),
                resources.getString(R.string.fifteen_minutes_before),
                resources.getString(R.string.thirty_minutes_before),
                resources.getString(R.string.one_hour_before))
        val alertAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, alertOptions)

        alertTypeSelect.setAdapter(alertAdapter)
        val alertTimes = intArrayOf(0, 5, 15, 30, 60)

        try {
            // Repeated here because the adapter did not exist when loadCalendaritemData first ran
            // in create mode.
            alertTypeSelect.setSelection(alertTimes.indexOf(calendarItem!!.alarms[0]) + 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // load users
        if (family!!.family_members!!.size > 0) {

            showFamilySelectors()

            // load dropdowns with family info
            val familyAdapter = PersonDropdownAdapter(this, family!!.family_members!!, false)
            ownerSelect.setAdapter(familyAdapter)
            ownerSelect.setOnItemSelectedListener(this)

            // select family member
            var memberId = currentUser()!!.getRemoteId()

            if (family != null) {
                var index = 0

                for (person in family!!.family_members!!) {
                    if (person.userId.equals(memberId)) {
                        ownerSelect.setSelection(index)
                    } else {
                        index++
                    }
                }
            }

            // The participants adapter is given the current item, and each toggle gives it the
            // item again and refreshes it.
            participantsAdapter = PersonDropdownAdapter(this, family!!.family_members!!, true)
            participantsAdapter!!.calendarItem = calendarItem!!
            participantsSelect.setAdapter(participantsAdapter!!)
            participantsSelect.setOnItemSelectedListener(this)
            participantsAdapter!!.notifyDataSetChanged()
        }

        // setup visibility options
        val visibilityOptions = arrayOf(resources.getString(R.string.family), resources.getString(R.string.participants))
        val visibilityAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, visibilityOptions)
        visibilitySelect.setAdapter(visibilityAdapter)
        visibilitySelect.setOnItemSelectedListener(this)
    }

    fun hideFamilySelectors() {
        ownerLabel.setVisibility(View.INVISIBLE)
        ownerSelect.setVisibility(View.INVISIBLE)
        participantsLabel.setVisibility(View.INVISIBLE)
        participantsSelect.setVisibility(View.INVISIBLE)
        ownerSeparator.setVisibility(View.INVISIBLE)
        participantsSeparator.setVisibility(View.INVISIBLE)
    }

    fun showFamilySelectors() {
        ownerLabel.setVisibility(View.VISIBLE)
        ownerSelect.setVisibility(View.VISIBLE)
        participantsLabel.setVisibility(View.VISIBLE)
        participantsSelect.setVisibility(View.VISIBLE)
        ownerSeparator.setVisibility(View.VISIBLE)
        participantsSeparator.setVisibility(View.VISIBLE)
    }

    /**
     * For the participants spinner this toggles the participant at lastSelectedPosition again.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        if (parent!! == findViewById<CustomSpinner>(R.id.participantsSelect)) {
            handleParticipantSelection(lastSelectedPosition)
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (parent!! == findViewById<Spinner>(R.id.repeatSelect)) {
            // Choosing Never wipes all recurrence fields on the item. Any other choice opens the
            // sheet where the rule is set. A programmatic setSelection also lands here.
            if (position == 0) {
                clearRecurrenceSettings()
            }
            else {
                openRecurrenceSheet()
            }
        }
        else if (parent == findViewById<Spinner>(R.id.ownerSelect)) {
            // The owner spinner's position indexes family_members directly. parseInt throws on a
            // non-numeric user id.
            calendarItem!!.assignee_id = Integer.parseInt(family!!.family_members!!.get(position).userId)
        }
        else if (parent == findViewById<CustomSpinner>(R.id.participantsSelect)) {
            // ignore call on initial loading of data
            if (this.isFirstLoadParticipantSelection) {
                this.isFirstLoadParticipantSelection = false
                return
            }

            this.lastSelectedPosition = position
            handleParticipantSelection(position)
        }
    }

    /**
     * Toggles one family member. While they are a participant, removeParticipant is called until
     * hasParticipant is false. Otherwise their id is appended to member_ids unless already there.
     * Example: [3] becomes [3, 7] after tapping member 7.
     */
    private fun handleParticipantSelection(position:Int) {
        val person = family!!.family_members!!.get(position)

        // if it exists, detach participant, otherwise attach it
        if (calendarItem!!.hasParticipant(person)) {
            while (calendarItem!!.hasParticipant(person)) {
                calendarItem!!.removeParticipant(person)
            }
        }
        else {
            val personId = Integer.parseInt(family!!.family_members!!.get(position).userId)
            if (calendarItem!!.member_ids.indexOf(personId) == -1) {
                calendarItem!!.member_ids = calendarItem!!.member_ids + intArrayOf(personId)
            }
        }

        if (participantsAdapter != null) {
            participantsAdapter!!.calendarItem = calendarItem!!
            participantsAdapter!!.notifyDataSetChanged()
            participantsSelect.invalidate()
        }
    }

    /**
     * Must run before openRecurrenceSheet or doneRecurrenceSettings, which use the behavior with
     * !!. The sheet starts hidden.
     */
    fun startRecurrenceSheet() {
        bottomSheet = findViewById(R.id.selectRecurrenceSheet)
        recurrenceSheetBehavior = BottomSheetBehavior.from(bottomSheet!!)
        recurrenceSheetBehavior!!.setHideable(true)
        recurrenceSheetBehavior!!.setState(BottomSheetBehavior.STATE_HIDDEN)
    }

    fun openRecurrenceSheet() {
        // The final-date click handler is attached only when the sheet is first opened.
        recurrenceSheetBehavior!!.setState(BottomSheetBehavior.STATE_EXPANDED)
        finalDateField.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                loadDatePicker(finalDatePicker!!, this@EventFormActivity, finalDateCalendar, null)
            }
        })
    }

    /**
     * The month is zero-based in both the dialog and Calendar.MONTH, so the values pass straight
     * through. minDate, when given, limits the earliest selectable day.
     */
    fun loadDatePicker(date: DatePickerDialog.OnDateSetListener, context: Activity, calendar: Calendar, minDate: Date?) {
        val dialog = DatePickerDialog(context, date, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        if (minDate != null) {
            val minimumDate = Calendar.getInstance()
            minimumDate.time = minDate
            dialog.getDatePicker().setMinDate(minimumDate.getTimeInMillis())
        }

        dialog.show()
    }

    fun loadTimePicker(date: TimePickerDialog.OnTimeSetListener, context: Activity, calendar: Calendar) {
        // The false argument selects 12-hour mode, which matches the "hh:mm a" text the fields
        // show.
        TimePickerDialog(context, date, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show()
    }

    /**
     * A null field throws here.
     */
    private fun prepareNonKeyboardinput(field: EditText?) {
        field!!.onFocusChangeListener = this
        field.setShowSoftInputOnFocus(false)
    }

    /**
     * Gathers every missing-field message into one alert. Example: with no title and no start
     * time, the text is the title message, a line break, then the start-time message. If the title
     * is present, the text starts with a line break.
     */
    fun validData():Boolean {
        var errorString = ""

        if (titleField.getText().toString().equals("")) {
            errorString = resources.getString(R.string.enter_a_title)
        }

        if (startDateField.getText().toString().equals("")) {
            errorString += "\n" + resources.getString(R.string.enter_start_date)
        }

        if (startTimeField.getText().toString().equals("")) {
            errorString += "\n" + resources.getString(R.string.enter_start_time)
        }

        if (endDateField.getText().toString().equals("") && !allDaySwitchButton.isChecked()) {
            errorString += "\n" + resources.getString(R.string.enter_end_date)
        }

        if (endTimeField.getText().toString().equals("") && !allDaySwitchButton.isChecked()) {
            errorString += "\n" + resources.getString(R.string.enter_end_time)
        }

        if (errorString.length > 0) {
            Alerter.create(this)
                    .setTitle(R.string.error_title)
                    .setText(errorString)
                    .setBackgroundColorRes(R.color.error).show()
            return false
        }

        return true
    }

    /**
     * Rebuilds the item from what the form shows, not from the date calendars. A save already in
     * flight still gets the form values written in, but no second request is sent.
     */
    fun saveEvent() {
        if (validData()) {
            // the date and time fields are always written with Locale.US
            val sdf = SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US)

            calendarItem!!.title = titleField.getText().toString()
            calendarItem!!.address = locationField.getText().toString()
            calendarItem!!.all_day = allDaySwitchButton.isChecked()
            // recurring_type is always overwritten here with the English value for the spinner
            // position. This replaces the shown label that doneRecurrenceSettings stored.
            calendarItem!!.recurring_type = repeatValues[repeatSelect.getSelectedItemPosition()]
            calendarItem!!.type = "Event"

            if (startDateField.getText().toString() != "") {
                // The pattern must match the text written by updateDateField and updateTimeField,
                // or parse throws. Example: "03/05/2024" plus "02:30 PM" gives that date at
                // 14:30:00.
                calendarItem!!.starts_at = sdf.parse(startDateField.getText().toString() + " " + startTimeField.getText())
            }
            if (endDateField.getText().toString() != "") {
                calendarItem!!.ends_at = sdf.parse(endDateField.getText().toString() + " " + endTimeField.getText())
            }

            // Alarms are matched by localized label. "None" clears them.
            val alertSelection:String = alertTypeSelect.getSelectedItem().toString()
            // There is no final else, so a label that matches none of these leaves alarms as they
            // were.
            if (alertSelection == resources.getString(R.string.none))
                calendarItem!!.alarms = IntArray(0)
            else if (alertSelection == resources.getString(R.string.at_time_of_event))
                calendarItem!!.alarms = intArrayOf(0)
            else if (alertSelection == resources.getString(R.string.five_minutes_before))
                calendarItem!!.alarms = intArrayOf(5)
            else if (alertSelection == resources.getString(R.string.fifteen_minutes_before))
                calendarItem!!.alarms = intArrayOf(15)
            else if (alertSelection == resources.getString(R.string.thirty_minutes_before))
                calendarItem!!.alarms = intArrayOf(30)
            else if (alertSelection == resources.getString(R.string.one_hour_before))
                calendarItem!!.alarms = intArrayOf(60)

            val visibilityValue:String = visibilitySelect.getSelectedItem().toString()
            if (visibilityValue == resources.getString(R.string.participants)) {
                calendarItem!!.private_item = true
            } else if (visibilityValue == resources.getString(R.string.family)) {
                calendarItem!!.private_item = false
            }

            if (!processingSave) {
                saveEventButton.setEnabled(false);
                startLoading()

                // A remote id reported as the text "null" marks an item never saved, so it is
                // created. Any other id means an update.
                if (calendarItem!!.getRemoteId().equals("null")) {
                    service!!.create(calendarItem!!)
                } else {
                    service!!.update(calendarItem!!)
                }

                // Set only after the request is sent, and cleared by entityCreated, entityUpdated
                // or displayError.
                processingSave = true
            }
        }
    }

    override fun entityCreated(response: JSONObject) {
        stopLoading()
        processingSave = false
        saveEventButton.setEnabled(true)
        // Returns OK with an empty intent and closes the form.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun entityUpdated(response: JSONObject) {
        stopLoading()
        processingSave = false
        saveEventButton.setEnabled(true)
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Opens the same picker as a click, with the same minimum date for the end date, once the
     * keyboard has been hidden for that field.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {

        if (hasFocus) {

            // Hide keyboard
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view!!.getWindowToken(), 0)

            // auto open picker
            if (view == startDateField) {
                loadDatePicker(startDatePicker!!, this, startDateCalendar, null)
            }
            else if (view == endDateField) {
                loadDatePicker(endDatePicker!!, this, endDateCalendar, startDateCalendar.getTime())
            }
            else if (view == startTimeField) {
                loadTimePicker(startTimePicker!!, this, startDateCalendar)
            }
            else if (view == endTimeField) {
                loadTimePicker(endTimePicker!!, this, endDateCalendar)
            }
            else if (view == finalDateField) {
                loadDatePicker(finalDatePicker!!, this, finalDateCalendar, null)
            }

        }

    }

    private fun updateDateField(field: EditText, date: Date) {
        updateDateField(field, date, false)
    }

    /**
     * Writes the date in the US format that saveEvent parses. Only picker callbacks pass true. The
     * adjust methods pass false, so their own rewrites cannot start another round of adjustments.
     */
    private fun updateDateField(field: EditText, date: Date, fromListener: Boolean) {
        field.setText(SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date))
        if (fromListener)
            handleDateAndTimeChanges(field)
    }

    private fun updateTimeField(field: EditText, date: Date) {
        updateTimeField(field, date, false)
    }

    /**
     * Writes the time in the US "hh:mm a" format that saveEvent parses. As with dates, only picker
     * callbacks pass true and so trigger the start/end check.
     */
    private fun updateTimeField(field: EditText, date: Date, fromListener:Boolean) {
        field.setText(SimpleDateFormat("hh:mm a", Locale.US).format(date))
        if (fromListener)
            handleDateAndTimeChanges(field)
    }

    /**
     * Shows the occurrences input and hides the final date. doneRecurrenceSettings later decides
     * which rule applies by whether occurrencesLabel is visible.
     */
    fun selectOccurrencesRule() {
        repeatRuleOccurrences.setTextColor(Color.parseColor("#ffffff"))
        repeatRuleDate.setTextColor(Color.parseColor("#666666"))
        repeatRuleOccurrences.setBackground(ContextCompat.getDrawable(this, R.drawable.segmented_on))
        repeatRuleDate.setBackground(ContextCompat.getDrawable(this, R.drawable.segmented_off))
        occurrencesLabel.setVisibility(View.VISIBLE)
        occurrencesField.setVisibility(View.VISIBLE)
        finalDateLabel.setVisibility(View.INVISIBLE)
        finalDateField.setVisibility(View.INVISIBLE)
    }

    /**
     * The reverse of selectOccurrencesRule: the final date is shown and the occurrences input is
     * hidden.
     */
    fun selectDateRule() {
        repeatRuleDate.setTextColor(Color.parseColor("#ffffff"))
        repeatRuleOccurrences.setTextColor(Color.parseColor("#666666"))
        repeatRuleDate.setBackground(ContextCompat.getDrawable(this, R.drawable.segmented_on))
        repeatRuleOccurrences.setBackground(ContextCompat.getDrawable(this, R.drawable.segmented_off))
        finalDateLabel.setVisibility(View.VISIBLE)
        finalDateField.setVisibility(View.VISIBLE)
        occurrencesLabel.setVisibility(View.INVISIBLE)
        occurrencesField.setVisibility(View.INVISIBLE)
    }

    /**
     * Only one end condition is kept. The one not chosen is nulled. If the date rule is chosen
     * with an empty final date field, the existing until value stays as it was, and the count is
     * still cleared. recurring_type gets the spinner's shown label here, and saveEvent replaces it
     * later.
     */
    fun doneRecurrenceSettings() {
        // A count field left empty or not a whole number leaves that count unset.
        calendarItem!!.recurring_count = repeatDaysField.getText().toString().toIntOrNull()
        calendarItem!!.recurring_type = repeatSelect.getSelectedItem().toString()
        if (occurrencesLabel.getVisibility() == View.VISIBLE) {
            calendarItem!!.recurring_events_number = occurrencesField.getText().toString().toIntOrNull()
            calendarItem!!.recurring_events_until = null
        }
        else {
            if (finalDateField.getText().toString() != "")
                calendarItem!!.recurring_events_until = finalDateCalendar.getTime()
            calendarItem!!.recurring_events_number = null
        }

        recurrenceSheetBehavior!!.setState(BottomSheetBehavior.STATE_HIDDEN)
    }

    /**
     * Clears every recurrence field on the item without touching the sheet's inputs.
     */
    fun clearRecurrenceSettings() {
        calendarItem!!.recurring_count = null
        calendarItem!!.recurring_type = null
        calendarItem!!.recurring_events_number = null
        calendarItem!!.recurring_events_until = null
    }
}
