/*
 * Builds DpsDownloadRunnable objects for DpsDownloadManager through one injectable singleton.
 */
package com.adobe.dps.viewer.downloadmanager;

import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.utils.NameValuePair;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadRunnableFactory {

	@Inject
	public DpsDownloadRunnableFactory() {
	}
	
	public DpsDownloadRunnable createRunnable(DpsDownloadManager manager, URL url, File tempFile, File destinationFile, String md5sum, List<NameValuePair> additionalRequestProperties, Entity entity, Collection collection, boolean isFullPkg) {
		// Arguments pass straight through by position, so the manager's checksum, headers and
		// resume flag arrive as md5sum, additionalRequestProperties and isFullPkg.
		return new DpsDownloadRunnable(manager, url, tempFile, destinationFile, md5sum, additionalRequestProperties, entity, collection, isFullPkg);
	}
}
