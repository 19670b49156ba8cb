/*
 * Maps an integer key to a link string for each down-sampled variant; the map starts as null.
 */
package com.adobe.dps.viewer.model.vo;

import java.util.Map;

public class DownSamplesLinkDescriptor {
    public Map<Integer, String> downSamples = null;
}
