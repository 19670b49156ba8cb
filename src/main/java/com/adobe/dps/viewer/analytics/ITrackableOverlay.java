package com.adobe.dps.viewer.analytics;

/**
 * Marker interface for trackable overlays.
 */
public interface ITrackableOverlay {
}
