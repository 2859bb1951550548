/*
 * Backs the open-issues screen by joining unresolved issues from the local database with their
 * answers, questions, observations, projects and internal users, then filtering and sorting the
 * result for display. loadData builds a chain of switchMaps whose output of row view models lands
 * in rawListData. A second stream combines rawListData with the filter Variables and writes
 * listData, publishing the project, status and severity option lists along the way. Two more
 * streams re-sort listData whenever a sort toggle changes. onActivated starts the sync fetches and
 * then calls loadData, and onDeactivated closes every subscription, so the streams are rebuilt on
 * each activation.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.InternalUserTable
import com.elrilix.whitelabel.db.IssueTable
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.db.QuestionTable
import com.elrilix.whitelabel.domain.assign.LinkAssigneeToAnswersUseCase
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.CombineTakeFirst
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject
import rx.Observable
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class OpenIssuesViewModel(bundle: JvmBundle) : ViewModel(bundle) {

    @Inject
    lateinit var accountManager: AccountManager

    @Inject
    lateinit var syncManager: SyncManager

    @Inject
    lateinit var db: StorIOSQLite

    @Inject
    lateinit var config: Config

    @Inject
    lateinit var analytics: Analytics


    /**
     * Replaced in init by the configured display name.
     */
    override var title: String = "Open Issues"

    /**
     * Distinct projects of the rows left after the MY/ASSIGNED filter, taken before any project
     * selection applies.
     */
    val projectsListData = Variable<Set<MinimalProject>?>(null)
    val type = Variable(Type.MY)

    /**
     * Each toggle means descending when true.
     */
    val sortByProject = Variable(true)
    val sortByDate = Variable(true)

    /**
     * Every joined, still-open row before the user's filters; listData is what the screen shows.
     */
    val rawListData = Variable<List<IssueRowViewModel>>(emptyList())
    val listData = Variable<List<IssueRowViewModel>>(emptyList())

    val selectedProjectsSet = Variable<Set<String>>(emptySet())
    /**
     * A plain set rather than a Variable, so changing it triggers no refilter; it is read only
     * when one of the merged filter Variables next emits.
     */
    var selectedProjectsIdSet: HashSet<Long> = HashSet()
    /**
     * Names of the projects whose name contains projectSearch, sorted case-insensitively.
     */
    var projectsDataList = Variable<List<String>>(emptyList())

    val projectSearch = Variable("")

    val selectedStatusSet = Variable<Set<String>>(emptySet())
    var statusDataList = Variable<List<String>>(emptyList())

    val selectedSeveritySet = Variable<Set<String>>(emptySet())
    var severityDataList = Variable<List<String>>(emptyList())

    /**
     * Cleared once the matching row has been flagged, so the row is flagged at most once per view
     * model.
     */
    var answerIdToOpen: Long? = null
    var showErrorDialog: Boolean = false
    var answerAssignedToMe: Boolean? = null

    init {
        DaggerService.appComponent.inject(this)
        title = config.openIssuesDisplay

        answerIdToOpen = bundle.long(ANSWER_ID_TO_OPEN)
        showErrorDialog = bundle.boolean(ANSWER_SHOW_NOT_FOUND_DIALOG, false)
        answerAssignedToMe = bundle.boolean(ANSWER_ASSIGNED_TO_ME)

        // The ASSIGNED tab is preselected only when the not-found dialog is requested and the
        // answer was assigned to the current user.
        if (showErrorDialog && answerAssignedToMe == true) {
            type.value = Type.ASSIGNED
        }
    }

    private fun loadData() {
        // A fresh container is needed because onDeactivated closes the previous one.
        compositeSubscription = CompositeSubscription()

        val observableInitRaw = db.getListAsObservable(Issue::class.java, IssueTable.UNRESOLVED_QUERY)
                .takeUntil(instanceDestroyedSubject)
                .subscribeOn(Schedulers.io())
                .switchMap { issueList ->
                    val ids = issueList.map { it.externalAnswerId }
                    // The filter lets an empty answer list through only when there were no issue
                    // ids to look up.
                    db.getListAsObservable(Answer::class.java, AnswerTable.externalIdsQuery(ids))
                            .takeUntil(instanceDestroyedSubject)
                            .filter { answerList -> answerList.isNotEmpty() || ids.isEmpty() }
                            .map { answerList ->
                                LinkAssigneeToAnswersUseCase(db, answerList).run()
                                // The use case runs for its side effect, and the same answer list
                                // is passed on.
                                answerList
                            }
                            .map { answers ->
                                answers.map { answer ->
                                    val issueItem = issueList.first { it.externalAnswerId == answer.id }
                                    // Each answer was queried by an issue's externalAnswerId, so
                                    // it is paired with the issue that references it.
                                    issueItem to answer
                                }
                            }
                }
                .switchMap { answerList ->
                    val ids = answerList.map { it.second.externalQuestionId }
                    db.getOneListAsObservable(Question::class.java, QuestionTable.externalIdsQuery(ids))
                            .takeUntil(instanceDestroyedSubject)
                            .map { questionList ->
                                answerList.map { answerListItem ->
                                    val questionItem = questionList.firstOrNull { it.id == answerListItem.second.externalQuestionId }
                                    // The question may be null when it is not stored locally; such
                                    // rows are dropped further down.
                                    Triple(answerListItem.first, answerListItem.second, questionItem)
                                }
                            }
                }
                .switchMap { answerList ->
                    val ids = answerList.filter { it.second.observationId != null }.map { it.second.observationId!! }
                    val externalIds = answerList.filter { it.second.externalObservationId != null }.map { it.second.externalObservationId!! }
                    // An answer can point at its observation by local _id or by external id, so
                    // both lists go into one query.
                    db.getListAsObservable(Observation::class.java, ObservationTable.idsOrExternalIdsQuery(ids, externalIds))
                            .takeUntil(instanceDestroyedSubject)
                            .map { observationList ->
                                answerList.mapNotNull { triple ->
                                    val observationItem = observationList.firstOrNull { it._id == triple.second.observationId || it.id == triple.second.externalObservationId }
                                    // A missing observation gives null here, which is not false,
                                    // so rows without an observation, with a deleted one, or
                                    // without a question are all dropped.
                                    if (observationItem?.deleted == false && triple.third != null) {
                                        IssueRowViewModel(triple.first, triple.second, triple.third!!, observationItem.project, observationItem.user?.id)
                                    } else {
                                        null
                                    }
                                }
                            }
                }
                .switchMap { rowList ->
                    val projectIds = rowList.map { it.projectId }
                    db.getOneListAsObservable(Project::class.java, ProjectTable.externalIdsQuery(projectIds))
                            .takeUntil(instanceDestroyedSubject)
                            .map { projectList ->
                                rowList.filter {
                                    projectList.forEach { project ->
                                        if (project.id == it.projectId) {
                                            // Copies the stored project's userIds onto the row's
                                            // project, so the later isAssignedTo checks see the
                                            // stored membership.
                                            it.project.userIds = project.userIds
                                        }
                                    }
                                    // Keep only rows whose project is still active and not deleted
                                    return@filter (projectList.any { project -> project.id == it.projectId && project.isActive && !project.isDeleted })
                                }
                            }
                }
                .switchMap { rowList ->
                    db.getOneListAsObservable(InternalUser::class.java, InternalUserTable.ALL_USERS)
                            .takeUntil(instanceDestroyedSubject)
                            .map { userList ->
                                rowList.filter {
                                    val filterUser = userList.firstOrNull { user -> user.id == it.observationAuthorId }
                                    // A row whose author is not among the internal users gets a
                                    // null originator and is dropped, as are rows by inactive
                                    // users.
                                    it.originator = filterUser
                                    (filterUser?.isActive == true)
                                }
                            }
                }
                .map {
                    it.filter {
                        // Answers that are YES or ISSUE_RESOLVED no longer count as open issues.
                        it.answer.answer != AnswerValue.YES && it.answer.answer != AnswerValue.ISSUE_RESOLVED
                    }
                }
                .map {
                    // Flag the requested answer to be opened once it shows up in the list
                    if (answerIdToOpen != null) {
                        val answerIds = it.map { row -> row.answer.id }
                        // If the requested answer has not arrived yet, answerIdToOpen stays set
                        // and is checked again on the next emission.
                        if (answerIds.contains(answerIdToOpen)) {
                            val answerHolder = it.first { it.answer.id == answerIdToOpen }
                            answerHolder.needToOpen = true
                            answerIdToOpen = null
                        }
                    }
                    it
                }

        addSubscription(observableInitRaw.bindTo(rawListData))

        // Only these five Variables restart filtering; sortByDate and selectedProjectsIdSet are
        // read from inside the chain.
        val observableFilterChanged = Observable.merge(selectedProjectsSet.asObservable(), projectSearch.asObservable(), selectedStatusSet.asObservable(), selectedSeveritySet.asObservable(), type.asObservable())

        // The value that reaches the next map is used as the row list, so a change to any filter
        // reprocesses the latest raw rows; if downstream is busy, new emissions are dropped.
        val observableFiltered = Observable.combineLatest(rawListData.asObservable(), observableFilterChanged, CombineTakeFirst())
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map { rawList ->

                    when (type.value) {
                        // MY keeps answers that isMy accepts for the current user and the
                        // observation's author, in projects assigned to the current user.
                        Type.MY -> {
                            return@map rawList.filter {
                                val answer = it.answer
                                answer.isMy(syncManager.accountManager.user?.id, it.observationAuthorId)
                                        && it.project.isAssignedTo(syncManager.accountManager.user?.id)
                            }
                        }
                        else -> {
                            // ASSIGNED keeps answers assigned to the current user, in projects
                            // that the observation's author belongs to.
                            return@map rawList.filter {
                                val answer = it.answer
                                answer.isAssignedMe(syncManager.accountManager.user?.id)
                                        && it.project.isAssignedTo(it.observationAuthorId)
                            }
                        }

                    }

                }

                .doOnNext { rawList ->
                    val projects = rawList.map { it.project }.toHashSet()
                    projectsListData.value = projects

                    val filteredList = ArrayList<String>()
                    projects.forEach {
                        // The match is case-sensitive, and an empty search keeps every project.
                        if (it.name.contains(projectSearch.value)) {
                            filteredList.add(it.name)
                        }
                    }

                    if (filteredList.size > 1)
                        filteredList.sortBy { it.toUpperCase() }

                    projectsDataList.value = filteredList
                }
                .map {
                    // An empty selection means no project filter.
                    if (selectedProjectsIdSet.isNotEmpty()) {
                        it.filter { itemRow ->
                            selectedProjectsIdSet.contains(itemRow.projectId)
                        }
                    } else it
                }
                .doOnNext { filteredList ->
                    statusDataList.value = filteredList.map { it.answer.answer.title }.toHashSet().toList()
                }
                .map {
                    // The status options were taken before this filter, so every status of the
                    // project-filtered rows stays selectable.
                    if (selectedStatusSet.value.isNotEmpty()) {
                        it.filter { itemRow ->
                            selectedStatusSet.value.contains(itemRow.answer.answer.title)
                        }
                    } else it
                }
                .doOnNext { filteredList ->
                    severityDataList.value = filteredList.map { it.answer.severity }.toHashSet().sorted().map { Severity.fromValue(it).title }
                }
                .map {
                    // The severity options are sorted by their numeric value before being turned
                    // into titles, and the rows are compared by title.
                    if (selectedSeveritySet.value.isNotEmpty()) {
                        it.filter { itemRow ->
                            selectedSeveritySet.value.contains(Severity.fromValue(itemRow.answer.severity).title)
                        }
                    } else it
                }
                .map {
                    // This stream orders by date only, so any ordering by project is replaced
                    // whenever it emits again.
                    if (sortByDate.value) it.sortedByDescending { it.date }
                    else it.sortedBy { it.date }
                }
        addSubscription(observableFiltered.bindTo(listData))

        // These streams re-sort the rows already shown and do nothing while the list is empty.
        val observableSortedByProject = sortByProject.asObservable()
                .filter { listData.value.isNotEmpty() }
                .map {
                    if (it)
                        listData.value.sortedByDescending { it.project.name }
                    else
                        listData.value.sortedBy { it.project.name }
                }
        // The project order holds only until the filtered stream or the date toggle writes
        // listData again.
        addSubscription(observableSortedByProject.bindTo(listData))

        val observableSortedByDate = sortByDate.asObservable()
                .filter { listData.value.isNotEmpty() }
                .map {
                    if (it)
                        listData.value.sortedByDescending { it.date }
                    else
                        listData.value.sortedBy { it.date }
                }
        addSubscription(observableSortedByDate.bindTo(listData))

    }

    /**
     * Which assignment filter the screen applies.
     */
    enum class Type {
        MY,
        ASSIGNED
    }

    override fun onActivated() {
        super.onActivated()
        syncManager.fetchProjects()
        // Whether an answer is waiting to be opened is passed on to the observation fetch.
        syncManager.fetchObservations(answerIdToOpen != null)
        syncManager.fetchAnswers()
        syncManager.fetchAnswerAssigned()
        syncManager.fetchIssues(true)
        syncManager.fetchInternalUsers()
        // The fetches start first, and the local queries set up by loadData pick up their results
        // as the tables change.
        loadData()
    }

    override fun onDeactivated() {
        super.onDeactivated()
        // Ends every stream built in loadData; the next activation rebuilds them.
        closeSubscriptions()
    }


    companion object {
        const val ANSWER_ID_TO_OPEN = "answerIdToOpen"
        const val ANSWER_ASSIGNED_TO_ME = "answerAssignedToMe"
        const val ANSWER_SHOW_NOT_FOUND_DIALOG = "showAnswerNotFoundDialog"

        /**
         * The plain factory opens the MY tab with no answer pending.
         */
        fun create() = OpenIssuesViewModel(JvmBundle())

        /**
         * The row for this answer is flagged to open once it shows up in the list.
         */
        fun create(answerIdToOpen: Long?) = OpenIssuesViewModel(JvmBundle().put(ANSWER_ID_TO_OPEN, answerIdToOpen))

        /**
         * Used to show the not-found dialog, preselecting ASSIGNED when answerAssignedToMe is
         * true.
         */
        fun create(showAnswerNotFoundDialog: Boolean, answerAssignedToMe: Boolean) = OpenIssuesViewModel(
                JvmBundle()
                        .put(ANSWER_SHOW_NOT_FOUND_DIALOG, showAnswerNotFoundDialog)
                        .put(ANSWER_ASSIGNED_TO_ME, answerAssignedToMe)
        )
    }

}
