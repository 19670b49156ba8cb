/*
 * Keeps one on/off flag for each WindowLocation constant plus an optional center location, and
 * narrows that set step by step. Callers first fill the flags from each location's default, from
 * another instance, or from just one side of another instance, which also picks the center. The
 * slice methods then cut the flags down to the row or column through the center. The unconsume
 * methods also drop locations whose computed offset falls outside a given range, and write the
 * smallest and largest kept offset into a caller's array. The center must be set before any slice
 * method runs.
 */
package com.adobe.dps.viewer.collectionview.controller;

public class WindowSize {

    /**
     * Indexed by ordinal and sized from values().length, so loops over the array and over the enum
     * visit the same positions.
     */
    private final boolean[] _locations;
    /**
     * A null center makes the switch statements in the slice methods throw NullPointerException,
     * so a center must be set before they are called.
     */
    private WindowLocation _centerLocation;

    public WindowSize() {
        // Every flag starts false until a fill or copy method runs.
        _locations = new boolean[WindowLocation.values().length];
        setLocationsToDisabled();
    }

    public void setCenterLocation(WindowLocation location) {
        _centerLocation = location;
    }

    public WindowLocation getCenterLocation() {
        return _centerLocation;
    }

    public void setLocationsToDisabled() {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = false;
        }
    }

    /**
     * Each location takes its own isEnabled default; the center is left as it was.
     */
    public void setLocationsToInitialValues() {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = location.isEnabled();
        }
    }

    public boolean containsEnabledWindowLocation() {
        for (boolean b : _locations) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at the two right-hand flags; the in-view and up/down flags do not count.
     */
    public boolean containsEnabledRightSideWindowLocation() {
        return _locations[WindowLocation.NEAR_RIGHT.ordinal()]
                || _locations[WindowLocation.FAR_RIGHT.ordinal()];
    }

    public boolean containsEnabledLeftSideWindowLocation() {
        return _locations[WindowLocation.NEAR_LEFT.ordinal()]
                || _locations[WindowLocation.FAR_LEFT.ordinal()];
    }

    /**
     * Overwrites every flag from the other instance but does not copy its center.
     */
    public void copyEnabledWindowLocations(WindowSize windowSize) {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = windowSize.get(location);
        }
    }

    /**
     * Keeps only NEAR_RIGHT and FAR_RIGHT from the source and clears every other flag. If only
     * FAR_RIGHT is on in the source, the center becomes FAR_RIGHT; if neither is on, the center
     * stays null.
     */
    public void copyEnabledRightWindowLocations(WindowSize windowSize) {
        // Cleared first so the null check below picks the first enabled right location in enum
        // declaration order.
        _centerLocation = null;
        for (WindowLocation location : WindowLocation.values()) {
            switch (location) {
                case NEAR_RIGHT:
                case FAR_RIGHT:
                    boolean enable = windowSize.get(location);
                    if (enable && _centerLocation == null) {
                        _centerLocation = location;
                    }
                    _locations[location.ordinal()] = enable;
                    break;
                default:
                    _locations[location.ordinal()] = false;
            }
        }
    }

    /**
     * Left-hand mirror of the method above; it keeps NEAR_LEFT and FAR_LEFT and takes the first
     * enabled one as center.
     */
    public void copyEnabledLeftWindowLocations(WindowSize windowSize) {
        _centerLocation = null;
        for (WindowLocation location : WindowLocation.values()) {
            switch (location) {
                case NEAR_LEFT:
                case FAR_LEFT:
                    boolean enable = windowSize.get(location);
                    if (enable && _centerLocation == null) {
                        _centerLocation = location;
                    }
                    _locations[location.ordinal()] = enable;
                    break;
                default:
                    _locations[location.ordinal()] = false;
            }
        }
    }

    /**
     * With an IN_VIEW center the flags become the center column. With a side center, every flag
     * except the center's is cleared, and the center keeps its current value. Any other center
     * throws.
     */
    public void consumeVerticalSlice() {
        switch (_centerLocation) {
            case IN_VIEW:
                for (int i = 0; i < _locations.length; ++i) {
                    WindowLocation location = WindowLocation.values()[i];
                    switch (location) {
                        case IN_VIEW:
                        case NEAR_UP:
                        case NEAR_DOWN:
                        case FAR_UP:
                        case FAR_DOWN:
                            // Assigns true rather than keeping the old value, so up/down entries
                            // that were off are switched on.
                            _locations[i] = true;
                            break;
                        default:
                            _locations[i] = false;
                    }
                }
                break;
            case NEAR_LEFT:
            case FAR_LEFT:
            case NEAR_RIGHT:
            case FAR_RIGHT:
                int centerIndex = _centerLocation.ordinal();
                for (int i = 0; i < _locations.length; ++i) {
                    if (i != centerIndex) {
                        _locations[i] = false;
                    }
                }
                break;
            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    public void consumeCenterLocation() {
        for (int i = 0; i < _locations.length; ++i) {
            // Only the center's flag stays true; with a null center every flag becomes false.
            _locations[i] = WindowLocation.values()[i] == _centerLocation;
        }
    }

    /**
     * Needs dimensions of length two or more. For a side center it writes widthOfView twice, or -1
     * twice when the center flag is off, and clears all other flags.
     */
    public void unconsumeAroundVerticalSlice(int[] dimensions, int widthOfView, int minLocationX, int maxLocationX) {
        switch (_centerLocation) {
            case IN_VIEW:
                int diff;
                dimensions[0] = widthOfView;
                dimensions[1] = widthOfView;
                for (int i = 0; i < _locations.length; ++i) {
                    if (_locations[i]) {
                        WindowLocation location = WindowLocation.values()[i];
                        switch (location) {
                            case IN_VIEW:
                            case NEAR_UP:
                            case NEAR_DOWN:
                            case FAR_UP:
                            case FAR_DOWN:
                                // With widthOfView 100 and a distance of -50, diff is 50. The
                                // location is kept if minLocationX <= 50 <= maxLocationX, and
                                // dimensions[0] drops to 50.
                                diff = widthOfView + location.getDistanceFromInView();
                                _locations[i] = _locations[i] && diff >= minLocationX && diff <= maxLocationX;
                                if (_locations[i]) {
                                    // Both bounds start equal, so a diff below the lower bound
                                    // cannot also exceed the upper one, and the else-if misses
                                    // nothing.
                                    if (diff < dimensions[0]) {
                                        dimensions[0] = diff;
                                    } else if (diff > dimensions[1]) {
                                        dimensions[1] = diff;
                                    }
                                }
                                break;
                            default:
                                // Flags outside the column are cleared even if they were on.
                                _locations[i] = false;
                        }
                    }
                }
                break;
            case NEAR_LEFT:
            case FAR_LEFT:
            case NEAR_RIGHT:
            case FAR_RIGHT:
                int centerIndex = _centerLocation.ordinal();
                for (int i = 0; i < _locations.length; ++i) {
                    if (i == centerIndex) {
                        if (_locations[i]) {
                            dimensions[0] = widthOfView;
                            dimensions[1] = widthOfView;
                        } else {
                            // -1 in both slots tells the caller the side center itself is
                            // disabled.
                            dimensions[0] = -1;
                            dimensions[1] = -1;
                        }
                    } else {
                        _locations[i] = false;
                    }
                }
                break;
            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * Works for an IN_VIEW center and for the four side centers, and throws for any other. Offsets
     * are measured from the center's distance, so the center itself maps to exactly heightOfView.
     */
    public void unconsumeAroundHorizontalSlice(int[] dimensions, int heightOfView, int minLocationY, int maxLocationY) {
        switch (_centerLocation) {
            case IN_VIEW:
            case NEAR_LEFT:
            case FAR_LEFT:
            case NEAR_RIGHT:
            case FAR_RIGHT:
                int diff;
                dimensions[0] = heightOfView;
                dimensions[1] = heightOfView;
                for (int i = 0; i < _locations.length; ++i) {
                    if (_locations[i]) {
                        WindowLocation location = WindowLocation.values()[i];
                        switch (location) {
                            case IN_VIEW:
                            case NEAR_LEFT:
                            case FAR_LEFT:
                            case NEAR_RIGHT:
                            case FAR_RIGHT:
                                // With heightOfView 200, a location distance of 300 and a center
                                // distance of 100, diff is 400. The location stays only if 400
                                // lies within the given y range.
                                diff = heightOfView + location.getDistanceFromInView() - _centerLocation.getDistanceFromInView();
                                _locations[i] = _locations[i] && diff >= minLocationY && diff <= maxLocationY;
                                if (_locations[i]) {
                                    if (diff < dimensions[0]) {
                                        dimensions[0] = diff;
                                    } else if (diff > dimensions[1]) {
                                        dimensions[1] = diff;
                                    }
                                }
                                break;
                            default:
                                _locations[i] = false;
                        }
                    }
                }
                break;
            default:
                throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
        }
    }

    /**
     * Acts as a set difference: each flag that is on in the other instance is cleared here, and
     * flags that are off there are left unchanged.
     */
    public void disableFrom(WindowSize windowSize) {
        for (WindowLocation location : WindowLocation.values()) {
            if (windowSize.get(location)) {
                _locations[location.ordinal()] = false;
            }
        }
    }

    public boolean get(WindowLocation location) {
        return _locations[location.ordinal()];
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Lists each location and its flag in ordinal order, then the center.
        for (int i = 0; i < _locations.length; ++i) {
            builder.append(WindowLocation.values()[i]).append(":").append(_locations[i]).append(", ");
        }
        builder.append("center:").append(_centerLocation);
        return builder.toString();
    }
}
