/*
 * Application subclass that starts Flurry analytics at launch and publishes itself through a
 * static instance. It also owns one Volley request queue that callers share. Requests get a tag
 * when queued, so cancelPendingRequests can cancel them as a group.
 */
package quavatix.com.quavatix.services

import android.text.TextUtils
import android.util.Log

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.flurry.android.FlurryAgent
import com.orm.SugarApp

class QuavatixApiConnector : SugarApp() {

    override fun onCreate() {
        super.onCreate()

        // Logs verbosely and captures uncaught exceptions; a session resumed within 10000 ms
        // continues the previous one.
        FlurryAgent.Builder()
            .withLogEnabled(true)
            .withCaptureUncaughtExceptions(true)
            .withContinueSessionMillis(10000)
            .withLogLevel(Log.VERBOSE)
            .build(this, "FLURRY_API_KEY")


        instance = this
    }

    var requestQueue: RequestQueue? = null
        get() {
            if (field == null) {
                field = Volley.newRequestQueue(applicationContext)
            }

            return field
        }
        private set

    /**
     * An empty tag such as "" falls back to the class's simple name, which is the same tag the
     * one-argument overload always applies.
     */
    fun <T> addToRequestQueue(request: Request<T>, tag: String) {
        // set the default tag if tag is empty
        request.setTag(if (TextUtils.isEmpty(tag)) TAG else tag)

        requestQueue?.add(request)
    }

    fun <T> addToRequestQueue(request: Request<T>) {
        request.setTag(TAG)

        requestQueue?.add(request)
    }

    fun cancelPendingRequests(tag: Any) {
        if (requestQueue != null) {
            requestQueue!!.cancelAll(tag)
        }
    }

    companion object {
        private val TAG = QuavatixApiConnector::class.java.simpleName

        /**
         * The getter is synchronized, and the value stays null until onCreate has run.
         */
        @get:Synchronized
        var instance: QuavatixApiConnector? = null // This one need only to be visible from this class
            private set
    }

}
