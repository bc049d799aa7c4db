/*
 * Models a calendar entry that is exchanged with a REST backend. The JSON constructor reads a
 * server object into the mutable fields, and toJson writes them back out as a request body.
 * Formatting helpers turn starts_at and ends_at into display strings and day keys. Participants
 * are kept twice, as CalendarItemParticipant objects and as plain member_ids, and hasParticipant
 * and removeParticipant read and update both. Several helpers force-unwrap starts_at, so it must
 * be set before they are called.
 */
package quavatix.com.quavatix.models

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class CalendarItem() : RestEntity {
    /**
     * A missing id yields the string "null", because toString on a null Int? returns that text.
     */
    override fun getRemoteId(): String =
        remote_id.toString()

    var remote_id: Int? = null

    var title: String? = null

    var isSectionTitle: Boolean = false

    var description: String? = null

    var assignee_id: Int? = null

    var starts_at: Date? = null

    var ends_at: Date? = null

    var address: String? = null

    var city: String? = null

    var state: String? = null

    var zipcode: String? = null

    var location: String? = null

    var type: String? = null

    var status: String? = null

    var activity_type: String? = null

    var all_day: Boolean = false

    var content: String? = null

    var provider_id: String? = null

    var ical_id: String? = null

    var recurring_type: String? = null

    var recurring_count: Int? = null

    var recurring_events_number: Int? = null

    var recurring_events_until: Date? = null

    var latitude: Float? = null

    var longitude: Float? = null

    var private_item: Boolean = false

    var current_owner: Boolean = false

    var is_update_whole_series: Boolean = false

    var locally_updated: Boolean = false

    var pending_self_acceptance: Boolean = false

    var visibility: String? = null

    /**
     * Alarm values are read from the JSON "alarms" array, and each entry is converted through its
     * string form.
     */
    var alarms: IntArray = IntArray(0)

    /**
     * These are the participant user ids in participant order. The constructor fills them from
     * calendar_item_participants, and removeParticipant keeps them in step with that list.
     */
    var member_ids: IntArray = IntArray(0)

    var calendar_item_participants: ArrayList<CalendarItemParticipant>? = null
    var owner: Owner? = null
    var assignee: Owner? = null
    var invitee_emails: ArrayList<String> = ArrayList()
    var timezone: String? = null
    var recurrence_rule : String? = null
    // Google Sync
    var google_original_start_time: Date? = null
    var calendar_id: String? = null
    var external_calendar_id: String? = null
    var google_id: String? = null
    var google_recurring_event_id: String? = null

    /**
     * Most keys are read with get(...) as a type. A missing key makes get throw JSONException, and
     * a JSON null fails the cast, so those keys must be present and non-null. Only recurring_type,
     * starts_at, ends_at and recurrence_rule are guarded with isNull. Fields such as description,
     * assignee_id, latitude, longitude, timezone and the Google ones are not read here and stay at
     * their defaults.
     */
    constructor(jsonObject: JSONObject) : this() {
        this.alarms = IntArray(0)
        this.member_ids = IntArray(0)
        this.invitee_emails = ArrayList()

        this.remote_id = jsonObject.get("id") as Int
        this.title = jsonObject.get("title") as String
        this.address = jsonObject.get("address") as String
        this.city = jsonObject.get("city") as String
        this.state = jsonObject.get("state") as String
        this.zipcode = jsonObject.get("zipcode") as String
        this.status = jsonObject.get("status") as String
        this.activity_type = jsonObject.get("activity_type") as String
        this.all_day = jsonObject.get("all_day") as Boolean
        this.content = jsonObject.get("content") as String
        this.provider_id = jsonObject.get("provider_id") as String
        this.ical_id = jsonObject.get("ical_id") as String
        this.location = jsonObject.get("location") as String
        this.private_item = jsonObject.get("private_item") as Boolean
        this.locally_updated = jsonObject.get("locally_updated") as Boolean
        this.type = jsonObject.get("type") as String
        if (!jsonObject.isNull("recurring_type")) {
            this.recurring_type = jsonObject.get("recurring_type") as String
        }
        this.current_owner = jsonObject.get("current_owner") as Boolean
        this.pending_self_acceptance = jsonObject.get("pending_self_acceptance") as Boolean
        this.visibility = jsonObject.get("visibility") as String

        val jsonArray = jsonObject.getJSONArray("alarms")
        val list = ArrayList<Int>()

        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                // Going through toString lets both 5 and "5" become 5. A fractional entry such as
                // 5.0 throws NumberFormatException.
                list.add(jsonArray.get(i).toString().toInt())
            }
        }

        this.alarms = list.toIntArray()
        Log.i("MMM", Arrays.toString(alarms))

        // Initialize member_ids and calendar_item_participants
        this.member_ids = IntArray(0)
        this.calendar_item_participants = ArrayList()

        // Each participant is appended to both collections, so index i of member_ids matches index
        // i of calendar_item_participants after construction.
        val participantsArray = jsonObject.get("calendar_item_participants") as JSONArray
        for (i in 0 until participantsArray.length()) {
            val participantObject = participantsArray.get(i) as JSONObject
            val participant = CalendarItemParticipant(participantObject)
            this.member_ids += participant.userId.toInt()
            calendar_item_participants!!.add(participant)
        }

        // Owner and assignee are optional. Any failure, whether a missing key, a JSON null or a
        // bad object, is printed and leaves the field null instead of aborting the whole parse.
        try {
            this.owner = Owner(jsonObject.get("owner") as JSONObject)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            this.assignee = Owner(jsonObject.get("assignee") as JSONObject)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Values are passed as strings to parseDateTime, which expects the pattern
        // yyyy-MM-dd'T'HH:mm:ss Z. Any other shape throws ParseException out of the constructor.
        if (!jsonObject.isNull("starts_at")) {
            this.starts_at = parseDateTime(jsonObject.get("starts_at").toString())
        }
        if (!jsonObject.isNull("ends_at")) {
            this.ends_at = parseDateTime(jsonObject.get("ends_at").toString())
        }
        if(!jsonObject.isNull("recurrence_rule"))
            recurrence_rule = jsonObject.getString("recurrence_rule")
    }

    override fun resourceName(): String {
        return "calendar_item"
    }

    override fun resourcePlural(): String {
        return "calendar_items"
    }

    /**
     * Nullable values are put directly, and org.json drops a key whose value is null, so unset
     * strings are left out of the body. assignee_id is sent under both "assignee_id" and
     * "user_id".
     */
    override fun toJson(): JSONObject {
        val jsonedObject = JSONObject()
        // The primitive IntArrays are wrapped element by element into JSON arrays.
        val alarmsJson = JSONArray(alarms)
        val memberIdsJson = JSONArray(member_ids)

        jsonedObject.put("title", title)
        jsonedObject.put("description", description)
        jsonedObject.put("address", address)
        jsonedObject.put("city", city)
        jsonedObject.put("state", state)
        jsonedObject.put("zipcode", zipcode)
        jsonedObject.put("location", location)
        jsonedObject.put("type", type)
        jsonedObject.put("status", status)
        jsonedObject.put("activity_type", activity_type)
        jsonedObject.put("all_day", all_day)
        jsonedObject.put("content", content)
        jsonedObject.put("provider_id", provider_id)
        jsonedObject.put("ical_id", ical_id)
        jsonedObject.put("latitude", latitude)
        jsonedObject.put("longitude", longitude)
        jsonedObject.put("private_item", private_item)
        jsonedObject.put("is_update_whole_series", is_update_whole_series)
        jsonedObject.put("locally_updated", locally_updated)
        jsonedObject.put("visibility", visibility)
        jsonedObject.put("alarms", alarmsJson)
        jsonedObject.put("member_ids", memberIdsJson)
        jsonedObject.put("assignee_id", assignee_id)
        jsonedObject.put("user_id", assignee_id)
        jsonedObject.put("external_calendar_id", external_calendar_id)

        // The recurrence fields are added only when set, so a one-off item sends no recurrence
        // data.
        if (recurring_type != null) {
            jsonedObject.put("recurring_type", recurring_type)
        }
        if (recurring_count != null) {
            jsonedObject.put("recurring_count", recurring_count)
        }
        if (recurring_events_number != null) {
            jsonedObject.put("recurring_events_number", recurring_events_number)
        }
        if (recurring_events_until != null) {
            // The end of a recurrence is sent as a date without a time part.
            val recurringEventsUntilFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            jsonedObject.put("recurring_events_until", recurringEventsUntilFormat.format(recurring_events_until!!))
        }


        // Outgoing timestamps use a space, not 'T', between date and time, followed by the numeric
        // zone offset.
        val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US)
        if (starts_at != null) {
            jsonedObject.put("starts_at", dateTimeFormat.format(starts_at!!))
        }
        if (ends_at != null) {
            jsonedObject.put("ends_at", dateTimeFormat.format(ends_at!!))
        }

        jsonedObject.put("invitee_emails", JSONArray(invitee_emails))
        jsonedObject.put("timezone", timezone)
        jsonedObject.put("recurrence_rule", recurrence_rule)

        // Google Sync part
        if (google_original_start_time != null) {
            jsonedObject.put("google_original_start_time", dateTimeFormat.format(google_original_start_time!!))
        }
        jsonedObject.put("calendar_id", calendar_id)
        jsonedObject.put("google_id", google_id)
        jsonedObject.put("google_recurring_event_id", google_recurring_event_id)

        return jsonedObject
    }

    /**
     * Both the literal text "null" and the empty string map to null. Any other text is parsed with
     * the device's default locale, and unparsable input throws ParseException.
     */
    fun parseDateTime(dateTime: String): Date? {
        Log.i("PARSE", dateTime)
        return if (dateTime == "null" || dateTime == "") {
            null
        } else {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.getDefault()).parse(dateTime)
        }
    }

    /**
     * Gives 12-hour time with an AM/PM marker. It throws NullPointerException when starts_at is
     * null.
     */
    fun startTimeParsed(): String = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(starts_at!!)
    /**
     * When there is no end time, it falls back to the start time, so a start-only item shows the
     * same time twice.
     */
    fun endTimeParsed(): String {
        val formatter = SimpleDateFormat("hh:mm a", Locale.getDefault())
        if (ends_at == null) {
            return formatter.format(starts_at!!)
        }
        return formatter.format(ends_at!!)
    }
    /**
     * Returns an empty string instead of throwing when there is no start. Otherwise the output is
     * month name, day and 12-hour time.
     */
    fun startsAtParsed(): String {
        if (starts_at == null) {
            return ""
        }
        val df = SimpleDateFormat("MMMM d, hh:mm a", Locale.getDefault())
        return df.format(starts_at!!)
    }

    /**
     * Days are compared through their "MMMM d" text, so the year is ignored. An end on the same
     * day gives only the time, and another day gives "month day, time". starts_at must be set
     * whenever ends_at is.
     */
    fun endsAtParsed(): String {
        val dfd = SimpleDateFormat("MMMM d", Locale.getDefault())
        val dft = SimpleDateFormat("hh:mm a", Locale.getDefault())

        if (ends_at != null) {
            val sameDate = dfd.format(ends_at!!).equals(dfd.format(starts_at!!), ignoreCase = true)

            return when (sameDate) {
                true -> dft.format(ends_at!!)
                else -> "${dfd.format(ends_at!!)}, ${dft.format(ends_at!!)}"
            }
        }
        return ""
    }

    /**
     * The six-digit yyMMdd key is equal for items on the same calendar day. As a string, it sorts
     * in date order within one century.
     */
    fun startDateKey(): String {
        val formatter = SimpleDateFormat("yyMMdd", Locale.getDefault())
        return formatter.format(starts_at!!)
    }

    fun formatedStartDate(): String {
        return SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(starts_at!!)
    }

    /**
     * Returns 2 for "finished" and 1 for anything else, including a null status. Sorting ascending
     * on this value places finished items last.
     */
    fun finished(): Comparable<*> = if (status.equals("finished")) 2 else 1

    /**
     * Copies only the shared fields. The participant list is the same ArrayList instance, not a
     * copy, so changes through either object affect both.
     */
    fun toTask(): Task {
        val task = Task()
        task.remote_id = remote_id
        task.title = title
        task.owner = owner
        task.assignee = assignee
        task.location = location
        task.calendar_item_participants = calendar_item_participants
        task.visibility = visibility
        return task
    }

    /**
     * Participant objects are checked first, and member_ids is the fallback. That fallback covers
     * items built without participant objects or with ids that were added only to member_ids.
     */
    fun hasParticipant(person: Person): Boolean {
        if (calendar_item_participants == null) return member_ids.contains(person.userId.toInt())
        this.calendar_item_participants?.forEach {
            if (it.userId == person.userId) return true
        }
        return member_ids.contains(person.userId.toInt())
    }

    /**
     * Matches are gathered first and removed afterwards, because removing from the list inside
     * forEach would throw ConcurrentModificationException.
     */
    fun removeParticipant(person: Person) {
        if (calendar_item_participants != null) {
            val array = arrayListOf<CalendarItemParticipant>()
            this.calendar_item_participants?.forEach {
                if (it.userId == person.userId) array.add(it)
            }
            array.forEach { calendar_item_participants!!.remove(it) }
        }
        if (member_ids.contains(person.userId.toInt())) {
            val memberListAsList = member_ids.toMutableList()
            // This removes the element equal to the user id, not an index, and only its first
            // occurrence. A duplicated id would therefore remain once.
            memberListAsList.remove(person.userId.toInt())
            member_ids = memberListAsList.toIntArray()
        }
    }
}
