// Stand-in for ChatKit's message list and input (com.stfalcon.chatkit), which no registry serves
// here: a ListView showing the adapter's messages oldest first, the sender's own messages on the
// right in the primary colour, and a text field with a send button that sends nothing while the
// field is empty.
package com.stfalcon.chatkit.messages

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.commons.models.IMessage

/**
 * This is a plain ListView, unlike ChatKit's MessagesList, which is a RecyclerView.
 */
class MessagesList(context: Context, attrs: AttributeSet?) : ListView(context, attrs)

/**
 * Keeps the messages newest first, as ChatKit does: addToStart adds a new message, addToEnd older
 * ones. The list shows them the other way round, the newest at the bottom.
 */
class MessagesListAdapter<MESSAGE : IMessage>(private val senderId: String, private val imageLoader: ImageLoader?) : BaseAdapter() {
    private val items = ArrayList<MESSAGE>()
    private val selected = HashSet<String>()
    private var selectionListener: SelectionListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    private var loadedPages = 0

    interface OnLoadMoreListener {
        fun onLoadMore(page: Int, totalItemsCount: Int)
    }

    interface SelectionListener {
        fun onSelectionChanged(count: Int)
    }

    /**
     * The scroll flag is ignored here, whereas ChatKit's adapter scrolls the list to the newest
     * message when it is true.
     */
    fun addToStart(message: MESSAGE, scroll: Boolean) {
        items.add(0, message)
        notifyDataSetChanged()
    }

    fun addToEnd(messages: List<MESSAGE>, reverse: Boolean) {
        items.addAll(if (reverse) messages.reversed() else messages)
        loadedPages++
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        selected.clear()
        loadedPages = 0
        notifyDataSetChanged()
    }

    fun enableSelectionMode(listener: SelectionListener) {
        selectionListener = listener
    }

    fun setLoadMoreListener(listener: OnLoadMoreListener) {
        loadMoreListener = listener
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): MESSAGE = items[items.size - 1 - position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val message = getItem(position)
        val own = message.getUser().id == senderId
        val row = LinearLayout(parent.context)
        row.gravity = if (own) Gravity.END else Gravity.START
        val avatar = message.getUser().avatar
        if (!own && avatar.isNotEmpty() && imageLoader != null) {
            val imageView = ImageView(parent.context)
            row.addView(imageView, LinearLayout.LayoutParams(64, 64))
            imageLoader.loadImage(imageView, avatar)
        }
        val text = TextView(parent.context)
        text.text = message.getText()
        text.setPadding(16, 8, 16, 8)
        text.setTextColor(if (own) Color.WHITE else Color.BLACK)
        text.setBackgroundColor(if (own) Color.parseColor("#2E7D8C") else Color.parseColor("#E0E0E0"))
        row.addView(text)
        row.isSelected = selected.contains(message.getId())
        row.setOnLongClickListener {
            if (!selected.remove(message.getId())) selected.add(message.getId())
            it.isSelected = selected.contains(message.getId())
            selectionListener?.onSelectionChanged(selected.size)
            selectionListener != null
        }
        if (position == 0) loadMoreListener?.onLoadMore(loadedPages + 1, items.size)
        return row
    }
}

/**
 * AttachmentsListener is declared, but nothing here takes one, unlike ChatKit's MessageInput,
 * which has setAttachmentsListener to show an attachment button.
 */
class MessageInput(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    val input = EditText(context)
    val button = Button(context)
    private var inputListener: InputListener? = null

    interface InputListener {
        fun onSubmit(input: CharSequence?): Boolean
    }

    interface AttachmentsListener {
        fun onAddAttachments()
    }

    init {
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        button.text = "Send"
        addView(button)
        button.setOnClickListener {
            if (input.text.isNotEmpty() && inputListener?.onSubmit(input.text) == true) input.setText("")
        }
    }

    fun setInputListener(listener: InputListener?) {
        inputListener = listener
    }
}
