/*
 * Marketplace choices: Google or none.
 */
package com.adobe.dps.viewer.model.enums;

public enum Marketplace {
    GOOGLE,
    NONE;
}
