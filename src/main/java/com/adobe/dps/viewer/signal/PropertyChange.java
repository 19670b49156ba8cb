package com.adobe.dps.viewer.signal;

import java.util.ArrayList;
import java.util.List;

/**
 * One changed property of a source object: its name, the value before and after, and optionally
 * what caused the change.
 */
public class PropertyChange<T>
{
    private final Object _source;
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;
    private final Object _origin;

    public PropertyChange(Object source, String propertyName, Object oldValue, Object newValue, Object origin)
    {
        _source = source;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
        _origin = origin;
    }

    /**
     * A list holding a single change, for signals that carry a list of changes.
     */
    public static <T> List<PropertyChange<T>> createList(Object source, String propertyName, Object oldValue, Object newValue)
    {
        return createList(source, propertyName, oldValue, newValue, null);
    }

    public static <T> List<PropertyChange<T>> createList(Object source, String propertyName, Object oldValue, Object newValue, Object origin)
    {
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        changes.add(new PropertyChange<T>(source, propertyName, oldValue, newValue, origin));
        return changes;
    }

    public String getPropertyName()
    {
        return _propertyName;
    }

    public Object getOldValue()
    {
        return _oldValue;
    }

    public Object getNewValue()
    {
        return _newValue;
    }

    public Object getOrigin()
    {
        return _origin;
    }

    @Override
    public String toString()
    {
        return "PropertyChange{" + _source + " " + _propertyName + ": " + _oldValue + " -> " + _newValue + "}";
    }
}
