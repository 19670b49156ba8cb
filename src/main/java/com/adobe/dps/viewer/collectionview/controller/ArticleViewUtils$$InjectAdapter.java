package com.adobe.dps.viewer.collectionview.controller;

import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ArticleViewUtils>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the ArticleViewUtils constructor {@code @Inject}</li>
 * <li>Injecting fields annotated {@code @Inject}</li>
 * </ul>
 */
public final class ArticleViewUtils$$InjectAdapter extends Binding<ArticleViewUtils> implements Provider<ArticleViewUtils>, MembersInjector<ArticleViewUtils> {
  private Binding<BackgroundExecutor> field__executor;
  private Binding<NetworkUtils> field__networkUtils;

  public ArticleViewUtils$$InjectAdapter() {
    // Both keys are the class's full name and must match it. The true flag marks the binding as
    // singleton, matching @Singleton on the class.
    super("com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils", "members/com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils", true, ArticleViewUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies. This method is only invoked by
   * the Dagger framework and should not be used in application code.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Bindings are looked up by fully qualified key strings, so renaming or moving either
    // dependency class needs these strings updated.
    field__executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", ArticleViewUtils.class, ArticleViewUtils$$InjectAdapter.class.getClassLoader());
    field__networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", ArticleViewUtils.class, ArticleViewUtils$$InjectAdapter.class.getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection. This method is only invoked by the Dagger
   * framework and should not be used in application code.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies go in the members set, since they are injected into fields and the
    // constructor takes no arguments.
    injectMembersBindings.add(field__executor);
    injectMembersBindings.add(field__networkUtils);
  }

  @Override
  public ArticleViewUtils get() {
    ArticleViewUtils result = new ArticleViewUtils();
    // Fields are set only after construction, so they are still null inside the ArticleViewUtils
    // constructor.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract specified by {@code Binding#injectMembers()}.
   */
  @Override
  public void injectMembers(ArticleViewUtils object) {
    object._executor = field__executor.get();
    object._networkUtils = field__networkUtils.get();
  }

}
