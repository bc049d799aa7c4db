package quavatix.com.quavatix.support

import android.app.Activity
import android.os.Looper
import com.android.volley.RequestQueue
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.services.QuavatixApiConnector
import stubs.AppHost
import stubs.BackendServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/**
 * The backend stand-in shared by the tests, started once on 127.0.0.1, emptied for each test.
 */
object TestBackend {
    val server: BackendServer
        get() = AppHost.server

    fun reset(): BackendServer {
        server.reset()
        return server
    }

    /** Runs the main looper, its clock moving on, until the condition holds, as Volley's answers arrive there. */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Under the server's lock, so a half-answered request is never seen
            if (synchronized(server) { condition() }) return
            if (System.currentTimeMillis() > deadline) fail("condition not met in time")
            Thread.sleep(20)
        }
    }

    /** True when the answer to every request the app has sent through Volley has been handled. */
    fun allAnswered(): Boolean {
        val current = RequestQueue::class.java.getDeclaredField("mCurrentRequests").also { it.isAccessible = true }
                .get(QuavatixApiConnector.instance!!.requestQueue) as Set<*>
        return synchronized(current) { current.isEmpty() }
    }

    /**
     * Runs block with the app sent to another server on this machine, one that answers every request
     * with the status and an HTML page, or with status 0 to none at all, as without a connection.
     */
    fun elsewhere(status: Int, block: () -> Unit) {
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        other.createContext("/") { exchange ->
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write("<html>Bad gateway</html>".toByteArray()) }
        }
        val port = other.address.port
        other.start()
        if (status == 0) other.stop(0)
        System.setProperty("quavatix.server", "http://127.0.0.1:$port")
        try {
            block()
        } finally {
            System.setProperty("quavatix.server", server.url)
            if (status != 0) other.stop(0)
        }
    }

    /** A call to the backend stand-in as the user, without HTTP, to set up a test. */
    fun call(method: String, path: String, user: User?, body: JSONObject = JSONObject(), query: JSONObject = JSONObject()): JSONObject =
            synchronized(server) { server.route(method, path, user?.access_token, body, query) }

    /** The time dayOffset days from today at the hour, in the format the app sends. */
    fun at(dayOffset: Int, hour: Int): String {
        val time = Calendar.getInstance()
        time.add(Calendar.DAY_OF_MONTH, dayOffset)
        time.set(Calendar.HOUR_OF_DAY, hour)
        time.set(Calendar.MINUTE, 0)
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(time.time)
    }

    fun event(user: User, title: String, dayOffset: Int, hour: Int, type: String = "Event"): JSONObject =
            call("POST", "/api/calendar_items.json", user, JSONObject().put("calendar_item", JSONObject().put("title", title)
                    .put("type", type).put("starts_at", at(dayOffset, hour)).put("ends_at", at(dayOffset, hour + 1))
                    .put("member_ids", JSONArray().put(user.remote_id)))).getJSONObject("calendar_item")

    /** Adds a member to the user's family, as the member form does. */
    fun member(user: User, first: String): JSONObject = call("POST", "/api/family_members.json", user,
            JSONObject().put("family_member", JSONObject().put("first_name", first).put("last_name", "Doe")
                    .put("email", first.lowercase() + "@example.com"))).getJSONObject("family_member")

    /** The second user of the server's store, with a token, to act as another family member. */
    fun other(index: Int = 1): User {
        val user = User()
        user.remote_id = server.users[index].getInt("id")
        user.access_token = "token-$index"
        server.users[index].put("access_token", user.access_token)
        return user
    }

    /** An emptied backend with Ann signed up and stored, as after logging in. */
    fun signedIn(): User {
        reset()
        val ann = signUp("Ann", "ann@example.com")
        ann.save()
        return ann
    }

    /** Signs a user up on the server and stores it as the app does after logging in. */
    fun signUp(first: String, email: String, signupDone: Boolean = true): User {
        val json = call("POST", "/api/user.json", null, JSONObject().put("user", JSONObject().put("email", email)
                .put("password", "secret").put("first_name", first).put("last_name", "Doe").put("has_signup_flow", signupDone)))
        return User(RuntimeEnvironment.getApplication(), json.getJSONObject("user"))
    }

    fun texts(activity: Activity): List<String> = AppHost.texts(activity.window.decorView)
}
