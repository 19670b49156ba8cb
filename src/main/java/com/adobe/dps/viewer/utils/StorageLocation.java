/*
 * Wraps a storage directory or a file-less placeholder with a volume id and size figures. The file
 * constructor creates the directory, then for any directory other than the app's external files
 * dir reads or writes a .volumeid file and ensures a .nomedia file; the app's own dir gets the
 * fixed id "internal". Sizes come from the file system when a file exists, and identity is the
 * pair of file and volume id.
 */
package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * This class represents an available storage location that can be used for e.g
 * downloading.
 * 
 */
public class StorageLocation {

	private final File _file;
	private final boolean _isInternal;

	@Inject
	StorageUtils _storageUtils;
	@Inject
	FileUtils _fileUtils;

	private String _volumeId = null;
	private Long _totalBytes = null;

	StorageLocation(File location) throws IOException {
		// Field injection must come first, because _fileUtils is used below; it runs even when
		// location is null.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		if (location == null) {
			throw new NullPointerException("file must not be null");
		}

		_file = location;
		_isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

		_fileUtils.ensureDirExists(_file, FileUtils.DirectoryLocation.DATA);

		if (!_isInternal) {
			final File id = _fileUtils.createFile(_file, ".volumeid");

			// A missing file, a null first line or a read error all fall through to generating a
			// fresh id.
			boolean validates = id.exists();
			if (validates) {
				try {
					String v = _fileUtils.readFirstLine(id, Charsets.UTF_8);
					if (v != null) {
						_volumeId = v;
					} else {
						validates = false;
					}
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
					validates = false;
				}
			}
			if (!validates) {
				// Generate a new uuid
				String uid = UUID.randomUUID().toString();

				try {
					_fileUtils.write(uid.getBytes(Charsets.UTF_8), id);
					_volumeId = uid;
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
					// Rethrown so the caller gets no location whose volume id could not be
					// persisted.
					throw e;
				}
			}

			File nomedia = _fileUtils.createFile(_file, ".nomedia");
			if (!nomedia.exists()) {
				try {
					_fileUtils.touch(nomedia);
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
					throw e;
				}
			}
		} else {
			_volumeId = "internal";
		}
	}

	/**
	 * Creates a location without a backing file.
	 * 
	 * @param vid
	 *            Volume id
	 * @param bytes
	 *            Total bytes
	 */
	StorageLocation(String vid, long bytes) {
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_volumeId = vid;
		_totalBytes = bytes;
		_isInternal = false;
		_file = null;
	}

	public boolean canWrite() {
		return _fileUtils.canWriteCompat(_file);
	}

	public String getVolumeId() {
		return _volumeId;
	}

	public long getTotalBytes() {
		if (_totalBytes == null) {
			// Computed once from the file system and cached; a file-less location already holds
			// the byte count passed to its constructor.
			_totalBytes = _file == null ? 0 : _file.getTotalSpace();
		}
		return _totalBytes.longValue();
	}

	public long getFreeBytes() {
		return _file == null ? 0 : _file.getUsableSpace();
	}

	public boolean isInternal() {
		return _isInternal;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(_file, _volumeId);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof StorageLocation) {
			StorageLocation other = (StorageLocation) obj;
			// Two file-less locations are equal when their volume ids match, since both files are
			// null.
			return Objects.equal(_file, other._file) &&
					Objects.equal(_volumeId, other._volumeId);
		}
		return false;
	}

	@Override
	public String toString() {
		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		helper.add("file", _file);
		helper.add("volumedId", _volumeId);
		return helper.toString();
	}
}
