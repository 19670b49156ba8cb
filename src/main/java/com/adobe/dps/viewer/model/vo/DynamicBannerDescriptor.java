/*
 * Dynamic banner type that adds no fields beyond the root File and trust flag it inherits.
 */
package com.adobe.dps.viewer.model.vo;

public class DynamicBannerDescriptor extends DynamicContentDescriptor {
}
