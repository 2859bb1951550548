package com.elrilix.whitelabel.util

import android.util.Log
import com.elrilix.whitelabel.model.InternalUser
import javax.inject.Inject
import javax.inject.Singleton

enum class LogOutReason {
    MANUAL
}

/**
 * The signed-in account. Sign-in is a service this app does not hold: it sets user the way a
 * successful sign-in does.
 */
@Singleton
class AccountManager @Inject constructor(private val notificationHandler: NotificationHandler) {

    var user: InternalUser? = null

    fun getNotificationManager(): NotificationHandler = notificationHandler

    fun logOut(reason: LogOutReason) {
        Log.i("AccountManager", "log out ${user?.id}: $reason")
        user = null
    }
}
