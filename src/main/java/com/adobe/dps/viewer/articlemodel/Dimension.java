/*
 * Serializable width-by-height pair of ints with value equality, a "WxH" text form such as
 * "640x480", and a custom stream format.
 */
package com.adobe.dps.viewer.articlemodel;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Dimension implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final Dimension NULL = new Dimension();

	public int width;
	public int height;

	public Dimension() {
		this(0, 0);
	}
	
	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	/**
	 * True only for 0x0, which is the value of NULL and of the no-argument constructor.
	 */
	public boolean isNull() {
		return width == 0 && height == 0;
	}
	
	/**
	 * Stricter than !isNull(): both 0x5 and -1x5 are non-null yet invalid.
	 */
	public boolean isValid() {
		return width > 0 && height > 0;
	}

	@Override
	public boolean equals(Object that) {
		if(that instanceof Dimension) {
			Dimension d = (Dimension) that;
			if(d == this) return true;
			return !(width != d.width || height != d.height);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Example: 3x4 gives 3*37+4 = 115.
		return width * 37 + height;
	}

	@SuppressLint("DefaultLocale")
	public String toString() {
		return String.format("%dx%d", width, height);
	}
	
	/**
	 * Writes serialVersionUID as a long ahead of the two ints, so readObject must read them back
	 * in this same order.
	 */
	private void writeObject(ObjectOutputStream o) throws IOException {
		o.writeLong(serialVersionUID);
        o.writeInt(width);
        o.writeInt(height);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Skips the leading long; its value is not checked.
		in.readLong();
		width = in.readInt();
		height = in.readInt();
	}
}
