/*
 * Adds a last-modified value, kept as a string rather than a Date, to the common entity fields.
 */
package com.adobe.dps.viewer.model.vo;

public class SharedResourceDescriptor extends EntityDescriptor {
    public String lastModified = null;
}
