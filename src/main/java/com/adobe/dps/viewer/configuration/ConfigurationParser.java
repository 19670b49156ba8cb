package com.adobe.dps.viewer.configuration;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses Configuration XML into memory.
 */
@Singleton
class ConfigurationParser extends BaseXmlParser {

	/**
	 * Constructor for Dagger.
	 */
	@Inject
	public ConfigurationParser() {
	}

	/**
	 * Parses the viewer role endpoints from a configuration XML stream.
	 * 
	 * @param inputStream
	 *            Input stream.
	 * @return Map of endpoints keyed by name.
	 * @throws IOException
	 *             On error reading or parsing the input stream.
	 */
	public Map<String, String> parseViewerRoles(InputStream inputStream) throws IOException {
		Map<String, String> roles = new HashMap<String, String>();
		try {
			XmlPullParser parser = createParser(inputStream);

			// Moves past the XML prolog and whitespace to the first start tag. The document root
			// must be <result>; any other root fails require() and reaches the caller as an
			// IOException.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "result");

			// Walks only the direct children of <result>. It stops at the first end tag at this
			// level, so each child handler must consume its element up to that element's end tag.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String tagName = parser.getName();
				if (tagName.equals("apis")) {
					skipTag(parser);
				} else if (tagName.equals("endpoints")) {
					// Several <endpoints> blocks merge into one map. A name repeated in a later
					// block overwrites the earlier value.
					roles.putAll(parseEndpoints(parser));
				} else {
					DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
					skipTag(parser);
				}
			}
			return roles;
		} catch (XmlPullParserException e) {
			// Parse errors are wrapped so callers handle a single exception type.
			throw new IOException(e);
		}
	}

	/**
	 * Parses all endpoints from the XML file.
	 * 
	 * @param parser
	 *            XML Parser.
	 * @return Map of endpoints keyed by name.
	 * @throws XmlPullParserException
	 *             On error parsing the XML file.
	 * @throws IOException
	 *             On error parsing the XML file.
	 */
	private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
		Map<String, String> endpoints = new HashMap<String, String>();

		parser.require(XmlPullParser.START_TAG, null, "endpoints");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// Each child element name becomes a key and its text the value; <foo>bar</foo> gives
			// "foo" -> "bar". A repeated name keeps the last value.
			endpoints.put(parser.getName(), readXmlTextNoFail(parser));
		}

		return endpoints;
	}
}
