/*
 * Supplies BookmarkRepositoryImpl objects to Dagger: create stores a RequestQueue provider, and
 * each get asks it for a queue and passes that to newInstance, which constructs a new repository.
 */
package com.callavia.android.sections;

import com.android.volley.RequestQueue;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BookmarkRepositoryImpl_Factory implements Factory<BookmarkRepositoryImpl> {
  private final Provider<RequestQueue> requestQueueProvider;

  /**
   * The constructor is private, so instances come only from create.
   */
  private BookmarkRepositoryImpl_Factory(Provider<RequestQueue> requestQueueProvider) {
    this.requestQueueProvider = requestQueueProvider;
  }

  @Override
  public BookmarkRepositoryImpl get() {
    return newInstance(requestQueueProvider.get());
  }

  public static BookmarkRepositoryImpl_Factory create(
      Provider<RequestQueue> requestQueueProvider) {
    return new BookmarkRepositoryImpl_Factory(requestQueueProvider);
  }

  public static BookmarkRepositoryImpl newInstance(RequestQueue requestQueue) {
    return new BookmarkRepositoryImpl(requestQueue);
  }
}
