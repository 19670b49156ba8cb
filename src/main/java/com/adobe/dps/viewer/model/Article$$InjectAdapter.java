package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injects and provides {@link Article} instances.
 *
 * @generated
 */
@SuppressWarnings("all")
public final class Article$$InjectAdapter extends Binding<Article> implements Provider<Article>, MembersInjector<Article> {

  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<DynamicContent> supertype;

  public Article$$InjectAdapter() {
    super("com.adobe.dps.viewer.model.Article", "members/com.adobe.dps.viewer.model.Article", false, Article.class);
  }
  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dps.viewer.utils.EntityDeliveryServiceParser", Article.class, Article$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<DynamicContent>) linker.requestBinding("members/com.adobe.dps.viewer.model.DynamicContent", Article.class, Article$$InjectAdapter.class.getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }
  @Override
  public Article get() {
    Article result = new Article();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(Article object) {
    object._entityParser = _entityParser.get();
    supertype.injectMembers(object);
  }
}
