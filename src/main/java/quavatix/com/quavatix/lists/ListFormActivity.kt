/*
 * Creates a new user list or edits an existing one, with an editable list of items. onCreate reads
 * an optional "user_list_id" extra, sets the shared UserListService and ListItemService to this
 * user's token and this activity as delegate, and asks for the list when an id is given.
 * entityFound then builds the UserList and calls loadData again, which points listItems at the
 * loaded list's items and rebuilds the adapter. Items are added at the top and removed through the
 * adapter's delete buttons. saveList validates, then creates or updates, and the create/update
 * callbacks return RESULT_OK to the caller.
 */
package quavatix.com.quavatix.lists

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseActivity
import quavatix.com.quavatix.models.ListItem
import quavatix.com.quavatix.models.UserList
import quavatix.com.quavatix.services.ListItemService
import quavatix.com.quavatix.services.UserListService
import com.tapadoo.alerter.Alerter
import net.hockeyapp.android.CrashManager
import org.json.JSONObject

class ListFormActivity : BaseActivity() {

    var service: UserListService? = null

    var itemService: ListItemService? = null

    var userList: UserList? = null

    /**
     * Shared by reference with the adapter and, once a list is loaded, with userList.items, so
     * changes here show up in both.
     */
    var listItems = ArrayList<ListItem>()

    var user_list_id: String? = null

    var adapter: UserListItemAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        CrashManager.register(this)

        setContentView(R.layout.list_form_activity)

        val toolBar = findViewById<Toolbar>(R.id.listFormToolbar)
        setSupportActionBar(toolBar)

        try {
            user_list_id = intent.getStringExtra("user_list_id")
            // The literal text "null" is treated the same as no id.
            if (user_list_id == "null") {
                user_list_id = null
            }
        } catch (e: Exception) {
        }

        // userList is still null at this point, so the title depends only on whether an id was
        // passed.
        if (this.userList == null && this.user_list_id == null) {
            title = resources.getString(R.string.create_list)
        } else {
            title = resources.getString(R.string.edit_list)
        }

        // The services are shared objects, so this token and delegate replace whatever another
        // screen set; results come back through the entity* overrides below.
        service = UserListService
        service!!.userToken = currentUser()!!.access_token
        service!!.delegate = this

        itemService = ListItemService
        itemService!!.userToken = currentUser()!!.access_token
        itemService!!.delegate = this

        if (user_list_id != null) {
            // parseInt throws if the id is not numeric.
            service!!.find(Integer.parseInt(user_list_id!!), JSONObject())
        }

        setupFieldListeners()

        loadData()
    }

    /**
     * Called again after each add and after loading, so it re-binds the editor listener and builds
     * a new adapter each time.
     */
    fun loadData() {

        val newItemField: EditText = findViewById<EditText>(com.quavatix.android.familycalendar.familyplanner.familyorganizer.R.id.newItemNameField)
        newItemField.setOnEditorActionListener({ v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                this.addItem()
                true
            } else {
                false
            }
        })

        if (userList != null) {
            // From here on listItems and userList.items are the same list, so items added later go
            // straight into the loaded list.
            listItems = userList!!.items!!
        }

        adapter = UserListItemAdapter(this, this, listItems)

        val membersView = findViewById<ListView>(R.id.listMembersView)
        membersView.adapter = adapter
    }

    override fun entityFound(response: JSONObject) {
        userList = UserList(response.get("list") as JSONObject)
        // The name is set only when the list arrives, so a rename survives added items
        val listNameField: EditText = findViewById<EditText>(R.id.listNameField)
        listNameField.setText(userList!!.title!!)

        loadData()
    }

    fun addItem() {
        val itemField = findViewById<EditText>(R.id.newItemNameField)
        // Only an empty field is ignored; text of just spaces is still added.
        if (itemField.text.toString() != "") {
            val item = ListItem()
            item.title = findViewById<EditText>(R.id.newItemNameField).text.toString()
            // Index 0 puts the newest item at the top of the view.
            listItems.add(0, item)
            findViewById<EditText>(R.id.newItemNameField).setText("")
            loadData()
        }
    }

    fun setupFieldListeners() {
        val addItemButton = findViewById<Button>(R.id.addItemButton)
        addItemButton.setOnClickListener {
            addItem()
        }

        val saveListButton = findViewById<Button>(R.id.saveListButton)
        saveListButton.setOnClickListener {
            saveList()
        }
    }

    /**
     * Both checks run so one alert shows every problem; with an empty title and no items the text
     * is the title error, a newline, then the items error; with only the items error the text
     * starts with a newline.
     */
    fun validData(): Boolean {
        var errorString = ""
        if (findViewById<EditText>(R.id.listNameField).text.toString() == "") {
            errorString = resources.getString(R.string.enter_a_title)
        }

        if (listItems.size == 0) {
            errorString += "\n" + resources.getString(R.string.enter_some_items)
        }

        if (errorString.length > 0) {
            Alerter.create(this)
                    .setTitle(R.string.error_title)
                    .setText(errorString)
                    .setBackgroundColorRes(R.color.error)
                    .show()

            return false
        } else {
            return true
        }
    }

    fun saveList() {
        if (validData()) {
            if (userList == null) {
                userList = UserList()
            }

            userList!!.title = findViewById<EditText>(R.id.listNameField).text.toString()
            userList!!.items = listItems

            // A remote_id means the list already exists on the server, so it is updated; otherwise
            // it is created.
            if (userList!!.remote_id != null) {
                service!!.update(userList!!)
            } else {
                service!!.create(userList!!)
            }
        }
    }

    override fun entityCreated(response: JSONObject) {
        // An empty RESULT_OK intent only signals that a save finished.
        this.setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun entityUpdated(response: JSONObject) {
        this.setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * The item leaves the local list at once; a server delete is sent only for items that have a
     * remote_id, so unsaved items just disappear.
     */
    fun deleteItemAtPosition(idx: Int) {
        val item = listItems.get(idx)

        listItems.remove(item)
        adapter!!.notifyDataSetChanged()

        if (item.remote_id != null) {
            itemService!!.delete(item)
        }
    }

    override fun onBackPressed() {
        // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
        finish()
    }

    /**
     * Holds the same ArrayList as the activity, so notifyDataSetChanged after a removal in the
     * activity reflects it without a new adapter.
     */
    class UserListItemAdapter : BaseAdapter {

        var items = ArrayList<ListItem>()

        private var activity: ListFormActivity? = null
        private var context: Context? = null

        constructor(activity: ListFormActivity, context: Context, items: ArrayList<ListItem>) : super() {
            this.items = items
            this.activity = activity
            this.context = context
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val listItem = items[position]
            val view: View?
            val vh: ViewHolder
            // Recycled rows keep their ViewHolder in the view tag, so only new rows are inflated
            // and looked up.
            if (convertView == null) {
                view = activity!!.layoutInflater.inflate(R.layout.user_list_item_item, parent, false)
                vh = ViewHolder(view!!)
                view!!.tag = vh
            } else {
                view = convertView
                vh = convertView!!.tag as ViewHolder
            }

            vh.itemName.text = listItem.title
            // Re-set on every bind because a recycled row would otherwise delete the position it
            // showed before.
            vh.listItemFormDeleteButton.setOnClickListener({
                activity!!.deleteItemAtPosition(position)
            })

            return view!!
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getCount(): Int {
            return items.size
        }

        /**
         * Ids are positions, so they shift when an item is added at the top or deleted.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    private class ViewHolder(view: View) {
        val itemName = view.findViewById<TextView>(R.id.itemName)
        var listItemFormDeleteButton: Button = view.findViewById(R.id.listItemFormDeleteButton)
    }
}
