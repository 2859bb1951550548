package com.elrilix.whitelabel.domain.gcm

import android.util.Log
import com.elrilix.whitelabel.domain.base.OnUseCaseFinished
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.util.NotificationHandler
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Removes this device's push token from the server, then forgets it. Finishes at once when there
 * is no token; a failed call does not finish.
 */
class ClearDeviceGCMTokenUseCase(private val notificationHandler: NotificationHandler, private val service: NetworkService) {

    fun run(onFinished: OnUseCaseFinished) {
        val token = notificationHandler.deviceToken
        if (token == null) {
            onFinished.onFinished()
            return
        }
        service.clearDeviceToken(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    notificationHandler.deviceToken = null
                    onFinished.onFinished()
                }, { Log.e("ClearDeviceGCMToken", "token not cleared", it) })
    }
}
