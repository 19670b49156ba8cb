/*
 * Holds a list of child content descriptors and a total item count, both null until filled in.
 */
package com.adobe.dps.viewer.model.vo;

import java.util.List;

public class ElementsDescriptor extends EntityDescriptor {
    public Integer totalNumberOfItems = null;
    public List<ContentDescriptor> elements = null;
}
