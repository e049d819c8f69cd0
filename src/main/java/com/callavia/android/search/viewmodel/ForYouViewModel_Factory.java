/*
 * Supplies ForYouViewModel objects to Dagger: get pulls a SearchRepository from the provider given
 * to create and passes it to newInstance, so each call constructs a fresh view model.
 */
package com.callavia.android.search.viewmodel;

import com.callavia.android.search.SearchRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ForYouViewModel_Factory implements Factory<ForYouViewModel> {
  private final Provider<SearchRepository> repositoryProvider;

  private ForYouViewModel_Factory(Provider<SearchRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ForYouViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  /**
   * Only the provider is stored here, and nothing is resolved until get runs.
   */
  public static ForYouViewModel_Factory create(
      Provider<SearchRepository> repositoryProvider) {
    return new ForYouViewModel_Factory(repositoryProvider);
  }

  public static ForYouViewModel newInstance(SearchRepository repository) {
    return new ForYouViewModel(repository);
  }
}
