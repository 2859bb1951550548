/*
 * Subclasses supply a layout, an optional menu and onBindView. Everything else runs here in
 * Conductor's lifecycle order: create and bind the view, attach (title, intent stream,
 * activation), detach (deactivation), then destroy.
 */
package com.elrilix.whitelabel.controller.base

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.rxlifecycle.ControllerEvent
import com.bluelinelabs.conductor.rxlifecycle.RxController
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.SupportController
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.viewmodel.SupportViewModel
import com.elrilix.whitelabel.viewmodel.IntentMessage
import com.elrilix.whitelabel.viewmodel.ViewModel

/**
 * A screen for one view model: it inflates layoutResId and binds it once the view is set, shows
 * the menu and the view model's title, activates the view model while attached, starts the
 * intents it emits, and destroys it with the screen. The view model's class and bundle are kept in
 * the args, so the screen can be created again from them.
 */
abstract class BaseController<VM : ViewModel> : RxController {

    val viewModel: VM

    /**
     * The class name and serializable bundle are written to the args so that the bundle
     * constructor can rebuild the view model. Every view model class therefore needs a public
     * constructor that takes a JvmBundle.
     */
    constructor(viewModel: VM) : super(Bundle().apply {
        putString(VIEW_MODEL_CLASS, viewModel.javaClass.name)
        putSerializable(VIEW_MODEL_BUNDLE, viewModel.bundle)
    }) {
        this.viewModel = viewModel
    }

    @Suppress("UNCHECKED_CAST")
    constructor(bundle: Bundle) : super(bundle) {
        // Reflection looks up a constructor taking exactly a JvmBundle. A missing class key or a
        // missing constructor throws here, while Conductor restores the screen.
        viewModel = Class.forName(bundle.getString(VIEW_MODEL_CLASS)!!)
                .getConstructor(JvmBundle::class.java)
                .newInstance(bundle.getSerializable(VIEW_MODEL_BUNDLE)) as VM
    }

    init {
        setHasOptionsMenu(true)
        // Binding runs in postCreateView, after onCreateView has returned the inflated view, so
        // subclasses see a complete layout.
        addLifecycleListener(object : LifecycleListener() {
            override fun postCreateView(controller: Controller, view: View) = onBindView(view)
        })
    }

    abstract val layoutResId: Int

    open val menuResId: Int = 0

    open fun onBindView(view: View) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(layoutResId, container, false)

    override fun onAttach(view: View) {
        super.onAttach(view)
        activity?.title = viewModel.title
        // The subscription ends at DETACH, so each attach adds one subscription instead of piling
        // them up.
        viewModel.intents.compose(bindUntilEvent<IntentMessage>(ControllerEvent.DETACH))
                .subscribe { activity?.startActivity(Intent.createChooser(it.intent, it.title)) }
        viewModel.onActivated()
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        viewModel.onDeactivated()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.destroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Zero, the default, means no menu.
        if (menuResId != 0) inflater.inflate(menuResId, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the support item is handled here; any other item falls through to Conductor's
        // default.
        if (item.itemId != R.id.action_support) return super.onOptionsItemSelected(item)
        router.pushController(RouterTransaction.with(SupportController(SupportViewModel.create()))
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))
        return true
    }

    companion object {
        const val VIEW_MODEL_CLASS = "viewModelClass"
        const val VIEW_MODEL_BUNDLE = "viewModelBundle"
    }
}
