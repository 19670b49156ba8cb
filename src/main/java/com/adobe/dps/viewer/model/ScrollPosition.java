/*
 * Abstract serializable scroll position; subclasses define its equality, its validity check, and
 * equalsIntervalIndexWindow for comparing against another position.
 */
package com.adobe.dps.viewer.model;

import java.io.Serializable;

public abstract class ScrollPosition implements Serializable {

    private static final long serialVersionUID = 4329997409106173755L;

    @Override
    public abstract boolean equals(Object position);

    public abstract boolean isValid();

    public abstract boolean equalsIntervalIndexWindow(final ScrollPosition o2);

}
