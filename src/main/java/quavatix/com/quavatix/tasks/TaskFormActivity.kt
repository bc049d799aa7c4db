/*
 * Shows a form for creating a task or editing an existing one, backed by the TaskService object
 * and the current user's family. onCreate hides the family selectors, starts with a blank Task,
 * points the service's token and delegate at this activity, requests the task when a non-empty
 * "task_id" extra is present, and then fetches the family. The service answers through callbacks:
 * entityFound either replaces the task or hands the payload to assignFamily, which builds the
 * owner, participant and visibility spinners. Either reply may arrive first, so loadTaskData runs
 * from both paths. saveTask validates the form and then creates or updates the task, and the
 * created and updated callbacks close the form with RESULT_OK.
 */
package quavatix.com.quavatix.tasks

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import quavatix.com.quavatix.R
import quavatix.com.quavatix.adapters.PersonDropdownAdapter
import quavatix.com.quavatix.base.BaseActivity
import quavatix.com.quavatix.models.Family
import quavatix.com.quavatix.models.Task
import quavatix.com.quavatix.services.TaskService
import quavatix.com.quavatix.utils.CustomSpinner

import com.tapadoo.alerter.Alerter

import net.hockeyapp.android.CrashManager

import org.json.JSONObject

class TaskFormActivity : BaseActivity(), AdapterView.OnItemSelectedListener {

    /**
     * Starts as a blank Task and is replaced when a loaded task arrives; participantsAdapter holds
     * the same reference, so it must be reassigned whenever this changes.
     */
    var task: Task? = null
    var participantsAdapter: PersonDropdownAdapter? = null
    var service: TaskService? = null
    var task_id: String? = null
    /**
     * A Spinner reports a selection when its adapter is first laid out, so the first participant
     * callback is ignored; without this, the member at position 0 would be toggled as soon as the
     * form loads.
     */
    var isFirstLoadParticipantSelection: Boolean = true
    /**
     * Remembers the last tapped participant so onNothingSelected can toggle that member again.
     */
    var lastSelectedPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        CrashManager.register(this);

        setContentView(R.layout.task_form_activity)
        setSupportActionBar(this.findViewById<Toolbar>(R.id.taskFormToolbar))

        this.hideFamilySelectors()

        this.setTitle(this.getResources().getString(R.string.create_task))

        this.task = Task()

        // TaskService is used as a single shared object, so setting its token and delegate here
        // sends all of its replies to this activity.
        this.service = TaskService
        this.service!!.userToken = this.currentUser()!!.access_token
        this.service!!.delegate = this

        // Only a present, non-empty id puts the form into edit mode; otherwise the blank Task
        // stays and is created on save.
        if (intent.getStringExtra("task_id") != null && intent.getStringExtra("task_id").toString() != "") {
            this.task_id = intent.getStringExtra("task_id").toString()
            loadTask()
        }

        this.fetchFamily()
    }

    override fun assignFamily(response: JSONObject) {
        this.family = Family(response.get("family") as JSONObject)
        // Spinner positions index directly into family_members, so the sort has to happen before
        // setupFieldListeners builds the adapters.
        this.family!!.sortFamilyMembers(this.currentUser()!!)
        setupFieldListeners()
        // A task that arrived before the family gets its owner and visibility preselected now
        if (this.task!!.remote_id != null) {
            this.loadTaskData()
        }
    }

    private fun loadTask() {
        this.service!!.find(Integer.parseInt(this.task_id!!), JSONObject())
    }

    fun setupFieldListeners() {
        this.findViewById<Button>(R.id.saveTaskButton).setOnClickListener {
            this@TaskFormActivity.saveTask()
        }

        // With no members, the selectors stay hidden and participantsAdapter stays null, which the
        // later null checks rely on.
        if (this.family!!.family_members!!.size > 0) {
            showFamilySelectors()
            this.findViewById<Spinner>(R.id.taskOwnerSelect).adapter = PersonDropdownAdapter(this, this.family!!.family_members!!, false)
            this.findViewById<Spinner>(R.id.taskOwnerSelect).onItemSelectedListener = this

            this.participantsAdapter = PersonDropdownAdapter(this, this.family!!.family_members!!, true)
            this.participantsAdapter!!.task = this.task
            this.findViewById<CustomSpinner>(R.id.taskParticipantsSelect).adapter = this.participantsAdapter
            this.findViewById<CustomSpinner>(R.id.taskParticipantsSelect).onItemSelectedListener = this
            this.participantsAdapter!!.notifyDataSetChanged()
        }

        // The order matters: position 0 maps to "public" and 1 to "private" in saveTask and
        // loadTaskData.
        val visibilities = arrayOf(this.resources.getString(R.string.family), this.resources.getString(R.string.participants))
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, visibilities)
        this.findViewById<Spinner>(R.id.taskVisibilitySelect).adapter = adapter
        this.findViewById<Spinner>(R.id.taskVisibilitySelect).onItemSelectedListener = this
    }

    fun hideFamilySelectors() {
        this.findViewById<Spinner>(R.id.taskOwnerSelect).visibility = View.INVISIBLE
        this.findViewById<CustomSpinner>(R.id.taskParticipantsSelect).visibility = View.INVISIBLE
        this.findViewById<TextView>(R.id.taskOwnerLabel).visibility = View.INVISIBLE
        this.findViewById<TextView>(R.id.taskParticipantsLabel).visibility = View.INVISIBLE
        this.findViewById<View>(R.id.taskOwnerSeparator).visibility = View.INVISIBLE
        this.findViewById<View>(R.id.taskParticipantsSeparator).visibility = View.INVISIBLE
    }

    fun showFamilySelectors() {
        this.findViewById<Spinner>(R.id.taskOwnerSelect).visibility = View.VISIBLE
        this.findViewById<CustomSpinner>(R.id.taskParticipantsSelect).visibility = View.VISIBLE
        this.findViewById<TextView>(R.id.taskOwnerLabel).visibility = View.VISIBLE
        this.findViewById<TextView>(R.id.taskParticipantsLabel).visibility = View.VISIBLE
        this.findViewById<View>(R.id.taskOwnerSeparator).visibility = View.VISIBLE
        this.findViewById<View>(R.id.taskParticipantsSeparator).visibility = View.VISIBLE
    }

    fun validData(): Boolean {
        var errorMsg = ""

        // Only a completely empty title is rejected; a title made of spaces passes.
        if (this.findViewById<EditText>(R.id.taskTitleField).text.toString() == "") {
            errorMsg = this.resources.getString(R.string.enter_a_title)
        }

        if (errorMsg.length > 0) {
            Alerter.create(this)
                    .setTitle(R.string.error_title)
                    .setText(errorMsg)
                    .setBackgroundColorRes(R.color.error)
                    .show()
            return false
        }

        return true
    }

    fun saveTask() {
        if (this.validData()) {
            this.task!!.title = this.findViewById<EditText>(R.id.taskTitleField).text.toString()
            this.task!!.content = this.findViewById<EditText>(R.id.taskNotesField).text.toString()
            this.task!!.type = "Task"
            // Position 0 is family (public), 1 participants (private), as in the event form
            this.task!!.visibility = if (this.findViewById<Spinner>(R.id.taskVisibilitySelect).selectedItemPosition == 1) "private" else "public"

            // The toString comparison treats a null remote_id as "null", so a task that was never
            // saved is created and a loaded one is updated.
            if (this.task!!.remote_id.toString() == "null") {
                this.service!!.create(this.task!!)
            } else {
                this.service!!.update(this.task!!)
            }
        }
    }

    override fun entityFound(response: JSONObject) {
        // A reply carrying calendar_item is the requested task; any other reply is treated as the
        // family payload.
        if (!response.isNull("calendar_item")) {
            task = Task(response.get("calendar_item") as JSONObject)
            this.setTitle(this.resources.getString(R.string.edit_task))
            this.loadTaskData()
        } else {
            this.assignFamily(response)
        }
    }

    private fun loadTaskData() {
        this.findViewById<EditText>(R.id.taskTitleField).setText(task!!.title)
        this.findViewById<EditText>(R.id.taskNotesField).setText(task!!.content)
        this.findViewById<Spinner>(R.id.taskVisibilitySelect).setSelection(if (task!!.visibility == "private") 1 else 0)
        if (this.participantsAdapter != null) {
            this.participantsAdapter!!.task = task
            this.participantsAdapter!!.notifyDataSetChanged()
        }
        // The owner defaults to the current user unless the task names an owner.
        var remoteId: String? = currentUser()!!.getRemoteId()
        if (task!!.owner != null) {
            remoteId = task!!.owner!!.userId
        }
        if (this.family != null) {
            // Selects the spinner row whose userId matches; for example, with members A(7) and
            // B(9) and owner 9, row 1 is selected, and the resulting onItemSelected sets
            // assignee_id.
            var i = 0
            for (person in this.family!!.family_members!!) {
                if (person.userId == remoteId) {
                    this.findViewById<Spinner>(R.id.taskOwnerSelect).setSelection(i)
                    continue
                }
                i++
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        if (parent!! == this.findViewById<CustomSpinner>(R.id.taskParticipantsSelect)) {
            handleParticipantSelection(this.lastSelectedPosition)
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        if (parent!! == this.findViewById<Spinner>(R.id.taskOwnerSelect)) {
            // userId must parse as an integer, or Integer.parseInt throws NumberFormatException.
            this.task!!.assignee_id = Integer.parseInt(this.family!!.family_members!![position].userId)
        } else if (parent == this.findViewById<CustomSpinner>(R.id.taskParticipantsSelect)) {
            if (isFirstLoadParticipantSelection) {
                isFirstLoadParticipantSelection = false
                return
            }

            this.lastSelectedPosition = position
            handleParticipantSelection(position)
        }
    }

    private fun handleParticipantSelection(position: Int) {
        // Tapping a member toggles them: present entries are all removed, otherwise the id is
        // appended once. For example, member_ids [3] with member 5 tapped becomes [3, 5], and a
        // second tap removes 5 again.
        val person = this.family!!.family_members!![position]
        if (this.task!!.hasParticipant(person)) {
            while (this.task!!.hasParticipant(person)) {
                this.task!!.removeParticipant(person)
            }
        } else {
            val intId = Integer.parseInt(this.family!!.family_members!![position].userId)
            if (this.task!!.member_ids.indexOf(intId) == -1) {
                // IntArray plus another array builds a new array, so member_ids is reassigned
                // rather than changed in place.
                this.task!!.member_ids += listOf(intId).toIntArray()
            }
        }

        if (this.participantsAdapter != null) {
            this.participantsAdapter!!.task = this.task
            this.participantsAdapter!!.notifyDataSetChanged()
            // Redraws the spinner so its closed view shows the updated participants.
            this.findViewById<CustomSpinner>(R.id.taskParticipantsSelect).invalidate()
        }
    }

    override fun entityCreated(response: JSONObject) {
        // Both callbacks return an empty RESULT_OK intent and close the form; the caller receives
        // no task data.
        this.setResult(Activity.RESULT_OK, Intent())
        this.finish()
    }

    override fun entityUpdated(response: JSONObject) {
        this.setResult(Activity.RESULT_OK, Intent())
        this.finish()
    }
}
