package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binds members for {@link ContentElement}.
 * <p/>
 * This binding implements both the parameter provider and member provider
 * pattern. It is able to both provide constructor parameters and inject
 * fields.
 *
 * @generated
 */
public final class ContentElement$$InjectAdapter extends Binding<ContentElement> implements Provider<ContentElement>, MembersInjector<ContentElement> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Entity> supertype;

  public ContentElement$$InjectAdapter() {
    super("com.adobe.dps.viewer.model.ContentElement<T>", "members/com.adobe.dps.viewer.model.ContentElement", false, ContentElement.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", ContentElement.class, ContentElement$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/com.adobe.dps.viewer.model.Entity", ContentElement.class, ContentElement$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ContentElement get() {
    ContentElement result = new ContentElement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentElement object) {
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }

}
