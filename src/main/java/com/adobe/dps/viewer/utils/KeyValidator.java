/*
 * Single-method check that returns whether a given ModificationKey is accepted.
 */
package com.adobe.dps.viewer.utils;

public interface KeyValidator {
    boolean validateKey(ModificationKey mkey);
}
