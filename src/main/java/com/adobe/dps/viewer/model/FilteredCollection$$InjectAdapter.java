/*
 * Injects a FilteredCollection's members for Dagger. attach asks the linker for the DatabaseUtils
 * binding and for Collection's members binding. getDependencies reports both as member-injection
 * dependencies. injectMembers fills _databaseUtils and then lets the Collection binding inject the
 * inherited fields.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FilteredCollection$$InjectAdapter extends Binding<FilteredCollection> implements MembersInjector<FilteredCollection> {
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<Collection> supertype;

  public FilteredCollection$$InjectAdapter() {
    super(null, "members/com.adobe.dps.viewer.model.FilteredCollection", false, FilteredCollection.class);
  }

  @Override public void attach(Linker linker) {
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DatabaseUtils", FilteredCollection.class, FilteredCollection$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<Collection>) linker.requestBinding("members/com.adobe.dps.viewer.model.Collection", FilteredCollection.class, FilteredCollection$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(FilteredCollection object) {
    object._databaseUtils = _databaseUtils.get();
    // Superclass fields are injected after this class's own field, through the Collection members
    // binding requested in attach.
    supertype.injectMembers(object);
  }

}
