/*
 * SignupFlowFragment shows one page of a signup walkthrough, copying the title, top title,
 * drawable name, button title, button action and later-button flag held in its fields onto the
 * inflated layout. The action string decides which SignupFlowActivity method the main button
 * calls, and the later button always calls nextPage. The fields are plain properties and are not
 * saved, so when the fragment is restored with saved state it copies them from the activity's page
 * list at its "position" argument. The fragment must be hosted by SignupFlowActivity, because
 * every handler casts to it.
 */
package quavatix.com.quavatix.loginsignup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import quavatix.com.quavatix.R

class SignupFlowFragment : Fragment() {
    /**
     * Page content is set on the instance before it is shown and lives only in memory, so the
     * restore branch below must refill it.
     */
    var index = 0
    var title = ""
    var topTitle = ""
    var image = ""
    var buttonTitle = ""
    var buttonAction = ""
    var flowLaterButtonVisible = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.signup_flow_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A page restored after its activity was recreated takes its data from the page built anew.
        if (savedInstanceState != null) {
            // requireArguments throws if no arguments were set, and the !! throws if the
            // activity's list is still null; a missing "position" key reads as 0, the first page.
            val page = (requireActivity() as SignupFlowActivity).fragments!![requireArguments().getInt("position")]
            index = page.index
            title = page.title
            topTitle = page.topTitle
            image = page.image
            buttonTitle = page.buttonTitle
            buttonAction = page.buttonAction
            flowLaterButtonVisible = page.flowLaterButtonVisible
        }

        requireView().findViewById<TextView>(R.id.signupFlowTitle).text = title
        requireView().findViewById<TextView>(R.id.signupFlowTopTitle).text = topTitle

        // The image field holds a drawable resource name, and getIdentifier returns 0 when no
        // drawable of that name exists.
        requireView().findViewById<ImageView>(R.id.flowFragmentImageView).setImageResource(resources.getIdentifier(image, "drawable", requireActivity().packageName))

        requireView().findViewById<Button>(R.id.flowActionButton).text = buttonTitle

        // An action string that matches no branch, such as the default empty one, leaves the
        // button with no click listener, so tapping it does nothing.
        when(buttonAction){
            "assign" -> requireView().findViewById<Button>(R.id.flowActionButton).setOnClickListener { assignmentVideo() }
            "family" -> requireView().findViewById<Button>(R.id.flowActionButton).setOnClickListener { newFamilyMember() }
            "new_event" -> requireView().findViewById<Button>(R.id.flowActionButton).setOnClickListener { newEventForm() }
            "notifications" -> requireView().findViewById<Button>(R.id.flowActionButton).setOnClickListener { allowNoficications() }
            "new_list" -> requireView().findViewById<Button>(R.id.flowActionButton).setOnClickListener { newListForm() }
            "new_task" -> requireView().findViewById<Button>(R.id.flowActionButton).setOnClickListener { newTaskForm() }
        }

        if (flowLaterButtonVisible){
            requireView().findViewById<Button>(R.id.flowLaterButton).visibility = View.VISIBLE
        } else {
            // INVISIBLE, unlike GONE, keeps the button's space in the layout, so the other views
            // do not shift between pages.
            requireView().findViewById<Button>(R.id.flowLaterButton).visibility = View.INVISIBLE
        }
        // The listener is attached whether or not the button is visible.
        requireView().findViewById<Button>(R.id.flowLaterButton).setOnClickListener { nextPage() }
    }

    /**
     * Each handler below forwards to the method of the same name on the hosting
     * SignupFlowActivity, and the cast fails if the fragment is detached and activity is null.
     */
    fun newEventForm(){
        (activity as SignupFlowActivity).newEventForm()
    }

    fun newTaskForm(){
        (activity as SignupFlowActivity).newTaskForm()
    }

    fun newListForm(){
        (activity as SignupFlowActivity).newListForm()
    }

    fun assignmentVideo(){
        (activity as SignupFlowActivity).assignmentVideo()
    }

    fun newFamilyMember(){
        (activity as SignupFlowActivity).newFamilyMember()
    }

    fun allowNoficications(){
        (activity as SignupFlowActivity).allowNoficications()
    }

    fun nextPage(){
        (activity as SignupFlowActivity).nextPage()
    }

}
