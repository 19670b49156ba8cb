/*
 * Checked exception for article parse failures; each constructor writes the message or cause to
 * the content-processing error log as soon as the exception is built.
 */
package com.adobe.dps.viewer.articlemodel.parser;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

public class ArticleReaderException extends Exception
{
	private static final long serialVersionUID = -857706129862830410L;

	public ArticleReaderException(String message)
	{
		super(message);
		DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, message);
	}

	public ArticleReaderException(Throwable e)
	{
		super(e);
		DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e);
	}
}
