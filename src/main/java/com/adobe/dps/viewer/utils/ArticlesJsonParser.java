package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton containg methods to parse JSON data for articles listings
 */
@Singleton
public class ArticlesJsonParser {

	// /
	// / Members
	// /

	@Inject
	JsonFactory	_jsonFactory;

	// /
	// / Constructor
	// /

	@Inject
	public ArticlesJsonParser() {
	}

	// /
	// / Public methods
	// /

	/**
	 * Parse JSON data
	 * @return	List of article descriptors
	 */
	public ArrayList<ArticleDescriptor> parse(InputStream articlesStream)
			throws IOException
	{
		// create empty list
		ArrayList<ArticleDescriptor> list = new ArrayList<ArticleDescriptor>();

		// create parser for the article objects
		JsonParser jsonParser = _jsonFactory.createParser(articlesStream);

		// validate first token
		if (JsonToken.START_ARRAY != jsonParser.nextToken()) { return null; }

		// cycle through articles
		while (jsonParser.nextToken() != JsonToken.END_ARRAY) {

			// parse single article
			ArticleDescriptor article = parseArticle(jsonParser);

			// add article to the list

			list.add(article);
		}

		// Null is returned only when the stream does not start with an array. An empty array gives
		// an empty list.
		return list;
	}

	// /
	// / Private methods
	// /

	/**
	 * Parse single article object
	 * @param jsonParser	parser object
	 * @return				created article descriptor
	 */
	private ArticleDescriptor parseArticle(JsonParser jsonParser) {
		// create blank article with default values
		ArticleDescriptor descriptor = new ArticleDescriptor();

		// An IOException is logged and the partly filled descriptor is still returned and added to
		// the list.
		try {
			String key;

			// cycle through article metadata
			while (JsonToken.END_OBJECT != jsonParser.nextToken()) {
				// parse() has already moved onto this article's START_OBJECT, so each iteration
				// begins on a field name.
				key = jsonParser.getCurrentName();

				// skip value
				jsonParser.nextToken();

				if ("id".equals(key)) {
					// article id
					descriptor.entityId = jsonParser.getText();
					continue;
				}
				else if ("type".equals(key)) {
					// ignore type tag
					continue;
				}
				else if ("rootPath".equals(key)) {
					// path to article files
					descriptor.root = new File(jsonParser.getText());
					continue;
				}
				else if ("metadata".equals(key)) {
					// cycle through all metadata
					while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
						String name = jsonParser.getCurrentName();
						jsonParser.nextToken();
						// For an object or array value this returns the bracket text, which is
						// non-null, so "keywords" still reaches its branch.
						String value = jsonParser.getText();

						// A JSON null also reads as "null" through getText. Both it and the string
						// "null" leave the descriptor's default untouched.
						if (value == null || "null".equalsIgnoreCase(value)) { continue; }

						// metadata values

						if ("entityName".equals(name)) {
							descriptor.name = value;
							continue;
						}
						else if ("title".equals(name)) {
							descriptor.title = value;
							continue;
						}
						else if ("socialShareUrl".equals(name)) {
							descriptor.socialShareUrl = value;
							continue;
						}
						else if ("modified".equals(name)) {
							// Text that new Date(String) cannot read keeps the current value.
							descriptor.modified = _parseDate(value, descriptor.modified);
							continue;
						}
						else if ("accessState".equals(name)) {
							descriptor.accessState = value;
							continue;
						}
						else if ("abstract".equals(name)) {
							descriptor.longAbstract = value;
							continue;
						}
						else if ("hideFromBrowsePage".equals(name)) {
							// Boolean.valueOf gives true only for "true" in any case. Every other
							// value gives false.
							descriptor.hideFromBrowsePage = Boolean.valueOf(value);
							continue;
						}
						else if ("availabilityDate".equals(name)) {
							descriptor.availabilityDate = _parseDate(value, descriptor.availabilityDate);
							continue;
						}
						else if ("isAd".equals(name)) {
							descriptor.isAd = Boolean.valueOf(value);
							continue;
						}
						else if ("adType".equals(name)) {
							descriptor.adType = value;
							continue;
						}
						else if ("shortTitle".equals(name)) {
							descriptor.shortTitle = value;
							continue;
						}
						else if ("adCategory".equals(name)) {
							descriptor.adCategory = value;
							continue;
						}
						else if ("category".equals(name)) {
							descriptor.category = value;
							continue;
						}
						else if ("version".equals(name)) {
							descriptor.version = value;
							continue;
						}
						else if ("shortAbstract".equals(name)) {
							descriptor.shortAbstract = value;
							continue;
						}
						else if ("authorUrl".equals(name)) {
							descriptor.authorUrl = value;
							continue;
						}
						else if ("department".equals(name)) {
							descriptor.department = value;
							continue;
						}
						else if ("advertiser".equals(name)) {
							descriptor.advertiser = value;
							continue;
						}
						else if ("articleText".equals(name)) {
							descriptor.articleText = value;
							continue;
						}
						else if ("importance".equals(name)) {
							descriptor.importance = value;
							continue;
						}
						else if ("published".equals(name)) {
							descriptor.published = _parseDate(value, descriptor.published);
							continue;
						}
						else if ("author".equals(name)) {
							descriptor.author = value;
							continue;
						}
						else if ("created".equals(name)) {
							descriptor.created = _parseDate(value, descriptor.created);
							continue;
						}
						else if ("keywords".equals(name)) {
							// The current token is START_ARRAY; the helper consumes through the
							// matching END_ARRAY.
							descriptor.keywords = _parseStringArray(jsonParser);
							continue;
						}
						else {
							DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", name);
							// Skips a nested object or array as a whole, so its inner fields are
							// not read as metadata.
							jsonParser.skipChildren();
							continue;
						}
					}
				}
				else {
					// skip the value of an unrecognized field, including nested children
					jsonParser.skipChildren();
				}
			}

		}
		catch (IOException ex) {
			DpsLog.e(DpsLogCategory.PARSING, ex, "ArticleJsonParser.parseArticle failed");
		}

		// Never null. Fields not found in the JSON keep the defaults set by ArticleDescriptor.
		return descriptor;
	}

	/**
	 * Parse ['item1', 'item2', ...] array
	 * @param parser	json parser
	 * @return	list of strings
	 */
	private static ArrayList<String> _parseStringArray(JsonParser parser)
			throws IOException
	{
		ArrayList<String> out = new ArrayList<String>();

		while (parser.nextToken() != JsonToken.END_ARRAY) {
			// Every element is taken as text. Numbers become their digits, and JSON null becomes
			// "null".
			out.add(parser.getText());
		}

		return out;
	}

	/**
	 * Parse date text, keeping the fallback when it cannot be read
	 */
	private static Date _parseDate(String value, Date fallback) {
		try {
			return new Date(value);
		}
		catch (IllegalArgumentException ex) {
			return fallback;
		}
	}

}
