/*
 * Dagger singleton binding for DpsPluginJSInterceptor; with no injected dependencies it needs no
 * attach step, and get just calls the no-argument constructor.
 */
package com.adobe.dps.viewer.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DpsPluginJSInterceptor$$InjectAdapter extends Binding<DpsPluginJSInterceptor> implements Provider<DpsPluginJSInterceptor> {
    public DpsPluginJSInterceptor$$InjectAdapter() {
        super("com.adobe.dps.viewer.webview.DpsPluginJSInterceptor", "members/com.adobe.dps.viewer.webview.DpsPluginJSInterceptor", true, DpsPluginJSInterceptor.class);
    }

    @Override
    public DpsPluginJSInterceptor get() {
        DpsPluginJSInterceptor result = new DpsPluginJSInterceptor();
        return result;
    }
}
