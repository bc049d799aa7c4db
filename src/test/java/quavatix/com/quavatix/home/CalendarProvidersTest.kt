/*
 * Exercises the calendar provider list on home. An account added to the shadow AccountManager,
 * with a stored token, is what the chooser hands back. A cancelled chooser shows a failure
 * message, while an OK result saves the account with that token and returns to the calendar. The
 * test then reopens the providers and checks that the list survives a back-stack round trip. It
 * also checks the cancelled Google result, a cancelled token future and a direct
 * createCalendarAccount call.
 */
package quavatix.com.quavatix.home

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerFuture
import android.accounts.OperationCanceledException
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.ImageView
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.models.CalendarAccount
import quavatix.com.quavatix.support.TestBackend
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CalendarProvidersTest {
    @Test
    fun accountsAreAddedThroughTheAccountChooserOrGoogleSignIn() {
        TestBackend.signedIn()
        val outlook = Account("ann@outlook.com", "com.microsoft.office.outlook.USER_ACCOUNT")
        // The token is stored under an empty token type, and the saved account later carries
        // exactly this token.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(outlook)
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(outlook, "", "outlook-token")
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        activity.showCalendarProviders()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val list = activity.findViewById<ListView>(R.id.calendarProvidersListView)
        // There are four provider rows. The third shows logo_yahoo, checked through the resource
        // id its drawable was created from.
        assertEquals(4, list.adapter.count)
        assertEquals(R.drawable.logo_yahoo, shadowOf(list.adapter.getView(2, null, list).findViewById<ImageView>(R.id.providerLogo).drawable).createdFromResId)

        // Position 1 starts the account chooser for a result, limited to the seeded account type.
        list.performItemClick(null, 1, 0)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(listOf(outlook.type), chooser.getStringArrayExtra("allowableAccountTypes")!!.toList())
        // A cancelled chooser result shows the sign-in failure text and saves nothing.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertTrue(TestBackend.texts(activity).contains("Could not sign in to the calendar account"))
        list.performItemClick(null, 1, 0)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, outlook.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, outlook.type))
        TestBackend.waitFor { TestBackend.server.accounts.isNotEmpty() }
        val saved = TestBackend.server.accounts[0]
        // The saved account has the account type as its provider, the account name as its email,
        // the seeded token, and status connected.
        assertEquals(listOf(outlook.type, "ann@outlook.com", "outlook-token", "connected"),
                listOf("provider", "email", "token", "status").map { saved.getString(it) })

        // After saving, home swaps back to the calendar fragment. The test waits for that before
        // opening the providers again.
        TestBackend.waitFor { activity.supportFragmentManager.findFragmentById(R.id.homeContainer) is CalendarFragment }
        activity.showCalendarProviders()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.homeContainer) as CalendarProvidersFragment
        // Back from another screen, the view is made again with the same rows
        activity.displaySupport()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        activity.supportFragmentManager.popBackStackImmediate()
        assertEquals(4, activity.findViewById<ListView>(R.id.calendarProvidersListView).adapter.count)
        fragment.googleActivityResult(Activity.RESULT_CANCELED, null)
        assertTrue(TestBackend.texts(activity).contains("Could not sign in to the calendar account"))
        // A token request the user cancels is a failed sign-in too
        fragment.OnTokenAcquired().run(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AccountManagerFuture::class.java))
                { _, _, _ -> throw OperationCanceledException() } as AccountManagerFuture<Bundle>)
        val google = CalendarAccount()
        google.provider = "com.google"
        google.email = "ann@gmail.com"
        google.status = CalendarAccount.STATUS_CONNECTED
        // The request sends provider com.google, and the server records Google for it.
        fragment.createCalendarAccount("server-auth-code", google)
        TestBackend.waitFor { TestBackend.server.accounts.size == 2 }
        assertEquals("Google", TestBackend.server.accounts[1].getString("provider"))
    }
}
