package com.elrilix.whitelabel.domain.notification

import com.elrilix.whitelabel.util.NotificationHandler
import javax.inject.Inject

/** Notifies of open issues through the notification handler. */
class IssueNotifyUseCase @Inject constructor(val notificationHandler: NotificationHandler)
