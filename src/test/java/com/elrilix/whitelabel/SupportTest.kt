/*
 * Covers the Support screen opened from the menu. Its call and e-mail buttons start
 * chooser-wrapped intents and log analytics events. Logout must clear the server's token, the
 * local notification state, and the issue and answer tables, then sign out.
 */
package com.elrilix.whitelabel

import android.content.Intent
import com.elrilix.whitelabel.controller.SupportController
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.util.NotificationHandler
import com.elrilix.whitelabel.viewmodel.SupportViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SupportTest : AppTest() {

    private fun openSupport(): SupportViewModel {
        launch()
        // Waiting for the first rows lets the screen settle before the menu item is clicked.
        waitForRows("Loose cable", "Fire exit blocked", "Missing sign")
        shadowOf(activity).clickMenuItem(R.id.action_support)
        idle()
        // The newly pushed SupportController sits on top of the backstack.
        return (router().backstack.last().controller() as SupportController).viewModel
    }

    /**
     * The started activity is a chooser whose target intent is in EXTRA_INTENT.
     * nextStartedActivity removes the start it returns from the queue, so each call gets the next
     * one.
     */
    private fun startedIntent(): Intent =
            shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    @Test
    fun supportMenuOpensSupportWhoseButtonsDialAndMail() {
        openSupport()
        assertEquals("Support", activity.title)

        click(R.id.btnCall)
        val dial = startedIntent()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:5550100100", dial.data.toString())

        click(R.id.btnEmail)
        val mail = startedIntent()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Support Request", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(listOf("tap_call", "tap_send_email"), ShadowLog.getLogsForTag("Analytics").map { it.msg })
    }

    @Test
    fun logoutStopsSyncClearsTokenAndDataThenLogsOut() {
        val support = openSupport()
        val notifications = shadowOf(activity.getSystemService(android.app.NotificationManager::class.java))
        // Sets a non-zero count first, so the reset to 0 on logout can be seen.
        support.notificationHandler.setOpenIssuesCount(4)

        click(R.id.btnLogout)
        // Logout finishes asynchronously, and a null user marks that it is done.
        waitUntil("logged out") { support.accountManager.user == null }
        // The backend no longer lists the token. Locally, the token, count, shown notifications
        // and both tables are cleared.
        assertFalse("token-1" in backend.deviceTokens)
        assertNull(support.notificationHandler.deviceToken)
        assertEquals(0, support.notificationHandler.openIssuesCount)
        assertEquals(0, notifications.size())
        assertTrue(support.db.get().listOfObjects(Issue::class.java).withQuery(com.elrilix.whitelabel.db.IssueTable.all).prepare().executeAsBlocking().isEmpty())
        assertTrue(support.db.get().listOfObjects(Answer::class.java).withQuery(com.elrilix.whitelabel.db.AnswerTable.all).prepare().executeAsBlocking().isEmpty())
    }

    @Test
    fun logoutWaitsForTheServerToForgetTheToken() {
        val support = openSupport()
        support.notificationHandler.deviceToken = "unknown"
        click(R.id.btnLogout)
        // A token the backend does not know: the clear call is answered and logged under
        // ClearDeviceGCMToken, yet the user stays signed in.
        waitUntil("token call answered") { ShadowLog.getLogsForTag("ClearDeviceGCMToken").isNotEmpty() }
        assertNotNull(support.accountManager.user)

        support.notificationHandler.deviceToken = null
        // With no token, onLogout signs out before it returns.
        support.onLogout()
        assertNull(support.accountManager.user)
    }
}
