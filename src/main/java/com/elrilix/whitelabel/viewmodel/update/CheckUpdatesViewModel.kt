/*
 * Holds a sync manager, network service and database metadata helper for subclasses. It calls no
 * injector itself, so the fields are set only when a subclass injects, and reading one before that
 * throws.
 */
package com.elrilix.whitelabel.viewmodel.update

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.viewmodel.ViewModel
import javax.inject.Inject

/** A view model that checks the local data for updates. */
open class CheckUpdatesViewModel(bundle: JvmBundle) : ViewModel(bundle) {

    @Inject
    lateinit var syncManager: SyncManager

    @Inject
    lateinit var service: NetworkService

    @Inject
    lateinit var dbMetadata: DbMetadataHelper
}
