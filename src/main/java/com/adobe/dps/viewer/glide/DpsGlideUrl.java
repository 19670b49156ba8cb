/*
 * GlideUrl whose address is the downsampled image URL. It also carries the content element, an
 * optional parent collection and an optional original-size URL. The fetcher uses these to look for
 * pinned files under the downsampled cache key first, then under the original cache key.
 */
package com.adobe.dps.viewer.glide;

import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.bumptech.glide.load.model.GlideUrl;

/**
 *
 * Implementation of {@link GlideUrl} for use in loading {@link ContentElement} instances.
 *
 */
public class DpsGlideUrl extends GlideUrl {
    private final ContentElement _contentElement;
    private final FilteredCollection _parentCollection;
    private final String _downSampledUrl;
    private final String _originalUrl;

    public DpsGlideUrl(final ContentElement ce, final FilteredCollection parentCollection, final String downsampledUrl, final String originalUrl) {
        // The downsampled URL is the base GlideUrl, so getCacheKey refers to it.
        super(downsampledUrl);
        _contentElement = ce;
        _parentCollection = parentCollection;
        _originalUrl = originalUrl;
        _downSampledUrl = downsampledUrl;
    }

    public ContentElement getContentElement() {
        return _contentElement;
    }

    public FilteredCollection getParentCollection() {
        return _parentCollection;
    }

    /**
     * The original cache key is derived through a temporary GlideUrl, the same way as the
     * downsampled key. null means there is no original URL, and the fetcher then skips the second
     * lookup.
     */
    public String getOriginalCacheKey() {
        if(_originalUrl != null) {
            GlideUrl originalUrl = new GlideUrl(_originalUrl);
            return originalUrl.getCacheKey();
        }
        return null;
    }

    @Override
    public String toStringUrl() {
        return _downSampledUrl;
    }
}
