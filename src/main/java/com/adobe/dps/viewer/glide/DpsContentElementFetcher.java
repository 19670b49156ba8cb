package com.adobe.dps.viewer.glide;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

/**
 *
 * Glide DataFetcher for loading ContentElements.
 *
 * Currently, this class attempts to use the on-disk store after re-constructing the identifiers used to store the
 * resources. If this fails, at the moments it simply falls back on an OkHttp DataFetcher.
 */
public class DpsContentElementFetcher implements DataFetcher<InputStream> {

	@Inject DpsSafeKeyGenerator _safeKeyGenerator;

	/**
	 * Set only on the network fallback. cleanup uses null to tell which source to release.
	 */
	private DpsOkHttpFetcher _okHttpFetcher = null;
	private final DpsGlideUrl _url;
	private FileInputStream _fileInputStream = null;

	public DpsContentElementFetcher(final DpsGlideUrl url) {
		_url = url;
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public InputStream loadData(final Priority priority) throws Exception {
		// Rebuilds the disk cache identifier so its hash can be used as the pinned file name.
		DpsOriginalKey originalKey = new DpsOriginalKey(_url.getCacheKey(), EmptySignature.obtain());
		String safeKey = _safeKeyGenerator.getSafeKey(originalKey);
		final Entity ce = _url.getContentElement();
		FilteredCollection parentCollection = _url.getParentCollection();
		// Without an explicit parent, an element that is itself a FilteredCollection is used as
		// its own pinned root.
		if (parentCollection == null) {
			parentCollection = (ce instanceof FilteredCollection) ? (FilteredCollection) ce : null;
		}
		if(parentCollection != null) {
			// Attempt to load downsampled thumbnail from pinned collection
			File pinnedFile = loadFromPinnedStorage(parentCollection, safeKey);
			// If the downsampled thumbnail is not found, attempt to load original size thumbnail from pinned collection
			if(pinnedFile == null && _url.getOriginalCacheKey() != null) {
				// The original-size lookup runs only when an original URL was supplied.
				DpsOriginalKey key = new DpsOriginalKey(_url.getOriginalCacheKey(), EmptySignature.obtain());
				pinnedFile = loadFromPinnedStorage(parentCollection, _safeKeyGenerator.getSafeKey(key));
			}

			if(pinnedFile != null) {
				DpsLog.v(DpsLogCategory.PINNING, "Thumbnail successfully loaded from pinned content");
				// Kept in a field so cleanup can close it.
				_fileInputStream = new FileInputStream(pinnedFile);
				return _fileInputStream;
			}
		}else{
			DpsLog.w(DpsLogCategory.PINNING, "No context information for pinned thumbnail load of %s", ce.getId());
		}

		// Used whenever no pinned file was found or no collection is known.
		_okHttpFetcher = new DpsOkHttpFetcher(_url);
		return _okHttpFetcher.loadData(priority);
	}

	@Override
	public void cleanup() {
		if(_fileInputStream != null) {
			try {
				_fileInputStream.close();
			} catch (IOException e) {
				// Nothing to do, not much can be done here
			}
			_fileInputStream = null;
		}
		if(_okHttpFetcher != null) {
			_okHttpFetcher.cleanup();
			_okHttpFetcher = null;
		}
	}

	@Override
	public String getId() {
		return _url.getCacheKey();
	}

	@Override
	public void cancel() {
	}


	/**
	 * Returns the file under the collection root only if it exists, otherwise null.
	 */
	private File loadFromPinnedStorage(final FilteredCollection parentCollection, final String fileName) {
		final File pinnedFile = new File(parentCollection.getRoot(), fileName);
		if(pinnedFile.exists()) {
			return pinnedFile;
		}
		return null;
	}
}
