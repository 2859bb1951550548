/*
 * Wires the app's dependencies. AppModule hands out the application context, one StorIOSQLite with
 * a type mapping per synced table, and the Retrofit service. AppComponent injects them into three
 * view models through DaggerService, which App sets at startup.
 */
package com.elrilix.whitelabel.dagger

import android.content.Context
import com.elrilix.whitelabel.db.DbOpenHelper
import com.elrilix.whitelabel.db.SYNCED_TABLES
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.viewmodel.MainMenuViewModel
import com.elrilix.whitelabel.viewmodel.OpenIssuesViewModel
import com.elrilix.whitelabel.viewmodel.SupportViewModel
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.pushtorefresh.storio.sqlite.impl.DefaultStorIOSQLite
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

object DaggerService {
    lateinit var appComponent: AppComponent
}

@Singleton
@Component(modules = [AppModule::class])
interface AppComponent {
    fun inject(viewModel: OpenIssuesViewModel)
    fun inject(viewModel: SupportViewModel)
    fun inject(viewModel: MainMenuViewModel)
}

@Module
class AppModule(private val context: Context) {

    @Provides
    fun context(): Context = context

    @Provides
    @Singleton
    fun db(): StorIOSQLite {
        // Each synced table registers its mapping on the builder; a table left out of
        // SYNCED_TABLES could not be put or read as objects.
        var builder = DefaultStorIOSQLite.builder().sqliteOpenHelper(DbOpenHelper(context))
        SYNCED_TABLES.forEach { builder = it.addTo(builder) }
        return builder.build()
    }

    /** The backend at the address the settings give. */
    @Provides
    @Singleton
    fun networkService(config: Config): NetworkService = NetworkService.create(config.serverUrl)
}
