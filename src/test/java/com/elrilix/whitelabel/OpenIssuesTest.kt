/*
 * Drives the Open Issues screen end to end on the sample data. It covers my list, the assigned
 * tab, the project, status and severity choosers, sorting, opening a row, reacting to database
 * writes, and the two start modes. With no filter, my tab lists "Loose cable", "Fire exit
 * blocked", "Missing sign" in that order, and most tests wait for this before acting.
 */
package com.elrilix.whitelabel

import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import com.elrilix.whitelabel.controller.OpenIssuesController
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.IssueTable
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.viewmodel.OpenIssuesViewModel
import com.elrilix.whitelabel.viewmodel.Severity
import com.elrilix.whitelabel.viewmodel.SupportViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OpenIssuesTest : AppTest() {

    /**
     * Waiting for these rows makes sure the first load has reached the adapter before a test taps
     * anything.
     */
    private fun loaded() = launch().also { waitForRows("Loose cable", "Fire exit blocked", "Missing sign") }

    private fun color(res: Int) = ContextCompat.getColor(activity, res)

    /**
     * The analytics events so far, in the order they were logged under the Analytics tag.
     */
    private fun events() = ShadowLog.getLogsForTag("Analytics").map { it.msg }

    @Test
    fun startShowsOpenIssuesAsRoot() {
        launch()
        assertTrue(DaggerService.appComponent != null)
        // single() also checks that the backstack holds exactly one entry.
        assertTrue(router().backstack.single().controller() is OpenIssuesController)
        assertEquals("Open Issues", activity.title)
    }

    @Test
    fun listShowsMyOpenIssuesNewestFirstWithStatusStripesAndContent() {
        loaded()
        val rows = (0..2).map { row(R.id.recyclerView, it) }
        // Row backgrounds alternate by position, starting with the primary colour.
        assertEquals(listOf(color(R.color.primaryListBackground), color(R.color.secondaryListBackground), color(R.color.primaryListBackground)),
                rows.map { (it.background as ColorDrawable).color })
        assertEquals(R.drawable.ic_pending_review, shadowOf(rows[0].findViewById<ImageView>(R.id.imvStatus).drawable).createdFromResId)
        // The first row hides its content view while the second shows its description. On my tab,
        // no originator text is shown.
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.tvContent).visibility)
        assertEquals("Exit door chained", rows[1].findViewById<TextView>(R.id.tvContent).text.toString())
        assertEquals("", rows[1].findViewById<TextView>(R.id.tvOriginator).text.toString())
    }

    @Test
    fun assignedTabShowsIssuesAssignedToMeAndResetsFilters() {
        loaded()
        click(R.id.statusChooser)
        choose(R.id.statusChooserRecycleView, "Pending Review")
        // The status filter narrows my tab to one row before the tab switch, so the full list
        // later shows the filter was reset.
        waitForRows("Loose cable")

        click(R.id.btnAssignedIssues)
        waitForRows("Wet floor")
        assertEquals(listOf("Assigned by Bob Ray"), texts(R.id.recyclerView, R.id.tvOriginator))
        assertEquals("", view<TextView>(R.id.statusChooserText).text.toString())
        // The active tab button gets white text and the solid background; the other gets the muted
        // text colour.
        assertEquals(color(R.color.white), view<Button>(R.id.btnAssignedIssues).currentTextColor)
        assertEquals(color(R.color.matterhorn), view<Button>(R.id.btnMyIssues).currentTextColor)
        assertEquals(R.drawable.btn_solid, shadowOf(view<Button>(R.id.btnAssignedIssues).background).createdFromResId)

        click(R.id.btnMyIssues)
        waitForRows("Loose cable", "Fire exit blocked", "Missing sign")
        // Only the two tab taps are logged; chooser taps add no events.
        assertEquals(listOf("tap_assigned_issues", "tap_my_open_issues"), events())
    }

    @Test
    fun projectChooserSearchesSelectsAndClearsLowerFilters() {
        loaded()
        click(R.id.projectsChooser)
        assertEquals(listOf("alpha", "Beta"), texts(R.id.projectsChooserRecycleView, R.id.projectsName))
        click(R.id.severityChooser)
        choose(R.id.severityChooserRecycleView, "High")
        waitForRows("Fire exit blocked")

        click(R.id.projectsChooser)
        // Picking a project clears the severity filter. With High still set, Beta's only row,
        // "Missing sign", which is Medium, would not be listed.
        choose(R.id.projectsChooserRecycleView, "Beta")
        waitForRows("Missing sign")
        assertEquals("1 selected", view<TextView>(R.id.projectsChooserText).text.toString())
        assertEquals("", view<TextView>(R.id.severityChooserText).text.toString())

        // Typing narrows the chooser list. Choosing the already selected Beta again deselects it,
        // so all rows return and the summary text is empty.
        view<TextView>(R.id.projectsChooserEditText).text = "Bet"
        waitUntil("search") { texts(R.id.projectsChooserRecycleView, R.id.projectsName) == listOf("Beta") }
        choose(R.id.projectsChooserRecycleView, "Beta")
        view<TextView>(R.id.projectsChooserEditText).text = ""
        waitForRows("Loose cable", "Fire exit blocked", "Missing sign")
        assertEquals("", view<TextView>(R.id.projectsChooserText).text.toString())
    }

    @Test
    fun statusChooserFiltersByStatusAndClearsSeverity() {
        loaded()
        click(R.id.statusChooser)
        // Compared as a set, so the chooser's order is not checked here.
        assertEquals(setOf("Follow Up Required", "Pending Review", "Pending Approval"), texts(R.id.statusChooserRecycleView, R.id.projectsName).toSet())
        click(R.id.severityChooser)
        choose(R.id.severityChooserRecycleView, "Medium")
        waitForRows("Missing sign")

        click(R.id.statusChooser)
        // "Missing sign" was the only Medium row and "Fire exit blocked" is High. So this single
        // row shows the status choice cleared the severity filter.
        choose(R.id.statusChooserRecycleView, "Follow Up Required")
        waitForRows("Fire exit blocked")
        assertEquals("1 selected", view<TextView>(R.id.statusChooserText).text.toString())
        assertEquals("", view<TextView>(R.id.severityChooserText).text.toString())
    }

    @Test
    fun severityChooserListsTintedSeveritiesAndFilters() {
        loaded()
        click(R.id.severityChooser)
        // No None entry is offered, and each name is tinted with its Severity colour, as checked
        // for High at position 2.
        assertEquals(listOf("Low", "Medium", "High"), texts(R.id.severityChooserRecycleView, R.id.projectsName))
        assertEquals(Severity.HIGH.color, row(R.id.severityChooserRecycleView, 2).findViewById<TextView>(R.id.projectsName).currentTextColor)
        // Severities are multi-select and combine as a union: Low plus High lists two rows.
        choose(R.id.severityChooserRecycleView, "Low")
        choose(R.id.severityChooserRecycleView, "High")
        waitForRows("Loose cable", "Fire exit blocked")
        assertEquals("2 selected", view<TextView>(R.id.severityChooserText).text.toString())
    }

    @Test
    fun sortButtonsReverseTheOrderAndTurnTheirArrows() {
        loaded()
        click(R.id.btnByDate)
        waitForRows("Missing sign", "Fire exit blocked", "Loose cable")
        assertEquals(180f, view<ImageView>(R.id.btnByDate).rotation)

        // The first project sort gives the same order as the reversed date sort. A second tap
        // flips it and turns the arrow back to 0 degrees.
        click(R.id.btnByProject)
        waitForRows("Missing sign", "Fire exit blocked", "Loose cable")
        click(R.id.btnByProject)
        waitForRows("Fire exit blocked", "Loose cable", "Missing sign")
        assertEquals(0f, view<ImageView>(R.id.btnByProject).rotation)
    }

    @Test
    fun rowOpensObservationForMyAnswerAndAssignedIssueOtherwise() {
        loaded()
        // Row 1 belongs to an answer of the user's own, so it opens the observation detail, titled
        // with the external id.
        row(R.id.recyclerView, 1).performClick()
        idle()
        assertTrue(view<TextView>(R.id.tvDetail).text.contains("externalObservationId: 1000"))
        assertTrue(view<TextView>(R.id.tvDetail).text.contains("setId: 7"))
        assertEquals("Observation 1000", activity.title)

        activity.onBackPressed()
        idle()
        click(R.id.btnAssignedIssues)
        waitForRows("Wet floor")
        row(R.id.recyclerView, 0).performClick()
        idle()
        // The assigned row opens AssignedIssueViewModel, whose detail is the question title,
        // answer title and severity title on three lines.
        assertEquals("Wet floor\nFollow Up Required\nMedium", view<TextView>(R.id.tvDetail).text.toString())
        assertEquals("Wet floor", activity.title)
        // Both row taps log tap_open_issues_item.
        assertEquals(2, events().count { it == "tap_open_issues_item" })
    }

    @Test
    fun resolvingTheLastOpenIssuesEmptiesTheList() {
        loaded()
        val db = SupportViewModel.create().db
        // Resolves every open issue by writing straight to the database. The list must empty with
        // no tap, so it follows database changes.
        val open = db.get().listOfObjects(Issue::class.java).withQuery(IssueTable.UNRESOLVED_QUERY).prepare().executeAsBlocking()
        db.put().objects(open.map { it.copy(resolved = true) }).prepare().executeAsBlocking()
        // With no titles, waitForRows waits for an empty list.
        waitForRows()
    }

    @Test
    fun answerToOpenShowsProgressThenOpensItsRow() {
        launch()
        // Started with an answer id, the screen shows the progress bar until it has found and
        // opened that answer's row.
        router().setRoot(RouterTransaction.with(OpenIssuesController(OpenIssuesViewModel.create(502L))))
        val progress = view<View>(R.id.progressBar)
        assertEquals(View.VISIBLE, progress.visibility)
        waitUntil("assigned issue opened") { activity.findViewById<TextView>(R.id.tvDetail) != null }
        assertEquals(View.GONE, progress.visibility)
        assertEquals("Wet floor\nFollow Up Required\nMedium", view<TextView>(R.id.tvDetail).text.toString())
    }

    @Test
    fun notFoundAnswerShowsAttentionDialogOnAssignedTab() {
        launch()
        // With both flags true, the screen shows the cannot-fetch dialog and lands on the assigned
        // tab.
        router().setRoot(RouterTransaction.with(OpenIssuesController(OpenIssuesViewModel.create(true, true))))
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.cannot_fetch_answer_after_pn), shadowOf(dialog).message.toString())
        waitForRows("Wet floor")

        // With the second flag false, it lands on my tab instead.
        router().setRoot(RouterTransaction.with(OpenIssuesController(OpenIssuesViewModel.create(true, false))))
        waitForRows("Loose cable", "Fire exit blocked", "Missing sign")
    }

    @Test
    fun choosersOpenOneAtATimeAndEmptySpaceTapsActAsHeaderTaps() {
        loaded()
        val projects = view<RecyclerView>(R.id.projectsChooserRecycleView)
        val status = view<RecyclerView>(R.id.statusChooserRecycleView)
        click(R.id.projectsChooser)
        assertEquals(View.VISIBLE, projects.visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.projectsChooserEditText).visibility)
        assertEquals(180f, view<ImageView>(R.id.projectsChooserDropdownArrow).rotation)

        // Opening one chooser closes the other, so only one panel is visible at a time.
        click(R.id.statusChooser)
        assertEquals(View.GONE, projects.visibility)
        assertEquals(View.VISIBLE, status.visibility)

        // Lays out the status list at full size so that y = 1500 falls inside it.
        texts(R.id.statusChooserRecycleView, R.id.projectsName)
        fun tap(downY: Float, upY: Float) {
            val time = SystemClock.uptimeMillis()
            status.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, downY, 0))
            status.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10f, upY, 0))
            idle()
        }
        // A press that moves 100 px between down and up leaves the panel open. One that moves 10
        // px closes it like a header tap.
        tap(1500f, 1600f)
        assertEquals(View.VISIBLE, status.visibility)
        tap(1500f, 1510f)
        assertEquals(View.GONE, status.visibility)
        click(R.id.statusChooser)
        // After reopening from the header, the same short tap leaves the panel shown.
        tap(1500f, 1510f)
        assertEquals(View.VISIBLE, status.visibility)
    }
}
