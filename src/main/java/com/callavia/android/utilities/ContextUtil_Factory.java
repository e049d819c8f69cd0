/*
 * Supplies ContextUtil objects to Dagger by reading an Android Context from the stored provider on
 * each get call and passing it to the ContextUtil constructor through newInstance.
 */
package com.callavia.android.utilities;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ContextUtil_Factory implements Factory<ContextUtil> {
  private final Provider<Context> contextProvider;

  private ContextUtil_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ContextUtil get() {
    return newInstance(contextProvider.get());
  }

  public static ContextUtil_Factory create(Provider<Context> contextProvider) {
    return new ContextUtil_Factory(contextProvider);
  }

  public static ContextUtil newInstance(Context context) {
    return new ContextUtil(context);
  }
}
