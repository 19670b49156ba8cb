/*
 * Declares an empty type with no fields or methods.
 */
package com.adobe.dps.viewer.model.vo;

public class IslandDescriptor {
    
}
