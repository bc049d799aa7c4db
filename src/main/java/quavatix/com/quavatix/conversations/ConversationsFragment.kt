/*
 * Shows the signed-in user's conversations in a list and lets the user open, add or delete one,
 * assuming the host activity is a HomeActivity. onViewCreated sets the activity's title and
 * buttons and then calls loadData. loadData binds a new adapter to the current list, points the
 * ConversationService object at this fragment with the user's token, and asks it for all
 * conversations. The service answers through allFetched, which rebuilds the list from the JSON
 * reply and rebinds the adapter. The fragment and its adapter share the conversations list, so a
 * row position always indexes both.
 */
package quavatix.com.quavatix.conversations

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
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
import quavatix.com.quavatix.services.ConversationService

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class ConversationsFragment : BaseFragment(), AdapterView.OnItemClickListener {

    /**
     * Set in loadData; deleteItem dereferences it with !!, so it throws if no load has run yet.
     */
    var service: ConversationService? = null
    /**
     * Created empty in onCreateView so that the first adapter in loadData has a non-null list to
     * show; allFetched replaces it with a new list.
     */
    var conversations: ArrayList<Conversation>? = null
    var adapter: ConversationsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        conversations = arrayListOf()

        return inflater.inflate(R.layout.conversations_fragment, container, false)
    }

    fun search() {
        (activity as HomeActivity).startSearch()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity as HomeActivity
        activity.currentFragment = this

        val rightNavButton = activity.findViewById<Button>(R.id.rightNavButton)

        activity.setTitle(resources.getString(R.string.messages))
        rightNavButton.visibility = View.INVISIBLE
        rightNavButton.text       = ""

        val conversationAddButton = requireView().findViewById<Button>(R.id.addConversationButton)
        conversationAddButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                (this@ConversationsFragment.activity as HomeActivity).addConversation()
            }
        })

        loadData()
    }

    override fun refresh() {
        loadData()
    }

    override fun refreshList() {
        loadData()
    }

    fun loadData() {
        // A new adapter is built on every load over the current list, so a reload keeps showing
        // the old rows until the service's reply arrives.
        adapter = ConversationsAdapter(this, requireContext(), conversations!!)
        val listView = requireView().findViewById<ListView>(R.id.conversationsListView)
        listView.setAdapter(adapter!!)

        service = ConversationService
        // Throws if no user is signed in, because currentUser() is dereferenced with !!.
        service!!.userToken = (activity as HomeActivity).currentUser()!!.access_token
        // Because the service is one shared object, only the fragment that loaded last receives
        // its callbacks.
        service!!.delegate  = this

        service!!.all(JSONObject())
    }

    override fun allFetched(response: JSONObject) {
        // Throws if the reply has no "conversations" key, or if that value is not a JSONArray.
        val jsonArray = response.get("conversations") as JSONArray
        conversations = arrayListOf()

        for (i in 0 until jsonArray.length()) {
            val entry = jsonArray.getJSONObject(i)
            val conversation = Conversation(entry)

            conversations!!.add(conversation)
        }

        // If the view is already gone, requireView throws and the stack trace is printed. The list
        // has still been replaced, but the adapter keeps pointing at the old one.
        try {
            adapter!!.items = conversations!!
            adapter!!.notifyDataSetChanged()

            val listView = requireView().findViewById<ListView>(R.id.conversationsListView)
            // Set only after data arrives, so rows cannot be clicked before the first fetch
            // completes.
            listView.setOnItemClickListener(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val conversation = conversations!!.get(position)

        (activity as HomeActivity).showConversation(conversation)
    }

    /**
     * The row is removed locally right after the delete request is made, without waiting for the
     * service's answer.
     */
    private fun deleteItem(conversation: Conversation) {
        service!!.delete(conversation)

        conversations!!.remove(conversation)
        adapter!!.items = conversations!!
        adapter!!.notifyDataSetChanged()
    }

    override fun entityUpdated(response: JSONObject) {
        // The answer may arrive after the user has left, when there is no view to reload.
        if (view == null) return
        loadData()
    }

    override fun displayError(message: String) {
        super.displayError(message)

        // The activity is null once the fragment is detached; the base class still gets the
        // message before this return.
        if(activity == null) {
            return
        }

        (activity as HomeActivity).displayError(message)
    }

    class ConversationsAdapter(private val fragment: ConversationsFragment,
                               private val context: Context,
                               var items: ArrayList<Conversation>) : BaseAdapter() {

        override fun getView(position: Int, recycledView: View?, parent: ViewGroup?): View? {
            val conversation = items.get(position)
            var rowView = recycledView
            var holder: ConversationsFragment.ViewHolder
            // A row is inflated only when no recycled view is offered, and its holder is kept in
            // the row's tag so later binds skip the findViewById lookups.
            if(rowView == null) {
                rowView = fragment.layoutInflater.inflate(R.layout.conversation_item, parent, false)
                holder = ViewHolder(rowView)
                rowView.tag = holder
            } else {
                holder = recycledView?.tag as ViewHolder
            }

            holder.conversationTitleView.text = conversation.name
            holder.conversationPersonIconView.text = conversation.initial
            holder.conversationMessageView.text = conversation.last_message
            holder.conversationDate.text = conversation.lastDate()

            val background: Drawable? = holder.conversationPersonIconView.background

            if(background is GradientDrawable) {
                // rgb_color must be hex digits without a leading '#'. For example, "FF0000"
                // becomes "#FF0000", which is red. A malformed value makes parseColor throw
                // IllegalArgumentException.
                background.setColor(Color.parseColor("#" + conversation.rgb_color))
            }

            // The listener is replaced on every bind, so a recycled row deletes the conversation
            // it currently shows rather than an earlier one.
            holder.conversationDeleteButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    fragment.deleteItem(conversation)
                }
            })

            return rowView
        }

        override fun getItem(position: Int): Any = items[position]

        /**
         * Ids are just positions, so they change whenever an item is removed.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getCount(): Int = items.size
    }

    /**
     * Each lookup throws a NullPointerException if the row layout lacks that id.
     */
    private class ViewHolder(view: View?) {
        val conversationPersonIconView: TextView = view?.findViewById<TextView>(R.id.conversationPersonIconView)!!
        val conversationTitleView: TextView      = view?.findViewById<TextView>(R.id.conversationTitleView)!!
        val conversationDeleteButton: Button     = view?.findViewById<Button>(R.id.conversationDeleteButton)!!
        val conversationMessageView: TextView    = view?.findViewById<TextView>(R.id.conversationMessageView)!!
        val conversationDate: TextView           = view?.findViewById<TextView>(R.id.conversationDate)!!
    }

}
