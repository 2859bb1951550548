package com.elrilix.whitelabel.analytics

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's analytics events. There is no analytics service here: each event is logged.
 */
@Singleton
class Analytics @Inject constructor() {

    fun eventTapMyOpenIssues() = log("tap_my_open_issues")

    fun eventTapAssignedIssues() = log("tap_assigned_issues")

    fun eventTapOpenIssuesItem() = log("tap_open_issues_item")

    fun eventTapCall() = log("tap_call")

    fun eventTapSendEmail() = log("tap_send_email")

    private fun log(event: String) {
        Log.i(TAG, event)
    }

    companion object {
        const val TAG = "Analytics"
    }
}
