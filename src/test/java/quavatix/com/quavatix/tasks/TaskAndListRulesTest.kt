/*
 * Unit checks of model rules, with no backend involved: participant lookup and removal on Task and
 * CalendarItem, ordering by finished(), and UserList's JSON round trip. Models are built by hand
 * or from JSON in the server's shape.
 */
package quavatix.com.quavatix.tasks

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import quavatix.com.quavatix.models.CalendarItem
import quavatix.com.quavatix.models.CalendarItemParticipant
import quavatix.com.quavatix.models.FamilyMember
import quavatix.com.quavatix.models.ListItem
import quavatix.com.quavatix.models.Task
import quavatix.com.quavatix.models.UserList

@RunWith(RobolectricTestRunner::class)
class TaskAndListRulesTest {
    private fun member(id: Int): FamilyMember {
        val member = FamilyMember()
        member.member_id = id
        return member
    }

    /**
     * Only participant_id varies; every other field has a fixed filler value.
     */
    private fun participant(id: Int) = CalendarItemParticipant(JSONObject().put("id", 1).put("calendar_item_id", 1)
            .put("calendar_item_type", "CalendarItem").put("participant_id", id).put("participant_type", "User")
            .put("color", "").put("rgb_color", "").put("initial", "").put("first_name", "").put("last_name", ""))

    @Test
    fun participantsAreFoundInEitherListAndRemovedFromBoth() {
        val task = Task()
        task.calendar_item_participants = arrayListOf(participant(4))
        task.member_ids = intArrayOf(4, 7)
        val item = CalendarItem()
        item.calendar_item_participants = arrayListOf(participant(4))
        item.member_ids = intArrayOf(4, 7)
        // Member 7 appears only in member_ids yet is still found, so either list counts as
        // membership.
        assertTrue(task.hasParticipant(member(7)) && item.hasParticipant(member(7)))
        assertTrue(task.hasParticipant(member(4)) && item.hasParticipant(member(4)))
        assertFalse(task.hasParticipant(member(9)) || item.hasParticipant(member(9)))

        // Removing member 4 drops it from both member_ids and the participants list, leaving [7].
        task.removeParticipant(member(4))
        item.removeParticipant(member(4))
        assertFalse(task.hasParticipant(member(4)) || item.hasParticipant(member(4)))
        assertEquals(listOf(7), task.member_ids.toList())
        assertEquals(listOf(7), item.member_ids.toList())
        assertTrue(item.calendar_item_participants!!.isEmpty())

        // With participants set to null, lookup still answers from member_ids.
        item.calendar_item_participants = null
        assertTrue(item.hasParticipant(member(7)))
    }

    @Test
    fun finishedItemsSortLastKeepingTheirOrder() {
        val items = listOf("a" to "finished", "b" to null, "c" to "", "d" to "finished").map { (title, status) ->
            val item = CalendarItem()
            item.title = title
            item.status = status
            item
        }
        // Only the status "finished" counts as finished, so null and empty come first. The sort is
        // stable, so a stays before d and b before c, giving b, c, a, d.
        assertEquals(listOf("b", "c", "a", "d"), items.sortedWith(compareBy { it.finished() }).map { it.title })
        val listItems = listOf(true, false).map { checked -> ListItem().also { it.checked = checked; it.title = checked.toString() } }
        // For list items, checked decides finished, so the unchecked item sorts first.
        assertEquals(listOf("false", "true"), listItems.sortedWith(compareBy { it.finished() }).map { it.title })
    }

    @Test
    fun listsAndItemsReadAndWriteTheServersShapes() {
        val list = UserList(JSONObject().put("id", 3).put("title", "Groceries").put("unchecked_count", 1)
                .put("list_items", JSONArray().put(JSONObject().put("id", 5).put("title", "Milk").put("list_id", 3).put("checked", false))))
        assertEquals(1, list.unchecked_count)
        // Each item parsed from list_items keeps its list_id of 3.
        assertEquals(3, list.items[0].list_id)
        list.items.add(ListItem().also { it.title = "Eggs" })
        // toJson writes the items under list_items_attributes. The existing item keeps its id,
        // while the new one has no id and writes checked as false.
        val json = list.toJson()
        val attributes = json.getJSONArray("list_items_attributes")
        assertEquals(5, attributes.getJSONObject(0).getInt("id"))
        assertFalse(attributes.getJSONObject(1).has("id"))
        assertFalse(attributes.getJSONObject(1).getBoolean("checked"))
        assertEquals("Groceries", json.getString("title"))
    }
}
