/*
 * Shows one calendar task inside HomeActivity, with its title, notes, owner and participants, and
 * lets the user edit it or add participants. The task must be set on the fragment before its view
 * is created, because onViewCreated draws it straight away. Refreshing goes through the shared
 * TaskService: reloadData asks for the task by remote id, and the service calls entityFound with
 * the response. entityFound replaces the task and redraws it through loadData. Adding participants
 * hands the activity the family members not yet on the task and opens its bottom sheet.
 */
package quavatix.com.quavatix.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseFragment
import quavatix.com.quavatix.models.CalendarItem
import quavatix.com.quavatix.models.Person
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.services.TaskService
import quavatix.com.quavatix.viewhelpers.ParticipantsComponent

import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.util.ArrayList

import org.json.JSONObject

class TaskFragment : BaseFragment() {

    /**
     * Set by the caller before the view is made; every method here dereferences it with !!, so a
     * null task throws.
     */
    var task:CalendarItem? = null
    var service:TaskService? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.task_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws if this fragment is hosted by any activity other than HomeActivity.
        val mActivity = activity as HomeActivity

        var rightButton = mActivity.findViewById<Button>(R.id.rightNavButton)
        rightButton.visibility = View.VISIBLE
        mActivity.currentFragment = this
        mActivity.setTitle(resources.getString(R.string.task_details))
        rightButton.text = getString(R.string.edit)

        rightButton.setOnClickListener {
            val mActivity = activity as HomeActivity
            // The task is read when the button is tapped, so an edit uses whatever entityFound
            // last stored.
            mActivity.editTask(task!!.toTask())
        }


        requireView().findViewById<Button>(R.id.addIconButon).setOnClickListener {
            startAddParticipant()
        }

        requireView().findViewById<Button>(R.id.addTextButon).setOnClickListener {
            startAddParticipant()
        }

        // TaskService is used without a constructor call, so this is one shared instance; the
        // token and delegate must be set before any request so that callbacks reach this fragment.
        service = TaskService
        val user: User = currentUser()!!
        service!!.userToken = user.access_token
        service!!.delegate = this

        loadData()
    }

    fun startAddParticipant() {
        val mActivity = activity as HomeActivity
        mActivity.setCalendarItem(task)
        mActivity.setParticipantSheetMode(true)
        var assignButton = mActivity.findViewById<View>(R.id.assignByEmailButton) as Button
        assignButton.visibility = View.VISIBLE
        var partipantList = ArrayList<Person>()
        // Keeps only family members whose userId matches no participant, compared after toInt; for
        // example, family ids 1, 2 and 3 with participant 2 give 1 and 3.
        mActivity.family!!.family_members!!.forEach { familyMember ->
            var include = true
            task!!.calendar_item_participants!!.forEach { participant ->
                if (familyMember.userId.toInt() == participant.userId.toInt()) {
                    include = false
                }
            }
            if (include) {
                partipantList.add(familyMember)
            }
        }
        mActivity.buildParticipantsSelector(partipantList)
        // The sheet is expanded only after the selector has been built from the filtered list.
        mActivity.assignSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED


    }

    override fun refresh() {
        reloadData()

    }

    fun reloadData() {
        // Set again because another screen may have taken the shared service's delegate since
        // onViewCreated.
        service!!.delegate = this
        // The response comes back through this fragment's entityFound.
        service!!.find(task!!.remote_id!!, JSONObject())
    }


    override fun entityFound(response: JSONObject) {
        val taskJSON = response.get("calendar_item") as JSONObject
        task  = CalendarItem(taskJSON)
        // Shown when the view is made again if the user has left meanwhile
        if (view == null) return
        loadData()

    }

    override fun softRefresh() {
        super.softRefresh()
        // Redraws from the task already held, without a request to the service.
        loadData()    }

    fun loadData() {
        requireView().findViewById<TextView>(R.id.taskTitleValueLabel).text = task!!.title
        requireView().findViewById<TextView>(R.id.taskNotesValue).text = task!!.content



        // The owner is wrapped in a one-item list for the row builder; a task with no owner throws
        // here.
        val ownerParticipant = task!!.owner!!
        var ownerList = ArrayList<Person>()
        ownerList.add(ownerParticipant)
        var pc = ParticipantsComponent()
        var ownerContainer = requireView().findViewById<LinearLayout>(R.id.taskOwnerContainer)

        pc.buildParticipantsRowInContainer(this.activity!!, ownerList,ownerContainer)

        pc = ParticipantsComponent()
        // The cast throws if the participants collection is not an ArrayList.
        var participants = task!!.calendar_item_participants as ArrayList<Person>
        ownerContainer = requireView().findViewById<LinearLayout>(R.id.taskParticipantsContainer)
        pc.buildParticipantsRowInContainer(this.activity!!, participants,ownerContainer)
    }
}
