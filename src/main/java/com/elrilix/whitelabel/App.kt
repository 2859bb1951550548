/*
 * Builds the Dagger component over this application and stores it in DaggerService before any
 * screen is created.
 */
package com.elrilix.whitelabel

import android.app.Application
import com.elrilix.whitelabel.dagger.AppModule
import com.elrilix.whitelabel.dagger.DaggerAppComponent
import com.elrilix.whitelabel.dagger.DaggerService

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        DaggerService.appComponent = DaggerAppComponent.builder().appModule(AppModule(this)).build()
    }
}
