/*
 * Sets Collection's static PersistenceManager, which Collection.getDao uses to create its DAO.
 * attach must run before inject, because inject reads the binding that attach looks up.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static members of Collection.
 */
public final class Collection$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dps.viewer.persistence.PersistenceManager", Collection.class, Collection$$StaticInjection.class.getClassLoader());
    }

    @Override
    public void inject() {
        Collection._persistenceManager = _persistenceManager.get();
    }
}
