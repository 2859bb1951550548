/*
 * Supplies the white-label display strings and the backend base URL, which is read from
 * preferences on each access.
 */
package com.elrilix.whitelabel.util

import android.content.Context
import com.elrilix.whitelabel.R
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The white-label texts, and the backend address: the "server_url" setting, else the default
 * string resource.
 */
@Singleton
class Config @Inject constructor(private val context: Context) {

    val openIssuesDisplay = "Open Issues"
    val projectsFilterDisplay = "Projects"
    val projectsNameDisplay = "Project"

    fun getSupportDisplay() = "Support"

    /**
     * AppModule reads this once for its singleton NetworkService, so a changed setting reaches
     * requests only after the process restarts.
     */
    val serverUrl: String
        get() = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getString(SERVER_URL, null) ?: context.getString(R.string.default_server_url)

    companion object {
        const val SETTINGS = "settings"
        const val SERVER_URL = "server_url"
    }
}
