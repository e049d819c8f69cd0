/*
 * Supplies AuthorViewModel objects to Dagger by taking a SearchRepository from the stored provider
 * on each get call and passing it to newInstance, so every call builds a new view model.
 */
package com.callavia.android.search.viewmodel;

import com.callavia.android.search.SearchRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AuthorViewModel_Factory implements Factory<AuthorViewModel> {
  private final Provider<SearchRepository> repositoryProvider;

  private AuthorViewModel_Factory(Provider<SearchRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public AuthorViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static AuthorViewModel_Factory create(
      Provider<SearchRepository> repositoryProvider) {
    return new AuthorViewModel_Factory(repositoryProvider);
  }

  /**
   * Static, so a caller that already holds a repository can build the view model without a
   * provider.
   */
  public static AuthorViewModel newInstance(SearchRepository repository) {
    return new AuthorViewModel(repository);
  }
}
