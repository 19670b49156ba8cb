/*
 * Describes one link by href and name, with optional down-sampled variants and extra values in a
 * free-form map.
 */
package com.adobe.dps.viewer.model.vo;

import java.util.Map;

public class LinkDescriptor {
	public String href = null;
	public String name = null;
	public DownSamplesLinkDescriptor downSamplesDescriptor = null;
	public Map<String, Object> otherData = null;
}
