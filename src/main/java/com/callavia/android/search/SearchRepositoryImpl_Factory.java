/*
 * Supplies SearchRepositoryImpl objects to Dagger: each get call pulls a RequestQueue from the
 * stored provider and hands it to newInstance, which calls the constructor, so every call yields a
 * new repository.
 */
package com.callavia.android.search;

import com.android.volley.RequestQueue;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SearchRepositoryImpl_Factory implements Factory<SearchRepositoryImpl> {
  private final Provider<RequestQueue> requestQueueProvider;

  private SearchRepositoryImpl_Factory(Provider<RequestQueue> requestQueueProvider) {
    this.requestQueueProvider = requestQueueProvider;
  }

  @Override
  public SearchRepositoryImpl get() {
    // The provider is read here rather than in create, so the queue is not resolved until a
    // repository is needed.
    return newInstance(requestQueueProvider.get());
  }

  public static SearchRepositoryImpl_Factory create(
      Provider<RequestQueue> requestQueueProvider) {
    return new SearchRepositoryImpl_Factory(requestQueueProvider);
  }

  public static SearchRepositoryImpl newInstance(RequestQueue requestQueue) {
    return new SearchRepositoryImpl(requestQueue);
  }
}
