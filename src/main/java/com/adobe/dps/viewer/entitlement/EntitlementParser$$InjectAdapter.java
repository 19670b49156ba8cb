/*
 * Lets the injector create EntitlementParser and fill its injected JsonFactory field. attach must
 * run first to resolve the JsonFactory binding. get then builds the parser with its no-argument
 * constructor and calls injectMembers, which copies the factory from that binding into the
 * parser's field.
 */
package com.adobe.dps.viewer.entitlement;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for {@link EntitlementParser}.
 *
 * @exclude
 */
@SuppressWarnings(value = "restriction")
public final class EntitlementParser$$InjectAdapter extends Binding<EntitlementParser> implements
        Provider<EntitlementParser>, MembersInjector<EntitlementParser> {
    private Binding<JsonFactory> _jsonFactory;

    public EntitlementParser$$InjectAdapter() {
        // The true argument marks the binding as a singleton, matching the @Singleton annotation
        // on the parser.
        super("com.adobe.dps.viewer.entitlement.EntitlementParser", "members/com.adobe.dps.viewer.entitlement.EntitlementParser", true, EntitlementParser.class);
    }

    @Override
    public void attach(Linker linker) {
        _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", EntitlementParser.class, EntitlementParser$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The factory is declared only as a members-injection dependency, because the constructor
        // takes no arguments.
        injectMembersBindings.add(_jsonFactory);
    }

    @Override
    public EntitlementParser get() {
        EntitlementParser result = new EntitlementParser();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(EntitlementParser object) {
        object._jsonFactory = _jsonFactory.get();
    }
}
