/*
 * Supplies UserRepositoryImpl objects to Dagger: each get call takes a RequestQueue from the
 * provider stored by create and hands it to newInstance, which constructs a new repository.
 */
package com.callavia.android.user;

import com.android.volley.RequestQueue;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UserRepositoryImpl_Factory implements Factory<UserRepositoryImpl> {
  private final Provider<RequestQueue> requestQueueProvider;

  private UserRepositoryImpl_Factory(Provider<RequestQueue> requestQueueProvider) {
    this.requestQueueProvider = requestQueueProvider;
  }

  @Override
  public UserRepositoryImpl get() {
    return newInstance(requestQueueProvider.get());
  }

  public static UserRepositoryImpl_Factory create(
      Provider<RequestQueue> requestQueueProvider) {
    return new UserRepositoryImpl_Factory(requestQueueProvider);
  }

  /**
   * This static entry skips the provider when a queue is already at hand.
   */
  public static UserRepositoryImpl newInstance(RequestQueue requestQueue) {
    return new UserRepositoryImpl(requestQueue);
  }
}
