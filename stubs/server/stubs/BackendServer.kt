// Stand-in for the app's backend server, which cannot be had here: the JSON REST calls the app
// makes, over HTTP on 127.0.0.1 with an in-memory store, and a Pusher server (PusherServer) on the
// next port for live chat messages. The app is pointed at it by the system property
// quavatix.server (see VolleyService). Facebook's Graph API, a sign-in service that is not rebuilt,
// is answered here too (see AppHost): its "me" request gets facebookProfile, as a test sets it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class ApiError(val status: Int, message: String) : Exception(message)

class BackendServer {
    val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val pusher = PusherServer(http.address.port + 1)
    val url = "http://127.0.0.1:${http.address.port}"
    val apiToken = "API_TOKEN_PLACEHOLDER"

    val users = ArrayList<JSONObject>()
    val families = ArrayList<JSONObject>()
    val members = ArrayList<JSONObject>()
    val items = ArrayList<JSONObject>()
    val lists = ArrayList<JSONObject>()
    val listItems = ArrayList<JSONObject>()
    val conversations = ArrayList<JSONObject>()
    val messages = ArrayList<JSONObject>()
    val assignments = ArrayList<JSONObject>()
    val notifications = ArrayList<JSONObject>()
    val accounts = ArrayList<JSONObject>()
    val devices = ArrayList<JSONObject>()
    var facebookProfile = JSONObject()
    private var nextId = 1
    private val colors = arrayOf("E53935", "1E88E5", "43A047", "8E24AA", "F28C28")

    init {
        http.createContext("/") { exchange -> serve(exchange) }
        http.start()
        pusher.start()
    }

    fun stop() {
        http.stop(0)
        pusher.stop()
    }

    @Synchronized
    fun reset() {
        for (table in listOf(users, families, members, items, lists, listItems, conversations, messages,
                assignments, notifications, accounts, devices)) table.clear()
        nextId = 1
    }

    private fun serve(exchange: HttpExchange) {
        var status = 200
        val answer = try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val query = JSONObject()
            exchange.requestURI.rawQuery?.split("&")?.filter { it.contains("=") }?.forEach {
                query.put(URLDecoder.decode(it.substringBefore("="), "UTF-8"), URLDecoder.decode(it.substringAfter("="), "UTF-8"))
            }
            synchronized(this) {
                route(exchange.requestMethod, exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"),
                        if (body.isBlank()) JSONObject() else JSONObject(body), query)
            }
        } catch (e: ApiError) {
            status = e.status
            JSONObject().put("message", e.message)
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun id() = nextId++

    private fun find(table: List<JSONObject>, id: Any?): JSONObject =
            table.firstOrNull { it.getInt("id").toString() == id.toString() } ?: throw ApiError(404, "Not found")

    private fun user(token: String?): JSONObject =
            users.firstOrNull { it.optString("access_token") == token && token != null } ?: throw ApiError(401, "Invalid token")

    fun route(method: String, path: String, token: String?, body: JSONObject, query: JSONObject): JSONObject {
        val parts = path.removeSuffix(".json").trim('/').split("/")
        val id = parts.getOrNull(2)
        val action = parts.getOrNull(3)
        when ("$method ${parts.take(2).joinToString("/")}") {
            "POST api/tokens" -> return JSONObject().put("user", userJson(login(body)))
            "POST forgot-password" -> {
                users.firstOrNull { it.optString("email") == body.optString("email") && it.has("password") }
                        ?: throw ApiError(404, "Email not found")
                return JSONObject().put("message", "Reset instructions sent")
            }
            "POST api/user" -> return JSONObject().put("user", userJson(signUp(body.getJSONObject("user"))))
        }
        if (method == "GET" && parts[0] == "graph" && parts.last() == "me") return facebookProfile
        val me = user(token)
        return when ("$method ${parts.getOrNull(1)}${if (id == null) "" else "/id"}${if (action == null) "" else "/$action"}") {
            "PATCH user" -> JSONObject().put("user", userJson(update(me, body.getJSONObject("user"))))
            "GET families/id" -> JSONObject().put("family", familyJson(find(families, id)))
            "PATCH families/id" -> JSONObject().put("family", familyJson(updateFamily(find(families, id), body.getJSONObject("family"))))
            "POST family_members" -> JSONObject().put("family_member", memberJson(addMember(me.getInt("family_id"), body.getJSONObject("family_member"))))
            "GET family_members/id" -> JSONObject().put("family_member", memberJson(find(members, id)))
            "PATCH family_members/id" -> JSONObject().put("family_member", memberJson(updateMember(find(members, id), body.getJSONObject("family_member"))))
            "DELETE family_members/id" -> { val member = find(members, id); members.remove(member); JSONObject().put("family_member", memberJson(member)) }
            "GET calendar_items" -> JSONObject().put("calendar_items", JSONArray(itemIndex(me, query).map { itemJson(it, me) }))
            "POST calendar_items" -> JSONObject().put("calendar_item", itemJson(saveItem(JSONObject().put("owner_id", me.getInt("id")), body.getJSONObject("calendar_item")), me))
            "GET calendar_items/id" -> JSONObject().put("calendar_item", itemJson(find(items, id), me))
            "PATCH calendar_items/id" -> JSONObject().put("calendar_item", itemJson(saveItem(find(items, id), body.getJSONObject("calendar_item")), me))
            "DELETE calendar_items/id" -> { val item = find(items, id); items.remove(item); JSONObject().put("calendar_item", itemJson(item, me)) }
            "POST calendar_items/id/accept", "POST calendar_items/id/decline" -> JSONObject().put("calendar_item", itemJson(answerAssignment(me, find(items, id), action!!), me))
            "GET lists" -> JSONObject().put("lists", JSONArray(lists.filter { it.getInt("family_id") == me.getInt("family_id") }.map { listJson(it) }))
            "POST lists" -> JSONObject().put("list", listJson(saveList(JSONObject().put("family_id", me.getInt("family_id")), body.getJSONObject("list"))))
            "GET lists/id" -> JSONObject().put("list", listJson(find(lists, id)))
            "PATCH lists/id" -> JSONObject().put("list", listJson(saveList(find(lists, id), body.getJSONObject("list"))))
            "DELETE lists/id" -> { val list = find(lists, id); lists.remove(list); listItems.removeAll { it.getInt("list_id") == list.getInt("id") }; JSONObject().put("list", listJson(list)) }
            "GET list_items" -> JSONObject().put("list_items", JSONArray(listItems.filter { it.getInt("list_id") == query.getInt("list_id") }))
            "PATCH list_items/id" -> JSONObject().put("list_item", copy(find(listItems, id), body.getJSONObject("list_item"), "title", "checked"))
            "DELETE list_items/id" -> { val item = find(listItems, id); listItems.remove(item); JSONObject().put("list_item", item) }
            "GET conversations" -> JSONObject().put("conversations", JSONArray(conversations.filter { inConversation(me, it) }.map { conversationJson(it, me) }))
            "POST conversations" -> JSONObject().put("conversation", conversationJson(startConversation(me, body.getJSONObject("conversation")), me))
            "GET conversations/id" -> JSONObject().put("conversation", conversationJson(find(conversations, id), me))
            "DELETE conversations/id" -> { val conversation = find(conversations, id); conversations.remove(conversation); JSONObject().put("conversation", conversationJson(conversation, me)) }
            "GET messages" -> JSONObject().put("messages", JSONArray(messages.filter { it.getInt("conversation_id") == query.getInt("conversation_id") }.map { messageJson(it) }))
            "POST messages" -> JSONObject().put("message", messageJson(sendMessage(me, body.getJSONObject("message"))))
            "GET notifications" -> JSONObject().put("notifications", JSONArray(notifications.filter { it.getInt("user_id") == me.getInt("id") }.map { notificationJson(it) }))
            "GET notifications/id" -> { if (id != "clear_all") throw ApiError(404, "Not found"); notifications.removeAll { it.getInt("user_id") == me.getInt("id") }; JSONObject().put("notifications", JSONArray()) }
            "GET calendar_accounts" -> JSONObject().put("calendar_accounts", JSONArray(accounts.filter { it.getInt("user_id") == me.getInt("id") }))
            "POST calendar_accounts" -> JSONObject().put("calendar_account", copy(JSONObject().put("id", id()).put("user_id", me.getInt("id")), body.getJSONObject("calendar_account"),
                    "provider", "provider_identifier", "email", "status", "token", "refresh_token", "server_auth_token", "token_expires_at").also { accounts.add(it) })
            "DELETE calendar_accounts/id" -> JSONObject().put("calendar_account", find(accounts, id).put("status", "disconnected"))
            "GET calendar_accounts/id/connect" -> JSONObject().put("calendar_account", find(accounts, id).put("status", "connected"))
            "POST calendars/id" -> JSONObject().put("calendar", syncCalendar(me, body.getJSONObject("calendar_data")))
            "POST notification_devices" -> JSONObject().put("notification_device", copy(JSONObject().put("id", id()).put("user_id", me.getInt("id")),
                    body.getJSONObject("notification_device"), "device_type", "token").also { devices.add(it) })
            "POST assignments" -> JSONObject().put("assignment", assign(me, body.getJSONObject("assignment")))
            else -> throw ApiError(404, "No route for $method $path")
        }
    }

    private fun copy(target: JSONObject, source: JSONObject, vararg keys: String): JSONObject {
        for (key in keys) if (source.has(key)) target.put(key, source.get(key))
        return target
    }

    // ! Accounts and families -------------------------------------------------------------------*

    private fun newUser(familyId: Int, fields: JSONObject): JSONObject {
        val user = copy(JSONObject(), fields, "email", "first_name", "last_name", "password", "uid", "provider", "photo_url",
                "timezone", "first_platform", "locale", "has_signup_flow")
        user.put("id", id()).put("family_id", familyId).put("color", colors[users.size % colors.size])
        users.add(user)
        return user
    }

    private fun signUp(fields: JSONObject): JSONObject {
        if (users.any { it.optString("email") == fields.optString("email") && it.has("access_token") }) {
            throw ApiError(422, "Email has already been taken")
        }
        val user = users.firstOrNull { it.optString("email") == fields.optString("email") && fields.has("email") }
                ?.let { copy(it, fields, "first_name", "last_name", "password", "uid", "provider", "timezone", "first_platform", "locale") }
                ?: newUser(JSONObject().put("id", id()).put("name", fields.optString("last_name"))
                        .put("invitee_emails", JSONArray()).also { families.add(it) }.getInt("id"), fields)
        user.put("access_token", UUID.randomUUID().toString())
        if (members.none { it.getInt("member_id") == user.getInt("id") }) {
            members.add(JSONObject().put("id", id()).put("family_id", user.getInt("family_id")).put("member_id", user.getInt("id"))
                    .put("access", "admin").put("is_child", false).put("assignable", true))
        }
        return user
    }

    private fun login(body: JSONObject): JSONObject {
        if (body.has("provider")) {
            return users.firstOrNull { it.optString("uid") == body.optString("uid") && it.optString("provider") == body.optString("provider") }
                    ?: users.firstOrNull { it.optString("email") == body.optString("email") && it.has("access_token") }
                    ?: signUp(body)
        }
        return users.firstOrNull { it.optString("email") == body.optString("email") && it.has("password") && it.getString("password") == body.optString("password") }
                ?: throw ApiError(401, "Invalid email and/or password")
    }

    private fun update(user: JSONObject, fields: JSONObject): JSONObject =
            copy(user, fields, "first_name", "last_name", "email", "timezone", "has_signup_flow", "locale")

    private fun fullName(user: JSONObject) = "${user.optString("first_name")} ${user.optString("last_name")}".trim()

    private fun initial(user: JSONObject) = (user.optString("first_name").ifEmpty { user.optString("email") }).take(1).uppercase()

    fun userJson(user: JSONObject): JSONObject {
        val unread = notifications.count { it.getInt("user_id") == user.getInt("id") && it.getBoolean("unread") }
        return JSONObject().put("id", user.getInt("id")).put("family_id", user.getInt("family_id"))
                .put("access_token", user.getString("access_token")).put("email", user.optString("email"))
                .put("first_name", user.optString("first_name")).put("last_name", user.optString("last_name"))
                .put("color", user.getString("color")).put("photo_url", user.optString("photo_url")).put("location", "")
                .put("phone_number", "").put("uid", user.optString("uid")).put("provider", user.optString("provider"))
                .put("joined_family", true).put("badge_count", unread).put("unread_messages_count", 0)
                .put("unread_notifications_count", unread).put("family_access", "admin").put("family_subscription", false)
                .put("timezone_offset", JSONObject.NULL).put("timezone", user.optString("timezone"))
                .put("has_signup_flow", user.optBoolean("has_signup_flow")).put("first_platform", user.optString("first_platform"))
                .put("locale", user.optString("locale"))
    }

    private fun person(user: JSONObject) = JSONObject().put("id", user.getInt("id")).put("initial", initial(user))
            .put("first_name", user.optString("first_name")).put("last_name", user.optString("last_name"))
            .put("full_name", fullName(user)).put("rgb_color", user.getString("color"))

    fun familyJson(family: JSONObject) = JSONObject().put("id", family.getInt("id")).put("name", family.optString("name"))
            .put("invitee_emails", family.getJSONArray("invitee_emails"))
            .put("family_members", JSONArray(members.filter { it.getInt("family_id") == family.getInt("id") }.map { memberJson(it) }))

    fun memberJson(member: JSONObject): JSONObject {
        val user = find(users, member.getInt("member_id"))
        return JSONObject().put("id", member.getInt("id")).put("family_id", member.getInt("family_id"))
                .put("member_id", user.getInt("id")).put("member_type", "User").put("access", member.getString("access"))
                .put("initial", initial(user)).put("first_name", user.optString("first_name"))
                .put("last_name", user.optString("last_name")).put("full_name", fullName(user))
                .put("email", user.optString("email")).put("is_child", member.getBoolean("is_child"))
                .put("assignable", member.getBoolean("assignable")).put("phone_number", "").put("rgb_color", user.getString("color"))
    }

    private fun addMember(familyId: Int, fields: JSONObject): JSONObject {
        val user = users.firstOrNull { fields.has("email") && it.optString("email") == fields.getString("email") }
                ?: newUser(familyId, fields)
        user.put("family_id", familyId)
        val member = JSONObject().put("id", id()).put("family_id", familyId).put("member_id", user.getInt("id"))
                .put("access", "member").put("is_child", fields.optBoolean("is_child")).put("assignable", true)
        members.add(member)
        return member
    }

    private fun updateMember(member: JSONObject, fields: JSONObject): JSONObject {
        copy(find(users, member.getInt("member_id")), fields, "first_name", "last_name", "email")
        return copy(member, fields, "is_child", "assignable")
    }

    private fun updateFamily(family: JSONObject, fields: JSONObject): JSONObject {
        copy(family, fields, "name")
        val emails = fields.optJSONArray("invitee_emails") ?: JSONArray()
        for (i in 0 until emails.length()) {
            family.getJSONArray("invitee_emails").put(emails.getString(i))
            addMember(family.getInt("id"), JSONObject().put("email", emails.getString(i)))
        }
        return family
    }

    // ! Calendar items --------------------------------------------------------------------------*

    private val itemDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.US)
    private val sentDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US)

    private fun itemIndex(me: JSONObject, query: JSONObject): List<JSONObject> {
        var found = items.filter { item ->
            val owner = find(users, item.getInt("owner_id"))
            owner.getInt("family_id") == me.getInt("family_id") && (!(item.optBoolean("private_item") || item.optString("visibility") == "private") ||
                    owner == me || participants(item).contains(me.getInt("id")))
        }
        if (query.has("type")) found = found.filter { it.optString("type").equals(query.getString("type"), true) }
        if (query.has("query")) found = found.filter { it.optString("title").contains(query.getString("query"), true) }
        if (query.has("date")) {
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(query.getString("date"))!!
            found = found.filter { it.has("starts_at") && !sentDate.parse(it.getString("starts_at"))!!.before(day) }
        }
        found = found.sortedBy { if (it.has("starts_at")) sentDate.parse(it.getString("starts_at")) else Date(0) }
        if (query.has("page_size")) {
            found = found.drop((query.optInt("page", 1) - 1) * query.getInt("page_size")).take(query.getInt("page_size"))
        }
        return found
    }

    private fun participants(item: JSONObject): List<Int> {
        val ids = item.optJSONArray("member_ids") ?: JSONArray()
        return (0 until ids.length()).map { ids.getInt(it) }
    }

    private fun saveItem(item: JSONObject, fields: JSONObject): JSONObject {
        if (!item.has("id")) {
            item.put("id", id()).put("status", "")
            items.add(item)
        }
        copy(item, fields, "title", "description", "address", "city", "state", "zipcode", "location", "type", "status",
                "all_day", "content", "ical_id", "private_item", "visibility", "alarms", "member_ids", "assignee_id",
                "recurring_type", "recurring_count", "recurring_events_number", "recurring_events_until",
                "starts_at", "ends_at", "recurrence_rule", "calendar_id")
        val emails = fields.optJSONArray("invitee_emails") ?: JSONArray()
        val owner = find(users, item.getInt("owner_id"))
        for (i in 0 until emails.length()) {
            val invitee = users.firstOrNull { it.optString("email") == emails.getString(i) }
                    ?: newUser(owner.getInt("family_id"), JSONObject().put("email", emails.getString(i)))
            if (!participants(item).contains(invitee.getInt("id"))) {
                item.put("member_ids", (item.optJSONArray("member_ids") ?: JSONArray()).put(invitee.getInt("id")))
            }
        }
        return item
    }

    fun itemJson(item: JSONObject, me: JSONObject): JSONObject {
        // The owner is the person picked in a form, sent as assignee_id (and as user_id for an
        // event), else the creator. The repeat rule is the form's recurring_type, else as synced.
        val owner = item.optInt("assignee_id", item.getInt("owner_id"))
        val json = JSONObject()
        for (key in arrayOf("title", "address", "city", "state", "zipcode", "status", "content", "ical_id", "location", "type")) {
            json.put(key, item.optString(key))
        }
        json.put("id", item.getInt("id")).put("activity_type", "").put("provider_id", "")
                .put("all_day", item.optBoolean("all_day")).put("private_item", item.optBoolean("private_item"))
                .put("locally_updated", false).put("recurring_type", item.opt("recurring_type") ?: JSONObject.NULL)
                .put("current_owner", owner == me.getInt("id"))
                .put("pending_self_acceptance", assignments.any { it.getInt("item_id") == item.getInt("id") &&
                        it.getInt("assignee_id") == me.getInt("id") && it.getString("status") == "pending" })
                .put("visibility", item.optString("visibility")).put("alarms", item.optJSONArray("alarms") ?: JSONArray())
                .put("recurrence_rule", item.opt("recurring_type") ?: item.opt("recurrence_rule") ?: JSONObject.NULL)
                .put("owner", person(find(users, owner)))
                .put("assignee", if (item.has("assignee_id")) person(find(users, item.getInt("assignee_id"))) else JSONObject.NULL)
        json.put("calendar_item_participants", JSONArray(participants(item).map { userId ->
            val user = find(users, userId)
            JSONObject().put("id", item.getInt("id") * 1000 + userId).put("calendar_item_id", item.getInt("id"))
                    .put("calendar_item_type", "CalendarItem").put("participant_id", userId).put("participant_type", "User")
                    .put("color", user.getString("color")).put("rgb_color", user.getString("color"))
                    .put("initial", initial(user)).put("first_name", user.optString("first_name")).put("last_name", user.optString("last_name"))
        }))
        for (key in arrayOf("starts_at", "ends_at")) {
            json.put(key, if (item.has(key)) itemDate.format(sentDate.parse(item.getString(key))!!) else JSONObject.NULL)
        }
        return json
    }

    private fun notify(userId: Int, message: String, extra: JSONObject): JSONObject {
        val notification = copy(JSONObject().put("id", id()).put("user_id", userId).put("message", message)
                .put("unread", true).put("created_at", itemDate.format(Date())), extra,
                "conversation_id", "calendar_item_id", "list_id", "status", "assignee_id", "assignment_id", "assignable_id")
        notifications.add(notification)
        return notification
    }

    fun notificationJson(notification: JSONObject): JSONObject {
        val json = JSONObject(notification.toString())
        json.remove("user_id")
        assignments.firstOrNull { it.getInt("id") == notification.optInt("assignment_id", -1) }?.let { json.put("status", it.getString("status")) }
        return json
    }

    private fun assign(me: JSONObject, fields: JSONObject): JSONObject {
        val item = find(items, fields.getString("assignable_id"))
        val assignee = find(users, fields.getString("assignee_id"))
        val assignment = JSONObject().put("id", id()).put("item_id", item.getInt("id"))
                .put("assignee_id", assignee.getInt("id")).put("status", "pending")
        assignments.add(assignment)
        val notification = notify(assignee.getInt("id"), "${fullName(me)} assigned you \"${item.optString("title")}\"",
                JSONObject().put("calendar_item_id", item.getInt("id")).put("assignable_id", item.getInt("id"))
                        .put("assignment_id", assignment.getInt("id")).put("assignee_id", assignee.getInt("id")).put("status", "pending"))
        return JSONObject().put("id", assignment.getInt("id").toString()).put("assignable_id", item.getInt("id").toString())
                .put("assignable_type", fields.optString("assignable_type")).put("assignee_id", assignee.getInt("id").toString())
                .put("invitation_id", notification.getInt("id").toString()).put("status", "pending")
    }

    private fun answerAssignment(me: JSONObject, item: JSONObject, action: String): JSONObject {
        val assignment = assignments.lastOrNull { it.getInt("item_id") == item.getInt("id") && it.getInt("assignee_id") == me.getInt("id") }
                ?: throw ApiError(404, "No assignment to $action")
        assignment.put("status", if (action == "accept") "accepted" else "declined")
        if (action == "accept") item.put("assignee_id", me.getInt("id"))
        return item
    }

    private fun syncCalendar(me: JSONObject, data: JSONObject): JSONObject {
        val events = data.optJSONArray("events") ?: JSONArray()
        for (i in 0 until events.length()) {
            val event = events.getJSONObject(i)
            val known = items.firstOrNull { it.getInt("owner_id") == me.getInt("id") && it.optString("ical_id") == event.optString("ical_id") &&
                    it.optString("calendar_id") == data.getString("calendar_identifier") }
            saveItem(known ?: JSONObject().put("owner_id", me.getInt("id")), event.put("calendar_id", data.getString("calendar_identifier")))
        }
        return JSONObject().put("title", data.optString("calendar_title")).put("events_count", events.length())
    }

    // ! Lists -----------------------------------------------------------------------------------*

    private fun saveList(list: JSONObject, fields: JSONObject): JSONObject {
        if (!list.has("id")) {
            list.put("id", id())
            lists.add(list)
        }
        copy(list, fields, "title")
        val attributes = fields.optJSONArray("list_items_attributes") ?: JSONArray()
        for (i in 0 until attributes.length()) {
            val attribute = attributes.getJSONObject(i)
            val item = if (attribute.has("id")) find(listItems, attribute.getInt("id"))
            else JSONObject().put("id", id()).put("list_id", list.getInt("id")).put("checked", false).also { listItems.add(it) }
            copy(item, attribute, "title", "checked")
        }
        return list
    }

    fun listJson(list: JSONObject): JSONObject {
        val itemsOfList = listItems.filter { it.getInt("list_id") == list.getInt("id") }
        return JSONObject().put("id", list.getInt("id")).put("title", list.getString("title"))
                .put("unchecked_count", itemsOfList.count { !it.getBoolean("checked") }).put("list_items", JSONArray(itemsOfList))
    }

    // ! Conversations ---------------------------------------------------------------------------*

    private val messageDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

    private fun inConversation(me: JSONObject, conversation: JSONObject) =
            conversation.getInt("user_id") == me.getInt("id") || conversation.getInt("other_id") == me.getInt("id")

    private fun startConversation(me: JSONObject, fields: JSONObject): JSONObject {
        val other = find(users, fields.getString("user_id"))
        val conversation = JSONObject().put("id", id()).put("user_id", me.getInt("id")).put("other_id", other.getInt("id"))
        conversations.add(conversation)
        return conversation
    }

    fun conversationJson(conversation: JSONObject, me: JSONObject): JSONObject {
        val other = find(users, if (conversation.getInt("user_id") == me.getInt("id")) conversation.getInt("other_id") else conversation.getInt("user_id"))
        val last = messages.lastOrNull { it.getInt("conversation_id") == conversation.getInt("id") }
        val lastAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return JSONObject().put("id", conversation.getInt("id")).put("name", fullName(other)).put("unread", false)
                .put("last_message", last?.getString("body") ?: "").put("user_id", other.getInt("id").toString())
                .put("initial", initial(other)).put("rgb_color", other.getString("color"))
                .put("last_messaged_at", if (last == null) JSONObject.NULL else lastAt.format(last.get("created_at") as Date))
    }

    private fun sendMessage(me: JSONObject, fields: JSONObject): JSONObject {
        val conversation = find(conversations, fields.getInt("conversation_id"))
        val to = if (conversation.getInt("user_id") == me.getInt("id")) conversation.getInt("other_id") else conversation.getInt("user_id")
        val message = JSONObject().put("id", id()).put("conversation_id", conversation.getInt("id")).put("author_id", me.getInt("id"))
                .put("to_id", to).put("body", fields.getString("body")).put("created_at", Date())
        messages.add(message)
        notify(to, "${fullName(me)}: ${message.getString("body")}", JSONObject().put("conversation_id", conversation.getInt("id")))
        pusher.trigger(conversation.getInt("id").toString(), "new_message", JSONObject().put("full_message", messageJson(message)))
        return message
    }

    fun messageJson(message: JSONObject): JSONObject {
        val created = messageDate.format(message.get("created_at") as Date)
        return JSONObject().put("id", message.getInt("id")).put("conversation_id", message.getInt("conversation_id").toString())
                .put("author_id", message.getInt("author_id").toString()).put("to_id", message.getInt("to_id").toString())
                .put("body", message.getString("body")).put("from_avatar_url", "").put("photo_url", "")
                .put("created_at", created).put("updated_at", created).put("author", person(find(users, message.getInt("author_id"))))
    }
}
