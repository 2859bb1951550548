package com.elrilix.whitelabel.util

import android.app.NotificationManager
import android.content.Context
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The open-issues system notification, its count, and this device's push token (set by the push
 * service's registration, which this app does not hold).
 */
@Singleton
class NotificationHandler @Inject constructor(private val context: Context) {

    var deviceToken: String? = null

    private var count = 0
    val openIssuesCount: Int
        get() = count

    fun setOpenIssuesCount(count: Int) {
        this.count = count
    }

    fun cancelSystemNotification() {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
    }

    companion object {
        const val NOTIFICATION_ID = 1
    }
}
