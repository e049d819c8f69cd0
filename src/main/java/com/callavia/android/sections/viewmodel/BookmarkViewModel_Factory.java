/*
 * Supplies BookmarkViewModel objects to Dagger from two providers, one for a BookmarkRepository
 * and one for a ContextUtil: each get reads both and passes them to newInstance, which constructs
 * a new view model.
 */
package com.callavia.android.sections.viewmodel;

import com.callavia.android.sections.BookmarkRepository;
import com.callavia.android.utilities.ContextUtil;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BookmarkViewModel_Factory implements Factory<BookmarkViewModel> {
  private final Provider<BookmarkRepository> repositoryProvider;

  private final Provider<ContextUtil> contextUtilProvider;

  private BookmarkViewModel_Factory(Provider<BookmarkRepository> repositoryProvider,
      Provider<ContextUtil> contextUtilProvider) {
    this.repositoryProvider = repositoryProvider;
    this.contextUtilProvider = contextUtilProvider;
  }

  @Override
  public BookmarkViewModel get() {
    // Both providers are read on every call, repository first, and the values are passed in the
    // order the constructor takes them.
    return newInstance(repositoryProvider.get(), contextUtilProvider.get());
  }

  public static BookmarkViewModel_Factory create(
      Provider<BookmarkRepository> repositoryProvider,
      Provider<ContextUtil> contextUtilProvider) {
    return new BookmarkViewModel_Factory(repositoryProvider, contextUtilProvider);
  }

  public static BookmarkViewModel newInstance(BookmarkRepository repository,
      ContextUtil contextUtil) {
    return new BookmarkViewModel(repository, contextUtil);
  }
}
