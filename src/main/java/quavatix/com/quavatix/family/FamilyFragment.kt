/*
 * Shows the family's members in a list, in one of two modes chosen by startConversation. In the
 * default mode the add button is visible and tapping a row opens that member. In the other mode
 * the current user is left out, the add button is hidden, and tapping a row starts a conversation.
 * onViewCreated registers this fragment as the delegate of the shared FamilyMemberService and asks
 * HomeActivity to fetch the family. The result arrives in assignFamily, which builds a
 * FamilyAdapter that serves as both the list's adapter and its item click listener. Row delete
 * buttons call back into deleteItem.
 */
package quavatix.com.quavatix.family

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseFragment
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.models.Conversation
import quavatix.com.quavatix.models.Family
import quavatix.com.quavatix.models.FamilyMember
import quavatix.com.quavatix.services.ConversationService
import quavatix.com.quavatix.services.FamilyMemberService

import java.util.ArrayList

import org.json.JSONObject

class FamilyFragment : BaseFragment()
{
    var adapter: FamilyAdapter? = null
    var family: Family? = null
    var familyMemberService: FamilyMemberService? = null
    /**
     * Must be set before the view is created, because onViewCreated, assignFamily and onItemClick
     * all branch on it.
     */
    var startConversation: Boolean = false

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.family_fragment, container, false )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        val homeActivity = activity as HomeActivity

        if( this.startConversation )
        {
            homeActivity.setTitle(resources.getString(R.string.select_person))
            val addFamilyMemberButton = this.requireView().findViewById<Button>(R.id.addFamilyMemberButton)
            addFamilyMemberButton.visibility = View.INVISIBLE
        }
        else
        {
            homeActivity.setTitle(resources.getString(R.string.family))
            val addFamilyMemberButton = this.requireView().findViewById<Button>(R.id.addFamilyMemberButton)
            addFamilyMemberButton.visibility = View.VISIBLE
        }

        homeActivity.currentFragment = this
        val rightNavButton = homeActivity.findViewById<Button>(R.id.rightNavButton)
        rightNavButton.visibility = View.INVISIBLE
        rightNavButton.setText("")

        // FamilyMemberService is a single shared object, so its token and delegate are global
        // state; whichever fragment sets them last receives its callbacks. currentUser() must not
        // be null here, or the !! throws.
        this.familyMemberService = FamilyMemberService
        FamilyMemberService.userToken = homeActivity.currentUser()!!.access_token
        FamilyMemberService.delegate = this

        val addFamilyMemberButton = this.requireView().findViewById<Button>(R.id.addFamilyMemberButton)
        addFamilyMemberButton.setOnClickListener {
            (activity as HomeActivity).newFamilyMember()
        }

        // The loading indicator started here is stopped in assignFamily or displayError.
        homeActivity.startLoading()
        homeActivity.fetchFamily()
    }

    override fun refresh()
    {
        (activity as HomeActivity).fetchFamily()
    }

    /**
     * Builds the list from HomeActivity.family rather than from the response, so fetchFamily must
     * have stored the family before calling back.
     */
    override fun assignFamily( response: JSONObject )
    {
        (activity as HomeActivity).stopLoading()
        this.family = (activity as HomeActivity).family
        val context = requireContext()

        this.adapter =
            if( this.startConversation )
            {
                // In default mode the adapter holds the family's own family_members list, so
                // changes made to that list in deleteItem show up in the adapter.
                val other_members = this.family!!.familyMembersExcept( this.currentUser() )
                FamilyAdapter(this, context, other_members)
            }
            else
                FamilyAdapter(this, context, this.family!!.family_members!!)

        val familyListView = this.requireView().findViewById<ListView>(R.id.familyListView)
        familyListView.adapter = this.adapter!!

        // startConversationWithMember uses this property as the ConversationService delegate, so
        // it must be set before any row is tapped.
        this.adapter!!.fragment = this
        this.adapter!!.notifyDataSetChanged()

        familyListView.onItemClickListener = this.adapter
    }

    override fun entityCreated( response: JSONObject )
    {
        // The callback can arrive after the fragment has been detached, when activity is null.
        if( this.activity == null )
            return

        (this.activity as HomeActivity).stopLoading()
        // Expects a "conversation" key holding a JSON object; the cast throws if the value has any
        // other type.
        val conversation_json = response["conversation"] as JSONObject
        val conversation = Conversation( conversation_json )
        (this.activity as HomeActivity).showConversation( conversation )
    }

    override fun displayError( message: String )
    {
        // The base class handles the error first, even when the fragment is detached.
        super.displayError( message )

        if( this.activity == null )
            return

        (this.activity as HomeActivity).displayError( message )
        (this.activity as HomeActivity).stopLoading()
    }

    private fun deleteItem( familyMember: FamilyMember )
    {
        // A user may not remove their own membership; the check compares member_id with the
        // current user's remote_id.
        if( familyMember.member_id!!.equals( this.currentUser()!!.remote_id ) )
        {
            val error_message = this.getString(R.string.cannot_remove_yourself_from_family)
            this.displayError( error_message )
            return
        }

        // The delete request is sent, and the local list is updated right away without waiting for
        // a server response.
        this.familyMemberService!!.delete( familyMember )
        this.family!!.family_members!!.remove( familyMember )
        this.adapter!!.items = this.family!!.family_members!!
        this.adapter!!.notifyDataSetChanged()
    }

    /**
     * Caches the three row views in the row's tag, so a recycled row does not need new
     * findViewById calls.
     */
    private class ViewHolder( v: View )
    {
        val familyMemberIconView: TextView = v.findViewById( R.id.familyMemberIconView )
        val familyMemberNameView: TextView = v.findViewById( R.id.familyMemberNameView )
        val familyMemberDeleteButton: TextView = v.findViewById( R.id.familyMemberDeleteButton )
    }

    class FamilyAdapter( private val familyFragment: FamilyFragment,
                         private val context: Context,
                         itemsList: ArrayList<FamilyMember> ) : BaseAdapter(), AdapterView.OnItemClickListener
    {
        var items: ArrayList<FamilyMember> = itemsList
        var fragment: BaseFragment? = null

        override fun getCount(): Int
        {
            return this.items.size
        }

        override fun getItem( i: Int ): Any
        {
            return this.items[i]
        }

        override fun getItemId( i: Int ): Long
        {
            // The item id is simply the row position.
            return i.toLong()
        }

        override fun getView( position: Int, convertView: View?, parent: ViewGroup? ): View
        {
            val viewHolder: ViewHolder
            val rowView: View
            val familyMember = this.getItem(position) as FamilyMember

            // A null convertView means a new row must be inflated; otherwise the recycled row and
            // the holder stored in its tag are reused.
            if( convertView == null )
            {
                val layoutInflater = this.familyFragment.layoutInflater
                rowView = layoutInflater.inflate(R.layout.family_member_item, parent, false)
                viewHolder = ViewHolder(rowView)
                rowView.tag = viewHolder
            }
            else
            {
                rowView = convertView
                viewHolder = convertView.tag as ViewHolder
            }

            // A null or empty full_name falls back to the email. For example, "ann@x" gives the
            // name "ann@x" and the icon letter "A". If email is also null, the !! throws.
            if( familyMember.full_name != null && !familyMember.full_name!!.equals("") )
            {
                viewHolder.familyMemberNameView.text = familyMember.full_name
                viewHolder.familyMemberIconView.text = familyMember.initialLetter
            }
            else
            {
                viewHolder.familyMemberNameView.text = familyMember.email
                viewHolder.familyMemberIconView.text = familyMember.email!!.first().toString().toUpperCase()
            }

            // Only a GradientDrawable background is tinted. rgbColor is hex without the '#', so
            // "ff8800" becomes "#ff8800". parseColor throws on malformed values.
            when( val circleDrawable = viewHolder.familyMemberIconView.background )
            {
                is GradientDrawable -> circleDrawable.setColor( Color.parseColor("#" + familyMember.rgbColor) )
            }

            viewHolder.familyMemberIconView.setTextColor( Color.parseColor("#ffffff") )
            viewHolder.familyMemberNameView.setTextColor( Color.parseColor("#000000") )
            // The listener is replaced on every bind, so a recycled row deletes the member it
            // currently shows.
            viewHolder.familyMemberDeleteButton.setOnClickListener { this.familyFragment.deleteItem( familyMember ) }

            return rowView
        }

        // The conversation carries only user_id. The result reaches the delegate's entityCreated,
        // which stops the loading indicator started here, or reaches displayError.
        private fun startConversationWithMember( familyMember: FamilyMember )
        {
            val conversation = Conversation()
            conversation.user_id = familyMember.member_id!!.toString()
            ConversationService.delegate = this.fragment!!
            ConversationService.userToken = this.familyFragment.currentUser()!!.access_token

            (this.familyFragment.activity as HomeActivity).startLoading()

            ConversationService.create( conversation, JSONObject() )
        }

        // i indexes items directly, which assumes the list has no header rows.
        override fun onItemClick( adapterView: AdapterView<*>?, view: View?, i: Int, l: Long )
        {
            val familyMember = this.items[i]

            if( this.familyFragment.startConversation )
                this.startConversationWithMember( familyMember )
            else
                (this.familyFragment.activity as HomeActivity).showFamilyMember(familyMember)
        }
    }



}
