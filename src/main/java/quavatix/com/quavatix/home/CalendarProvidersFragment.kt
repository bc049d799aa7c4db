/*
 * Lists calendar providers in a ListView and turns a tap on one into a connected calendar account
 * that is sent to CalendarAccountService. The Google row runs Google Sign-In through a
 * GoogleApiClient and builds the account from the signed-in result. The other rows open an account
 * picker for a fixed account type, then ask AccountManager for a token for the picked account.
 * Both paths end in createCalendarAccount, which starts the loading indicator and calls
 * service.create. Because the fragment is the service's delegate, entityCreated closes the screen
 * on success and displayError reports failure. onViewCreated must run first, since it sets the
 * service's token and delegate and fills items.
 */
package quavatix.com.quavatix.home

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView

import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseFragment
import quavatix.com.quavatix.models.CalendarAccount
import quavatix.com.quavatix.services.CalendarAccountService

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.AccountPicker
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope

import org.json.JSONObject

/**
 * Implements OnConnectionFailedListener because enableAutoManage is given this fragment as the
 * listener for failed Play services connections.
 */
class CalendarProvidersFragment: BaseFragment(), AdapterView.OnItemClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built on the first Google tap and cleared in onPause, so the first tap after a pause builds
     * a fresh client.
     */
    var gApiclient: GoogleApiClient? = null
    /**
     * Set by requestOAuth2Permission and read by createCalendarAccount when no prebuilt account is
     * passed; it stays null when the picked name matches no account.
     */
    var selectedAccount: Account? = null

    val GOOGLE_SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"
    /**
     * Request codes that onActivityResult uses to route results; the two must differ.
     */
    val PICK_ACCOUNT_REQUEST = 9193
    val GOOGLE_SIGN_IN = 9194
    /**
     * Read directly by CalendarProvidersAdapter through its fragment reference, so the adapter
     * shows whatever this list holds.
     */
    val items: ArrayList<ProviderItem> = ArrayList()

    /**
     * CalendarAccountService is a Kotlin object, so this is one shared instance; the token and
     * delegate set in onViewCreated replace any set earlier.
     */
    val service: CalendarAccountService = CalendarAccountService

    /**
     * Pairs a row's logo with the action onItemClick runs for that row.
     */
    class ProviderItem internal constructor(
            internal val imageResource: Int,
            internal val onClick: View.OnClickListener
    )

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_calendar_providers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast fails if another activity hosts the fragment, and currentUser()!! throws when
        // no user is signed in.
        val homeActivity = activity as HomeActivity
        homeActivity.setTitle(homeActivity.getString(R.string.calendar_providers))
        homeActivity.currentFragment = this
        this.service.userToken = homeActivity.currentUser()!!.access_token
        this.service.delegate = this

        // The order here defines each row's position. onItemClick and the adapter both index items
        // by that position, so the three must stay in step. A view made again starts the rows anew.
        items.clear()
        items.add(
                ProviderItem(
                        R.drawable.logo_google,
                        View.OnClickListener { onGoogleConnect() }
                )
        )
        items.add(
                ProviderItem(
                        R.drawable.logo_outlook,
                        View.OnClickListener { onOutlookConnect() }
                )
        )
        items.add(
                ProviderItem(
                        R.drawable.logo_yahoo,
                        View.OnClickListener { onYahooConnect() }
                )
        )
        items.add(
                ProviderItem(
                        R.drawable.logo_exchange,
                        View.OnClickListener { onExchangeConnect() }
                )
        )

        val listView = this.view!!.findViewById<ListView>(R.id.calendarProvidersListView)
        listView.adapter = CalendarProvidersAdapter(this)
        // The fragment takes row clicks itself and forwards each one to that row's stored
        // listener.
        listView.onItemClickListener = this
    }

    fun onGoogleConnect(){
        // The client is reused across taps until onPause clears it.
        if (gApiclient == null) {
            // Configure sign-in on top of DEFAULT_SIGN_IN to request a server auth code
            // and the calendar and events scopes.
            val calendarScopeName = getString(R.string.google_calendar_scope)
            val calendarScope = Scope(calendarScopeName)
            val eventsScopeName = getString(R.string.google_events_scope)
            val eventsScope = Scope(eventsScopeName)
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(GOOGLE_SERVER_CLIENT_ID, true)
                .requestScopes(calendarScope, eventsScope)
                .build()
            // enableAutoManage ties the client to the activity's lifecycle; onPause undoes it with
            // stopAutoManage so a later tap can register a new client.
            gApiclient = GoogleApiClient.Builder(context!!)
                .enableAutoManage(this.activity!!, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()
        }
        // The result comes back through onActivityResult under GOOGLE_SIGN_IN.
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(gApiclient), GOOGLE_SIGN_IN)
    }

    override fun onPause() {
        super.onPause()

        // The activity check guards stopAutoManage, but disconnect and clearing the client happen
        // even when the fragment is detached.
        if (gApiclient != null) {
            if (activity != null) {
                gApiclient!!.stopAutoManage(activity!!)
            }
            gApiclient!!.disconnect()
            gApiclient = null
        }
    }

    fun onOutlookConnect(){
        chooseAccount("com.microsoft.office.outlook.USER_ACCOUNT")
    }

    fun onYahooConnect(){
        chooseAccount("com.yahoo.mobile.client.share.account")
    }

    fun onExchangeConnect(){
        chooseAccount("com.android.exchange")
    }

    /**
     * The picker offers only accounts of the given type. The fourth argument, true, makes it
     * prompt even when just one account exists. The result returns under PICK_ACCOUNT_REQUEST.
     */
    fun chooseAccount(accountType: String){
        val intent = AccountPicker.newChooseAccountIntent(
            null, null, arrayOf(accountType),
            true, null, null, null, null)

        startActivityForResult(intent, PICK_ACCOUNT_REQUEST)
    }

    /**
     * Finds the picked account by matching its name among accounts of the type. If none matches,
     * it returns without a token request or an error message.
     */
    fun requestOAuth2Permission(accountType: String, accountName: String){
        val authTokenType = if (accountType == "com.google")
            "cl"
        else
            ""

        val manager = AccountManager.get(context!!)
        val accounts = manager.getAccountsByType(accountType)
        selectedAccount = null
        for (account in accounts){
            if (account.name == accountName){
                selectedAccount = account
                break
            }
        }
        if (selectedAccount == null)
            return

        val options = Bundle()
        // Passing the activity lets the account manager show its own prompt. The outcome is
        // delivered to OnTokenAcquired.
        manager.getAuthToken(this.selectedAccount!!, authTokenType,
            options, this.activity, OnTokenAcquired(), Handler { message ->
                val homeActivity = activity as HomeActivity
                val errorMessage = getString(R.string.unknow_error_signin_google_calendar)
                homeActivity.displayError(errorMessage)
                true
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The two request checks are separate ifs. A GOOGLE_SIGN_IN result cannot also match
        // PICK_ACCOUNT_REQUEST, because the codes differ.
        if (requestCode == GOOGLE_SIGN_IN) {
            googleActivityResult(resultCode, data)
        }
        if (requestCode == PICK_ACCOUNT_REQUEST && resultCode == Activity.RESULT_OK) {
            // Both extras are required; if either is missing, !! throws.
            val accountName = data!!.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)!!
            val accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)!!
            this.requestOAuth2Permission(accountType, accountName)
        } else if (requestCode == PICK_ACCOUNT_REQUEST) {
            val homeActivity = activity as HomeActivity
            val errorMessage = getString(R.string.unknow_error_signin_google_calendar)
            homeActivity.displayError(errorMessage)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Every failure, including a cancelled sign-in, ends in the same error message.
     */
    fun googleActivityResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when sign-in failed; that is caught below and
                // shown as an error.
                val account = task.getResult(ApiException::class.java)!!
                val serverAuthCode = account.serverAuthCode
                val calendarAccount = CalendarAccount()
                calendarAccount.provider = "com.google"
                calendarAccount.server_auth_token = serverAuthCode
                calendarAccount.token = account.idToken
                calendarAccount.refresh_token = account.idToken
                calendarAccount.email = account.email!!
                calendarAccount.provider_identifier = account.email!!
                calendarAccount.status = CalendarAccount.STATUS_CONNECTED
                // The account is passed in already built, so createCalendarAccount does not use
                // the token argument to fill its fields.
                this.createCalendarAccount(serverAuthCode!!, calendarAccount)
            } catch (e: ApiException) {
                val homeActivity = activity as HomeActivity
                val errorMessage = getString(R.string.unknow_error_signin_google_calendar)
                homeActivity.displayError(errorMessage)
            }
        }else{
            val homeActivity = activity as HomeActivity
            val errorMessage = getString(R.string.unknow_error_signin_google_calendar)
            homeActivity.displayError(errorMessage)
        }
    }

    /**
     * Receives the AccountManager outcome. The bundle holds either an intent that needs user input
     * or the token itself. Any exception, including a cancelled request, becomes the sign-in
     * error.
     */
    inner class OnTokenAcquired : AccountManagerCallback<Bundle> {
        override fun run(future: AccountManagerFuture<Bundle>) {
            try {
                val result = future.result
                val launch = result["intent"] as? Intent

                if (launch != null) {
                    // Launched through the activity under PICK_ACCOUNT_REQUEST when the account
                    // manager needs user input before it returns a token.
                    activity?.startActivityForResult(launch, PICK_ACCOUNT_REQUEST)
                } else {
                    // Without an intent the bundle is expected to carry the token; a missing one
                    // throws here and is shown as a failed sign-in, like a cancelled request.
                    val token = result.getString(AccountManager.KEY_AUTHTOKEN)!!
                    createCalendarAccount(token, null)
                }
            } catch (e: Exception) {
                val homeActivity = activity as HomeActivity
                val errorMessage = getString(R.string.unknow_error_signin_google_calendar)
                homeActivity.displayError(errorMessage)
            }

        }
    }

    /**
     * A non-null account is sent as built, which is the Google path. With null, the account is
     * built from selectedAccount, so selectedAccount must be set; the one token fills
     * server_auth_token, token and refresh_token alike.
     */
    fun createCalendarAccount(token: String, mCalendarAccount: CalendarAccount?) {
        var calendarAccount = mCalendarAccount
        if (calendarAccount == null) {
            calendarAccount = CalendarAccount()
            calendarAccount.provider = this.selectedAccount!!.type
            calendarAccount.server_auth_token = token
            calendarAccount.token = token
            calendarAccount.refresh_token = token
            calendarAccount.email = this.selectedAccount!!.name
            calendarAccount.provider_identifier = this.selectedAccount!!.name
            calendarAccount.status = CalendarAccount.STATUS_CONNECTED
        }

        (activity as HomeActivity).startLoading()
        // Sends the account to the service. The outcome arrives later through entityCreated or
        // displayError, because the fragment is the service's delegate.
        service.create(calendarAccount, JSONObject())
    }

    /**
     * The response can arrive after the fragment has detached; then nothing more is done.
     */
    override fun entityCreated(response: JSONObject) {
        super.entityCreated(response)
        if (activity == null)
            return
        (activity as HomeActivity).stopLoading()
        (activity as HomeActivity).onBackPressed()
    }

    /**
     * position indexes items directly, so it relies on the adapter's rows following the order of
     * items.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        items[position].onClick.onClick(view)
    }

    /**
     * Stops the loading indicator started in createCalendarAccount before showing the message.
     */
    override fun displayError(message: String) {
        super.displayError(message)
        if (activity == null)
            return

        (activity as HomeActivity).stopLoading()
        (activity as HomeActivity).displayError(message)
    }

    /**
     * Caches the logo lookup on each row view; !! throws if the row layout has no providerLogo.
     */
    private class ViewHolder internal constructor(view: View?) {
        val providerLogo: ImageView

        init {
            providerLogo = view?.findViewById<ImageView>(R.id.providerLogo)!!
        }
    }

    class CalendarProvidersAdapter internal constructor(
            private val fragment: CalendarProvidersFragment) : BaseAdapter() {

        /**
         * The count is read from items on each call, so it follows any change to that list.
         */
        override fun getCount(): Int {
            return fragment.items.size
        }

        override fun getItem(position: Int): Any {
            return fragment.items[position]
        }

        /**
         * A row's id is its position, matching the indexing in onItemClick.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            val item = fragment.items[position]
            var view: View
            val holder: ViewHolder

            // A recycled row keeps its holder in its tag, so only new rows are inflated and looked
            // up.
            if (convertView == null) {
                view = fragment.layoutInflater
                    .inflate(R.layout.item_calendar_provider, parent, false)
                holder = ViewHolder(view)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }

            holder.providerLogo.setImageResource(item.imageResource)

            return view
        }
    }

    /**
     * A failed Play services connection is shown as the same sign-in error as other failures.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        val homeActivity = activity as HomeActivity
        val errorMessage = getString(R.string.unknow_error_signin_google_calendar)
        homeActivity.displayError(errorMessage)
    }

}
