/*
 * Sets Layout's static _persistenceManager field, which getDao uses to create the shared DAO;
 * attach must run before inject.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dagger Adapter to inject static members of Layout
 */

public final class Layout$$StaticInjection extends StaticInjection {
    
    private Binding<PersistenceManager> _persistenceManager;
    
    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<com.adobe.dps.viewer.persistence.PersistenceManager>) linker.requestBinding(
                "com.adobe.dps.viewer.persistence.PersistenceManager", Layout.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        // getDao dereferences this field when it first creates the DAO, so this assignment has to
        // come before that call.
        Layout._persistenceManager = _persistenceManager.get();
    }

}
