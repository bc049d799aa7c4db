// The host's part for the tests and the start command, which Android would give: the backend
// stand-in on 127.0.0.1 with the app pointed at it, and URL connections that accept PATCH as
// Android's do (the JVM's refuse it). Facebook's Graph API, a sign-in service, is sent to the
// backend stand-in, which answers with its facebookProfile. StartApp starts the app under
// Robolectric; main starts the backend stand-in alone.
package stubs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import quavatix.com.quavatix.launch.LaunchActivity
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object AppHost {
    val server: BackendServer by lazy {
        try {
            val factory = OkUrlFactory(OkHttpClient())
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "http" && protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection = factory.open(
                            if (url.host == "graph.facebook.com") URL(System.getProperty("quavatix.server") + "/graph" + url.file) else url)
                }
            }
        } catch (e: Error) {
            // already installed in this JVM
        }
        val started = BackendServer()
        System.setProperty("quavatix.server", started.url)
        started
    }

    /** The texts a person sees in a view tree. */
    fun texts(view: View): List<String> {
        val found = ArrayList<String>()
        if (view is TextView && view.isShown) found.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) found.addAll(texts(view.getChildAt(i)))
        return found
    }
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        println("Backend stand-in: " + AppHost.server.url)
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        println("LaunchActivity shows: " + AppHost.texts(activity.window.decorView).joinToString(" | "))
    }
}

fun main() {
    val server = BackendServer()
    println("Backend stand-in: ${server.url}, Pusher stand-in on port ${server.pusher.port}")
    Thread.currentThread().join()
}
