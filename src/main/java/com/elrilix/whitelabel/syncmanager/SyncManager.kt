package com.elrilix.whitelabel.syncmanager

import android.util.Log
import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.SYNCED_TABLES
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.util.AccountManager
import com.pushtorefresh.storio.sqlite.Changes
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.pushtorefresh.storio.sqlite.queries.DeleteQuery
import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Loads the backend's data into the local database, each kind in the background.
 */
@Singleton
class SyncManager @Inject constructor(val accountManager: AccountManager,
                                      private val db: StorIOSQLite,
                                      private val service: NetworkService) {

    private val syncHelper = SyncHelper()

    fun getSyncHelper() = syncHelper

    fun fetchProjects() = syncHelper.sync("projects", false, service.getProjects().map { store(it) })

    /** Questions first, then the observations that use them. */
    fun fetchObservations(force: Boolean) = syncHelper.sync("observations", force,
            service.getQuestions().map { store(it) }.concatWith(service.getObservations().map { store(it) }))

    fun fetchAnswers() = syncHelper.sync("answers", false, service.getAnswers().map { store(it) })

    /** The answers are told of the change too, so their assignees are linked again. */
    fun fetchAnswerAssigned() = syncHelper.sync("answerAssignees", false, service.getAnswerAssignees().map {
        store(it)
        db.lowLevel().notifyAboutChanges(Changes.newInstance(AnswerTable.name))
    })

    fun fetchIssues(force: Boolean) = syncHelper.sync("issues", force, service.getIssues().map { store(it) })

    fun fetchInternalUsers() = syncHelper.sync("internalUsers", false, service.getInternalUsers().map { store(it) })

    private fun <T> store(items: List<T>) {
        db.put().objects(items).prepare().executeAsBlocking()
    }

    /** Stops every sync and removes the synced data of the user who logged out. */
    fun onLogout() {
        syncHelper.stop()
        SYNCED_TABLES.forEach {
            db.delete().byQuery(DeleteQuery.builder().table(it.name).build()).prepare().executeAsBlocking()
        }
    }

    /**
     * Runs one sync of each kind at a time: a kind that is still running is not started again
     * unless forced, which restarts it.
     */
    class SyncHelper {

        private val running = HashMap<String, Subscription>()

        @Synchronized
        fun sync(kind: String, force: Boolean, work: Observable<*>) {
            val current = running[kind]
            if (current != null && !current.isUnsubscribed && !force) return
            current?.unsubscribe()
            running[kind] = work.subscribeOn(Schedulers.io())
                    .subscribe({}, { Log.e("SyncManager", "$kind not synced", it) })
        }

        @Synchronized
        fun stop() {
            running.values.forEach { it.unsubscribe() }
            running.clear()
        }
    }
}
