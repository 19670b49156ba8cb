package com.adobe.dps.viewer.utils;

/**
 * Has no members; instances are passed to KeyValidator.validateKey.
 */
public class ModificationKey {
}
