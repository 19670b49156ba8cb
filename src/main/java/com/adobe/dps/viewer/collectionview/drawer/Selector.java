/*
 * Holds one current selection and signals each change of it. setSelection compares by reference,
 * so an equal but distinct object still dispatches. isSelected compares with equals and never
 * matches null.
 */
package com.adobe.dps.viewer.collectionview.drawer;

import com.adobe.dps.viewer.signal.SignalFactory;

public class Selector<T>
{
    private T _selection = null;
    private final SignalFactory.SignalImpl<T> _changeSignal;

    public Selector(SignalFactory signalFactory)
    {
        _changeSignal = signalFactory.createSignal();
    }

    public boolean isSelected(T t)
    {
        if(t != null)
            return t.equals(_selection);
        else
            return false;
    }

    public void setSelection(T selection)
    {
        if(selection == _selection)
            return;
        _selection = selection;
        _changeSignal.dispatch(_selection);
    }

    public T getSelection()
    {
        return _selection;
    }
}
