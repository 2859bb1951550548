/*
 * Backs the support screen with two view commands that record an analytics tap and then push an
 * intent message onto the inherited intents stream: a dial intent for the support number, or an
 * email intent for the support address. Dependencies are injected in init, and the title is then
 * read from config. onLogout stops syncing, cancels the system notification and starts clearing
 * the device push token; the account is logged out only when that token-clearing use case
 * finishes.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.domain.base.OnUseCaseFinished
import com.elrilix.whitelabel.domain.gcm.ClearDeviceGCMTokenUseCase
import com.elrilix.whitelabel.extensions.emailIntent
import com.elrilix.whitelabel.extensions.emailIntentMessage
import com.elrilix.whitelabel.extensions.observableFromBlock
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.LogOutReason
import com.elrilix.whitelabel.util.NotificationHandler
import com.elrilix.whitelabel.util.ViewCommand
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject

class SupportViewModel(bundle: JvmBundle) : ViewModel(bundle) {

    companion object {

        fun create(): SupportViewModel {
            return SupportViewModel(JvmBundle())
        }
    }

    @Inject lateinit var config: Config
    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var service: NetworkService
    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var accountManager: AccountManager
    @Inject lateinit var notificationHandler: NotificationHandler
    @Inject lateinit var analytics: Analytics

    /**
     * Placeholder only; init replaces it with the config value.
     */
    override var title: String = "Support"

    //region Get company support info (email, phone)

    private val phoneNumber = "5550100100"
    private val emailAddress = "support@company.example"

    val callCommand: ViewCommand<Unit> = ViewCommand { view: View ->
        analytics.eventTapCall()

        observableFromBlock {
            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call;
            // the URI has the form tel:<number>.
            val callIntent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null))
            val message = IntentMessage(callIntent, "Call For Company Support", phoneNumber)
            intents.onNext(message)
        }
    }

    val sendEmailCommand: ViewCommand<Unit> = ViewCommand { view: View ->
        analytics.eventTapSendEmail()

        observableFromBlock {
            val intent = this.emailIntent("Support Request", "")
            // EXTRA_EMAIL takes an array of recipient addresses, so the single address is wrapped.
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(this.emailAddress))
            this.intents.onNext(this.emailIntentMessage(intent))
        }
    }
    //endregion

    init {
        // Must run before the next line, because config is lateinit and reading it before
        // injection throws.
        DaggerService.appComponent.inject(this)
        title = config.getSupportDisplay()
    }

    //region Logout cleanup

    fun onLogout() {
        // Stop syncing.
        syncManager.getSyncHelper().stop()
        notificationHandler.cancelSystemNotification()
        // refreshSyncManager runs as soon as run returns, so it does not wait for the logOut
        // callback.
        clearNotificationToken() // logs out when finished
        refreshSyncManager()
    }

    private fun refreshSyncManager() {
        syncManager.onLogout()
    }

    private fun clearNotificationToken() {
        Log.d("CCSFirebaseService", "clearNotificationToken")
        // The open-issues count is zeroed before the token is cleared.
        accountManager.getNotificationManager().setOpenIssuesCount(0)
        ClearDeviceGCMTokenUseCase(accountManager.getNotificationManager(), service)
                .run(object : OnUseCaseFinished {
                    override fun onFinished() {
                        // Logout happens only here, when the use case reports it has finished.
                        accountManager.logOut(LogOutReason.MANUAL)
                    }
                })
    }
    //endregion
}
