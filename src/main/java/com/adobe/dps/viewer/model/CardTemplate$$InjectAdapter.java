/*
 * Dagger binding that creates CardTemplate objects and fills their injected fields. attach asks
 * the Linker for the parser binding and for the members binding of Entity, and getDependencies
 * reports both as member-injection dependencies. get builds an instance with the no-argument
 * constructor and passes it to injectMembers. That method sets _entityParser and then lets the
 * Entity binding fill the inherited fields. attach must run before get or injectMembers, because
 * both binding fields stay null until then.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class CardTemplate$$InjectAdapter extends Binding<CardTemplate>
    implements Provider<CardTemplate>, MembersInjector<CardTemplate> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<Entity> supertype;

  public CardTemplate$$InjectAdapter() {
    super("com.adobe.dps.viewer.model.CardTemplate", "members/com.adobe.dps.viewer.model.CardTemplate", false, CardTemplate.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dps.viewer.utils.EntityDeliveryServiceParser", CardTemplate.class, CardTemplate$$InjectAdapter.class.getClassLoader());
    // The key carries the members/ prefix, so this binding fills the inherited Entity fields
    // rather than providing an Entity.
    supertype = (Binding<Entity>) linker.requestBinding("members/com.adobe.dps.viewer.model.Entity", CardTemplate.class, CardTemplate$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CardTemplate get() {
    CardTemplate result = new CardTemplate();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CardTemplate object) {
    object._entityParser = _entityParser.get();
    // Runs after this class's own field is set, so the superclass fields are filled last.
    supertype.injectMembers(object);
  }

}
