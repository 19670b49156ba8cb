/*
 * Reads the bundled application_settings raw resource into a flat map. The nested parser walks the
 * root's children, skips every child except Android, and descends recursively into Android. Each
 * element with text becomes an entry keyed by its slash-joined path below Android, such as
 * Marketplace/GooglePlay. Rendition and PublicationIdChoice elements instead add to list values
 * built from their attributes.
 */
package com.adobe.dps.viewer.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.BaseXmlParser;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads the local application settings from the application-settings.xml file and returns them as a map.
 * 
 */
@Singleton
class LocalSettingsReader {

	private Context _context;

	@Inject
	public LocalSettingsReader(Context context) {
		_context = context;
	}

	/**
	 * Returns a map containing all local settings read from the Android section of the settings file.
	 * 
	 * @return Map of setting keys to string values or collections.
	 */
	public Map<String, Object> getSettings() {
		// The map is filled in place, so entries parsed before a failure stay in it; a missing or
		// malformed file gives a partial or empty map rather than an exception.
		Map<String, Object> settings = new HashMap<String, Object>();

		try {
			AppSettingsXmlParser.parseAppSettingsXml(
					_context.getResources().openRawResource(R.raw.application_settings), settings);
		} catch (Resources.NotFoundException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, e, "Failed to find the application-settings.xml file");
		} catch (XmlPullParserException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, e, "Failed to parse the application-settings.xml file");
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, e, "Failed to parse the application-settings.xml file");
		}

		return settings;
	}

	/**
	 * Parses the application-settings.xml file.
	 */
	private static class AppSettingsXmlParser extends BaseXmlParser {
		public static void parseAppSettingsXml(InputStream inputStream, Map<String, Object> settings)
				throws XmlPullParserException, IOException {
			XmlPullParser parser = createParser(inputStream);

			// Moves to the root start tag; a root named Settings is neither processed nor skipped,
			// so the loop moves on into its children.
			parser.nextTag();
			try {
				int eventType = parser.getEventType();
				// Ends at the first end tag seen at this level; processAndroidTag returns on
				// Android's own end tag, and the next call steps past it.
				while (eventType != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String name = parser.getName();
						if (!"Settings".equals(name)) {
							if ("Android".equals(name)) {
								processAndroidTag(parser, settings);
							} else {
								skipTag(parser);
							}
						}
					}
					eventType = parser.next();
				}
			} finally {
				// Close failures are ignored so they cannot replace an exception already thrown by
				// the parse.
				if (null != inputStream) {
					try {
						inputStream.close();
					} catch (Exception ex) {
					}
				}
			}
		}

		private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings)
				throws XmlPullParserException, IOException {
			parser.next(); // Move into the Android sub element.
			// An empty starting context gives direct children of Android keys with no prefix, e.g.
			// <Foo>bar</Foo> becomes Foo=bar.
			String context = "";
			processSubTag(parser, settings, context);
		}

		private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String context)
				throws XmlPullParserException, IOException {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String tagName = parser.getName();
					// startsWith is used because the context ends with a slash, e.g.
					// SupportedRenditions/ inside that element.
					if (context.startsWith("SupportedRenditions") && tagName.equals("Rendition")) {
						processRenditionTag(parser, settings);
					} else if (context.startsWith("Backdoor/PublicationIdChoices") && tagName.equals("PublicationIdChoice")) {
						processPairChoiceTag(parser, settings, "Backdoor/PublicationIdChoices");
					}

					String text = readXmlTextNoFail(parser).trim();

					// For Marketplace we need to store name of the Marketplace
					if (context.startsWith("Marketplace")
							&& (tagName.equals("GooglePlay") || tagName.equals("Amazon") || tagName.equals("Samsung"))) {
						// Only the tag name is stored, so if several marketplace tags appear, the
						// last one wins.
						settings.put("Marketplace", tagName);
					}
					if (!Strings.isNullOrEmpty(text)) {
						settings.put(context.concat(tagName), text);
					} else {
						// An element without text is treated as a container:
						// <Backdoor><PublicationIdChoices> gives the context
						// Backdoor/PublicationIdChoices/ for the choices inside it.
						processSubTag(parser, settings, context.concat(tagName + "/"));
					}
				}
				eventType = parser.next();
			}
		}

		@SuppressWarnings("unchecked")
		private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
			String shortEdge = parser.getAttributeValue(null, "ShortEdge");
			String longEdge = parser.getAttributeValue(null, "LongEdge");
			if (shortEdge == null || longEdge == null) {
				return;
			}

			// tryParse returns null for non-numeric or out-of-range text, so a rendition with bad
			// attributes is dropped without throwing.
			Integer shortEdgeInt = Ints.tryParse(shortEdge);
			Integer longEdgeInt = Ints.tryParse(longEdge);
			if (shortEdgeInt == null || longEdgeInt == null) {
				return;
			}

			Collection<Dimension> renditions = (Collection<Dimension>) settings.get("SupportedRenditions");
			if (renditions == null) {
				renditions = new ArrayList<Dimension>();
				settings.put("SupportedRenditions", renditions);
			}

			try {
				// The long edge goes first: ShortEdge=768 and LongEdge=1024 give Dimension(1024,
				// 768). A Dimension that rejects its values is logged and left out.
				renditions.add(new Dimension(longEdgeInt, shortEdgeInt));
			} catch (IllegalArgumentException e) {
				DpsLog.e(DpsLogCategory.SETTINGS, e);
			}
		}

		@SuppressWarnings("unchecked")
		private static void processPairChoiceTag(XmlPullParser parser, Map<String, Object> settings, String context) {
			String name = parser.getAttributeValue(null, "Name");
			String value = parser.getAttributeValue(null, "Value");
			if (name == null || value == null) {
				return;
			}

			// Choices are collected under the context key passed in, which has no trailing slash,
			// so every PublicationIdChoice lands in one list in document order.
			Collection<Pair<String, String>> choices = (Collection<Pair<String, String>>) settings.get(context);
			if (choices == null) {
				choices = new ArrayList<Pair<String, String>>();
				settings.put(context, choices);
			}

			try {
				choices.add(new Pair<String, String>(name, value));
			} catch (IllegalArgumentException e) {
				DpsLog.e(DpsLogCategory.SETTINGS, e);
			}
		}
	}
}
