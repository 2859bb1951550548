/*
 * Checks scoping in the Dagger graph: which injected objects are shared and which are new on each
 * request.
 */
package com.elrilix.whitelabel

import com.elrilix.whitelabel.domain.notification.IssueNotifyUseCase_Factory
import com.elrilix.whitelabel.viewmodel.MainMenuViewModel
import com.elrilix.whitelabel.viewmodel.SupportViewModel
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.inject.Provider

@RunWith(RobolectricTestRunner::class)
class InjectionTest {

    @Test
    fun mainMenuViewModelGetsItsFiveFieldsFromTheComponent() {
        val support = SupportViewModel.create()
        val mainMenu = MainMenuViewModel()
        // The first four are the same objects SupportViewModel holds, so one instance serves both.
        // dbMetadata differs between two MainMenuViewModels, so each injection gets a new one.
        assertSame(support.syncManager, mainMenu.syncManager)
        assertSame(support.service, mainMenu.service)
        assertSame(support.config, mainMenu.config)
        assertSame(support.analytics, mainMenu.analytics)
        assertNotSame(mainMenu.dbMetadata, MainMenuViewModel().dbMetadata)
    }

    @Test
    fun issueNotifyFactoryBuildsANewUseCaseEachCall() {
        val handler = SupportViewModel.create().notificationHandler
        val factory = IssueNotifyUseCase_Factory(Provider { handler })
        val first = factory.get()
        // Each get() builds a new use case, yet each one receives the handler the provider
        // returns.
        assertNotSame(first, factory.get())
        assertSame(handler, first.notificationHandler)
    }
}
