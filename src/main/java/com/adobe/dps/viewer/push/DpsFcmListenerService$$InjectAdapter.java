/*
 * Dagger binding for the FCM listener service. attach resolves the PushService binding and the
 * FirebaseMessagingService members binding through the linker, getDependencies reports both, and
 * get or injectMembers fill the service's _pushService field from them. attach must run before get
 * or injectMembers, because both read the binding fields it assigns.
 */
package com.adobe.dps.viewer.push;

import com.google.firebase.messaging.FirebaseMessagingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates and injects <code>DpsFcmListenerService</code>.
 */
public final class DpsFcmListenerService$$InjectAdapter extends Binding<DpsFcmListenerService>
        implements Provider<DpsFcmListenerService>, MembersInjector<DpsFcmListenerService> {
    private Binding<PushService> _pushService;
    private Binding<FirebaseMessagingService> supertype;

    public DpsFcmListenerService$$InjectAdapter() {
        // The binding is registered under both the provider key and the members key; false leaves
        // it unscoped, so each get builds a new service object.
        super("com.adobe.dps.viewer.push.DpsFcmListenerService",
                "members/com.adobe.dps.viewer.push.DpsFcmListenerService", false,
                DpsFcmListenerService.class);
    }

    @Override
    public void attach(Linker linker) {
        _pushService = (Binding<PushService>) linker.requestBinding(
                "com.adobe.dps.viewer.push.PushService",
                DpsFcmListenerService.class, DpsFcmListenerService$$InjectAdapter.class.getClassLoader());

        // The two trailing flags request the superclass's members binding without requiring it to
        // have injectable members, so a supertype that declares none still links.
        supertype = (Binding<FirebaseMessagingService>) linker.requestBinding(
                "members/com.google.firebase.messaging.FirebaseMessagingService",
                DpsFcmListenerService.class, DpsFcmListenerService$$InjectAdapter.class.getClassLoader(),
                false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_pushService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public DpsFcmListenerService get() {
        DpsFcmListenerService result = new DpsFcmListenerService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DpsFcmListenerService object) {

        object._pushService = _pushService.get();
        // This runs after the own field is set, and injects whatever members
        // FirebaseMessagingService declares.
        supertype.injectMembers(object);

    }
}
