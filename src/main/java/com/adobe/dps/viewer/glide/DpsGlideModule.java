/*
 * Glide setup for the viewer. applyOptions sets the default decode format and a disk cache created
 * on first use. registerComponents routes plain GlideUrl models through the OkHttp loader and
 * DpsGlideUrl models through the content element loader.
 */
package com.adobe.dps.viewer.glide;

import android.content.Context;

import com.adobe.dps.viewer.MainApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.File;
import java.io.InputStream;

/**
 *
 * Glide configuration class for DPS Viewer.
 *
 */
public class DpsGlideModule implements GlideModule {
	@Override
	public void applyOptions(final Context context, final GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.DEFAULT);
		builder.setDiskCache(
				new DiskCache.Factory() {
					@Override
					public DiskCache build() {
						// getExternalCacheDir returns null when external storage is unavailable,
						// so the internal cache directory is used instead.
						File cacheLocation = MainApplication.getAppContext().getExternalCacheDir();
						if(cacheLocation == null) {
							cacheLocation = MainApplication.getAppContext().getCacheDir();
						}
						final File cacheDir = new File(cacheLocation, "DpsDiskCache");
						// The result of mkdirs is ignored, and a directory that already exists is
						// fine.
						cacheDir.mkdirs();
						// 1024 * 1024 * 250 = 262,144,000 bytes, or 250 MiB.
						return DpsDiskLruCacheWrapper.get(cacheDir, 1024 * 1024 * 250);
					}
				});
	}

	@Override
	public void registerComponents(final Context context, final Glide glide) {
		// Register OkHttp for default GlideUrl
		glide.register(GlideUrl.class, InputStream.class, new DpsOkHttpUrlLoader.Factory());
		glide.register(DpsGlideUrl.class, InputStream.class, new DpsContentElementLoader.Factory());
	}
}
