/*
 * Holds the parsed article preview state: whether previews are on, the current period, when the
 * next one starts, and the remaining and consumed preview ids.
 */
package com.adobe.dps.viewer.entitlement;

import java.util.HashSet;
import java.util.Set;

/**
 * @hide
 */
@SuppressWarnings("serial")
public class ArticlePreviewResponse extends EntitlementResponse
{
    public boolean enabled = false;
    public String period = null;
    public long nextPeriodStart = 0;
    public int remainingPreviews = 0;
    /**
     * A set, so recording the same id twice leaves one entry.
     */
    public Set<String> consumedPreviews = new HashSet<String>();
    public int threshold;
}
