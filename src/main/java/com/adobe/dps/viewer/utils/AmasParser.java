package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.preflight.MasterAccount;
import com.adobe.dps.viewer.model.preflight.PreflightPublication;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton containing methods to parse JSON data from AMAS server
 */
@Singleton
public class AmasParser {
	// /
	// / Members
	// /

	@Inject
	JsonFactory _jsonFactory;

	@Inject
	EntityFactory _entityFactory;

	// /
	// / Constructor
	// /

	@Inject
	public AmasParser() {
	}

	// /
	// / Public methods
	// /

	/**
	 * Parse the JSON permission data returned from AMAS server
	 * @param jsonStream	input stream pointing the permission data
	 * @return				list of master accounts found in the stream
	 */
	public ArrayList<MasterAccount> parsePermissionResponse(InputStream jsonStream)
			throws IOException
	{
		// Starts as null so the finally block only closes a parser that was actually created.
		JsonParser parser = null;

		try {
			// create parser and start parsing
			parser = _jsonFactory.createParser(jsonStream);
			// Moves onto the root START_OBJECT. _parsePermissionResponse expects the next token to
			// be the first field name.
			parser.nextToken();

			// parse input stream

			ArrayList<MasterAccount> masters = _parsePermissionResponse(parser);
			// The finally block calls close() again and ignores any IOException it throws.
			parser.close();
			return masters;
		}
		catch (JsonParseException ex) {
			DpsLog.d(DpsLogCategory.PARSING, ex);
			// Callers only need to handle IOException. Only the message of the parse error is
			// carried over, not its stack.
			throw new IOException("Json parsing error : " + ex.getMessage());
		}
		finally {
			if (parser != null) {
				try {
					parser.close();
				}
				catch (IOException ex) {
				}
			}
		}
	}

	// /
	// / Private methods
	// /

	/**
	 * Actual parsing implementation
	 * @param parser	parser pointing to the beginning of master listing
	 * @return			array of master accounts
	 * @throws			IOException on parsing error
	 */
	private ArrayList<MasterAccount> _parsePermissionResponse(JsonParser parser)
			throws IOException
	{
		// Stays empty unless the root object's first field is "masters".
		ArrayList<MasterAccount> list = new ArrayList<MasterAccount>();

		String key;
		// Only the first field of the root object is checked. If "masters" comes later, the result
		// is empty.
		parser.nextToken();
		key = parser.getText();

		// validate that we start with the correct key

		if ("masters".equals(key)) {
			// skip into master array

			parser.nextToken();

			// cycle through masters

			while (parser.nextToken() != JsonToken.END_ARRAY) {
				// temporary id and permissions strings

				String id = null;
				String title = null;
				// These stay null when the field is absent, so the factory may receive null rather
				// than an empty list.
				ArrayList<String> permissions = null;
				ArrayList<PreflightPublication> publications = null;

				// cycle through master object

				while (parser.nextToken() != JsonToken.END_OBJECT) {
					// The nested helpers stop on their own closing token, so this loop resumes at
					// the next field name or the END_OBJECT.
					JsonToken token = parser.getCurrentToken();

					// field name

					if (token == JsonToken.FIELD_NAME) {
						key = parser.getCurrentName();

						// field value

						parser.nextToken();

						// check for id and permissions

						if ("id".equals(key)) {
							id = parser.getText();
						}
						else if ("title".equals(key)) {
							title = parser.getText();
						}
						else if ("permissions".equals(key)) {
							// The current token is START_ARRAY here; the helper consumes up to and
							// including its END_ARRAY.
							permissions = _parsePermissions(parser);
						}
						else if ("publications".equals(key)) {
							publications = _parsePublications(parser);
						}
						else {
							// skipChildren jumps past a nested object or array. For a scalar it
							// does nothing, which is enough because the value is already current.
							parser.skipChildren();
						}
					}

					// array parsing has already been done, but just in case

					else if (token == JsonToken.START_ARRAY) {
						parser.skipChildren();
					}

					// object parsing has already been done, but just in case

					else if (token == JsonToken.START_OBJECT) {
						parser.skipChildren();
					}
				}

				// add item to the list

				if ((id != null) && (title != null)) {
					// Masters without an id or a title are dropped without notice.
					list.add(_entityFactory.createMasterAccount(id, title, permissions, publications));
				}
			}
		}

		return list;
	}

	/**
	 * Parse publications for a single master
	 * @param parser	parser parser pointing to the beginning of publications listing
	 * @return			array of publications
	 * @throws			IOException on parsing error
	 */
	private ArrayList<PreflightPublication> _parsePublications(JsonParser parser)
			throws IOException
	{
		// Expects the current token to be START_ARRAY, with every element being an object.
		ArrayList<PreflightPublication> list = new ArrayList<PreflightPublication>();

		String key;

		// cycle through publications array

		while (parser.nextToken() != JsonToken.END_ARRAY) {
			String id = null;
			String title = null;
			String name = null;
			ArrayList<String> permissions = null;
			Map<String, String> links = null;

			// cycle through single publication

			while (parser.nextToken() != JsonToken.END_OBJECT) {
				JsonToken token = parser.getCurrentToken();

				// field name

				if (token == JsonToken.FIELD_NAME) {
					key = parser.getCurrentName();

					// field value

					parser.nextToken();

					// check for id and permissions

					if ("id".equals(key)) {
						id = parser.getText();
					}
					else if ("title".equals(key)) {
						title = parser.getText();
					}
					else if ("name".equals(key)) {
						name = parser.getText();
					}
					else if ("permissions".equals(key)) {
						permissions = _parsePermissions(parser);
					}
					else if ("_links".equals(key)) {
						// Expects an object of the form {"linkName": {"href": "..."}}.
						links = _parseLinks(parser);
					}
					else {
						parser.skipChildren();
					}
				}

				// array parsing has already been done, but just in case

				else if (token == JsonToken.START_ARRAY) {
					parser.skipChildren();
				}

				// object parsing has already been done, but just in case

				else if (token == JsonToken.START_OBJECT) {
					parser.skipChildren();
				}
			}

			// add item to the list

			if ((id != null) && (title != null)) {
				// Only the "producer" link is used. Without it, the producer URL is null.
				String producerUrl = (links != null) ? links.get("producer") : null;
				// Publications without an id or a title are dropped.
				list.add(_entityFactory.createPreflightPublication(id, title, name, producerUrl, permissions));
			}
		}

		return list;
	}

	/**
	 * Parse links for a single publication
	 * @param parser	parser parser pointing to the beginning of links listing
	 * @return			map of link name to href
	 * @throws			IOException on parsing error
	 */
	private Map<String, String> _parseLinks(JsonParser parser)
			throws IOException
	{
		// available links

		String key;
		Map<String, String> links = new HashMap<String, String>();

		// cycle through links object

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			// link name

			String linkName = parser.getCurrentName();
			// Steps onto the link's START_OBJECT.
			parser.nextToken();

			String href = null;

			// cycle through single link

			while (parser.nextToken() != JsonToken.END_OBJECT) {
				key = parser.getCurrentName();

				// field value

				parser.nextToken();

				// check for href

				if ("href".equals(key)) {
					href = parser.getText();
				}
				else {
					parser.skipChildren();
				}
			}

			// add link name and href to the map

			if (href != null) {
				// Links without an href are left out. A repeated link name keeps the last href.
				links.put(linkName, href);
			}
		}

		return links;
	}

	/**
	 * Parse single master's permissions into array
	 * @param parser	parser parser pointing to the first token
	 * @return			array of permission strings
	 * @throws			IOException on parsing error
	 */
	private ArrayList<String> _parsePermissions(JsonParser parser)
			throws IOException
	{
		ArrayList<String> list = new ArrayList<String>();
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			// Non-string elements such as numbers or JSON null are skipped. An empty array gives
			// an empty list.
			if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
				list.add(parser.getValueAsString());
			}
		}

		return list;
	}

}
