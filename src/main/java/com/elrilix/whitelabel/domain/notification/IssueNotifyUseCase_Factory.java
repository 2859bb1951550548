/*
 * Builds IssueNotifyUseCase objects for Dagger. The factory holds a NotificationHandler provider;
 * each get call fetches a handler from it and passes it to newInstance, which calls the
 * constructor directly.
 */
package com.elrilix.whitelabel.domain.notification;

import com.elrilix.whitelabel.util.NotificationHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IssueNotifyUseCase_Factory implements Factory<IssueNotifyUseCase> {
  private final Provider<NotificationHandler> notificationHandlerProvider;

  public IssueNotifyUseCase_Factory(Provider<NotificationHandler> notificationHandlerProvider) {
    this.notificationHandlerProvider = notificationHandlerProvider;
  }

  @Override
  public IssueNotifyUseCase get() {
    // A new use case is constructed on every call, while whether the handler is shared between
    // them depends on the provider's own scoping.
    return newInstance(notificationHandlerProvider.get());
  }

  public static IssueNotifyUseCase_Factory create(
      Provider<NotificationHandler> notificationHandlerProvider) {
    return new IssueNotifyUseCase_Factory(notificationHandlerProvider);
  }

  public static IssueNotifyUseCase newInstance(NotificationHandler notificationHandler) {
    return new IssueNotifyUseCase(notificationHandler);
  }
}
