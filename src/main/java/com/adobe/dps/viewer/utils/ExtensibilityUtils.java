package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicContent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExtensibilityUtils {
	@Inject PreferencesService _preferencesService;

	@Inject
	public ExtensibilityUtils() {
	}
	
	/**
	 * Reads the preferences to determine if extensibility is enabled or not,
	 * falling back to whether the element is trusted dynamic content
	 * @return True if extensibility should be enabled for this
	 */
    public boolean isExtensibilityEnabled(final ContentElement contentElement) {
    	// An explicit preference, true or false, always wins.
    	Boolean prefExtensibilty = _preferencesService.getBoolean("EnableExtensibility");
    	boolean extensibilityEnabled = false;
    	
    	if (prefExtensibilty != null) {
    		extensibilityEnabled = prefExtensibilty.booleanValue();
    	} else {
    		// Only when the preference is unset does the element's trust flag decide.
    		// Non-DynamicContent elements default to false.
    		extensibilityEnabled = contentElement instanceof DynamicContent ? ((DynamicContent)contentElement).isTrusted() : false;
    	}
    	
		// Dereferences contentElement on every path, so it must not be null.
		DpsLog.v(DpsLogCategory.PLUGIN, "%s isExtensibilityEnabled=%b", contentElement.getEntityId(), extensibilityEnabled);
    	
    	return extensibilityEnabled;
    }
}
