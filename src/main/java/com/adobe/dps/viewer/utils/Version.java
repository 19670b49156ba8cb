/*
 * A three-part version number, major.minor.revision, that parses, prints, compares and serializes
 * itself. fromString parses leniently, and toString always prints all three parts. Ordering
 * compares major, then minor, then revision, matching the fields equals and hashCode use. Custom
 * serialization writes a format marker followed by the three ints.
 */
package com.adobe.dps.viewer.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

public class Version implements Comparable<Version>, Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Splits on a literal dot; the backslash keeps the regex from matching any character.
	 */
	private static final Pattern _versionParsePattern = Pattern.compile("\\.");
	private int _major;
	private int _minor;
	private int _revision;

	public Version() {
		this(0, 0, 0);
	}

	public Version(int major, int minor) {
		this(major, minor, 0);
	}

	public Version(int major, int minor, int revision) {
		_major = major;
		_minor = minor;
		_revision = revision;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Version)) {
			return false;
		}

		Version v = (Version) obj;
		if (v == this) {
			return true;
		}

		return !(_major != v._major || _minor != v._minor || _revision != v._revision);
	}

	@Override
	public int hashCode() {
		int hashCodeSeed = 37;
		// Example: 1.2.3 gives (1*37+2)*37+3 = 1446.
		return ((_major * hashCodeSeed + _minor) * hashCodeSeed + _revision);
	}

	@SuppressLint("DefaultLocale") @Override
	public String toString() {
		return String.format("%d.%d.%d", _major, _minor, _revision);
	}

	/**
	 * Missing parts stay 0: "4" gives 4.0.0, and parts after the third are ignored. Parsing stops
	 * at the first non-number, so "2.x.5" gives 2.0.0 and "" gives 0.0.0. A null string throws
	 * from split.
	 */
	public static Version fromString(String versionStr) {
		Version ret = new Version();
		String[] parts = _versionParsePattern.split(versionStr);
		try {
			if (parts.length > 0) {
				ret._major = Integer.parseInt(parts[0]);

				if (parts.length > 1) {
					ret._minor = Integer.parseInt(parts[1]);

					if (parts.length > 2) {
						ret._revision = Integer.parseInt(parts[2]);
					}
				}
			}
		} catch (NumberFormatException e) {
			// keep the parts parsed so far
		}

		return ret;
	}

	@Override
	public int compareTo(Version other) {
		if (_major != other._major) {
			// Only the sign is meaningful; for example, comparing 3.x with 1.x returns 2.
			return _major - other._major;
		}

		if (_minor != other._minor) {
			return _minor - other._minor;
		}

		return _revision - other._revision;
	}

	// region Serialization
	private void writeObject(ObjectOutputStream out) throws IOException {
		// A leading format marker is written ahead of the fields, and readObject must consume it
		// first.
		long serialVersion = 1;
		out.writeLong(serialVersion);
		out.writeInt(_major);
		out.writeInt(_minor);
		out.writeInt(_revision);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readLong(); // skip the stored format version
		// Read order must mirror writeObject: marker, major, minor, revision.
		_major = in.readInt();
		_minor = in.readInt();
		_revision = in.readInt();
	}

	// endregion
}
