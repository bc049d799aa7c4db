/*
 * Drives the list form for a new list and for an existing one. It covers the validation messages
 * on an empty save, adding items from the text field, deleting rows and saving, and it checks the
 * results on the backend.
 */
package quavatix.com.quavatix.lists

import android.app.Activity
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.support.TestBackend

@RunWith(RobolectricTestRunner::class)
class ListFormTest {
    lateinit var ann: User

    @Before
    fun setUp() {
        ann = TestBackend.signedIn()
    }

    /**
     * Builds the form with the user_list_id extra. Null opens an empty form for a new list, and an
     * id loads that list for editing.
     */
    private fun open(listId: String?) = Robolectric.buildActivity(ListFormActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ListFormActivity::class.java).putExtra("user_list_id", listId)).setup().get()

    private fun rowTitles(activity: ListFormActivity) = activity.listItems.map { it.title }

    @Test
    fun aNewListNeedsANameAndItemsAddedFromTheField() {
        val activity = open(null)
        activity.findViewById<Button>(R.id.saveListButton).performClick()
        val shown = TestBackend.texts(activity).joinToString("\n")
        // Saving with no title and no items shows both validation messages at once.
        assertTrue(shown.contains("Please enter a title") && shown.contains("Please enter at least one item"))

        activity.findViewById<EditText>(R.id.listNameField).setText("Party")
        val field = activity.findViewById<EditText>(R.id.newItemNameField)
        field.setText("Cake")
        // Items are added both by the keyboard's done action and by the add button.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        field.setText("Candles")
        activity.findViewById<Button>(R.id.addItemButton).performClick()
        field.setText("Balloons")
        activity.findViewById<Button>(R.id.addItemButton).performClick()
        // Each new item goes to the top, so the rows are in reverse order of entry.
        assertEquals(listOf("Balloons", "Candles", "Cake"), rowTitles(activity))
        val rows = activity.findViewById<ListView>(R.id.listMembersView)
        // Deleting row 0 drops Balloons before saving, so only Candles and Cake reach the backend.
        rows.adapter.getView(0, null, rows).findViewById<Button>(R.id.listItemFormDeleteButton).performClick()
        activity.findViewById<Button>(R.id.saveListButton).performClick()
        TestBackend.waitFor { activity.isFinishing }

        // A successful save finishes the form with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("Party", TestBackend.server.lists.single().getString("title"))
        assertEquals(listOf("Candles", "Cake"), TestBackend.server.listItems.map { it.getString("title") })
    }

    @Test
    fun editingLoadsTheListAndSavesItsNameAndItems() {
        val list = TestBackend.call("POST", "/api/lists.json", ann, JSONObject().put("list", JSONObject().put("title", "Groceries")
                .put("list_items_attributes", JSONArray().put(JSONObject().put("title", "Milk")).put(JSONObject().put("title", "Eggs")))))
        // The create call answers with the list under a list key, and its id is passed as a
        // string.
        val activity = open(list.getJSONObject("list").getInt("id").toString())
        // Loaded items keep the backend's order rather than the newest-first order used for new
        // items.
        TestBackend.waitFor { rowTitles(activity) == listOf("Milk", "Eggs") }
        assertEquals("Groceries", activity.findViewById<EditText>(R.id.listNameField).text.toString())
        val rows = activity.findViewById<ListView>(R.id.listMembersView)
        rows.adapter.getView(0, null, rows).findViewById<Button>(R.id.listItemFormDeleteButton).performClick()
        // Deleting a row of an existing list reaches the backend at once, before save.
        TestBackend.waitFor { TestBackend.server.listItems.size == 1 }
        activity.findViewById<EditText>(R.id.listNameField).setText("Shopping")
        activity.findViewById<EditText>(R.id.newItemNameField).setText("Juice")
        activity.findViewById<Button>(R.id.addItemButton).performClick()
        activity.findViewById<Button>(R.id.saveListButton).performClick()
        TestBackend.waitFor { activity.isFinishing }
        // Save renames the list and appends Juice after the remaining Eggs.
        assertEquals(listOf("Eggs", "Juice"), TestBackend.server.listItems.map { it.getString("title") })
        assertEquals("Shopping", TestBackend.server.lists.single().getString("title"))
    }
}
