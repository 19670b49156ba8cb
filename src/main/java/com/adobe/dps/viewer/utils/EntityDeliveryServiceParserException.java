/*
 * Checked exception for parsing failures that logs its message or cause under the PARSING category
 * when it is constructed. Every instance is therefore logged once at creation, even if it is never
 * thrown.
 */
package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

/**
 * This class represents an exception that was thrown by the EntityDeliveryServiceParser
 *
 */
public class EntityDeliveryServiceParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public EntityDeliveryServiceParserException(String detailMessage) {
		super(detailMessage);
		DpsLog.e(DpsLogCategory.PARSING, detailMessage);
	}

	public EntityDeliveryServiceParserException(Throwable throwable) {
		super(throwable);
		DpsLog.e(DpsLogCategory.PARSING, throwable);
	}

}
