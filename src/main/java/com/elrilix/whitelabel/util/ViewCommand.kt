package com.elrilix.whitelabel.util

import android.util.Log
import android.view.View
import rx.Observable
import rx.Subscription

/**
 * An action a view runs, such as a button tap: execute(view) subscribes to the action's observable.
 */
class ViewCommand<T>(private val action: (View) -> Observable<T>) {

    fun execute(view: View): Subscription =
            action(view).subscribe({}, { Log.e("ViewCommand", "command failed", it) })
}
