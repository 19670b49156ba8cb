package com.adobe.dps.viewer.signal;

/**
 * A value change and the object that made it, so that a listener can tell its own changes apart.
 */
public class ChangeSignalMessage<T>
{
    private final T _oldValue;
    private final T _newValue;
    private final Object _sender;

    public ChangeSignalMessage(T oldValue, T newValue, Object sender)
    {
        _oldValue = oldValue;
        _newValue = newValue;
        _sender = sender;
    }

    public Object getSender()
    {
        return _sender;
    }
}
