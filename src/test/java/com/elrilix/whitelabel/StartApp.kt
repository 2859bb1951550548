package com.elrilix.whitelabel

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): the app on Android (Robolectric) against the backend stand-in and its sample
 * data, signed in as Ann Lee; prints what the Open Issues screen lists on each tab. Left out of
 * `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {

    @Test
    fun start() {
        launch()
        waitUntil("the first rows") { rows().isNotEmpty() }
        println("${activity.title} - MY: ${rows()}")
        click(R.id.btnAssignedIssues)
        waitUntil("assigned rows") { rows().isNotEmpty() }
        println("${activity.title} - ASSIGNED: ${rows()} ${texts(R.id.recyclerView, R.id.tvOriginator)}")
    }
}
