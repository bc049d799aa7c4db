package quavatix.com.quavatix.support

import android.app.Activity
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.models.User
import stubs.AppHost
import stubs.BackendServer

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

    /** Runs the main looper until the condition holds, as Volley's answers arrive there. */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("condition not met in time")
            Thread.sleep(20)
        }
    }

    /** Signs a user up on the server and stores it as the app does after logging in. */
    fun signUp(first: String, email: String, signupDone: Boolean = true): User {
        val json = synchronized(server) {
            server.route("POST", "/api/user.json", null, JSONObject().put("user", JSONObject().put("email", email)
                    .put("password", "secret").put("first_name", first).put("last_name", "Doe")
                    .put("has_signup_flow", signupDone)), JSONObject())
        }
        return User(RuntimeEnvironment.getApplication(), json.getJSONObject("user"))
    }

    fun texts(activity: Activity): List<String> = AppHost.texts(activity.window.decorView)
}
