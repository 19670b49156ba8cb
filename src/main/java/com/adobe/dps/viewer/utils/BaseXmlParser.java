package com.adobe.dps.viewer.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for simple XML parsing
 */
public class BaseXmlParser {
	// /
	// / Constants
	// /

	private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
	{
		// DateFormat.parse(String) calls this overload, so the suffix is normalized for
		// parseDateString as well.
		@Override
		public Date parse(String string, ParsePosition position)
		{
			// normalize the time zone suffix ("Z" or "+hh:mm") for SimpleDateFormat

			if (string.endsWith("Z")) {
				// For example, a trailing "Z" becomes "GMT", which the Z pattern letter accepts
				// when parsing.
				return super.parse(string.substring(0, string.length() - 1) + "GMT", position);
			}
			else {
				// Only a colon followed by exactly two final digits is removed, so "+05:30"
				// becomes "+0530".
				return super.parse(string.replaceFirst(":(?=[0-9]{2}$)", ""), position);
			}
		}
	};

	// /
	// / Static methods
	// /

	/**
	 * Create a parser
	 * @param stream XML file input stream
	 * @return parser
	 * @throws XmlPullParserException
	 */
	protected static XmlPullParser createParser(InputStream stream) throws XmlPullParserException {
		XmlPullParser parser = PullParserFactory.getInstance().buildParser();
		// With namespaces off, tag names are reported with any prefix as written.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding lets the parser detect the encoding itself.
		parser.setInput(stream, null);

		return parser;
	}

	/**
	 * Read text contained a tag
	 * @param parser XML parser
	 * @return text value node text
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Value containing the text of the node

		String value = null;

		// try reading the text

		if (parser.next() == XmlPullParser.TEXT) {
			value = parser.getText();
			// Moves onto the closing tag. If the element is empty, next() already returned END_TAG
			// and the value stays null.
			parser.nextTag();
		}
		return value;
	}

	/**
	 * Never return null strings for XML text
	 * @param parser XML parser
	 * @return Non null text contained in node
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Value containing the text of the node

		String value = readXmlText(parser);
		if (value == null) {
			value = "";
		}

		return value;
	}

	/**
	 * Skip the current XML tag
	 * @param parser XML parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Nesting level of tags

		int depth = 1;

		// advance nesting level for START_TAG and END_TAG

		while (depth != 0) {
			// Starts at depth 1, so the parser must be on a START_TAG. It returns positioned on
			// the matching END_TAG.
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	/**
	 * Parse date from date string
	 * @param dateString date string in format: yyyy-MM-dd'T'HH:mm:ss followed by a time zone
	 * @return date instance or null
	 * @throws ParseException
	 */
	public static Date parseDateString(String dateString) throws ParseException {
		// Null or empty input gives null rather than a ParseException.
		if (dateString == null || dateString.isEmpty()) { return null; }

		// SimpleDateFormat is not thread-safe, and this instance is shared by all callers.
		synchronized (_dateParser)
		{
			return _dateParser.parse(dateString);
		}
	}
}
