/*
 * Instance wrappers around two view operations, made injectable as a singleton. Callers receive
 * them through Dagger instead of calling ViewCompat or ViewGroup directly.
 */
package com.adobe.dps.viewer.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton @SuppressWarnings({ "WeakerAccess", "unused" })
public class ViewUtils {
	@Inject
	public ViewUtils() {
	}

	public boolean isAttachedToWindow(View view) {
		return ViewCompat.isAttachedToWindow(view);
	}

	public void addView(ViewGroup parent, View child) {
		parent.addView(child);
	}
}
