package com.elrilix.whitelabel.extensions

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Controller
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.viewmodel.IntentMessage
import com.elrilix.whitelabel.viewmodel.ViewModel
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.pushtorefresh.storio.sqlite.queries.Query
import rx.Observable
import rx.Subscription

/** Sets every value the observable emits on the variable. */
fun <T> Observable<T>.bindTo(variable: Variable<T>): Subscription =
        subscribe({ variable.value = it }, { Log.e("bindTo", "source failed", it) })

/**
 * The query's rows, emitted now and again whenever the query's table changes. Changes are
 * observed before the first read, so that no write between the two is missed.
 */
fun <T> StorIOSQLite.getListAsObservable(type: Class<T>, query: Query): Observable<List<T>> =
        observeChangesInTable(query.table()).map { Unit }.mergeWith(Observable.just(Unit))
                .onBackpressureLatest()
                .map { get().listOfObjects(type).withQuery(query).prepare().executeAsBlocking() }

/** The query's rows once, as soon as it finds any, or at once when its `IN (...)` asks for none. */
fun <T> StorIOSQLite.getOneListAsObservable(type: Class<T>, query: Query): Observable<List<T>> =
        getListAsObservable(type, query).filter { it.isNotEmpty() || query.where().endsWith("IN ()") }.take(1)

fun Controller.getColor(colorRes: Int): Int = ContextCompat.getColor(applicationContext!!, colorRes)

fun Controller.showAttentionDialog(messageRes: Int) {
    AlertDialog.Builder(activity)
            .setTitle("Attention")
            .setMessage(messageRes)
            .setPositiveButton(android.R.string.ok, null)
            .show()
}

fun View.hideKeyboardWithAppWindowToken() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(applicationWindowToken, 0)
}

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun ViewModel.emailIntent(subject: String, body: String): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body)

fun ViewModel.emailIntentMessage(intent: Intent) = IntentMessage(intent, "Send Email", intent.getStringExtra(Intent.EXTRA_SUBJECT))

/** Runs the block on subscription and emits its result. */
fun <T> observableFromBlock(block: () -> T): Observable<T> = Observable.fromCallable(block)
