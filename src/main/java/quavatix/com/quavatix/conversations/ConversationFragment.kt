/*
 * Shows one chat conversation as a live message list. When only conversationId is given, it first
 * looks the conversation up through ConversationService. The entityFound callback then loads the
 * messages through MessageService and subscribes to a Pusher channel named by the conversation's
 * remote id. When conversation is set directly, it loads and subscribes at once. Both services
 * call back into this fragment as their delegate: allFetched replaces the list and entityUpdated
 * reloads it. Incoming messages arrive on the channel's "new_message" event, and sent messages are
 * posted through MessageService and shown at once.
 */
package quavatix.com.quavatix.conversations

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseFragment
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.models.Conversation
import quavatix.com.quavatix.models.UserMessage
import quavatix.com.quavatix.services.ConversationService
import quavatix.com.quavatix.services.MessageService

import com.pusher.client.channel.SubscriptionEventListener
import com.squareup.picasso.Picasso
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class ConversationFragment: BaseFragment(), MessageInput.InputListener,
    MessagesListAdapter.OnLoadMoreListener, MessagesListAdapter.SelectionListener,
    MessageInput.AttachmentsListener {
  /**
   * Either this or conversationId must be set before the view is created. The receiver and
   * notification code prefer the id and throw if both are null.
   */
  var conversation: Conversation? = null
  var conversationId: String? = null
  /**
   * Local copy of the shown messages. allFetched replaces it whole, and the channel listener
   * appends to it.
   */
  var messages: ArrayList<UserMessage>? = null
  /**
   * Assigned only in loadData, so onSubmit throws if a message is sent before loadData has run.
   */
  var service: MessageService? = null
  var conversationService: ConversationService? = null
  var adapter: MessagesListAdapter<UserMessage>? = null

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    messages = ArrayList<UserMessage>()
    return inflater.inflate(R.layout.conversation_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    (activity as HomeActivity).currentFragment = this
    val rightNavButton = (activity as HomeActivity).findViewById<Button>(R.id.rightNavButton)
    rightNavButton.setVisibility(View.INVISIBLE)
    rightNavButton.setText("")
    requireView().findViewById<MessageInput>(R.id.conversationMessageInput)
        .setInputListener(null)
    requireView().findViewById<MessageInput>(R.id.conversationMessageInput)
        .setInputListener(this)


    // An id alone means the conversation must be fetched first, and entityFound continues with
    // loadData and startPusherListener. Otherwise conversation must already be non-null, because
    // loadData dereferences it.
    if (conversationId != null) {
      findConversation()
    } else {
      loadData()
      startPusherListener()
    }
  }

  // The channel is subscribed again when the view is made again.
  override fun onDestroyView() {
    super.onDestroyView()
    // Wrapped because conversation can still be null if the lookup by id has not returned. The
    // resulting exception is caught and printed.
    try {
      ((activity as HomeActivity).getPusher())!!.unsubscribe(conversation!!.getRemoteId())
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun onResume() {
    super.onResume()
    cancelNotifications()
    registerConversationReceiver()
  }

  fun registerConversationReceiver() {
    val conversationIdent = conversationId ?: conversation!!.getRemoteId()
    // Listens for a per-conversation action, for example CONVERSATION_ACTION_RECEIVER followed by
    // "42" for id "42".
    registerReceiverFor(CONVERSATION_ACTION_RECEIVER + conversationIdent)
  }

  fun cancelNotifications() {
    val id = conversationId ?: conversation!!.getRemoteId()
    val notificationManager =
        activity?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The notification id is the conversation id parsed as an Int, so id "42" cancels notification
    // 42 and a non-numeric id throws NumberFormatException.
    notificationManager.cancel(id!!.toInt())
  }

  override fun onReceiveBroadcast(context: Context, intent: Intent) {
    super.onReceiveBroadcast(context, intent)

    // A broadcast can arrive after the fragment is detached, when there is no activity to reach
    // the NotificationManager through.
    if (activity == null) {
      return
    }

    cancelNotifications()
  }

  private fun findConversation() {
    conversationService = ConversationService
    conversationService!!.userToken = (activity as HomeActivity).currentUser()!!.access_token
    conversationService!!.delegate = this
    // The result arrives later through entityFound, because this fragment is the delegate.
    conversationService!!.find(conversationId!!.toInt(), JSONObject())
  }

  fun startPusherListener() {
    Log.i("MMMM", "Start")
    // Dropping any existing subscription first lets this run again for the same channel, such as
    // after the view is recreated. A failure here is caught and printed.
    try {
      ((activity as HomeActivity).getPusher())!!.unsubscribe(conversation!!.getRemoteId())
    } catch (e: Exception) {
      e.printStackTrace()
    }

    val channel = ((activity as HomeActivity).getPusher())!!.subscribe(conversation!!.getRemoteId())
    val self = this
    val listener =
        object :
            SubscriptionEventListener {
          override fun onEvent(channelName: String, eventName: String, data: String) {

            // The payload must hold a "full_message" object, or a JSONException is thrown on the
            // Pusher callback thread.
            val jsonObject = JSONObject(data.toString())
            val fullMessage = jsonObject.get("full_message") as JSONObject
            val message = UserMessage(fullMessage)

            // Check for conversation
            if (message.conversation_id!!
                == conversation!!.remote_id!! && activity != null) {
              // Only show the message while this fragment is the one on screen
              if (self == (activity as HomeActivity).currentFragment) {
                (activity as HomeActivity).runOnUiThread(
                    object : Runnable {
                      // Pusher delivers events off the main thread, and the adapter may only be
                      // changed on the UI thread.
                      override fun run() {
                        // The current user's own messages are skipped because onSubmit has already
                        // added them locally, so they would otherwise show twice.
                        if (message.author_id!! != currentUser()!!.remote_id!!) {
                          messages!!.add(message)
                          adapter!!.addToStart(message, true)
                        }
                      }
                    }
                )
              }
            }
          }
        }
    channel.bind("new_message", listener)
  }

  override fun refresh() {
    loadData()
  }

  override fun refreshList() {
    loadData()
  }

  fun loadData() {
    (activity as HomeActivity).setTitle(resources.getString(R.string.conversation_with) + " " + conversation!!.name!!)

    // A new adapter is built on every call, so a refresh shows an empty list until allFetched
    // fills it.
    initAdapter()

    service = MessageService
    service!!.userToken = (activity as HomeActivity).currentUser()!!.access_token
    service!!.delegate = this
    val params = JSONObject()
    params.put("conversation_id", conversation!!.getRemoteId())
    service!!.all(params)
  }

  override fun allFetched(response: JSONObject) {
    val messagesJson = response.get("messages") as JSONArray
    messages = ArrayList<UserMessage>()
    for (position in 0 until messagesJson.length()) {
      val jsonMessage = messagesJson.getJSONObject(position)
      val message = UserMessage(jsonMessage)
      messages!!.add(message)
    }

    // The adapter is cleared before the fetched list is added, so repeated refreshes do not
    // duplicate messages.
    adapter!!.clear()
    adapter!!.addToEnd(messages!!, true)
  }

  override fun entityUpdated(response: JSONObject) {
    loadData()
  }

  override fun entityFound(response: JSONObject) {
    val conversationJson = response.get("conversation") as JSONObject
    conversation = Conversation(conversationJson)
    // Found again when the view is made again if the user has left meanwhile
    if (view == null) return

    loadData()
    startPusherListener()
  }

  private fun initAdapter() {
    val imageLoader: ImageLoader =
        object :
            ImageLoader {
          override fun loadImage(
              imageView: ImageView,
              url: String
          ) {
            Picasso.get().load(url).into(imageView)
          }
        }

    adapter =
        MessagesListAdapter(currentUser()!!.getRemoteId(), imageLoader)
    adapter!!.enableSelectionMode(this)
    adapter!!.setLoadMoreListener(this)

    requireView().findViewById<MessagesList>(R.id.conversationListView).setAdapter(adapter!!)
  }

  override fun onLoadMore(
      page: Int,
      totalItemsCount: Int
  ) {
  }

  override fun onSelectionChanged(count: Int) {
  }

  override fun onAddAttachments() {
  }

  override fun onSubmit(input: CharSequence?): Boolean {
    // The message is shown at once without waiting for the create call. created_at and author are
    // filled in locally only so that it can be displayed.
    val message = UserMessage()
    message.body = input.toString()
    message.conversation_id = conversation!!.remote_id
    service!!.delegate = this
    service!!.create(message)

    message.created_at = Date()
    message.author = currentUser()!!.toAuthor()
    adapter!!.addToStart(message, true)

    // Returning true tells MessageInput the input was accepted, so the field is cleared.
    return true
  }

  companion object {
    /**
     * Prefix for the per-conversation broadcast actions. Its setter is private, so only this class
     * can change it.
     */
    var CONVERSATION_ACTION_RECEIVER = "quavatix.com.quavatix.CONVERSATION_"
      private set
  }
}
