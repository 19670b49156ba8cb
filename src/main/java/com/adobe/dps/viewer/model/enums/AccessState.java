/*
 * Parses access-level names case-insensitively and prints each constant back as its lowercase
 * name, so parse(x.toString()) returns x.
 */
package com.adobe.dps.viewer.model.enums;

public enum AccessState {
	FREE,
	METERED,
	PROTECTED;

	public static AccessState parse(String s) {
		if (s != null) {
			s = s.toLowerCase();

			if (s.equals("free")) {
				return FREE;
			} else if (s.equals("metered")) {
				return METERED;
			} else if (s.equals("protected")) {
				return PROTECTED;
			} else {
				// Unknown names, like a null input, give null rather than an exception.
				return null;
			}
		}

		return null;
	}

	@Override
	public String toString() {
		if (this == FREE) {
			return "free";
		} else if (this == METERED) {
			return "metered";
		} else if (this == PROTECTED) {
			return "protected";
		} else {
			return null;
		}
	}
}
