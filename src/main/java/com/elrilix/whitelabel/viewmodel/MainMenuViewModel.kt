/*
 * Main menu view model that fills its injected fields from the app component when constructed.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.viewmodel.update.CheckUpdatesViewModel
import javax.inject.Inject

class MainMenuViewModel(bundle: JvmBundle = JvmBundle()) : CheckUpdatesViewModel(bundle) {

    @Inject
    lateinit var config: Config

    @Inject
    lateinit var analytics: Analytics

    init {
        // Runs after the superclass constructors, and DaggerService.appComponent must already be
        // built. This one call also fills the fields declared in CheckUpdatesViewModel.
        DaggerService.appComponent.inject(this)
    }
}
