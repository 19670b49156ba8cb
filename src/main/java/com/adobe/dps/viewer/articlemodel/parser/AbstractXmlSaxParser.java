package com.adobe.dps.viewer.articlemodel.parser;

import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import com.adobe.dps.viewer.utils.UriUtils;
import com.adobe.dps.viewer.utils.Version;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Package-level shared utility methods and base handler for the SAX parsers used in the article package
 */
abstract class AbstractXmlSaxParser
{
	/**
	 * Convenience macro to close a stream and squelch any exceptions generated
	 * @param stream
	 * 	Stream to close
	 */
	static void close(InputStream stream)
	{
		// A null stream is accepted so callers can close from a finally block without checking.
		// Any exception from close, runtime ones included, is swallowed.
		if (null != stream)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Base class for all of our SAX parser handlers.
	 * Accumulates character data in a reusable CharBuffer rather than allocating a new string for each chunk, and tracks skipped
	 * (unhandled) subtrees so that subclasses only see elements they handle.
	 */
	protected abstract static class BaseHandler extends DefaultHandler
	{
		/**
		 * Tells us our current level of skipping -- how many unknown/unimplemented tags under the current well-known parent tag we have skipped over
		 */
		protected int _skippedTagDepth = 0;
		/**
		 * Accumulate character data -- a single object is kept and cleared whenever a tag starts
		 */
		protected CharBuffer _charData;

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
		 */
		@Override
		public void startDocument()
		{
			// Each document gets a new buffer here, so a handler can parse again after endDocument
			// has dropped the old one.
			_charData = new CharBuffer();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri, final String localName, String name, final Attributes atts) throws SAXException
		{
			// Inside a skipped subtree only nesting is counted. The buffer is not cleared and
			// onBeginElement is not called.
			if (_skippedTagDepth > 0)
			{
				_skippedTagDepth++;
			}
			else
			{
				// Clearing on every handled start tag means onEndElement gets only the text after
				// the latest handled start. For example, <a>x<b/>y</a> gives "" to b and "y" to a.
				_charData.clear();
				onBeginElement(localName, atts);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(final char[] ch, final int start, final int length)
		{
			// Text inside a skipped subtree is never accumulated.
			if (length <= 0 || _skippedTagDepth > 0)
			{
				return;
			}
			/*
			 * Filter out whitespace -- but note we by definition skip any parse when we are in a "should be ignored" tag
			 */
			int end = start + length;
			// A chunk made only of whitespace is dropped. Otherwise the whole chunk is appended
			// unchanged, so "\n 7\n" keeps its surrounding whitespace.
			for (int i = start; i < end; i++)
			{
				switch (ch[i])
				{
					case '\t':
					case '\n':
					case '\r':
					case ' ':
						continue;
				}
				// Not all whitespace -- append the whole chunk and stop scanning
				_charData.append(ch, start, length);
				break;
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(final String uri, final String localName, final String name) throws SAXException
		{
			// The skipped element's own end tag takes the depth from 1 to 0, so it is not
			// dispatched either. This matches the start tag that called skipTag.
			if (_skippedTagDepth > 0)
			{
				_skippedTagDepth--;
			}
			else
			{
				// toString copies the characters, so the string stays valid after the next start
				// tag clears the buffer.
				onEndElement(localName, _charData.toString());
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
		 */
		@Override
		public void endDocument()
		{
			// The buffer is dropped at document end. A later parse gets a new one in
			// startDocument.
			_charData.clear();
			_charData = null;
		}

		/**
		 * Called when the start tag of an element is parsed and to be interpreted.
		 * <p>
		 * This event is not generated for elements inside a skipped subtree.
		 * <p>
		 * 
		 * @param localName
		 *            the local name of the *opening* XML element that is being opened
		 * @param atts
		 *            attributes associated with the element being opened
		 * 
		 * @throws SAXException
		 */
		protected abstract void onBeginElement(String localName, Attributes atts) throws SAXException;

		/**
		 * Called when the end tag of an element is parsed and must be interpreted.
		 * <p>
		 * 
		 * @param localName
		 *            the name of the XML element whose closing tag is being seen
		 * @param charData
		 *            character data accumulated since the last start of element tag.
		 * 
		 * @throws SAXException
		 */
		protected abstract void onEndElement(String localName, CharSequence charData) throws SAXException;

		/**
		 * Use to skip over an XML element tree that we are not currently handling
		 * <p>
		 * 
		 * @param tagName
		 */
		protected void skipTag(String tagName)
		{
			/*
			 * Unknown/unimplemented tag we don't handle. Recursively skip over it by incrementing the skip-tag counter
			 */
			_skippedTagDepth++;
		}

		/**
		 * Convenience method to safely parse an attribute value holding a version as a string, e.g. "1.0"
		 * 
		 * @param value
		 *            version string to parse into a Version object.
		 * @param defaultVal
		 *            value to return if "value" is null
		 * @return version object
		 */
		protected static Version safeParseVersion(String value, Version defaultVal)
		{
			// Only null falls back to the default. Any other value goes to Version.fromString.
			Version version = defaultVal;
			/*
			 * Attribute is set to an explicit version
			 */
			if (value != null)
			{
				version = Version.fromString(value);
			}
			return version;
		}

		/**
		 * Convenience method to convert string to boolean value, defaulting to 'false' if string isn't holding the text 'true'
		 * 
		 * @param chars
		 *            string to convert to a boolean
		 * @return value represented by "chars" or FALSE by default if unrecognized or <code>null</code>
		 */
		protected static boolean convertToBoolean(CharSequence chars)
		{
			return convertToBoolean(chars, false);
		}

		/**
		 * Convenience method to convert string to boolean value
		 * 
		 * @param chars
		 *            string to convert
		 * @param defaultValue
		 *            the value to return if the char sequence is null
		 * @return true if "chars" is the text 'true', false otherwise, or defaultValue if the sequence is null.
		 */
		protected static boolean convertToBoolean(CharSequence chars, boolean defaultValue)
		{
			if (null == chars)
			{
				return defaultValue;
			}

			// This is an exact, case-sensitive match: "TRUE", " true" and "" all give false. Only
			// null yields the default.
			return "true".contentEquals(chars);
		}

		/**
		 * Convenience method to convert a char sequence to an integer value, defaulting to zero if the sequence is null.
		 * <p>
		 * Parsing stops at the first non-digit character.
		 * <p>
		 * 
		 * @param numberSpecification
		 *            specification of number
		 * @return integer value represented in the supplied char sequence
		 * @throws NumberFormatException
		 *             if the sequence is empty.
		 */
		protected static int convertToInt(CharSequence numberSpecification)
		{
			// A missing value gives 0, but an empty string throws NumberFormatException.
			return convertToInt(numberSpecification, 0);
		}

		/**
		 * Convenience method to convert a char sequence to an integer value, defaulting to the provided default if it is null.
		 * <p>
		 * Parsing stops at the first non-digit character.
		 * <p>
		 * 
		 * @param numberSpecification
		 *            char sequence to convert
		 * @param defaultValue
		 *            The value to return if the char sequence is null
		 * @return integer value represented by "numberSpecification" or provided default if null.
		 * @throws NumberFormatException
		 *             if the sequence is empty.
		 */
		protected static int convertToInt(CharSequence numberSpecification, int defaultValue)
		{
			if (null == numberSpecification)
			{
				return defaultValue;
			}

			// Examples: "42px" gives 42, "-7" gives -7, "-" gives 0 and "x5" gives 0. An empty
			// sequence throws.
			int result = 0;
			int len = numberSpecification.length();

			/*
			 * An empty string is not a valid integer
			 */
			if (len <= 0)
			{
				throw new NumberFormatException("Bad integer");
			}

			int start = 0;
			boolean negative = false;
			char firstChar = numberSpecification.charAt(0);
			if (firstChar == '-')
			{
				start = 1;
				negative = true;
			}
			// Only a leading minus is recognised, so "+5" gives 0.
			for (; start < len; start++)
			{
				int c = numberSpecification.charAt(start);
				if (c < '0' || c > '9')
				{
					break;
				}
				c -= '0';
				result = result * 10 + c;
			}

			return negative ? -result : result;
		}

		/**
		 * Use to convert a relative URI string into a Uri object resolved against the parent article root folder URI
		 * 
		 * @param baseUri
		 *            base URI to resolve "assetPath" against
		 * @param assetPath
		 *            the relative or absolute asset path, as extracted from the a href attribute
		 * @return Uri resolved to absolute as required
		 */
		protected static Uri resolveAssetUri(Uri baseUri, String assetPath)
		{
			return UriUtils.resolveUri(baseUri, assetPath);
		}

		/**
		 * Use to parse the standard rectangle attributes
		 * 
		 * @param atts
		 *            attributes object
		 * @return a new rectangle object built from the x, y, width and height attributes
		 */
		protected static Rect parseRectangleAttributes(Attributes atts)
		{
			// A missing attribute counts as 0. An empty attribute value throws
			// NumberFormatException.
			int x, y, width, height;
			x = convertToInt(atts.getValue("x"));
			y = convertToInt(atts.getValue("y"));
			width = convertToInt(atts.getValue("width"));
			height = convertToInt(atts.getValue("height"));
			// Rect takes right and bottom edges, so sizes are added to the origin: x=10 with
			// width=20 gives left 10 and right 30.
			return new Rect(x, y, x + width, y + height);
		}

		/**
		 * Convert a color description in RGB hex notation with optional 0x prefix into a packed ARGB color value
		 * 
		 * @param value
		 *            RGB vector
		 * @param currentColor
		 *            Current color; its alpha component is kept and also returned as-is if value is null.
		 * @return packed ARGB color with the alpha of currentColor and the RGB of value
		 */
		static int convertColor(CharSequence value, int currentColor)
		{
			// A null value returns currentColor unchanged, alpha included.
			if (value == null)
			{
				return currentColor;
			}
			int colx = 0;
			int len = value.length();

			int offset = 0;
			/*
			 * If there is a prefix, skip it
			 */
			if (len > 2 && value.charAt(0) == '0')
			{
				char prefix = value.charAt(1);
				if (prefix == 'x' || prefix == 'X')
				{
					offset = 2;
				}
			}

			/*
			 * Parse the color triplet
			 */
			for (int i = offset; i < len; i++)
			{
				char c = value.charAt(i);
				if (c >= '0' && c <= '9')
				{
					colx = colx * 16 + (c - '0');
				}
				else if (c >= 'a' && c <= 'f')
				{
					colx = colx * 16 + (c - 'a') + 10;
				}
				else if (c >= 'A' && c <= 'F')
				{
					colx = 16 * colx + (c - 'A') + 10;
				}
				else
				{
					break;
				}
			}

			// Only the low 24 bits of the parsed value are used. For "80336699" the leading "80"
			// is lost, and alpha always comes from currentColor.
			int ret = Color.argb(Color.alpha(currentColor), Color.red(colx), Color.green(colx), Color.blue(colx));

			return ret;
		}

		/**
		 * Parse an alpha value and apply it to this current color we are parsing, to result in a final ARGB value for the component.
		 * <p>
		 * 
		 * @param alphaValue
		 *            string representation of alpha
		 * @param currentColor
		 *            the color packed value -- we apply the alpha to this.
		 * @return packed ARGB value to use for the color in the component.
		 */
		static int applyAlphaToColor(CharSequence alphaValue, int currentColor)
		{
			int alpha;
			/*
			 * Alpha value needs to apply to current color -- extract it
			 */
			int colorShifted = currentColor;

			/*
			 * Convert alpha, which is expected to be a floating point numeral, represented as a string, where the range is from 0.0 to 1.0, to the integer range 0 to 255
			 */
			if (alphaValue != null)
			{
				try
				{
					// "0.5" gives 127.5, which is truncated to 127. Values outside 0 to 1 clamp to
					// 0 or 255. An unparsable value leaves the color unchanged.
					float alphaFloat = Float.parseFloat(alphaValue.toString());
					int alphaInteger = (int) (255.f * alphaFloat);
					/*
					 * Now clamp the integer to the interval 0 to 255, for good measure. Possible theoretically that it's given a negative, or external to [0,
					 * 255]
					 */
					alphaInteger = Math.min(Math.max(alphaInteger, 0), 255);
					alpha = alphaInteger;
					currentColor = Color.argb(alpha, Color.red(colorShifted), Color.green(colorShifted), Color.blue(colorShifted));
				}
				catch (NumberFormatException e)
				{

				}
			}

			return currentColor;
		}

		/**
		 * Convenience method to convert string to float-point value, defaulting to the provided default if the string is null.
		 * 
		 * @param chars
		 *            string to convert to a floating point number.
		 * @param defaultValue
		 *            The value to return if 'chars' is null
		 * @return value represented by "chars" or the default if null.
		 * @throws NumberFormatException
		 */
		protected static float convertToFloat(CharSequence chars, float defaultValue)
		{
			if (null == chars)
			{
				return defaultValue;
			}
			// Empty or non-numeric text throws NumberFormatException. Only null falls back to the
			// default.
			return Float.parseFloat(chars.toString());
		}

		/**
		 * Convenience method to convert string to float-point value, defaulting to 0.0f if the string is null.
		 * 
		 * @param chars
		 *            string to convert to a floating point number.
		 * @return value represented by "chars" or zero if <code>null</code>
		 * @throws NumberFormatException
		 */
		protected static float convertToFloat(CharSequence chars)
		{
			return convertToFloat(chars, 0.0f);
		}
	}

	/**
	 * Reusable character accumulator used by the handlers to reduce allocations during parsing.
	 * <p>
	 * This is a character buffer that allocates no more frequently than the array gets overflowed, and when it gets reused, uses only one String allocation
	 * total to convert.
	 * <p>
	 *
	 */
	protected final static class CharBuffer implements CharSequence
	{
		/**
		 * _data stays null until the first non-empty append. Only indices 0 to _size-1 hold valid
		 * characters.
		 */
		private char[] _data;
		private int _size;

		/**
		 * Constructor
		 * <p>
		 */
		public CharBuffer()
		{
			_size = 0;
		}

		/**
		 * Clear and reuse -- this function takes constant time independent of the buffer size.
		 */
		void clear()
		{
			// The array is kept, so its capacity is reused by the next element.
			_size = 0;
		}

		/**
		 * Append a range of characters to the buffer.
		 * <p>
		 * 
		 * @param ch
		 *            character array containing all the characters to append
		 * @param start
		 *            offset of the start of the character data in the array
		 * @param length
		 *            length of character data to append.
		 */
		void append(char ch[], int start, int length)
		{
			if (length > 0)
			{
				/*
				 * Grow the array to twice the required size when it overflows, copying the old contents over.
				 */
				int endLen = _size + length;

				// Example: 10 chars into an empty buffer give capacity 20. Adding 15 more needs
				// 25, so a 50-char array is allocated and the first 10 chars are copied into it.
				if (_data == null || _data.length < endLen)
				{
					char[] oldData = _data;
					_data = new char[endLen * 2];
					if (oldData != null && _size > 0)
					{
						System.arraycopy(oldData, 0, _data, 0, _size);
					}
				}

				/*
				 * Append the new character data
				 */
				System.arraycopy(ch, start, _data, _size, length);
				_size = endLen;
			}
		}

		/**
		 * Convert to immutable string. No additional processing beyond one string allocation is required.
		 * <p>
		 * 
		 * @return the string represented by this character buffer
		 */
		public String toString()
		{
			// The empty case must not touch _data, which may still be null.
			if (_size == 0)
			{
				return "";
			}
			else
			{
				return new String(_data, 0, _size);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.CharSequence#length()
		 */
		public int length()
		{
			return _size;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.CharSequence#charAt(int)
		 */
		public char charAt(int index)
		{
			if (index < 0 || index >= _size)
			{
				throw new IndexOutOfBoundsException();
			}
			return _data[index];
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.CharSequence#subSequence(int, int)
		 */
		public CharSequence subSequence(int start, int end)
		{
			if (start < 0 || end < 0 || start > end || start > _size || end > _size)
			{
				throw new IndexOutOfBoundsException();
			}

			// _data is null only when _size is 0, and the bounds check then forces start == end ==
			// 0.
			return _data != null ? new String(_data, start, end - start) : "";
		}
	};
}
