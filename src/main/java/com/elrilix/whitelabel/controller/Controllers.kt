/*
 * Declares the concrete screens on top of BaseController, plus a list row holder. Each controller
 * has two constructors: one takes a live view model when the screen is pushed, the other takes the
 * saved args bundle so that BaseController can rebuild the view model by reflection. Each
 * controller fills its inflated layout in onBindView, once the view exists.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import butterknife.bindView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.viewmodel.AssignedIssueViewModel
import com.elrilix.whitelabel.viewmodel.ObservationViewModel
import com.elrilix.whitelabel.viewmodel.SupportViewModel

/** A row of the project, status and severity choosers. */
class OpenIssuesProjectsViewHolder(view: View) : RxViewHolder(view) {
    val rootView: View by bindView(R.id.rootView)
    val checkBox: CheckBox by bindView(R.id.checkBox)
    val projectsName: TextView by bindView(R.id.projectsName)
}

/** The observation an answer of the user's own belongs to. */
class ObservationController : BaseController<ObservationViewModel> {

    constructor(viewModel: ObservationViewModel) : super(viewModel)
    /**
     * Conductor recreates controllers from their args bundle after process death, so removing this
     * constructor breaks restoration.
     */
    constructor(bundle: Bundle) : super(bundle)

    override val layoutResId = R.layout.controller_detail

    override fun onBindView(view: View) {
        view.findViewById<TextView>(R.id.tvDetail).text = viewModel.detail
    }
}

/** An issue assigned to the user. */
class AssignedIssueController : BaseController<AssignedIssueViewModel> {

    constructor(viewModel: AssignedIssueViewModel) : super(viewModel)
    constructor(bundle: Bundle) : super(bundle)

    override val layoutResId = R.layout.controller_detail

    override fun onBindView(view: View) {
        view.findViewById<TextView>(R.id.tvDetail).text = viewModel.detail
    }
}

/** Calls or mails support, or logs out. */
class SupportController : BaseController<SupportViewModel> {

    constructor(viewModel: SupportViewModel) : super(viewModel)
    constructor(bundle: Bundle) : super(bundle)

    override val layoutResId = R.layout.controller_support

    override fun onBindView(view: View) {
        // Call and email go through the view model's commands and pass the clicked view; logout is
        // a direct call.
        view.findViewById<View>(R.id.btnCall).setOnClickListener { viewModel.callCommand.execute(it) }
        view.findViewById<View>(R.id.btnEmail).setOnClickListener { viewModel.sendEmailCommand.execute(it) }
        view.findViewById<View>(R.id.btnLogout).setOnClickListener { viewModel.onLogout() }
    }
}
