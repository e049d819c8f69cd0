/*
 * Supplies UserViewModel objects to Dagger: create stores providers for a UserRepository and a
 * ContextUtil, and each get reads both and passes them to newInstance, so every call constructs a
 * new view model.
 */
package com.callavia.android.user;

import com.callavia.android.utilities.ContextUtil;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UserViewModel_Factory implements Factory<UserViewModel> {
  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<ContextUtil> contextUtilProvider;

  private UserViewModel_Factory(Provider<UserRepository> userRepositoryProvider,
      Provider<ContextUtil> contextUtilProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
    this.contextUtilProvider = contextUtilProvider;
  }

  @Override
  public UserViewModel get() {
    // Whether the two dependencies are shared between view models depends on what the providers
    // return, not on this factory.
    return newInstance(userRepositoryProvider.get(), contextUtilProvider.get());
  }

  public static UserViewModel_Factory create(Provider<UserRepository> userRepositoryProvider,
      Provider<ContextUtil> contextUtilProvider) {
    return new UserViewModel_Factory(userRepositoryProvider, contextUtilProvider);
  }

  public static UserViewModel newInstance(UserRepository userRepository, ContextUtil contextUtil) {
    return new UserViewModel(userRepository, contextUtil);
  }
}
