package com.adobe.dps.viewer.signal;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates signals. It has no state; it is injected so that every class gets its signals the same
 * way.
 */
@Singleton
public class SignalFactory
{
    @Inject
    public SignalFactory()
    {
    }

    public <T> SignalImpl<T> createSignal()
    {
        return new SignalImpl<T>();
    }

    /**
     * The signal its owner dispatches through. Handlers may be added and removed from any thread,
     * also while a dispatch runs: a dispatch calls the handlers registered when it started, with
     * no lock held.
     */
    public static class SignalImpl<T> implements Signal<T>
    {
        private final CopyOnWriteArrayList<Registration<T>> _registrations = new CopyOnWriteArrayList<Registration<T>>();

        public SignalImpl()
        {
        }

        @Override
        public void add(Handler<T> handler)
        {
            register(handler, false);
        }

        @Override
        public void addOnce(Handler<T> handler)
        {
            register(handler, true);
        }

        private synchronized void register(Handler<T> handler, boolean once)
        {
            for (Registration<T> registration : _registrations)
            {
                if (registration.handler == handler)
                {
                    return;
                }
            }
            _registrations.add(new Registration<T>(handler, once));
        }

        @Override
        public synchronized void remove(Handler<T> handler)
        {
            for (Registration<T> registration : _registrations)
            {
                if (registration.handler == handler)
                {
                    _registrations.remove(registration);
                }
            }
        }

        @Override
        public void removeAll()
        {
            _registrations.clear();
        }

        public void dispatch(T value)
        {
            // The iterator works on a snapshot of the list.
            for (Registration<T> registration : _registrations)
            {
                // A once handler runs only for the dispatch that removes it.
                if (registration.once && !_registrations.remove(registration))
                {
                    continue;
                }
                registration.handler.onDispatch(value);
            }
        }

        private static class Registration<T>
        {
            final Handler<T> handler;
            final boolean once;

            Registration(Handler<T> handler, boolean once)
            {
                this.handler = handler;
                this.once = once;
            }
        }
    }
}
