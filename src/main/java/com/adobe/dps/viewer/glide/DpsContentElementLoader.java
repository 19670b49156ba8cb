/*
 * Glide model loader that turns each DpsGlideUrl into a new DpsContentElementFetcher and ignores
 * the requested width and height. Its nested Factory has no state and builds a new loader each
 * time. DpsGlideModule registers that factory for DpsGlideUrl models.
 */
package com.adobe.dps.viewer.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 *
 * Simple {@link ModelLoader} implementation that returns new instances of {@link DpsContentElementFetcher} as it's
 * fetching behavior.  Used for Glide's ResourceLoader factory.
 *
 */
public class DpsContentElementLoader implements ModelLoader<DpsGlideUrl, InputStream> {
    @Override
    public DataFetcher<InputStream> getResourceFetcher(final DpsGlideUrl dpsGlideUrl, final int width, final int height) {
        // A new fetcher per request, because each fetcher holds the stream for one load and closes
        // it in cleanup.
        return new DpsContentElementFetcher(dpsGlideUrl);
    }



    /**
     * teardown does nothing, because neither the factory nor its loaders hold resources.
     */
    public static class Factory implements ModelLoaderFactory<DpsGlideUrl, InputStream> {

        @Override
        public ModelLoader<DpsGlideUrl, InputStream> build(final Context context, final GenericLoaderFactory factories) {
            return new DpsContentElementLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
