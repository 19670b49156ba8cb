/*
 * Dagger binding that creates HttpUtils and then fills its _httpClient field from the OkHttpClient
 * binding. attach must run before getDependencies, get or injectMembers, because all three read
 * the _httpClient binding that attach resolves. get calls the no-argument constructor first and
 * then injects the field.
 */
package com.adobe.dps.viewer.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * A binding for {@code HttpUtils}
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements Provider<HttpUtils>, MembersInjector<HttpUtils> {
  private Binding<okhttp3.OkHttpClient> _httpClient;

  public HttpUtils$$InjectAdapter() {
    super("com.adobe.dps.viewer.utils.HttpUtils", "members/com.adobe.dps.viewer.utils.HttpUtils", true, com.adobe.dps.viewer.utils.HttpUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _httpClient = (Binding<okhttp3.OkHttpClient>) linker.requestBinding("okhttp3.OkHttpClient", com.adobe.dps.viewer.utils.HttpUtils.class, HttpUtils$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The client goes in the members-injection set, not the get set, because it is set on a field
    // after construction rather than passed to the constructor.
    injectMembersBindings.add(_httpClient);
  }

  @Override
  public com.adobe.dps.viewer.utils.HttpUtils get() {
    HttpUtils result = new HttpUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.adobe.dps.viewer.utils.HttpUtils object) {
    object._httpClient = _httpClient.get();
  }

}
