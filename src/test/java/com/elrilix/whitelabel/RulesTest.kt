/*
 * Rules checked without the UI: ownership and assignment tests on answers and projects, the
 * severity fallbacks, and when SyncManager.SyncHelper starts a sync again.
 */
package com.elrilix.whitelabel

import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.viewmodel.Severity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.Observable
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun ownershipAndAssignmentNeedAKnownUser() {
        val answer = Answer(id = 1).apply { assigneeIds = listOf(5L) }
        // Ownership needs two equal, non-null ids: 5 and 5 is mine, null and null is not, and 5
        // and 6 is not.
        assertTrue(answer.isMy(5, 5))
        assertFalse(answer.isMy(null, null))
        assertFalse(answer.isMy(5, 6))
        assertTrue(answer.isAssignedMe(5))
        // A null user is not assigned, even though the answer and project have assignees.
        assertFalse(answer.isAssignedMe(null))
        val project = MinimalProject(1, "p").apply { userIds = listOf(5L) }
        assertTrue(project.isAssignedTo(5))
        assertFalse(project.isAssignedTo(null))
    }

    @Test
    fun unknownSeverityFallsBackToNone() {
        assertEquals(Severity.NONE, Severity.fromValue(9))
        assertEquals(Severity.NONE.color, Severity.colorFromValue("Unknown"))
        assertEquals(Severity.HIGH.color, Severity.colorFromValue("High"))
    }

    @Test
    fun aRunningSyncIsStartedAgainOnlyWhenForced() {
        val helper = SyncManager.SyncHelper()
        val starts = AtomicInteger()
        // Work that never completes and counts each subscription, so the first sync stays running.
        val work = Observable.never<Unit>().doOnSubscribe { starts.incrementAndGet() }
        // The sleep gives any start time to happen before the count is read.
        fun sync(force: Boolean) = helper.sync("issues", force, work).also { Thread.sleep(200) }
        sync(false)
        // A second unforced call while the first runs starts nothing. Forcing starts it again, and
        // after stop() an unforced call starts it once more.
        sync(false)
        assertEquals(1, starts.get())
        sync(true)
        assertEquals(2, starts.get())
        helper.stop()
        sync(false)
        assertEquals(3, starts.get())
    }
}
