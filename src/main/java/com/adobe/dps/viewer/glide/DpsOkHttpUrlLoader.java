/*
 * Plugs the viewer's downloader into Glide for GlideUrl models, returning an input stream. The
 * Factory builds the loader, and the loader makes one fetcher per request.
 */
package com.adobe.dps.viewer.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 * {@link ModelLoader} that loads {@link GlideUrl}s through the viewer's OkHttp client, by way of a
 * new {@link DpsOkHttpFetcher} per request.
 */
public class DpsOkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    @Override
    public DataFetcher<InputStream> getResourceFetcher(final GlideUrl model, final int width, final int height) {
        // Width and height are ignored: every request gets a new fetcher for the URL.
        return new DpsOkHttpFetcher(model);
    }

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

        @Override
        public ModelLoader<GlideUrl, InputStream> build(final Context context, final GenericLoaderFactory factories) {
            // The loader holds no state, so teardown has nothing to release.
            return new DpsOkHttpUrlLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
