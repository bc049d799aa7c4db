/*
 * Seeds two lists through the backend API, then drives the lists tab end to end. It covers the
 * unchecked counts on the overview rows, deleting a list, opening a list into its items, checking
 * and deleting items, and opening the edit form. It also checks how the screen reports failed
 * requests and copes with an answer that arrives after the user goes back.
 */
package quavatix.com.quavatix.home

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.orm.SugarRecord
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.lists.ListFormActivity
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.support.TestBackend
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    @Test
    fun listsShowUncheckedCountsAndOpenIntoTheirItems() {
        val ann = TestBackend.signedIn()
        // Groceries has one checked and two unchecked items, and Hardware has only a checked one,
        // which gives the counts asserted below.
        for ((title, items) in listOf("Groceries" to listOf("Milk" to true, "Eggs" to false, "Bread" to false), "Hardware" to listOf("Nails" to true))) {
            TestBackend.call("POST", "/api/lists.json", ann, JSONObject().put("list", JSONObject().put("title", title)
                    .put("list_items_attributes", JSONArray(items.map { JSONObject().put("title", it.first).put("checked", it.second) }))))
        }
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.listsTab).performClick()
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.homeContainer)
        TestBackend.waitFor { (shown() as ListsFragment).userLists.size == 2 }
        val lists = activity.findViewById<ListView>(R.id.userListsListView)
        val groceries = lists.adapter.getView(0, null, lists)
        assertEquals("2", groceries.findViewById<TextView>(R.id.uncheckedItemsView).text.toString())
        // Hardware has no unchecked items, so its count view is hidden rather than showing zero.
        assertEquals(View.INVISIBLE, lists.adapter.getView(1, null, lists).findViewById<TextView>(R.id.uncheckedItemsView).visibility)
        // Deleting row 1 removes Hardware, and the backend's list count drops from two to one.
        lists.adapter.getView(1, null, lists).findViewById<Button>(R.id.userListItemDeleteButton).performClick()
        TestBackend.waitFor { TestBackend.server.lists.size == 1 }
        activity.findViewById<Button>(R.id.addListButton).performClick()
        assertEquals(ListFormActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        lists.performItemClick(null, 0, 0)
        // Idles the main looper for a short while so the list fragment replaces the overview
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val list = shown() as ListFragment
        fun titles() = list.listItems!!.map { it.title }
        // Unchecked items come before checked ones, so the unchecked Eggs and Bread precede the
        // checked Milk.
        TestBackend.waitFor { titles() == listOf("Eggs", "Bread", "Milk") }
        assertEquals("Groceries", activity.title.toString())
        val items = activity.findViewById<ListView>(R.id.listItemsListView)
        items.performItemClick(null, 0, 0)
        // Tapping Eggs checks it, and it moves after Milk, so a newly checked item goes to the
        // end.
        TestBackend.waitFor { titles() == listOf("Bread", "Milk", "Eggs") }
        items.adapter.getView(0, null, items).findViewById<TextView>(R.id.listItemDeleteButton).performClick()
        TestBackend.waitFor { TestBackend.server.listItems.none { it.getString("title") == "Bread" } }
        // Once the backend no longer has Bread, the fragment's own list has dropped it too.
        assertEquals(listOf("Milk", "Eggs"), titles())

        activity.findViewById<Button>(R.id.rightNavButton).performClick()
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(ListFormActivity::class.java.name, edit.component!!.className)
        // The edit form receives the remaining list's backend id as a string extra.
        assertEquals(TestBackend.server.lists[0].getInt("id").toString(), edit.getStringExtra("user_list_id"))

        // Without a connection, or with an error page, the user is told and stays signed in
        TestBackend.elsewhere(0) {
            list.refresh()
            TestBackend.waitFor { TestBackend.texts(activity).contains("Error [005]") }
        }
        TestBackend.elsewhere(502) {
            items.performItemClick(null, 0, 0)
            TestBackend.waitFor { TestBackend.texts(activity).contains("Could not create list_item") }
        }
        // The User table still holds exactly the one record created by signedIn.
        assertEquals(1, SugarRecord.listAll(User::class.java).size)
        // A check answered after the user has gone back
        synchronized(TestBackend.server) {
            // The tap and the back navigation both happen while this thread holds the backend
            // object's lock. allAnswered below then waits until that outstanding request has been
            // served.
            items.performItemClick(null, 0, 0)
            activity.supportFragmentManager.popBackStackImmediate()
        }
        TestBackend.waitFor { TestBackend.allAnswered() }
    }
}
