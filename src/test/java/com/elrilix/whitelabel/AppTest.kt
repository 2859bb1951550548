/*
 * Base for the app's Robolectric tests. Before each test it points the app's settings at a freshly
 * started backend and sets the signed-in user and push token. It offers helpers that launch
 * MainActivity, advance the main looper, poll for a condition, and read or tap rows of
 * RecyclerViews.
 */
package com.elrilix.whitelabel

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.elrilix.whitelabel.backend.BackendStandIn
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.viewmodel.SupportViewModel
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Runs the app against the backend stand-in and its sample data, signed in as user 1 (Ann Lee)
 * with push token "token-1".
 */
abstract class AppTest {

    lateinit var backend: BackendStandIn
    lateinit var activity: MainActivity

    @Before
    fun startBackend() {
        backend = BackendStandIn(File("stubs/backend/data"))
        // Uses commit rather than apply so the server URL is stored before any test launches the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences(Config.SETTINGS, Context.MODE_PRIVATE)
                .edit().putString(Config.SERVER_URL, backend.start()).commit()
        // The user and token are set on the objects SupportViewModel.create() exposes, and tests
        // read them back the same way.
        val support = SupportViewModel.create()
        support.accountManager.user = InternalUser(1, "Ann", "Lee")
        support.notificationHandler.deviceToken = "token-1"
    }

    @After
    fun stopBackend() = backend.stop()

    fun launch(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /** The router MainActivity attached to its container. */
    fun router(): Router = Conductor.attachRouter(activity, activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup, null)

    /**
     * Runs main-looper tasks that fall due within the next 300 ms of looper time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    fun waitUntil(what: String, condition: () -> Boolean) {
        // Up to 300 rounds with a 50 ms real sleep each, so about 15 s of wall time before failing
        // with the rows then shown.
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what; rows ${rows()}")
    }

    fun <V : View> view(id: Int): V = activity.findViewById(id)

    fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /** The texts of one view of each shown row of a list. */
    fun texts(listId: Int, textId: Int): List<String> {
        val list = view<RecyclerView>(listId)
        // A fixed 1080 by 1920 layout makes the layout manager create row views. Only rows that
        // fit are found, so a longer list fails on the null check in row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.adapter!!.itemCount).map { row(listId, it).findViewById<TextView>(textId).text.toString() }
    }

    fun row(listId: Int, position: Int): View = view<RecyclerView>(listId).layoutManager!!.findViewByPosition(position)!!

    fun rows() = texts(R.id.recyclerView, R.id.tvTitle)

    /** Taps the row of a chooser list that shows that name. */
    fun choose(listId: Int, name: String) {
        // A name not in the list gives index -1, for which no row view exists, so the call fails.
        row(listId, texts(listId, R.id.projectsName).indexOf(name)).performClick()
        idle()
    }

    fun waitForRows(vararg titles: String) = waitUntil("rows ${titles.toList()}") { rows() == titles.toList() }
}
