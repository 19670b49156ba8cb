/*
 * Singleton factory creating StorageLocation instances, which inject their own fields on
 * construction.
 */
package com.adobe.dps.viewer.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {

	@Inject
	public StorageLocationFactory() {
	}

	StorageLocation createStorageLocation(File location) {
		try {
			StorageLocation l = new StorageLocation(location);
			return l;
		} catch (IOException e) {
			// An IOException from writing the .volumeid or .nomedia file becomes a null result.
			return null;
		}
	}

	StorageLocation createStorageLocation(String vid, long bytes) {
		StorageLocation l = new StorageLocation(vid, bytes);
		return l;
	}
}
