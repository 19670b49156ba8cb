/*
 * Fills the static ArticleViewUtils field of CollectionViewUtils, which instance injection does
 * not reach: attach looks up the binding, and inject, called afterwards, assigns its value to the
 * one class-wide field shared by all instances.
 */
package com.adobe.dps.viewer.collectionview.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionViewUtils$$StaticInjection extends StaticInjection {
    private Binding<ArticleViewUtils> _articleViewUtils;

    public CollectionViewUtils$$StaticInjection() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils", CollectionViewUtils.class, CollectionViewUtils$$StaticInjection.class.getClassLoader());
    }

    @Override
    public void inject() {
        CollectionViewUtils._articleViewUtils = _articleViewUtils.get();
    }
}
