/*
 * Glide Key that pairs an id string with a signature key. equals and hashCode cover both parts, so
 * it works as a map key. updateDiskCacheKey writes the id's UTF-8 bytes and then the signature
 * into the digest. The fetcher builds these with an empty signature to get the hashed names of
 * stored files.
 */
package com.adobe.dps.viewer.glide;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class DpsOriginalKey implements Key {
	private final String id;
	private final Key signature;

	public DpsOriginalKey(final String id, final Key signature) {
		this.id = id;
		this.signature = signature;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || DpsOriginalKey.class != o.getClass()) return false;

		final DpsOriginalKey that = (DpsOriginalKey) o;

		if (!id.equals(that.id)) return false;
		if (!signature.equals(that.signature)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = id.hashCode();
		result = 31 * result + signature.hashCode();
		return result;
	}

	@Override
	public void updateDiskCacheKey(final MessageDigest messageDigest) throws UnsupportedEncodingException {
		// Changing this order or the encoding would produce different digests, and stored file
		// names would no longer be found.
		messageDigest.update(id.getBytes("UTF-8"));
		signature.updateDiskCacheKey(messageDigest);
	}
}
