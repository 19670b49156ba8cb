/*
 * Injectable singleton built from a Context and a PreferencesService; its constructor creates a
 * String-keyed map and a View-keyed map of PeekabooInfo as local variables.
 */
package com.adobe.dps.viewer.placeholder.peekaboo;

import android.content.Context;
import android.view.View;

import com.adobe.dps.viewer.utils.PreferencesService;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PeekabooManager{

	@Inject
	public PeekabooManager(Context context, PreferencesService preferencesService) {

		final Map<String, PeekabooInfo>  _controllerInfo= new HashMap<String, PeekabooInfo>();
		final Map<View, PeekabooInfo> _viewMap = new HashMap<View, PeekabooInfo>();
	}

}
