package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.persistence.ModelObjectCache;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Statically injects members for {@link ContentElement}.
 *
 * @generated
 */
public final class ContentElement$$StaticInjection extends StaticInjection {
  private Binding<ModelObjectCache> _modelObjectCache;

  public ContentElement$$StaticInjection() {
  }

  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("com.adobe.dps.viewer.persistence.ModelObjectCache", ContentElement.class, ContentElement$$StaticInjection.class.getClassLoader());
  }

  @Override
  public void inject() {
    ContentElement._modelObjectCache = _modelObjectCache.get();
  }
}
