package com.elrilix.whitelabel.viewmodel

import android.content.Intent
import com.elrilix.whitelabel.util.JvmBundle
import rx.Subscription
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

/**
 * An intent for the screen to start, with a title for the chooser and a text.
 */
data class IntentMessage(val intent: Intent, val title: String, val text: String?)

/**
 * A screen's state and commands. Its controller activates it while its view is attached and ends
 * it (instanceDestroyedSubject) when the controller is destroyed.
 */
abstract class ViewModel(val bundle: JvmBundle) {

    open var title: String = ""

    val instanceDestroyedSubject: PublishSubject<Unit> = PublishSubject.create()

    var compositeSubscription = CompositeSubscription()

    /** Intents the controller starts. */
    val intents: PublishSubject<IntentMessage> = PublishSubject.create()

    fun addSubscription(subscription: Subscription) = compositeSubscription.add(subscription)

    fun closeSubscriptions() = compositeSubscription.unsubscribe()

    open fun onActivated() {}

    open fun onDeactivated() {}

    fun destroy() {
        closeSubscriptions()
        instanceDestroyedSubject.onNext(Unit)
    }
}
