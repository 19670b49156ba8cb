package com.adobe.dps.viewer.articlemodel.parser;

import com.adobe.dps.viewer.utils.Version;

/**
 * Constants used to aid in parsing the article descriptor
 */
final class ArticleXmlParserConstants
{
	/**
	 * The default viewer version to assume the article is targeted to.
	 */
	static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
