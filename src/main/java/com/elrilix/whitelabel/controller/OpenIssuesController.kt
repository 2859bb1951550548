/*
 * Shows a list of open issues with a switch between two issue types, two sort toggles and three
 * multi-select filter dropdowns for projects, status and severity, all driven by observable values
 * on OpenIssuesViewModel. onBindView wires everything: each RecyclerView adapter emits bind events
 * through viewBindingSubject, the controller fills rows from those events, and user actions write
 * back into view model values whose subscriptions redraw buttons, arrows and labels. The filters
 * form a cascade: changing projects clears status and severity, changing status clears severity,
 * and switching type clears all three and resets both sorts. Tapping an issue, or a row flagged
 * needToOpen, pushes either an observation screen or an assigned-issue screen.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.bindView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.showAttentionDialog
import com.elrilix.whitelabel.extensions.hideKeyboardWithAppWindowToken
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.util.animateDropDown
import com.elrilix.whitelabel.util.animateDropDownArrow
import com.elrilix.whitelabel.util.animateViewToView
import com.elrilix.whitelabel.util.RxDiffRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.viewmodel.AssignedIssueViewModel
import com.elrilix.whitelabel.viewmodel.IssueRowViewModel
import com.elrilix.whitelabel.viewmodel.ObservationViewModel
import com.elrilix.whitelabel.viewmodel.OpenIssuesViewModel
import com.elrilix.whitelabel.viewmodel.Severity
import com.elrilix.whitelabel.widget.CCSProgressView
import com.elrilix.whitelabel.widget.ClearableAutoEditText
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.textChanges
import com.trello.rxlifecycle.kotlin.bindToLifecycle

import conductor.butterknife.bindView as bindControllerView

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Conductor screen bound to an OpenIssuesViewModel; all list, filter and sort state lives in the
 * view model, and this class only mirrors it into views and writes user input back.
 */
class OpenIssuesController : BaseController<OpenIssuesViewModel> {

    /**
     * The main issues list, fed by viewModel.listData through an RxRecyclerViewAdapter set up in
     * onBindView.
     */
    val recyclerView: RecyclerView by bindControllerView(R.id.recyclerView)
    /**
     * Shown while an issue waiting to be opened is loading; hidden when the matching row arrives
     * in rawListData.
     */
    private val progressBar: CCSProgressView by bindControllerView(R.id.progressBar)

    /**
     * The three chooser adapters are created in the onBind...ChooserView methods on each view bind
     * and stay null until then, which is why their first use is forced with !!.
     */
    private var projectDataAdapter: ProjectsRxDiffRecyclerViewAdapter? = null
    private var severityDataAdapter: ProjectsRxDiffRecyclerViewAdapter? = null
    private var statusDataAdapter: ProjectsRxDiffRecyclerViewAdapter? = null

    /**
     * Time in milliseconds of the last empty-space tap accepted by any of the three chooser lists;
     * 0 means no tap has been accepted yet, which lets the first tap through without the 1500 ms
     * wait.
     */
    private var lastAcceptedTapTime: Long = 0
    /**
     * Copy of the most recent ACTION_DOWN that landed on empty space in a chooser list, used to
     * measure how far the pointer moved before ACTION_UP; one field serves all three lists.
     */
    private var lastRecyclerViewDownTouchEvent: MotionEvent? = null

    /**
     * Used when the screen is first created in code with a ready view model.
     */
    constructor(viewModel: OpenIssuesViewModel) : super(viewModel)
    /**
     * Conductor recreates controllers from their saved arguments through a Bundle constructor, so
     * this one must stay.
     */
    constructor(bundle: Bundle) : super(bundle)

    override val layoutResId = R.layout.controller_open_issues

    override val menuResId = R.menu.support_home

    /**
     * Binds the whole screen each time the view is created; all Rx subscriptions here that use
     * bindToLifecycle end with the view, so they are set up again on the next bind.
     */
    override fun onBindView(view: View) {
        super.onBindView(view)

        // The dialog check and the three chooser bindings run before the main list, so the chooser
        // subscriptions are already listening when the type subscription below clears their
        // selections.
        showAnswerNotFetchedDialogIfNeeded()
        onBindProjectChooserView(view)
        onBindStatusChooserView(view)
        onBindSeverityChooserView(view)

        // The factory lambda inflates a row per viewHolder; rows are filled not in the adapter but
        // in the viewBindingSubject subscription below.
        val adapter = RxRecyclerViewAdapter(
                        viewModel.listData.asObservable(),
                        bindToLifecycle(),
                        { viewHolder(it) }
                )
        // setHasFixedSize tells RecyclerView that content changes do not change the list's own
        // size, so it can skip relayout of the parent.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        // Each bind event carries a view holder, its data and its position. The status icon comes
        // from statusImage, the background alternates by position (0 gives primaryListBackground,
        // 1 gives secondaryListBackground), and the click listener is replaced on every bind so it
        // always opens the row's current data.
        adapter.viewBindingSubject.asObservable()
                .bindToLifecycle(this).onBackpressureDrop()
                .subscribe {
                    (it.viewHolder as ViewHolder).itemView.findViewById<ImageView>(R.id.imvStatus)
                            .setImageResource(statusImage((it.data as IssueRowViewModel).answer))

                    (it.viewHolder as ViewHolder).itemView.setBackgroundColor(getColor(if (it.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground))

                    (it.viewHolder as ViewHolder).itemView.setOnClickListener { _ ->
                        onIssueClicked(it.data as IssueRowViewModel)
                    }

                    // Text fields are filled last, after the icon, background and listener.
                    bindViewHolder(
                            it.viewHolder as ViewHolder,
                            it.data as IssueRowViewModel
                    )
                }

        // The sort arrow points one way for true (0 degrees) and flips for false (180 degrees);
        // btnByProject writes the value back below.
        viewModel.sortByProject.asObservable().bindToLifecycle(this).onBackpressureDrop()
                .subscribe {
                    view.findViewById<ImageView>(R.id.btnByProject).rotation = if (it) 0f else 180f
                }

        // Subscribes to rawListData so a pending issue is opened as soon as its row arrives.
        openIssueIfNeeded()


        // Same arrow rule as for sortByProject: true shows 0 degrees, false 180 degrees.
        viewModel.sortByDate.asObservable().bindToLifecycle(this).onBackpressureDrop()
                .subscribe {
                    view.findViewById<ImageView>(R.id.btnByDate).rotation = if (it) 0f else 180f
                }

        // Every type emission, including the first value on bind, empties all three filter
        // selections, the project id set and the search text, and sets both sorts back to true.
        viewModel.type.asObservable().bindToLifecycle(this).onBackpressureDrop()
                .subscribe {
                    // New empty sets are assigned rather than cleared in place, so each value
                    // emits and the chooser labels go back to their hints.
                    viewModel.selectedProjectsSet.value = HashSet()
                    viewModel.selectedProjectsIdSet = HashSet()
                    viewModel.projectSearch.value = ""

                    viewModel.selectedStatusSet.value = HashSet()

                    viewModel.selectedSeveritySet.value = HashSet()

                    viewModel.sortByProject.value = true
                    viewModel.sortByDate.value = true

                    // The when has one branch per Type value with no else, so adding a type forces
                    // a new branch here.
                    val selectedButton =
                            when (it) {
                                OpenIssuesViewModel.Type.MY -> view.findViewById<Button>(R.id.btnMyIssues)
                                OpenIssuesViewModel.Type.ASSIGNED -> view.findViewById<Button>(R.id.btnAssignedIssues)
                            }

                    // The selected button gets the solid background and white text; the other gets
                    // the white background and matterhorn text.
                    for (button in listOf(view.findViewById<Button>(R.id.btnMyIssues),
                            view.findViewById<Button>(R.id.btnAssignedIssues))) {

                        if (button == selectedButton) {
                            button.setBackgroundResource(R.drawable.btn_solid)
                            // applicationContext is forced with !!, which relies on the controller
                            // being attached while this subscription runs.
                            button.setTextColor(ContextCompat.getColor(applicationContext!!, R.color.white))
                        } else {
                            button.setBackgroundResource(R.drawable.btn_white)
                            button.setTextColor(ContextCompat.getColor(applicationContext!!, R.color.matterhorn))
                        }
                    }
                }

        // Each tap logs an analytics event and then sets the type, which triggers the reset
        // subscription above; observeOn keeps that work on the main thread.
        view.findViewById<Button>(R.id.btnMyIssues).clicks()
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.analytics.eventTapMyOpenIssues()

                    viewModel.type.value = OpenIssuesViewModel.Type.MY
                }

        // Same as for btnMyIssues, but selects the ASSIGNED type.
        view.findViewById<Button>(R.id.btnAssignedIssues).clicks()
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.analytics.eventTapAssignedIssues()

                    viewModel.type.value = OpenIssuesViewModel.Type.ASSIGNED
                }


        // Toggles the project sort; the rotation subscription above redraws the arrow from the new
        // value.
        view.findViewById<ImageView>(R.id.btnByProject).clicks()
                .onBackpressureDrop()
                .subscribe {
                    viewModel.sortByProject.value = !viewModel.sortByProject.value
                }

        // Toggles the date sort in the same way as the project sort.
        view.findViewById<ImageView>(R.id.btnByDate).clicks()
                .onBackpressureDrop()
                .subscribe {
                    viewModel.sortByDate.value = !viewModel.sortByDate.value
                }

    }

    /**
     * When an answer id is waiting to be opened, the progress view is shown right away. Each
     * emission of rawListData then opens every row flagged needToOpen, hiding the progress view.
     * The flag is cleared before opening, so later emissions of the same rows do not open them
     * again.
     */
    private fun openIssueIfNeeded() {
        // The progress view appears only when an answer id is pending; hideProgress runs once the
        // flagged row is found.
        if (viewModel.answerIdToOpen != null) {
            showProgress()
        }

        viewModel.rawListData.asObservable().bindToLifecycle(this).onBackpressureDrop()
                .subscribe {
                    it.forEach {
                        if (it.needToOpen) {
                            it.needToOpen = false
                            // hideProgress is posted to the UI thread because this subscription
                            // runs on whatever thread rawListData emits on; with no activity, the
                            // progress view stays up.
                            activity?.runOnUiThread { hideProgress() }
                            onIssueClicked(it)
                        }
                    }
                }
    }

    /**
     * Shows the attention dialog on each view bind for as long as the view model's showErrorDialog
     * is true.
     */
    private fun showAnswerNotFetchedDialogIfNeeded() {
        if (viewModel.showErrorDialog) {
            showAttentionDialog(R.string.cannot_fetch_answer_after_pn)
        }
    }

    /**
     * Closes any chooser whose list is visible by passing true to animateDropDown and
     * animateDropDownArrow, the same flag the click handlers pass for a visible list; closed lists
     * are left alone.
     */
    private fun collapseChoosers(view: View) {
        val projectsExpanded = view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView).visibility == View.VISIBLE
        if (projectsExpanded) {
            animateDropDown(view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView), projectsExpanded)
            animateDropDownArrow(view.findViewById<ImageView>(R.id.projectsChooserDropdownArrow), projectsExpanded)
        }

        val statusExpanded = view.findViewById<RecyclerView>(R.id.statusChooserRecycleView).visibility == View.VISIBLE
        if (statusExpanded) {
            animateDropDown(view.findViewById<RecyclerView>(R.id.statusChooserRecycleView), statusExpanded)
            animateDropDownArrow(view.findViewById<ImageView>(R.id.statusChooserDropdownArrow), statusExpanded)
        }

        val severityExpanded = view.findViewById<RecyclerView>(R.id.severityChooserRecycleView).visibility == View.VISIBLE
        if (severityExpanded) {
            animateDropDown(view.findViewById<RecyclerView>(R.id.severityChooserRecycleView), severityExpanded)
            animateDropDownArrow(view.findViewById<ImageView>(R.id.severityChooserDropdownArrow), severityExpanded)
        }
    }

    /**
     * Sets the hints and header from the view model config, links search text to the view model,
     * and sets up the expand and collapse toggle, the selection label, the list adapter and the
     * empty-space tap handling.
     */
    private fun onBindProjectChooserView(view: View) {
        // The same projectsFilterDisplay hint is used on both the search field and the label, so
        // an empty selection shows the same prompt in either state.
        view.findViewById<ClearableAutoEditText>(R.id.projectsChooserEditText).hint = viewModel.config.projectsFilterDisplay
        view.findViewById<TextView>(R.id.projectsChooserText).hint = viewModel.config.projectsFilterDisplay
        view.findViewById<TextView>(R.id.tvByProject).text = viewModel.config.projectsNameDisplay

        // Every edit of the search field is pushed into viewModel.projectSearch as a plain String,
        // for as long as the view is bound.
        view.findViewById<ClearableAutoEditText>(R.id.projectsChooserEditText)
                .textChanges()
                .map { it.toString() }
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .bindTo(viewModel.projectSearch)

        // A tap first collapses every open chooser and then toggles this one, with isExpanded read
        // after collapseChoosers has run.
        view.findViewById<RelativeLayout>(R.id.projectsChooser)
                .clicks()
                .bindToLifecycle(this).onBackpressureDrop()
                .subscribe {
                    collapseChoosers(view)

                    val isExpanded = view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView).visibility == View.VISIBLE
                    // Swaps between the label and the search field according to whether the list
                    // was open.
                    animateViewToView(view.findViewById<TextView>(R.id.projectsChooserText),
                            view.findViewById<ClearableAutoEditText>(R.id.projectsChooserEditText), isExpanded)
                    animateDropDown(view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView), isExpanded)
                    animateDropDownArrow(view.findViewById<ImageView>(R.id.projectsChooserDropdownArrow), isExpanded)

                    // When the list was open and is being closed, the keyboard opened for the
                    // search field is hidden.
                    if (isExpanded) {
                        view.findViewById<ClearableAutoEditText>(R.id.projectsChooserEditText)!!.hideKeyboardWithAppWindowToken()
                    }
                }

        // With a selection, the label shows the items_selected string with the count, for example
        // "2" for two projects, in medium weight; with none, the text is emptied so the hint shows
        // in regular weight.
        viewModel.selectedProjectsSet.asObservable()
                .bindToLifecycle(this).onBackpressureDrop()
                .subscribe {
                    if (it.isNotEmpty()) {
                        view.findViewById<TextView>(R.id.projectsChooserText).text = resources!!.getString(R.string.items_selected, viewModel.selectedProjectsSet.value.size.toString())
                        view.findViewById<TextView>(R.id.projectsChooserText).typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_medium)
                    } else {
                        view.findViewById<TextView>(R.id.projectsChooserText).text = ""
                        view.findViewById<TextView>(R.id.projectsChooserText).typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_regular)
                    }
                }

        // Rows are fed from viewModel.projectsDataList; the adapter diffs the strings, so only
        // changed rows rebind.
        projectDataAdapter = ProjectsRxDiffRecyclerViewAdapter(
                viewModel.projectsDataList.asObservable(),
                bindToLifecycle(),
                { projectsViewHolder(it) }
        )

        // Bind events give alternating backgrounds by position, the same as the main list, and
        // then fill the row text and checkbox.
        projectDataAdapter!!.viewBindingSubject.asObservable()
                .bindToLifecycle(this).onBackpressureDrop()
                .subscribe {
                    (it.viewHolder as OpenIssuesProjectsViewHolder).itemView.setBackgroundColor(getColor(if (it.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground))
                    bindProjectsViewHolder(
                            it.viewHolder as OpenIssuesProjectsViewHolder,
                            it.data as String
                    )
                }

        view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView).layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView).adapter = projectDataAdapter

        // Catches taps on the empty space below the rows, where no row click applies, and turns
        // them into a click on the chooser header, which collapses the list. The listener returns
        // false so RecyclerView still scrolls and delivers row clicks.
        view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView).setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) lastRecyclerViewDownTouchEvent = null
            // The stored down event is cleared at every ACTION_DOWN and set again only when the
            // touch starts on empty space.
            if (motionEvent.action == MotionEvent.ACTION_DOWN && view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView).findChildViewUnder(motionEvent.x, motionEvent.y) == null) {
                lastRecyclerViewDownTouchEvent = MotionEvent.obtain(motionEvent)
            } else if (motionEvent.action == MotionEvent.ACTION_UP && view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView).findChildViewUnder(motionEvent.x, motionEvent.y) == null) {
                // When the down landed on a row, no event is stored and both distances stay 0, so
                // an up on empty space passes the distance check.
                val downEvent = lastRecyclerViewDownTouchEvent
                var xDistance = 0f
                var yDistance = 0f
                if (downEvent != null) {
                    xDistance = Math.abs(downEvent.x - motionEvent.x)
                    yDistance = Math.abs(downEvent.y - motionEvent.y)
                }

                val touchTime = System.currentTimeMillis()

                // A tap on empty space reopens or closes the chooser only when the pointer moved
                // less than 60 pixels on each axis, and only when at least 1500 ms have passed
                // since the last accepted tap. For example, a tap at 1000 ms followed by one at
                // 2200 ms is ignored, since 1200 is not more than 1500. The lastAcceptedTapTime
                // timestamp is shared by all three choosers, so a tap accepted on one of them also
                // holds back the others.
                if (xDistance < 60 && yDistance < 60 && (lastAcceptedTapTime == 0L || touchTime - lastAcceptedTapTime > 1500)) {
                    // The accepted time is stored before the click so a second up event arriving
                    // quickly is held back by the 1500 ms rule.
                    lastAcceptedTapTime = touchTime
                    view.findViewById<RelativeLayout>(R.id.projectsChooser).callOnClick()
                }
            }

            false
        }
    }

    /**
     * Same toggle, label and tap handling as the projects chooser, without a search field or
     * keyboard handling.
     */
    private fun onBindStatusChooserView(view: View) {
        view.findViewById<RelativeLayout>(R.id.statusChooser)
                .clicks()
                .bindToLifecycle(this).onBackpressureDrop()
                .subscribe {
                    collapseChoosers(view)

                    val isExpanded = view.findViewById<RecyclerView>(R.id.statusChooserRecycleView).visibility == View.VISIBLE

                    animateDropDown(view.findViewById<RecyclerView>(R.id.statusChooserRecycleView), isExpanded)
                    animateDropDownArrow(view.findViewById<ImageView>(R.id.statusChooserDropdownArrow), isExpanded)
                }

        // Label rule is the same as for projects: count in medium weight when non-empty, empty
        // text and regular weight otherwise.
        viewModel.selectedStatusSet.asObservable()
                .bindToLifecycle(this).onBackpressureDrop()
                .subscribe {
                    if (it.isNotEmpty()) {
                        view.findViewById<TextView>(R.id.statusChooserText).text = resources!!.getString(R.string.items_selected, viewModel.selectedStatusSet.value.size.toString())
                        view.findViewById<TextView>(R.id.statusChooserText).typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_medium)
                    } else {
                        view.findViewById<TextView>(R.id.statusChooserText).text = ""
                        view.findViewById<TextView>(R.id.statusChooserText).typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_regular)
                    }
                }

        // The same adapter class as the projects list, fed from viewModel.statusDataList.
        statusDataAdapter = ProjectsRxDiffRecyclerViewAdapter(
                viewModel.statusDataList.asObservable(),
                bindToLifecycle(),
                { statusViewHolder(it) }
        )

        statusDataAdapter!!.viewBindingSubject.asObservable()
                .bindToLifecycle(this).onBackpressureDrop()
                .subscribe {
                    (it.viewHolder as OpenIssuesProjectsViewHolder).itemView.setBackgroundColor(getColor(if (it.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground))
                    bindStatusViewHolder(
                            it.viewHolder as OpenIssuesProjectsViewHolder,
                            it.data as String
                    )
                }

        view.findViewById<RecyclerView>(R.id.statusChooserRecycleView).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.statusChooserRecycleView).layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.statusChooserRecycleView).adapter = statusDataAdapter


        // Same empty-space tap handling as the projects list, sharing the same stored down event
        // and timestamp.
        view.findViewById<RecyclerView>(R.id.statusChooserRecycleView).setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) lastRecyclerViewDownTouchEvent = null
            if (motionEvent.action == MotionEvent.ACTION_DOWN && view.findViewById<RecyclerView>(R.id.statusChooserRecycleView).findChildViewUnder(motionEvent.x, motionEvent.y) == null) {
                lastRecyclerViewDownTouchEvent = MotionEvent.obtain(motionEvent)
            } else if (motionEvent.action == MotionEvent.ACTION_UP && view.findViewById<RecyclerView>(R.id.statusChooserRecycleView).findChildViewUnder(motionEvent.x, motionEvent.y) == null) {
                val downEvent = lastRecyclerViewDownTouchEvent
                var xDistance = 0f
                var yDistance = 0f
                if (downEvent != null) {
                    xDistance = Math.abs(downEvent.x - motionEvent.x)
                    yDistance = Math.abs(downEvent.y - motionEvent.y)
                }

                val touchTime = System.currentTimeMillis()

                // Uses the same 60 pixel and 1500 ms limits as the projects chooser.
                if (xDistance < 60 && yDistance < 60 && (lastAcceptedTapTime == 0L || touchTime - lastAcceptedTapTime > 1500)) {
                    lastAcceptedTapTime = touchTime
                    view.findViewById<RelativeLayout>(R.id.statusChooser).callOnClick()
                }
            }

            false
        }
    }

    /**
     * Same toggle, label and tap handling as the status chooser, for the severity list.
     */
    private fun onBindSeverityChooserView(view: View) {
        view.findViewById<RelativeLayout>(R.id.severityChooser)
                .clicks()
                .bindToLifecycle(this).onBackpressureDrop()
                .subscribe {
                    collapseChoosers(view)

                    val isExpanded = view.findViewById<RecyclerView>(R.id.severityChooserRecycleView).visibility == View.VISIBLE

                    animateDropDown(view.findViewById<RecyclerView>(R.id.severityChooserRecycleView), isExpanded)
                    animateDropDownArrow(view.findViewById<ImageView>(R.id.severityChooserDropdownArrow), isExpanded)
                }

        viewModel.selectedSeveritySet.asObservable()
                .bindToLifecycle(this).onBackpressureDrop()
                .subscribe {
                    if (it.isNotEmpty()) {
                        view.findViewById<TextView>(R.id.severityChooserText).text = resources!!.getString(R.string.items_selected, viewModel.selectedSeveritySet.value.size.toString())
                        view.findViewById<TextView>(R.id.severityChooserText).typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_medium)
                    } else {
                        view.findViewById<TextView>(R.id.severityChooserText).text = ""
                        view.findViewById<TextView>(R.id.severityChooserText).typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_regular)

                    }
                }

        // The same adapter class again, fed from viewModel.severityDataList.
        severityDataAdapter = ProjectsRxDiffRecyclerViewAdapter(
                viewModel.severityDataList.asObservable(),
                bindToLifecycle(),
                { severityViewHolder(it) }
        )

        severityDataAdapter!!.viewBindingSubject.asObservable()
                .bindToLifecycle(this).onBackpressureDrop()
                .subscribe {
                    (it.viewHolder as OpenIssuesProjectsViewHolder).itemView.setBackgroundColor(getColor(if (it.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground))
                    bindSeverityViewHolder(
                            it.viewHolder as OpenIssuesProjectsViewHolder,
                            it.data as String
                    )
                }

        view.findViewById<RecyclerView>(R.id.severityChooserRecycleView).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.severityChooserRecycleView).layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.severityChooserRecycleView).adapter = severityDataAdapter

        // Same empty-space tap handling as the other two lists, with the same shared state.
        view.findViewById<RecyclerView>(R.id.severityChooserRecycleView).setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) lastRecyclerViewDownTouchEvent = null
            if (motionEvent.action == MotionEvent.ACTION_DOWN && view.findViewById<RecyclerView>(R.id.severityChooserRecycleView).findChildViewUnder(motionEvent.x, motionEvent.y) == null) {
                lastRecyclerViewDownTouchEvent = MotionEvent.obtain(motionEvent)
            } else if (motionEvent.action == MotionEvent.ACTION_UP && view.findViewById<RecyclerView>(R.id.severityChooserRecycleView).findChildViewUnder(motionEvent.x, motionEvent.y) == null) {
                val downEvent = lastRecyclerViewDownTouchEvent
                var xDistance = 0f
                var yDistance = 0f
                if (downEvent != null) {
                    xDistance = Math.abs(downEvent.x - motionEvent.x)
                    yDistance = Math.abs(downEvent.y - motionEvent.y)
                }

                val touchTime = System.currentTimeMillis()

                if (xDistance < 60 && yDistance < 60 && (lastAcceptedTapTime == 0L || touchTime - lastAcceptedTapTime > 1500)) {
                    lastAcceptedTapTime = touchTime
                    view.findViewById<RelativeLayout>(R.id.severityChooser).callOnClick()
                }
            }

            false
        }
    }

    /**
     * Inflates one issue row without attaching it, as RecyclerView requires for its view holders.
     */
    fun viewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_open_issue, parent, false))
    }

    /**
     * The originator line is filled only for the ASSIGNED type, with first and last name; for MY
     * it is an empty string. Content is hidden when it is null or empty.
     */
    fun bindViewHolder(viewHolder: ViewHolder, data: IssueRowViewModel) {
        viewHolder.tvTitle.text = data.title
        viewHolder.tvOriginator.text = if (viewModel.type.value == OpenIssuesViewModel.Type.ASSIGNED) {
            "Assigned by ${data.originator?.firstName} ${data.originator?.lastName}"
        } else {
            ""
        }
        viewHolder.tvDate.text = data.formattedDate
        viewHolder.tvContent.text = data.content
        viewHolder.tvContent.setVisible(!TextUtils.isEmpty(data.content))
    }

    /**
     * All work is posted to the UI thread so the method can be called from the rawListData
     * subscription; when the activity is null, nothing is logged and nothing is pushed.
     */
    fun onIssueClicked(data:  IssueRowViewModel) {
        activity?.runOnUiThread {
            viewModel.analytics.eventTapOpenIssuesItem()

            // Issues that isMy accepts for the signed-in user id and the observation author open
            // an ObservationController built from the answer's ids; all others open an
            // AssignedIssueController for the answer and question.
            if (data.answer.isMy(viewModel.accountManager.user?.id, data.observationAuthorId)) {
                router.pushController(RouterTransaction.with(ObservationController(ObservationViewModel.create(
                        data.answer.observationId,
                        data.projectId,
                        data.answer.externalObservationId,
                        data.question._id,
                        data.answer.setId))
                )
                        .pushChangeHandler(HorizontalChangeHandler())
                        .popChangeHandler(HorizontalChangeHandler()))
            } else {
                router.pushController(RouterTransaction.with(AssignedIssueController(AssignedIssueViewModel.create(data.answer, data.question)))
                        .pushChangeHandler(HorizontalChangeHandler())
                        .popChangeHandler(HorizontalChangeHandler()))
            }
        }
    }

    /**
     * Maps each answer value to its status icon; any value not listed gets the unanswered icon.
     */
    fun statusImage(answer: Answer): Int {
        return when (answer.answer) {
            AnswerValue.YES -> R.drawable.ic_question_check
            AnswerValue.FOLLOW_UP_REQUIRED -> R.drawable.ic_question_x
            AnswerValue.ISSUE_RESOLVED -> R.drawable.ic_question_resolved
            AnswerValue.PENDING_REVIEW -> R.drawable.ic_pending_review
            AnswerValue.PENDING_APPROVE -> R.drawable.ic_pending_approval
            else -> R.drawable.ic_question_unanswered
        }
    }

    /**
     * Builds a new name set, with plus adding a name and minus removing it; adding a name that is
     * already there leaves the set unchanged. The id set is then rebuilt from scratch by matching
     * names in projectsListData, and stays empty when that list is null.
     */
    private fun addToProjectsSet(checked: Boolean, name: String) {
        val list = if (checked) {
            viewModel.selectedProjectsSet.value + name
        } else {
            viewModel.selectedProjectsSet.value - name
        }

        // The ids are rebuilt before selectedProjectsSet is assigned, so subscribers of the name
        // set see ids that match the new selection.
        viewModel.selectedProjectsIdSet.clear()

        viewModel.projectsListData.value?.forEach {
            if (list.contains(it.name)) {
                viewModel.selectedProjectsIdSet.add(it.id)
            }
        }

        // Changing projects clears the status and severity selections, since those filters depend
        // on the projects chosen. For example, with {"A"} selected, tapping "B" gives {"A","B"},
        // ids for A and B, and empty status and severity sets.
        viewModel.selectedProjectsSet.value = list
        viewModel.selectedStatusSet.value = HashSet()
        viewModel.selectedSeveritySet.value = HashSet()
    }

    private fun projectsViewHolder(parent: ViewGroup): OpenIssuesProjectsViewHolder {
        return OpenIssuesProjectsViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.row_projects_entry, parent, false))
    }

    /**
     * The checkbox shows membership in the selected set. A tap decides the new state from the set,
     * not from the checkbox, so the view model set is what decides the state.
     */
    private fun bindProjectsViewHolder(viewHolder: OpenIssuesProjectsViewHolder, data: String) {
        viewHolder.projectsName.text = data
        viewHolder.checkBox.isChecked = viewModel.selectedProjectsSet.value.contains(data)
        viewHolder.rootView.clicks().subscribe {
            val toCheck = !viewModel.selectedProjectsSet.value.contains(data)
            viewHolder.checkBox.isChecked = toCheck
            addToProjectsSet(toCheck, data)
        }
    }

    /**
     * Like addToProjectsSet without ids: a status change clears only the severity selection.
     */
    private fun addToStatusSet(checked: Boolean, name: String) {
        val list = if (checked) {
            viewModel.selectedStatusSet.value + name
        } else {
            viewModel.selectedStatusSet.value - name
        }
        viewModel.selectedStatusSet.value = list
        viewModel.selectedSeveritySet.value = HashSet()
    }

    /**
     * Status rows reuse the projects row layout and view holder.
     */
    private fun statusViewHolder(parent: ViewGroup): OpenIssuesProjectsViewHolder {
        return OpenIssuesProjectsViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.row_projects_entry, parent, false))
    }

    private fun bindStatusViewHolder(viewHolder: OpenIssuesProjectsViewHolder, data: String) {
        viewHolder.projectsName.text = data
        viewHolder.checkBox.isChecked = viewModel.selectedStatusSet.value.contains(data)
        viewHolder.rootView.clicks().subscribe {
            val toCheck = !viewModel.selectedStatusSet.value.contains(data)
            viewHolder.checkBox.isChecked = toCheck
            addToStatusSet(toCheck, data)
        }
    }

    /**
     * Severity is the last filter in the cascade, so changing it clears nothing else.
     */
    private fun addToSeveritySet(checked: Boolean, name: String) {
        val list = if (checked) {
            viewModel.selectedSeveritySet.value + name
        } else {
            viewModel.selectedSeveritySet.value - name
        }
        viewModel.selectedSeveritySet.value = list
    }

    /**
     * Severity rows reuse the projects row layout and view holder.
     */
    private fun severityViewHolder(parent: ViewGroup): OpenIssuesProjectsViewHolder {
        return OpenIssuesProjectsViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.row_projects_entry, parent, false))
    }

    /**
     * Same as the status row, with the text colored by Severity.colorFromValue for the row's
     * value.
     */
    private fun bindSeverityViewHolder(viewHolder: OpenIssuesProjectsViewHolder, data: String) {
        viewHolder.projectsName.text = data
        viewHolder.projectsName.setTextColor(Severity.colorFromValue(data))

        viewHolder.checkBox.isChecked = viewModel.selectedSeveritySet.value.contains(data)
        viewHolder.rootView.clicks().subscribe {
            val toCheck = !viewModel.selectedSeveritySet.value.contains(data)
            viewHolder.checkBox.isChecked = toCheck
            addToSeveritySet(toCheck, data)
        }
    }

    /*
     * Progress View
     */

    private fun showProgress() {
        // VISIBLE and GONE are the only two states used for the progress view.
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    /**
     * Row views for the main list; each field finds its view by id through the bindView delegate
     * on first access.
     */
    class ViewHolder(view: View) : RxViewHolder(view) {
        val tvTitle: TextView by bindView(R.id.tvTitle)
        val tvOriginator: TextView by bindView(R.id.tvOriginator)
        val tvDate: TextView by bindView(R.id.tvDate)
        val tvContent: TextView by bindView(R.id.tvContent)
    }

    /**
     * Diffing adapter for all three chooser lists, keyed by the row strings.
     */
    inner class ProjectsRxDiffRecyclerViewAdapter(data: Observable<List<String>>,
                                          lifecycleTransformer: Observable.Transformer<List<String>, List<String>>,
                                          viewHolderFactory: (parent: ViewGroup) -> OpenIssuesProjectsViewHolder) : RxDiffRecyclerViewAdapter<OpenIssuesProjectsViewHolder, String>(data, lifecycleTransformer, viewHolderFactory) {

        /**
         * Rows are the same item when their strings are equal, so duplicate strings count as one
         * item for the diff.
         */
        override fun areItemsTheSame(oldItem: String?, newItem: String?, oldPosition: Int, newPosition: Int): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: String?, newItem: String?, oldPosition: Int, newPosition: Int): Boolean {
            // Contents also count as changed when the row's position parity changes, because the
            // background alternates by parity; for example, moving "X" from position 2 to 3 forces
            // a rebind so it gets the secondary color.
            return oldItem?.equals(newItem) == true && (oldPosition % 2) == (newPosition % 2)
        }
    }

}
