/*
 * Hosts the screens in one Conductor router over a bare FrameLayout.
 */
package com.elrilix.whitelabel

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.elrilix.whitelabel.controller.OpenIssuesController
import com.elrilix.whitelabel.viewmodel.OpenIssuesViewModel

/** The launcher: a Conductor router whose root is the Open Issues screen. */
class MainActivity : Activity() {

    private lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        setContentView(container)
        router = Conductor.attachRouter(this, container, savedInstanceState)
        // The router restores its backstack from savedInstanceState, so the root is set only on
        // first launch.
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(OpenIssuesController(OpenIssuesViewModel.create())))
        }
    }

    /**
     * The router pops its top controller first; the activity handles back only when nothing is
     * left to pop.
     */
    override fun onBackPressed() {
        if (!router.handleBack()) super.onBackPressed()
    }
}
