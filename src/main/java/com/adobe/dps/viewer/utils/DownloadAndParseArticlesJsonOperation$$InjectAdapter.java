/*
 * Dagger binding that creates DownloadAndParseArticlesJsonOperation objects and injects their
 * HttpUtils, ArticlesJsonParser and BackgroundExecutor fields. The linker calls attach to resolve
 * those three bindings, and get or injectMembers must come after it, since both read the resolved
 * bindings.
 */
package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code DownloadAndParseArticlesJsonOperation}.
 * Provides instances and injects the members of the provided class.
 */
public final class DownloadAndParseArticlesJsonOperation$$InjectAdapter extends Binding<DownloadAndParseArticlesJsonOperation>
    implements Provider<DownloadAndParseArticlesJsonOperation>,
               MembersInjector<DownloadAndParseArticlesJsonOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<ArticlesJsonParser> _articlesJsonParser;
  private Binding<BackgroundExecutor> _executor;

  public DownloadAndParseArticlesJsonOperation$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get builds a fresh operation
    // with its own result field.
    super("com.adobe.dps.viewer.utils.DownloadAndParseArticlesJsonOperation", "members/com.adobe.dps.viewer.utils.DownloadAndParseArticlesJsonOperation", false, DownloadAndParseArticlesJsonOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each dependency is requested by its fully qualified key through this adapter's class loader.
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils", DownloadAndParseArticlesJsonOperation.class, DownloadAndParseArticlesJsonOperation$$InjectAdapter.class.getClassLoader());
    _articlesJsonParser = (Binding<ArticlesJsonParser>) linker.requestBinding("com.adobe.dps.viewer.utils.ArticlesJsonParser", DownloadAndParseArticlesJsonOperation.class, DownloadAndParseArticlesJsonOperation$$InjectAdapter.class.getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", DownloadAndParseArticlesJsonOperation.class, DownloadAndParseArticlesJsonOperation$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The three are reported as members dependencies, because the operation receives them only
    // through field injection after the no-argument constructor.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_articlesJsonParser);
    injectMembersBindings.add(_executor);
  }

  @Override
  public DownloadAndParseArticlesJsonOperation get() {
    // Construction is followed at once by field injection, so the returned operation already has
    // its HTTP client, parser and executor.
    DownloadAndParseArticlesJsonOperation result = new DownloadAndParseArticlesJsonOperation();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DownloadAndParseArticlesJsonOperation object) {
    // Each field takes whatever its binding supplies at injection time.
    object._httpUtils = _httpUtils.get();
    object._articlesJsonParser = _articlesJsonParser.get();
    object._executor = _executor.get();
  }

}
