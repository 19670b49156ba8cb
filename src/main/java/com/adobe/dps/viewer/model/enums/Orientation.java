/*
 * Two screen orientations whose toString gives a capitalised name, e.g. PORTRAIT prints
 * "Portrait".
 */
package com.adobe.dps.viewer.model.enums;

public enum Orientation {

    PORTRAIT("Portrait"),
    LANDSCAPE("Landscape");

    String _orientation;

    Orientation(String orientation) {
        _orientation = orientation;
    }

    public String toString() {
        return _orientation;
    }

}
