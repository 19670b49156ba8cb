/*
 * Turns JSON responses from an entity delivery service into descriptor objects: publications,
 * collections, element lists, layouts, card templates, articles, banners and dynamic banners. Each
 * public parseX method opens a Jackson streaming parser from the injected JsonFactory, steps onto
 * the root object and hands off to a private loop that reads a field name, steps to its value and
 * dispatches on the name. Every nested helper starts on the opening token of its value and returns
 * on the matching closing token, so the caller's loop stays in step. Embedded list entries go
 * through a second path: convertToHashMap gathers an element's fields, then hashMapToDescriptor
 * feeds them to the addFieldAndValueTo* setters and marks the result as a shell.
 * convertEdgeAuthTokenExpirationToTimestampAndDuration is a separate step run on an already parsed
 * descriptor.
 */
package com.adobe.dps.viewer.utils;

import android.graphics.Color;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.CardTemplate;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;
import com.adobe.dps.viewer.model.vo.BannerDescriptor;
import com.adobe.dps.viewer.model.vo.CardTemplateDescriptor;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.model.vo.ContentDescriptor;
import com.adobe.dps.viewer.model.vo.DownSamplesLinkDescriptor;
import com.adobe.dps.viewer.model.vo.DynamicBannerDescriptor;
import com.adobe.dps.viewer.model.vo.DynamicContentDescriptor;
import com.adobe.dps.viewer.model.vo.ElementsDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.model.vo.IslandDescriptor;
import com.adobe.dps.viewer.model.vo.LayoutDescriptor;
import com.adobe.dps.viewer.model.vo.LinkDescriptor;
import com.adobe.dps.viewer.model.vo.PublicationDescriptor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance serves all callers. Its only field is the factory, and each parse call
 * creates, uses and closes its own JsonParser.
 */
@Singleton
public class EntityDeliveryServiceParser {
	/**
	 * Set by member injection after the constructor runs, so it is null until injection completes.
	 * Every parse method except parseProductIds needs it.
	 */
	@Inject
	JsonFactory _jsonFactory;

	/**
	 * Empty because the only dependency arrives through field injection, not through constructor
	 * arguments.
	 */
	@Inject
	public EntityDeliveryServiceParser() {
	}


	/**
	 * Reads one publication object from the stream. Jackson read and syntax errors are rethrown as
	 * EntityDeliveryServiceParserException. The parser is closed whether parsing succeeds or
	 * fails.
	 */
	public PublicationDescriptor parsePublication(InputStream inputStream) throws EntityDeliveryServiceParserException {
		JsonParser parser = null;
		try {
			PublicationDescriptor publicationDescriptor;
			parser = _jsonFactory.createParser(inputStream);
			// Moves onto the root START_OBJECT, so the first nextToken inside _parsePublication
			// lands on the first FIELD_NAME, or on END_OBJECT for an empty object.
			parser.nextToken();
			publicationDescriptor = _parsePublication(parser);

			return publicationDescriptor;
		} catch (JsonParseException e) {
			throw new EntityDeliveryServiceParserException(e);
		} catch (IOException e) {
			throw new EntityDeliveryServiceParserException(e);
		} finally {
			// The parser is still null here when createParser itself threw, so there is nothing to
			// close.
			if (parser != null) {
				try {
					// Any failure while closing is ignored, so it cannot replace the returned
					// descriptor or the exception already in flight.
					parser.close();
				} catch (IOException e) { /* swallow */ }
			}
		}
	}

	/**
	 * Each pass reads a FIELD_NAME, then steps to its value. Every branch must consume that whole
	 * value and leave the parser on its last token, or the next nextToken would land mid-value.
	 * Shared entity fields are tried first with the expected type "publication", so an entityType
	 * of anything else throws before any publication-specific field is read.
	 */
	private PublicationDescriptor _parsePublication(JsonParser parser) throws IOException, EntityDeliveryServiceParserException {
		PublicationDescriptor publicationDescriptor = new PublicationDescriptor();

		while (parser.nextToken()!=JsonToken.END_OBJECT) {
			String currentField = parser.getCurrentName();
			// Steps from the field name to its value token. For objects and arrays this is the
			// START token that the helper below expects.
			parser.nextToken();

			if (_parseEntityField(currentField, parser, publicationDescriptor, "publication")) {
				//no-op
			} else if ("title".equals(currentField)) {
				publicationDescriptor.title = parser.getText();
			} else if ("productIds".equals(currentField)) {
				_parseStringArray(parser);
			} else if ("socialSharingEnabled".equals(currentField)) {
				// getBooleanValue accepts only a JSON true or false token. A quoted "true" makes
				// Jackson throw, and the public method wraps that.
				publicationDescriptor.socialSharingEnabled = parser.getBooleanValue();
			} else if ("searchSettings".equals(currentField)) {
				// The nested object is read field by field up to its END_OBJECT and stored as the
				// three search flags.
				_parseSearchSettings(parser, publicationDescriptor);
			} else {
				// skipChildren jumps over a whole object or array value and does nothing on a
				// scalar, so unknown fields of any shape keep the loop aligned.
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", currentField);
				parser.skipChildren();
			}
		}

		// Marks a fully parsed entity, as opposed to the summary shells built from embedded lists
		// and links, which set isShell to true.
		publicationDescriptor.isShell = false;

		// Logs every field declared on the descriptor's class that is still null after parsing.
		warnForEmptyFieldsOnDebug(publicationDescriptor);

		return publicationDescriptor;
	}


	/**
	 * Same open, parse, wrap and close sequence as parsePublication, for one collection object.
	 */
	public CollectionDescriptor parseCollection(InputStream inputStream) throws EntityDeliveryServiceParserException {
		JsonParser parser = null;
		try {
			parser = _jsonFactory.createParser(inputStream);
			parser.nextToken();
			return _parseCollection(parser);
		} catch (JsonParseException e) {
			throw new EntityDeliveryServiceParserException(e);
		} catch (IOException e) {
			throw new EntityDeliveryServiceParserException(e);
		} finally {
			if (parser != null) {
				try {
					parser.close();
				} catch (IOException e) { /* swallow */ }
			}
		}
	}

	/**
	 * Order matters. keywords and productIds are arrays and are caught before the fallback, which
	 * reads its value with getText. The shared entity fields come next, with type "view", which
	 * also accepts "search". Everything else goes to the map-style setter as text, so a JSON true
	 * arrives as "true" and a number as its digits, and the setter converts them back. Fields such
	 * as edgeAuthToken reach addFieldAndValueToEntityDescriptor only through that fallback.
	 */
	private CollectionDescriptor _parseCollection(JsonParser parser) throws IOException, EntityDeliveryServiceParserException {
		CollectionDescriptor collectionDescriptor = new CollectionDescriptor();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String currentField = parser.getCurrentName();
			parser.nextToken();

			if ("keywords".equals(currentField)) {
				collectionDescriptor.keywords = _parseStringArray(parser);
			} else if ("productIds".equals(currentField)) {
				collectionDescriptor.productIds = _parseStringArray(parser);
			} else if ("totalNumberOfItems".equals(currentField)) {
				// The elements holder is created on demand. If "_embedded" with an elements array
				// comes later, parseElements reuses this instance, so the count survives. For
				// example, totalNumberOfItems 40 followed by 10 embedded items gives one
				// ElementsDescriptor with a count of 40 and a list of 10.
				if (collectionDescriptor.elements==null)
					collectionDescriptor.elements = new ElementsDescriptor();
				collectionDescriptor.elements.totalNumberOfItems = parser.getIntValue();
			} else if (_parseEntityField(currentField, parser, collectionDescriptor, "view")) {
			} else if (addFieldAndValueToCollectionDescriptor(currentField, parser.getText(), collectionDescriptor)) {
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", currentField);
				parser.skipChildren();
			}
		}

		// Set after the loop, so a descriptor returned from here always counts as fully parsed,
		// even if some fields were missing.
		collectionDescriptor.isShell = false;

		// Same null-field logging as for publications, run on the collection's own declared
		// fields.
		warnForEmptyFieldsOnDebug(collectionDescriptor);

		return collectionDescriptor;
	}

	/**
	 * Calculates edgeAuthTokenDuration and sets edgeAuthTokenTimestamp
	 * from edgeAuthTokenExpiration, for the descriptor and for a collection's elements.
	 * @param entityDescriptor
	 * @param edgeAuthTokenPickupTimeMS
	 * @param headerDateMS
	 */
	public void convertEdgeAuthTokenExpirationToTimestampAndDuration(EntityDescriptor entityDescriptor, long edgeAuthTokenPickupTimeMS, long headerDateMS) {
		// A null descriptor is ignored without logging.
		if (entityDescriptor == null) {
			return;
		}

		// Returns before any field is touched, so with a header date of zero or less the
		// descriptor keeps whatever duration and timestamp it already had.
		if (headerDateMS <= 0) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Response header date millis (%d) is not valid. \"%s\"", headerDateMS, entityDescriptor.name);
			return;
		}

		// Expiration date is turned into a duration in seconds from the time of pickup.
		long headerDate = headerDateMS / 1000;
		// Both values are truncated to whole seconds by integer division. For example, a pickup
		// time of 10,000,999 ms becomes 10,000 s.
		long edgeAuthTokenTimestamp = edgeAuthTokenPickupTimeMS / 1000;

		// The top-level descriptor is handled first, using the same header date and pickup
		// timestamp as every element below.
		_convertEdgeAuthTokenExpirationToDuration(entityDescriptor, headerDate, edgeAuthTokenTimestamp);

		// Only the elements of a collection are handled here, not its other _embedded items.
		if (entityDescriptor instanceof CollectionDescriptor) {
			// Only a CollectionDescriptor's elements list is walked. A null elements holder or a
			// null list leaves just the top-level descriptor converted.
			ElementsDescriptor elements = ((CollectionDescriptor) entityDescriptor).elements;
			if (elements != null) {
				List<ContentDescriptor> elementsList = elements.elements;
				if (elementsList != null) {
					// Each element is converted independently. Elements without a token or
					// expiration are passed over by the helper.
					for (ContentDescriptor cd : elementsList) {
						_convertEdgeAuthTokenExpirationToDuration(cd, headerDate, edgeAuthTokenTimestamp);
					}
				}
			}
		}
	}

	/**
	 * Needs both a token and an expiration, otherwise nothing changes. Duration is expiration
	 * minus header date, floored at zero. With expiration 10,600 and header date 10,000 the
	 * duration is 600. With expiration 9,000 it is 0, not negative. The stored timestamp is the
	 * pickup time, not the header time.
	 */
	private void _convertEdgeAuthTokenExpirationToDuration(EntityDescriptor descriptor, long headerDate, long edgeAuthTokenTimestamp) {
		if (descriptor == null || descriptor.edgeAuthToken == null || descriptor.edgeAuthTokenExpiration == null) {
			return;
		}
		// The expiration is taken as seconds, the same unit headerDate was reduced to, so the
		// subtraction compares like with like.
		long edgeAuthTokenDuration = descriptor.edgeAuthTokenExpiration;

		long duration = Math.max(0, edgeAuthTokenDuration - headerDate);
		descriptor.edgeAuthTokenDuration = duration;
		descriptor.edgeAuthTokenTimestamp = edgeAuthTokenTimestamp;
	}

	/**
	 * Returns true when the field was recognised and stored. value is normally a String: getText
	 * from the streaming path, or scalar text from convertToHashMap. productIds arrives as a list
	 * and _links as a map, both only from convertToHashMap. Shared entity fields are tried first
	 * with type "view". Unlike _parseEntityField, this path does not accept "search".
	 */
	private boolean addFieldAndValueToCollectionDescriptor(String field, Object value, CollectionDescriptor collection) throws EntityDeliveryServiceParserException {
		if (addFieldAndValueToEntityDescriptor(field, value, "view", collection)) {
			//no-op
		} else if ("title".equals(field)) {
			collection.title = (String)value;
		} else if ("shortTitle".equals(field)) {
			collection.shortTitle = (String)value;
		} else if ("category".equals(field)) {
			collection.category = (String)value;
		} else if ("abstract".equals(field)) {
			collection.longAbstract = (String)value;
		} else if ("shortAbstract".equals(field)) {
			collection.shortAbstract = (String)value;
		} else if ("department".equals(field)) {
			collection.department = (String)value;
		} else if ("author".equals(field)) {
			collection.author = (String)value;
		} else if ("authorUrl".equals(field)) {
			collection.authorUrl = (String)value;
		} else if ("isAd".equals(field)) {
			// Boolean.valueOf gives true only for "true" in any letter case. For example, "TRUE"
			// gives true, while "yes" or "1" give false.
			collection.isAd = Boolean.valueOf((String)value);
		} else if ("adType".equals(field)) {
			collection.adType = (String)value;
		} else if ("adCategory".equals(field)) {
			collection.adCategory = (String)value;
		} else if ("advertiser".equals(field)) {
			collection.advertiser = (String)value;
		} else if ("importance".equals(field)) {
			collection.importance = (String)value;
		} else if ("socialShareUrl".equals(field)) {
			collection.socialShareUrl = (String)value;
		} else if ("isIssue".equals(field)) {
			collection.isIssue = Boolean.valueOf((String)value);
		} else if ("openTo".equals(field)) {
			collection.openTo = (String)value;
		} else if ("maxSize".equals(field)) {
			// Integer.valueOf needs plain integer text. "12" gives 12, but "12.5" throws
			// NumberFormatException, which is unchecked and passes through the public method's
			// IOException handlers.
			collection.maxSize = Integer.valueOf((String)value);
		} else if ("lateralNavigation".equals(field)) {
			// The JSON name lateralNavigation is stored in the horizontalNavigation field.
			collection.horizontalNavigation = Boolean.valueOf((String)value);
		} else if ("readingPosition".equals(field)) {
			collection.readingPosition = (String)value;
		} else if ("sortValue".equals(field)) {
			collection.sortValue = (String)value;
		} else if ("allowDownload".equals(field)) {
			collection.allowDownload = Boolean.valueOf((String)value);
		} else if ("productIds".equals(field)) {
			// In the streaming path productIds is consumed earlier by _parseCollection, so this
			// branch is reached only with the list built by convertToHashMap.
			collection.productIds = (List<String>)value;
		} else if ("availabilityDate".equals(field)) {
			// An unparseable date is logged and stored as null rather than failing the whole
			// collection.
			collection.availabilityDate = _parseDate((String)value);
		} else {
			// Returning false lets the streaming caller log and skip the field. The map path
			// ignores the result.
			return false;
		}

		return true;
	}

	/**
	 * Same pattern as the collection setter, checked against entity type "banner". It adds
	 * tapAction and has no availabilityDate, isIssue or download fields.
	 */
	private boolean addFieldAndValueToBannerDescriptor(String field, Object value, BannerDescriptor banner) throws EntityDeliveryServiceParserException {
		if (addFieldAndValueToEntityDescriptor(field, value, "banner", banner)) {
			//no-op
		} else if ("title".equals(field)) {
			banner.title = (String)value;
		} else if ("shortTitle".equals(field)) {
			banner.shortTitle = (String)value;
		} else if ("category".equals(field)) {
			banner.category = (String)value;
		} else if ("abstract".equals(field)) {
			banner.longAbstract = (String)value;
		} else if ("shortAbstract".equals(field)) {
			banner.shortAbstract = (String)value;
		} else if ("department".equals(field)) {
			banner.department = (String)value;
		} else if ("author".equals(field)) {
			banner.author = (String)value;
		} else if ("authorUrl".equals(field)) {
			banner.authorUrl = (String)value;
		} else if ("isAd".equals(field)) {
			banner.isAd = Boolean.valueOf((String)value);
		} else if ("adType".equals(field)) {
			banner.adType = (String)value;
		} else if ("adCategory".equals(field)) {
			banner.adCategory = (String)value;
		} else if ("advertiser".equals(field)) {
			banner.advertiser = (String)value;
		} else if ("importance".equals(field)) {
			banner.importance = (String)value;
		} else if ("socialShareUrl".equals(field)) {
			banner.socialShareUrl = (String)value;
		} else if ("tapAction".equals(field)) {
			banner.tapAction = (String)value;
		} else if ("sortValue".equals(field)) {
			banner.sortValue = (String)value;
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Parses a stand-alone elements response, a page of a collection's contents, with the same
	 * open, wrap and close sequence.
	 */
	public ElementsDescriptor parseElements(InputStream inputStream) throws EntityDeliveryServiceParserException {
		JsonParser parser = null;
		try {
			parser = _jsonFactory.createParser(inputStream);
			parser.nextToken();
			return _parseElements(parser);
		} catch (JsonParseException e) {
			throw new EntityDeliveryServiceParserException(e);
		} catch (IOException e) {
			throw new EntityDeliveryServiceParserException(e);
		} finally {
			if (parser != null) {
				try {
					parser.close();
				} catch (IOException e) { /* swallow */ }
			}
		}
	}

	/**
	 * The object-shaped elements response. version and _links are read directly here rather than
	 * through _parseEntityField, so no entityType check is made and selfHref is not set.
	 */
	private ElementsDescriptor _parseElements(JsonParser parser) throws IOException, EntityDeliveryServiceParserException {
		ElementsDescriptor elementsDescriptor = new ElementsDescriptor();

		while (parser.nextToken()!=JsonToken.END_OBJECT) {
			String currentField = parser.getCurrentName();
			parser.nextToken();

			if ("version".equals(currentField)) {
				elementsDescriptor.version = parser.getText();
			} else if ("_links".equals(currentField)) {
				elementsDescriptor.links = _parseLinks(parser);
			} else if ("_embedded".equals(currentField)) {
				// Passing this descriptor means an embedded "elements" array is written into this
				// same instance's elements list, through the ElementsDescriptor branch of
				// parseElements.
				_parseEmbeddedItems(parser, elementsDescriptor);
			} else if ("totalNumberOfItems".equals(currentField)) {
				// getIntValue needs a numeric token. A quoted number makes Jackson throw, and the
				// public method wraps that.
				elementsDescriptor.totalNumberOfItems = parser.getIntValue();
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", currentField);
				parser.skipChildren();
			}
		}

		elementsDescriptor.isShell = false;

		warnForEmptyFieldsOnDebug(elementsDescriptor);

		return elementsDescriptor;
	}


	/**
	 * Parses a layout response using the same wrapper as the other entity types.
	 */
	public LayoutDescriptor parseLayout(InputStream inputStream) throws EntityDeliveryServiceParserException {
		JsonParser parser = null;
		try {
			parser = _jsonFactory.createParser(inputStream);
			parser.nextToken();
			return _parseLayout(parser);
		} catch (JsonParseException e) {
			throw new EntityDeliveryServiceParserException(e);
		} catch (IOException e) {
			throw new EntityDeliveryServiceParserException(e);
		} finally {
			if (parser != null) {
				try {
					parser.close();
				} catch (IOException e) { /* swallow */ }
			}
		}
	}

	/**
	 * Also called from _parseEmbeddedItems for a collection's embedded layout, starting on that
	 * layout's START_OBJECT.
	 */
	private LayoutDescriptor _parseLayout(JsonParser parser) throws IOException, EntityDeliveryServiceParserException {
		LayoutDescriptor layoutDescriptor = new LayoutDescriptor();

		while (parser.nextToken()!=JsonToken.END_OBJECT) {
			String currentField = parser.getCurrentName();
			parser.nextToken();

			if (_parseEntityField(currentField, parser, layoutDescriptor, "layout")) {
				//no-op
			} else if ("lateralMargin".equals(currentField)) {
				layoutDescriptor.lateralMargin = parser.getText();
			} else if ("layoutType".equals(currentField)) {
				layoutDescriptor.layoutType = parser.getText();
			} else if ("cellsPerLine".equals(currentField)) {
				// A non-numeric token here throws inside Jackson, which surfaces as
				// EntityDeliveryServiceParserException from the public method.
				layoutDescriptor.cellsPerLine = parser.getIntValue();
			} else if ("cellAspectRatio".equals(currentField)) {
				// Read as a JSON number, so the value is a plain float rather than a
				// width-over-height string.
				layoutDescriptor.cellAspectRatio = parser.getFloatValue();
			} else if ("gutter".equals(currentField)) {
				layoutDescriptor.gutter  = parser.getText();
			} else if ("islands".equals(currentField)) {
				_parseIslands(parser);
			} else if ("topMargin".equals(currentField)) {
				layoutDescriptor.topMargin = parser.getText();
			} else if ("backgroundColor".equals(currentField)) {
				// The colour text is converted with a fixed opacity argument of 1.0.
				layoutDescriptor.backgroundColor = ColorUtils.parseColor(parser.getText(), 1.0);
			} else if ("useBackgroundImage".equals(currentField)) {
				layoutDescriptor.useBackgroundImage = parser.getBooleanValue();
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", currentField);
				parser.skipChildren();
			}
		}

		// Fully parsed, like the other top-level entities.
		layoutDescriptor.isShell = false;

		// Logs every declared LayoutDescriptor field that is still null after parsing.
		warnForEmptyFieldsOnDebug(layoutDescriptor);

		return layoutDescriptor;
	}


	/**
	 * Reads one card template. The value-level reading lives in _parseCardTemplate and the
	 * template sub-parsers.
	 */
	public CardTemplateDescriptor parseCardTemplate(InputStream inputStream) throws EntityDeliveryServiceParserException {
		JsonParser parser = null;
		try {
			parser = _jsonFactory.createParser(inputStream);
			parser.nextToken();
			return _parseCardTemplate(parser);
		} catch (JsonParseException e) {
			throw new EntityDeliveryServiceParserException(e);
		} catch (IOException e) {
			throw new EntityDeliveryServiceParserException(e);
		} finally {
			if (parser != null) {
				try {
					parser.close();
				} catch (IOException e) { /* swallow */ }
			}
		}
	}


	/**
	 * Reads one full article with the usual open, wrap and close sequence.
	 */
	public ArticleDescriptor parseArticle(InputStream inputStream) throws EntityDeliveryServiceParserException {
		JsonParser parser = null;
		try {
			parser = _jsonFactory.createParser(inputStream);
			parser.nextToken();
			return _parseArticle(parser);
		} catch (JsonParseException e) {
			throw new EntityDeliveryServiceParserException(e);
		} catch (IOException e) {
			throw new EntityDeliveryServiceParserException(e);
		} finally {
			if (parser != null) {
				try {
					parser.close();
				} catch (IOException e) { /* swallow */ }
			}
		}
	}

	/**
	 * keywords is read as an array before the fallback, which would otherwise see only the array's
	 * opening token through getText. Shared fields are checked with type "article". Remaining
	 * fields go to the article setter chain as text. No null-field logging is run for articles.
	 */
	private ArticleDescriptor _parseArticle(JsonParser parser) throws IOException, EntityDeliveryServiceParserException {
		ArticleDescriptor articleDescriptor = new ArticleDescriptor();

		while (parser.nextToken()!= JsonToken.END_OBJECT) {
			String currentField = parser.getCurrentName();
			parser.nextToken();

			if ("keywords".equals(currentField)) {
				articleDescriptor.keywords = _parseStringArray(parser);
			} else if ("productIds".equals(currentField)) {
				// Article productIds are skipped.
				parser.skipChildren();
			} else if (_parseEntityField(currentField, parser, articleDescriptor, "article")) {
				//no-op
			} else if (addFieldAndValueToArticleDescriptor(currentField, parser.getText(), articleDescriptor)) {
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", currentField);
				parser.skipChildren();
			}
		}

		// Marks the article as fully parsed, not a shell.
		articleDescriptor.isShell = false;

		return articleDescriptor;
	}

	/**
	 * Reads one full banner with the usual open, wrap and close sequence.
	 */
	public BannerDescriptor parseBanner(InputStream inputStream) throws EntityDeliveryServiceParserException {
		JsonParser parser = null;
		try {
			parser = _jsonFactory.createParser(inputStream);
			parser.nextToken();
			return _parseBanner(parser);
		} catch (JsonParseException e) {
			throw new EntityDeliveryServiceParserException(e);
		} catch (IOException e) {
			throw new EntityDeliveryServiceParserException(e);
		} finally {
			if (parser != null) {
				try {
					parser.close();
				} catch (IOException e) { /* swallow */ }
			}
		}
	}

	/**
	 * keywords first, then shared fields with type "banner", then the banner setter chain with the
	 * value as text.
	 */
	private BannerDescriptor _parseBanner(JsonParser parser) throws IOException, EntityDeliveryServiceParserException {
		BannerDescriptor bannerDescriptor = new BannerDescriptor();
		while (parser.nextToken()!=JsonToken.END_OBJECT) {
			String currentField = parser.getCurrentName();
			parser.nextToken();

			if ("keywords".equals(currentField)) {
				bannerDescriptor.keywords = _parseStringArray(parser);
			} else if (_parseEntityField(currentField, parser, bannerDescriptor, "banner")) {
				//no-op
			} else if (addFieldAndValueToBannerDescriptor(currentField, parser.getText(), bannerDescriptor)) {
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", currentField);
				parser.skipChildren();
			}
		}

		// Marks the banner as fully parsed, not a shell.
		bannerDescriptor.isShell = false;

		return bannerDescriptor;
	}


	/**
	 * Reads one full dynamic banner with the usual open, wrap and close sequence.
	 */
	public DynamicBannerDescriptor parseDynamicBanner(InputStream inputStream) throws EntityDeliveryServiceParserException {
		JsonParser parser = null;
		try {
			parser = _jsonFactory.createParser(inputStream);
			parser.nextToken();
			return _parseDynamicBanner(parser);
		} catch (JsonParseException e) {
			throw new EntityDeliveryServiceParserException(e);
		} catch (IOException e) {
			throw new EntityDeliveryServiceParserException(e);
		} finally {
			if (parser != null) {
				try {
					parser.close();
				} catch (IOException e) { /* swallow */ }
			}
		}
	}


	/**
	 * Builds a whole tree with a new ObjectMapper instead of streaming with the injected factory,
	 * and lets IOException through unwrapped. A missing productIds key gives an empty list.
	 */
	public List<String> parseProductIds(InputStream inputStream) throws IOException {
		final List<String> productIds = new ArrayList<String>();


		final ObjectMapper mapper = new ObjectMapper();
		final JsonNode node = mapper.readTree(inputStream);
		// path never returns null. For an absent key it returns a missing node whose iteration
		// yields nothing.
		final JsonNode productIdNode = node.path("productIds");

		for(JsonNode childNode : productIdNode) {
			// textValue returns null for non-text nodes, so a numeric entry such as 42 adds a null
			// to the list.
			productIds.add(childNode.textValue());
		}

		return productIds;
	}



	/**
	 * keywords first, then shared fields with type "dynamicBanner", then the dynamic content
	 * setters with the value as text.
	 */
	private DynamicBannerDescriptor _parseDynamicBanner(JsonParser parser) throws IOException, EntityDeliveryServiceParserException {
		DynamicBannerDescriptor dynamicBannerDescriptor = new DynamicBannerDescriptor();

		while (parser.nextToken()!=JsonToken.END_OBJECT) {
			String currentField = parser.getCurrentName();
			parser.nextToken();

			if ("keywords".equals(currentField)) {
				dynamicBannerDescriptor.keywords = _parseStringArray(parser);
			} else if(_parseEntityField(currentField, parser, dynamicBannerDescriptor, "dynamicBanner")) {
			} else if(addFieldAndValueToDynamicBannerDescriptor(currentField, parser.getText(), dynamicBannerDescriptor)) {
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", currentField);
				parser.skipChildren();
			}
		}

		// Marks the dynamic banner as fully parsed, not a shell.
		dynamicBannerDescriptor.isShell = false;
		return dynamicBannerDescriptor;
	}

	/**
	 * Starts on the template's START_OBJECT, both from parseCardTemplate and from each entry of an
	 * embedded cardTemplates array, and returns on its END_OBJECT. Shared entity fields are
	 * checked with type "cardTemplate".
	 */
	private CardTemplateDescriptor _parseCardTemplate(JsonParser parser) throws IOException, EntityDeliveryServiceParserException {
		CardTemplateDescriptor cardTemplateDescriptor = new CardTemplateDescriptor();

		while (parser.nextToken()!=JsonToken.END_OBJECT) {
			String currentField = parser.getCurrentName();
			parser.nextToken();

			if (_parseEntityField(currentField, parser, cardTemplateDescriptor, "cardTemplate")){
			} else if ("cardWidth".equals(currentField)) {
				// Width and height go through parseCardDimension, so the special text "max-width"
				// becomes -1.
				cardTemplateDescriptor.width = parseCardDimension(parser.getText());
			} else if ("cardHeight".equals(currentField)) {
				cardTemplateDescriptor.height = parseCardDimension(parser.getText());
			} else if ("template".equals(currentField)) {
				// The "template" object holds the visual settings, read by parseTemplate and its
				// image and metadata sub-parsers.
				parseTemplate(parser, cardTemplateDescriptor);
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized CardTemplate field '%s'!", currentField);
				parser.skipChildren();
			}
		}

		cardTemplateDescriptor.isShell = false;

		return cardTemplateDescriptor;
	}

	/**
	 * "max-width" maps to -1. Anything else must be integer text: "320" gives 320, while "auto"
	 * throws an unchecked NumberFormatException that the public method's IOException handlers do
	 * not catch. A null dimension cannot reach here, because getText on a JSON null yields the
	 * text "null".
	 */
	private int parseCardDimension(String dimension) {
		if ( dimension.equals("max-width") ) return -1;
		return Integer.parseInt(dimension);
	}

	/**
	 * Reads style keys up to the template's END_OBJECT. Colour and opacity keys each receive the
	 * current colour value, so whichever comes second works on the result of the first. Margins
	 * and padding are kept as raw text keyed by side.
	 */
	private void parseTemplate(JsonParser parser, CardTemplateDescriptor cardTemplateDescriptor) throws IOException, EntityDeliveryServiceParserException {
		while (parser.nextToken()!=JsonToken.END_OBJECT) {
			String currentField = parser.getCurrentName();
			parser.nextToken();

			if ("layout".equals(currentField)) {
				String layout = parser.getText();

				// The layout text is turned into a blueprint by CardTemplate.CardBlueprint.parse.
				cardTemplateDescriptor.blueprint = CardTemplate.CardBlueprint.parse(layout);
			} else if ("image".equals(currentField)) {
				// A new image object is made each time the key appears, so a repeated "image"
				// replaces the earlier one entirely.
				cardTemplateDescriptor.image = new CardTemplateDescriptor.TemplateImage();
				parseTemplateImage(parser, cardTemplateDescriptor.image);
			} else if ("metadata".equals(currentField)) {
				// Unlike image, the metadata is read into the metadataGroup object the descriptor
				// already holds.
				parseTemplateMetadata(parser, cardTemplateDescriptor.metadataGroup);
			} else if ("background-color".equals(currentField)) {
				cardTemplateDescriptor.backgroundColor = ColorUtils.setColor(cardTemplateDescriptor.backgroundColor, parser.getText());
			} else if ("background-opacity".equals(currentField)) {
				cardTemplateDescriptor.backgroundColor = ColorUtils.setAlpha(cardTemplateDescriptor.backgroundColor, parser.getDoubleValue());
			} else if ("border-left-color".equals(currentField)) {
				// Relies on borders already holding an entry for this side. Color.parseColor
				// throws IllegalArgumentException for a colour string it does not recognise.
				cardTemplateDescriptor.borders.get(CardTemplate.Layout.LEFT).color = Color.parseColor(parser.getText());
			} else if ("border-left-width".equals(currentField)) {
				cardTemplateDescriptor.borders.get(CardTemplate.Layout.LEFT).stroke = parser.getText();
			} else if ("border-right-color".equals(currentField)) {
				cardTemplateDescriptor.borders.get(CardTemplate.Layout.RIGHT).color = Color.parseColor(parser.getText());
			} else if ("border-right-width".equals(currentField)) {
				cardTemplateDescriptor.borders.get(CardTemplate.Layout.RIGHT).stroke = parser.getText();
			} else if ("border-top-color".equals(currentField)) {
				cardTemplateDescriptor.borders.get(CardTemplate.Layout.TOP).color = Color.parseColor(parser.getText());
			} else if ("border-top-width".equals(currentField)) {
				cardTemplateDescriptor.borders.get(CardTemplate.Layout.TOP).stroke = parser.getText();
			} else if ("border-bottom-color".equals(currentField)) {
				cardTemplateDescriptor.borders.get(CardTemplate.Layout.BOTTOM).color = Color.parseColor(parser.getText());
			} else if ("border-bottom-width".equals(currentField)) {
				cardTemplateDescriptor.borders.get(CardTemplate.Layout.BOTTOM).stroke = parser.getText();
			} else if ("margin-left".equals(currentField)) {
				// Margin values are stored as the raw text from the JSON, with no unit conversion
				// here.
				cardTemplateDescriptor.margins.put(CardTemplate.Layout.LEFT, parser.getText());
			} else if ("margin-right".equals(currentField)) {
				cardTemplateDescriptor.margins.put(CardTemplate.Layout.RIGHT, parser.getText());
			} else if ("margin-top".equals(currentField)) {
				cardTemplateDescriptor.margins.put(CardTemplate.Layout.TOP, parser.getText());
			} else if ("margin-bottom".equals(currentField)) {
				cardTemplateDescriptor.margins.put(CardTemplate.Layout.BOTTOM, parser.getText());
			} else if ("padding-left".equals(currentField)) {
				cardTemplateDescriptor.padding.put(CardTemplate.Layout.LEFT, parser.getText());
			} else if ("padding-right".equals(currentField)) {
				cardTemplateDescriptor.padding.put(CardTemplate.Layout.RIGHT, parser.getText());
			} else if ("padding-top".equals(currentField)) {
				cardTemplateDescriptor.padding.put(CardTemplate.Layout.TOP, parser.getText());
			} else if ("padding-bottom".equals(currentField)) {
				cardTemplateDescriptor.padding.put(CardTemplate.Layout.BOTTOM, parser.getText());
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized CardTemplate/template field '%s'!", currentField);
				parser.skipChildren();
			}
		}
	}

	/**
	 * Reads the template image object up to its END_OBJECT. href becomes the image source, and
	 * tint settings go to overlayColor, separate from the background colour.
	 */
	private void parseTemplateImage(JsonParser parser, CardTemplateDescriptor.TemplateImage image) throws IOException, EntityDeliveryServiceParserException {
		while (parser.nextToken()!=JsonToken.END_OBJECT) {
			String currentField = parser.getCurrentName();
			parser.nextToken();

			if ("href".equals(currentField)) {
				image.source = parser.getText();
			} else if ("aspect-ratio".equals(currentField)) {
				// Read as a JSON number through getDoubleValue, not as a ratio string.
				image.aspectRatio = parser.getDoubleValue();
			} else if ("background-color".equals(currentField)) {
				image.backgroundColor = ColorUtils.setColor(image.backgroundColor, parser.getText());
			} else if ("background-opacity".equals(currentField)) {
				image.backgroundColor = ColorUtils.setAlpha(image.backgroundColor, parser.getDoubleValue());
			} else if ("margin-left".equals(currentField)) {
				image.margins.put(CardTemplate.Layout.LEFT, parser.getText());
			} else if ("margin-right".equals(currentField)) {
				image.margins.put(CardTemplate.Layout.RIGHT, parser.getText());
			} else if ("margin-top".equals(currentField)) {
				image.margins.put(CardTemplate.Layout.TOP, parser.getText());
			} else if ("margin-bottom".equals(currentField)) {
				image.margins.put(CardTemplate.Layout.BOTTOM, parser.getText());
			} else if ("tint-color".equals(currentField)) {
				image.overlayColor = ColorUtils.setColor(image.overlayColor, parser.getText());
			} else if ("tint-opacity".equals(currentField)) {
				image.overlayColor = ColorUtils.setAlpha(image.overlayColor, parser.getDoubleValue());
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized CardTemplate/template/image field '%s'!", currentField);
				parser.skipChildren();
			}
		}
	}

	/**
	 * Reads the metadata group object. The "content" array holds the text fields, and the other
	 * keys style the group as a whole.
	 */
	private void parseTemplateMetadata(JsonParser parser, CardTemplateDescriptor.MetadataGroup metadataGroup) throws IOException, EntityDeliveryServiceParserException {
		while (parser.nextToken()!=JsonToken.END_OBJECT) {
			String currentField = parser.getCurrentName();
			parser.nextToken();

			if ("content".equals(currentField)) {
				// The parser is on the content array's START_ARRAY. The helper returns on its
				// END_ARRAY.
				parseTemplateMetadataContent(parser, metadataGroup);
			} else if ("background-color".equals(currentField)) {
				metadataGroup.backgroundColor = ColorUtils.setColor(metadataGroup.backgroundColor, parser.getText());
			} else if ("background-opacity".equals(currentField)) {
				metadataGroup.backgroundColor = ColorUtils.setAlpha(metadataGroup.backgroundColor, parser.getDoubleValue());
			} else if ("vertical-align".equals(currentField)) {
				String vAlign = parser.getText();

				// The vertical-align text is converted by CardTemplate.GroupAlignment.parse.
				metadataGroup.align = CardTemplate.GroupAlignment.parse(vAlign);
			} else if ("margin-left".equals(currentField)) {
				metadataGroup.margins.put(CardTemplate.Layout.LEFT, parser.getText());
			} else if ("margin-right".equals(currentField)) {
				metadataGroup.margins.put(CardTemplate.Layout.RIGHT, parser.getText());
			} else if ("margin-top".equals(currentField)) {
				metadataGroup.margins.put(CardTemplate.Layout.TOP, parser.getText());
			} else if ("margin-bottom".equals(currentField)) {
				metadataGroup.margins.put(CardTemplate.Layout.BOTTOM, parser.getText());
			} else if ("padding-left".equals(currentField)) {
				metadataGroup.padding.put(CardTemplate.Layout.LEFT, parser.getText());
			} else if ("padding-right".equals(currentField)) {
				metadataGroup.padding.put(CardTemplate.Layout.RIGHT, parser.getText());
			} else if ("padding-top".equals(currentField)) {
				metadataGroup.padding.put(CardTemplate.Layout.TOP, parser.getText());
			} else if ("padding-bottom".equals(currentField)) {
				metadataGroup.padding.put(CardTemplate.Layout.BOTTOM, parser.getText());
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized CardTemplate/template/metadata field '%s'!", currentField);
				parser.skipChildren();
			}
		}
	}

	/**
	 * Array entries fill field1, field2 and field3 in array order. Each TextField is attached to
	 * the group before its keys are read. With five entries, the first three are filled and the
	 * fourth and fifth are skipped. With one entry, field2 and field3 keep whatever values they
	 * held before.
	 */
	private void parseTemplateMetadataContent(JsonParser parser, CardTemplateDescriptor.MetadataGroup metadataGroup) throws IOException, EntityDeliveryServiceParserException {
		int fieldCounter = 1;
		while (parser.nextToken()!=JsonToken.END_ARRAY) {
			CardTemplateDescriptor.TextField field = new CardTemplateDescriptor.TextField();

			switch (fieldCounter) {
				case 1:
					metadataGroup.field1 = field;
					break;
				case 2:
					metadataGroup.field2 = field;
					break;
				case 3:
					metadataGroup.field3 = field;
					break;
				// The parser is on the extra entry's START_OBJECT, so skipChildren jumps to its
				// END_OBJECT. The counter is already past 3, so every later entry also lands here.
				default:
					// Only three fields are supported
					parser.skipChildren();
					continue;
			}

			// Reads the text field's keys up to its END_OBJECT, which the outer array loop then
			// steps past.
			while (parser.nextToken()!=JsonToken.END_OBJECT) {
				String currentField = parser.getCurrentName();
				parser.nextToken();

				if ("text".equals(currentField)) {
					field.text = parser.getText();
				} else if ("font-color".equals(currentField)) {
					// Color.parseColor throws IllegalArgumentException for an unrecognised colour
					// string.
					field.fontColor = Color.parseColor(parser.getText());
				} else if ("font-size".equals(currentField)) {
					field.fontSize = parser.getText();
				} else if ("horizontal-align".equals(currentField)) {
					field.align = CardTemplate.TextAlignment.parse(parser.getText());
				} else if ("font-leading".equals(currentField)) {
					field.leading = parser.getText();
				} else if ("letter-spacing".equals(currentField)) {
					field.letterSpacing = parser.getText();
				} else if ("background-color".equals(currentField)) {
					field.backgroundColor = ColorUtils.setColor(field.backgroundColor, parser.getText());
				} else if ("background-opacity".equals(currentField)) {
					field.backgroundColor = ColorUtils.setAlpha(field.backgroundColor, parser.getDoubleValue());
				} else if ("margin-left".equals(currentField)) {
					field.margins.put(CardTemplate.Layout.LEFT, parser.getText());
				} else if ("margin-right".equals(currentField)) {
					field.margins.put(CardTemplate.Layout.RIGHT, parser.getText());
				} else if ("margin-top".equals(currentField)) {
					field.margins.put(CardTemplate.Layout.TOP, parser.getText());
				} else if ("margin-bottom".equals(currentField)) {
					field.margins.put(CardTemplate.Layout.BOTTOM, parser.getText());
				} else if ("padding-left".equals(currentField)) {
					field.padding.put(CardTemplate.Layout.LEFT, parser.getText());
				} else if ("padding-right".equals(currentField)) {
					field.padding.put(CardTemplate.Layout.RIGHT, parser.getText());
				} else if ("padding-top".equals(currentField)) {
					field.padding.put(CardTemplate.Layout.TOP, parser.getText());
				} else if ("padding-bottom".equals(currentField)) {
					field.padding.put(CardTemplate.Layout.BOTTOM, parser.getText());
				} else if ("font-face".equals(currentField)) {
					field.fontFace = parser.getText();
				} else {
					DpsLog.w(DpsLogCategory.PARSING, "Unrecognized CardTemplate/template/metadata/content field '%s'!", currentField);
					parser.skipChildren();
				}
			}

			// Advanced only for entries that were assigned a slot.
			fieldCounter++;
		}
	}

	/**
	 * Shared by the article and dynamic banner chains. The caller's entityType is passed through,
	 * so the type check matches the outer entity. Returns false only when no shared or dynamic
	 * content field matched.
	 */
	private static boolean addFieldAndValueToDynamicContentDescriptor (String field, Object value, String entityType, DynamicContentDescriptor dynamicContent) throws EntityDeliveryServiceParserException {
		if (addFieldAndValueToEntityDescriptor(field, value, entityType, dynamicContent)) {
			// no-op
		}else if ("title".equals(field)) {
			dynamicContent.title = (String)value;
		} else if ("shortTitle".equals(field)) {
			dynamicContent.shortTitle = (String)value;
		} else if ("category".equals(field)) {
			dynamicContent.category = (String)value;
		} else if ("abstract".equals(field)) {
			dynamicContent.longAbstract = (String)value;
		} else if ("shortAbstract".equals(field)) {
			dynamicContent.shortAbstract = (String)value;
		} else if ("department".equals(field)) {
			dynamicContent.department = (String)value;
		} else if ("author".equals(field)) {
			dynamicContent.author = (String)value;
		} else if ("authorUrl".equals(field)) {
			dynamicContent.authorUrl = (String)value;
		} else if ("isAd".equals(field)) {
			dynamicContent.isAd = Boolean.valueOf((String)value);
		} else if ("adType".equals(field)) {
			dynamicContent.adType = (String)value;
		} else if ("adCategory".equals(field)) {
			dynamicContent.adCategory = (String)value;
		} else if ("advertiser".equals(field)) {
			dynamicContent.advertiser = (String)value;
		} else if ("importance".equals(field)) {
			dynamicContent.importance = (String)value;
		} else if ("socialShareUrl".equals(field)) {
			dynamicContent.socialShareUrl = (String)value;
		} else if ("sortValue".equals(field)) {
			dynamicContent.sortValue = (String)value;
		} else if ("availabilityDate".equals(field)) {
			dynamicContent.availabilityDate = _parseDate((String)value);
		} else if ("isTrustedContent".equals(field)) {
			// Parsed from text with Boolean.valueOf, so only "true" in some letter case gives
			// true.
			dynamicContent.isTrustedContent = Boolean.valueOf((String)value);
		}else {
			return false;
		}
		return true;
	}

	/**
	 * Tries the dynamic content fields first with type "article", then the article-only flags and
	 * text. Boolean flags follow Boolean.valueOf, so "true" in any case is true and anything else
	 * is false.
	 */
	private static boolean addFieldAndValueToArticleDescriptor(String field, Object value, ArticleDescriptor article) throws EntityDeliveryServiceParserException {
		if (addFieldAndValueToDynamicContentDescriptor(field, value, "article", article)) {
			//no-op
		} else if ("accessState".equals(field)) {
			article.accessState = (String)value;
		} else if ("includeInHome".equals(field)) {
			article.includeInHome = Boolean.valueOf((String)value);
		} else if ("hideFromBrowsePage".equals(field)) {
			article.hideFromBrowsePage = Boolean.valueOf((String)value);
		} else if ("isMigrated".equals(field)) {
			article.isMigrated = Boolean.valueOf((String)value);
		} else if ("articleText".equals(field)) {
			article.articleText = (String)value;
		} else if ("fitToScreen".equals(field)) {
			// The JSON name fitToScreen is stored in isFitToScreen.
			article.isFitToScreen = Boolean.valueOf((String)value);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Dynamic banners add no fields of their own beyond dynamic content, so the result is exactly
	 * that of the shared call.
	 */
	private static boolean addFieldAndValueToDynamicBannerDescriptor(String field, Object value, DynamicBannerDescriptor dynamicBanner) throws EntityDeliveryServiceParserException {
		if (addFieldAndValueToDynamicContentDescriptor(field, value, "dynamicBanner", dynamicBanner)) {
			//no-op
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Starts on the islands array's START_ARRAY. Each outer nextToken lands on an element's
	 * START_OBJECT, the inner loop reads that element to its END_OBJECT, and one descriptor is
	 * added per element until END_ARRAY.
	 */
	private static ArrayList<IslandDescriptor> _parseIslands(JsonParser parser) throws IOException {
		ArrayList<IslandDescriptor> islands = new ArrayList<IslandDescriptor>();

		while (parser.nextToken()!=JsonToken.END_ARRAY) {
			IslandDescriptor islandDescriptor = new IslandDescriptor();
			while (parser.nextToken()!=JsonToken.END_OBJECT) {
				String currentField = parser.getCurrentName();
				parser.nextToken();

				if ("top".equals(currentField)) {
					int v = parser.getIntValue();
				} else if ("left".equals(currentField)) {
					int v = parser.getIntValue();
				} else if ("cardType".equals(currentField)) {
					String v = parser.getText();
				} else {
					DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", currentField);
					parser.skipChildren();
				}
			}
			islands.add(islandDescriptor);
		}

		return islands;
	}


	/**
	 * Starts on the _links START_OBJECT. Each key is a link name, and its value takes one of three
	 * shapes. cardTemplates holds an array of template references. Other arrays are searched for
	 * the entry named "default". Plain objects are read by _parseLink. A string value is only
	 * logged. A later link with the same name replaces an earlier one in the map.
	 */
	private HashMap<String, LinkDescriptor> _parseLinks(JsonParser parser) throws IOException {
		HashMap<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();

		while (parser.nextToken()!=JsonToken.END_OBJECT) { // Loop for each "link"
			String currentField = parser.getCurrentName();
			// currentName is non-null here because the loop's nextToken stopped on a FIELD_NAME.
			if(currentField.equals("cardTemplates")){
				LinkDescriptor linkDescriptor = new LinkDescriptor();
				linkDescriptor.name = currentField;
				List<EntityDescriptor> cardTemplates = new ArrayList<EntityDescriptor>();

				// If cardTemplates is not an array, an empty list is still stored under the link.
				JsonToken nextToken = parser.nextToken();
				if (nextToken==JsonToken.START_ARRAY) { // We found an array with a link
					while (parser.nextToken()!=JsonToken.END_ARRAY) { // Loop for each link
						// We found our cardTemplate
						CardTemplateDescriptor cardTemplateDescriptor = new CardTemplateDescriptor();

						while (parser.nextToken()!=JsonToken.END_OBJECT) {
							// This loop sees FIELD_NAME tokens and nothing else at this level.
							// Each value is consumed right after its name.
							JsonToken token = parser.getCurrentToken();

							if(token==JsonToken.FIELD_NAME) {
								String cardField = parser.getCurrentName();
								parser.nextToken();
								if(cardField.equals("entityId")){
									cardTemplateDescriptor.entityId = parser.getText();
								}
                                else if(cardField.equals("href")) {
									// Each href builds a fresh links map holding only a "self"
									// entry, so selfHref and links.get("self").href always agree.
									cardTemplateDescriptor.links = new HashMap<String, LinkDescriptor>();
									LinkDescriptor selfDescriptor = new LinkDescriptor();
									selfDescriptor.name = "self";
                                    selfDescriptor.href = parser.getText();
									cardTemplateDescriptor.links.put("self", selfDescriptor);
									cardTemplateDescriptor.selfHref = selfDescriptor.href;
								}else if(cardField.equals("name")){
									cardTemplateDescriptor.name = parser.getText();
								}
							} else if(token==JsonToken.START_ARRAY || token==JsonToken.START_OBJECT) {
								// Reached only if a nested value was not consumed after its name.
								// Skipping it keeps the loop on this object's level.
								parser.skipChildren();
							}
						}

						// References carry only an id, a name and an href, so each template is a
						// shell to be fetched in full later.
						cardTemplateDescriptor.isShell = true;
						cardTemplates.add(cardTemplateDescriptor);
					}
				}

				// Store the card templates info on the link descriptor object
				linkDescriptor.otherData = new HashMap<String, Object>();
				// The template list goes in otherData, since LinkDescriptor has no field for it.
				linkDescriptor.otherData.put("cardTemplates", cardTemplates);
				links.put(linkDescriptor.name, linkDescriptor);
			}else{
				JsonToken linkToken = parser.nextToken();
				if (linkToken==JsonToken.START_ARRAY) { // We found an array with a link

					// Tracks whether the default entry has been kept, so that later entries are
					// not parsed.
					boolean defaultFound = false;
					while (parser.nextToken() != JsonToken.END_ARRAY) { // Loop until we find the default link or end of array
						// Once the default entry is kept, later array entries are not parsed.
						if (!defaultFound) {
							LinkDescriptor linkDescriptor = _parseLink(parser, currentField);
							// _parseLink puts every scalar other than href into otherData, so the
							// entry's "name" field is looked up there. For example, entries named
							// "other" then "default" keep only the second, stored under the outer
							// link name.
							if (linkDescriptor.otherData != null && "default".equals(linkDescriptor.otherData.get("name"))) {
								links.put(linkDescriptor.name, linkDescriptor);
								defaultFound = true;
							}
						}
					}

					if (!defaultFound) {
						// With no default entry, nothing is stored for this link name.
						DpsLog.w(DpsLogCategory.PARSING, "Malformated links object. Unhandled array found for: %s", currentField);
					}
				} else if (linkToken == JsonToken.VALUE_STRING) {
					DpsLog.w(DpsLogCategory.PARSING, "Malformated links object. No links object found for: %s", currentField);
				} else { // Link object for the current link type
					// The parser is on the object's START_OBJECT, which _parseLink reads to its
					// END_OBJECT.
					LinkDescriptor linkDescriptor = _parseLink(parser, currentField);
					links.put(linkDescriptor.name, linkDescriptor);
				}
			}
		}
		return links;
	}

	/**
	 * Starts on the link object's START_OBJECT. href and downSamples get their own fields, and any
	 * other scalar is kept as text in otherData, created on first use and left null when there is
	 * none. Callers read "name", "entityId" and "version" from otherData.
	 */
	private LinkDescriptor _parseLink(JsonParser parser, String linkName) throws IOException {
		LinkDescriptor linkDescriptor = new LinkDescriptor();
		linkDescriptor.name = linkName;

		while (parser.nextToken()!= JsonToken.END_OBJECT) {
			JsonToken token = parser.getCurrentToken();

			if(token==JsonToken.FIELD_NAME) {
				String currentField = parser.getCurrentName();
				parser.nextToken();
				if("href".equals(currentField)){
					linkDescriptor.href = parser.getText();
				}else if("downSamples".equals(currentField)) {
					// The parser is on the downSamples value, which _parseDownSamples reads when
					// it is an array.
					linkDescriptor.downSamplesDescriptor = _parseDownSamples(parser);
				}else {
					if(linkDescriptor.otherData==null){
						linkDescriptor.otherData = new HashMap<String, Object>();
					}
					linkDescriptor.otherData.put(currentField, parser.getText());
				}
			} else if(token==JsonToken.START_ARRAY || token==JsonToken.START_OBJECT) {
				parser.skipChildren();
			}
		}

		return linkDescriptor;
	}

	/**
	 * Expects an array of objects with size and href. Only entries with both go into the map, and
	 * a later duplicate size overwrites the earlier one. The result is null unless at least one
	 * complete pair was found. For example, size 2 with href "x" plus an entry with only size 4
	 * gives a map of 2 to "x". A non-array value returns null without moving the parser.
	 */
	private DownSamplesLinkDescriptor _parseDownSamples(JsonParser parser) throws IOException {
		DownSamplesLinkDescriptor downSamplesLinkDescriptor = null;
		if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
			while (parser.nextToken() == JsonToken.START_OBJECT) {
				Integer downSampleFactor = null;
				String downSampleHref = null;

				// Field name and value tokens share the same current name; the value token is read last.
				while (parser.nextToken()!=JsonToken.END_OBJECT ) {
					String cardField = parser.getCurrentName();
					if ("size".equals(cardField)) {
						// On the name token this yields 0 by default, which is then replaced when
						// the value token is read.
						downSampleFactor = parser.getValueAsInt();
					} else if ("href".equals(cardField)) {
						downSampleHref = parser.getValueAsString();
					} else {
						// Does nothing on names or scalars, and jumps over an object or array
						// value of an unknown key.
						parser.skipChildren();
					}
				}
				if (downSampleFactor != null && downSampleHref != null) {
					if (downSamplesLinkDescriptor == null) {
						downSamplesLinkDescriptor = new DownSamplesLinkDescriptor();
					}

					if (downSamplesLinkDescriptor.downSamples == null) {
						downSamplesLinkDescriptor.downSamples = new HashMap<Integer, String>();
					}

					downSamplesLinkDescriptor.downSamples.put(downSampleFactor, downSampleHref);
				}
			}
		}
		return downSamplesLinkDescriptor;
	}

	/**
	 * Delegates to BaseXmlParser.parseDateString. A ParseException is logged with the offending
	 * text and becomes a null date rather than an error.
	 */
	private static Date _parseDate(String str) {
		try {
			return BaseXmlParser.parseDateString(str);
		} catch (ParseException e) {
			DpsLog.w(DpsLogCategory.PARSING, e, "Error parsing date: %s", str);
		}

		return null;
	}

	/**
	 * Reads the searchSettings object to its END_OBJECT. Each flag must be a JSON boolean.
	 */
	private void _parseSearchSettings(JsonParser parser, PublicationDescriptor publication) throws IOException, EntityDeliveryServiceParserException {
		while (parser.nextToken()!=JsonToken.END_OBJECT) {
			String currentField = parser.getCurrentName();
			parser.nextToken();

			if ("enabled".equals(currentField)) {
				publication.searchEnabled = parser.getBooleanValue();
			} else if("preflightAppEnabled".equals(currentField)) {
				publication.searchPreflightEnabled = parser.getBooleanValue();
			} else if("productionAppEnabled".equals(currentField)) {
				publication.searchProductionEnabled = parser.getBooleanValue();
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", currentField);
				parser.skipChildren();
			}
		}
	}

	/**
	 * Starts on the _embedded START_OBJECT and dispatches on the runtime type of the owning
	 * descriptor. Keys that do not fit that type either throw
	 * EntityDeliveryServiceParserException, for cardTemplates and the top-level content keys, or
	 * are logged and skipped. That exception is not wrapped, so it reaches the caller of the
	 * public parse method as is.
	 */
	private void _parseEmbeddedItems(JsonParser parser, EntityDescriptor descriptor) throws IOException, EntityDeliveryServiceParserException {
		while (parser.nextToken()!=JsonToken.END_OBJECT) {
			String currentField = parser.getCurrentName();
			parser.nextToken();

			if ("elements".equals(currentField)) {
				// When descriptor is an ElementsDescriptor, parseElements has already filled that
				// same instance, so no assignment is needed below.
				ElementsDescriptor elementsDescriptor = parseElements(parser, descriptor);
				if (descriptor instanceof CollectionDescriptor) {
					((CollectionDescriptor) descriptor).elements = elementsDescriptor;
				}
			} else if ("layout".equals(currentField)) {
				if (descriptor instanceof CollectionDescriptor) {
					((CollectionDescriptor) descriptor).layout = _parseLayout(parser);
				}
			} else if ("cardTemplates".equals(currentField)) {
				ArrayList<CardTemplateDescriptor> cardTemplates = new ArrayList<CardTemplateDescriptor>();
				// Each entry is read in full by _parseCardTemplate. The loop ends when nextToken
				// returns END_ARRAY rather than another object.
				while (parser.nextToken()==JsonToken.START_OBJECT) {
					CardTemplateDescriptor cardTemplateDescriptor = _parseCardTemplate(parser);
					if (cardTemplateDescriptor!=null) {
						cardTemplates.add(cardTemplateDescriptor);
					} else {
						DpsLog.w(DpsLogCategory.PARSING, "Skipping unknown/problematic cardTemplate");
					}
				}


				// Assigned only after the whole array is consumed, so the parser is already past
				// the array when the type check throws.
				if (descriptor instanceof LayoutDescriptor) {
					((LayoutDescriptor)descriptor).cardTemplates = cardTemplates;
				} else if (descriptor instanceof CollectionDescriptor) {
					((CollectionDescriptor)descriptor).cardTemplates = cardTemplates;
				} else {
					throw new EntityDeliveryServiceParserException("Parser found '"+currentField+"' field that is not available in the EntityDescriptor");
				}

			} else if ("topLevelContent".equals(currentField)) {

				if (descriptor instanceof PublicationDescriptor) {
					// The nested content is read as a map and turned into a shell descriptor, like
					// a list element.
					EntityDescriptor entityDescriptor = _parseElement(parser);
					entityDescriptor.isShell = true;

					if (entityDescriptor instanceof ContentDescriptor) {
						((PublicationDescriptor) descriptor).topLevelContent.put("topLevelContent", (CollectionDescriptor) entityDescriptor);
					}
				} else {
					throw new EntityDeliveryServiceParserException("Parser found '" + currentField + "' field that is not available in the EntityDescriptor");
				}


			} else if ("topLevelTabletContent".equals(currentField)) {

				if (descriptor instanceof PublicationDescriptor) {
					EntityDescriptor entityDescriptor = _parseElement(parser);
					entityDescriptor.isShell = true;

					if (entityDescriptor instanceof ContentDescriptor) {
						((PublicationDescriptor) descriptor).topLevelContent.put("topLevelTabletContent", (CollectionDescriptor) entityDescriptor);
					}
				} else {
					throw new EntityDeliveryServiceParserException("Parser found '" + currentField + "' field that is not available in the EntityDescriptor");
				}

			} else if ("topLevelPhoneContent".equals(currentField)) {

				if (descriptor instanceof PublicationDescriptor) {
					EntityDescriptor entityDescriptor = _parseElement(parser);
					entityDescriptor.isShell = true;

					if (entityDescriptor instanceof ContentDescriptor) {
						((PublicationDescriptor) descriptor).topLevelContent.put("topLevelPhoneContent", (CollectionDescriptor) entityDescriptor);
					}
				} else {
					throw new EntityDeliveryServiceParserException("Parser found '" + currentField + "' field that is not available in the EntityDescriptor");
				}

			} else if ("restrictedCollectionsIndex".equals(currentField)) {
				// The index map is attached only to collections. Elsewhere the whole value is
				// skipped to keep the parser aligned.
				if (descriptor instanceof CollectionDescriptor) {
					((CollectionDescriptor)descriptor).restrictedCollectionMap = parseRestrictedCollectionMap(parser);
				} else {
					DpsLog.w(DpsLogCategory.PARSING, "Skipping restrictedCollectionIndex that shouldn't be in here.");
					parser.skipChildren();
				}

			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", currentField);
				parser.skipChildren();
			}
		}

	}

	/**
	 * Reads restrictedCollectionsIndex to its END_OBJECT. Its "index" array holds objects pairing
	 * an entityId with a metadata value. Entries missing either part are dropped, and a repeated
	 * id keeps the last metadata seen. For example, an entry with id "a" and metadata "m" plus an
	 * entry with only an id gives the map a to "m".
	 */
	private HashMap<String,String> parseRestrictedCollectionMap(JsonParser parser) throws IOException {
		HashMap<String, String> collectionMap = new HashMap<String, String>();

		while (parser.nextToken()!=JsonToken.END_OBJECT) {
			String currentField = parser.getCurrentName();
			parser.nextToken();

			if ("index".equals(currentField)) {
				// The parser is on the index array's START_ARRAY. Each pass reads one entry object
				// to its END_OBJECT.
				while (parser.nextToken()!=JsonToken.END_ARRAY) {
					String id = null;
					String metadata = null;
					while (parser.nextToken()!=JsonToken.END_OBJECT) {
						String subField = parser.getCurrentName();
						parser.nextToken();

						if ("entityId".equals(subField)) {
							id = parser.getText();
						} else if ("metadata".equals(subField)) {
							metadata = parser.getText();
						} else {
							DpsLog.w(DpsLogCategory.PARSING, "Unrecognized restrictedCollectionsIndex/index field '%s'!", subField);
							parser.skipChildren();
						}
					}

					if (id != null && metadata != null) {
						collectionMap.put(id, metadata);
					}
				}
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized restrictedCollectionsIndex field '%s'!", currentField);
				parser.skipChildren();
			}

		}

		return collectionMap;
	}

	/**
	 * Handles both shapes of "elements". An array is read as shell entries into a list. An object
	 * is a full elements resource handed to _parseElements. For the array, the target is the
	 * descriptor itself when it is an ElementsDescriptor, else an existing collection elements
	 * holder, which keeps a count read earlier, else a new holder.
	 */
	private ElementsDescriptor parseElements(JsonParser parser, EntityDescriptor descriptor) throws IOException, EntityDeliveryServiceParserException {
		ElementsDescriptor elementsDescriptor;

		if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
			ArrayList<ContentDescriptor> elementsList = new ArrayList<ContentDescriptor> ();

			// Each entry is expected to be an object. The loop ends when nextToken returns
			// END_ARRAY.
			while (parser.nextToken()==JsonToken.START_OBJECT) {
				EntityDescriptor entityDescriptor = _parseElement(parser);
				if (entityDescriptor != null) {
					entityDescriptor.isShell = true;
					if (entityDescriptor instanceof ContentDescriptor) {
						// Only content entities fit the list. Other types are logged and left out.
						elementsList.add((ContentDescriptor) entityDescriptor);
					} else {
						DpsLog.e(DpsLogCategory.PARSING, "Entity in Elements list that is not a Content Entity: %s", entityDescriptor);
					}
				} else {
					DpsLog.w(DpsLogCategory.PARSING, "Skipping unknown/problematic element");
				}
			}

			if (descriptor instanceof ElementsDescriptor) {
				elementsDescriptor = (ElementsDescriptor)descriptor;
			} else if (descriptor instanceof CollectionDescriptor && ((CollectionDescriptor) descriptor).elements!=null) {
				elementsDescriptor = ((CollectionDescriptor) descriptor).elements;
			} else {
				elementsDescriptor = new ElementsDescriptor();
			}

			// Replaces any list already on the chosen holder, while its other fields are kept.
			elementsDescriptor.elements = elementsList;
		} else {
			elementsDescriptor= _parseElements(parser);
		}

		return elementsDescriptor;
	}

	/**
	 * Two steps: gather the element's fields into a map, then build a typed descriptor from it.
	 * The result is null for an unrecognised entityType.
	 */
	private EntityDescriptor _parseElement(JsonParser parser) throws IOException, EntityDeliveryServiceParserException {
		HashMap<String, Object> elementMap = convertToHashMap(parser);
		EntityDescriptor entityDescriptor = hashMapToDescriptor(elementMap);

		if (entityDescriptor!=null)
			entityDescriptor.isShell = true;

		return entityDescriptor;
	}


	/**
	 * Return true if a known property was found and set
	 */
	private boolean _parseEntityField(String currentField, JsonParser parser, EntityDescriptor entityDescriptor, String expectedEntityType) throws IOException, EntityDeliveryServiceParserException {

		// The streaming counterpart of addFieldAndValueToEntityDescriptor. The parser is on the
		// value token. A matching entityType also returns true. For "view", "search" is accepted
		// too. For example, expecting "view" and reading "search" returns true, while expecting
		// "article" and reading "view" throws.
		if ("entityType".equals(currentField)) {

			// The view entity type allows for both embedded sub views and search collections
			if (expectedEntityType.equals("view")) {
				if ("view".equals(parser.getText()) || "search".equals(parser.getText())) {
					return true;
				}
			}
			// Reached for a non-view expected type, or for a view response whose type is neither
			// "view" nor "search".
			if (!expectedEntityType.equals(parser.getText())) {
				throw new EntityDeliveryServiceParserException("Attempting to parse a JSON response for entity type of "+expectedEntityType+" but entity type "+parser.getText()+" was obtained instead");
			}
		} else if ("entityName".equals(currentField)) {
			entityDescriptor.name = parser.getText();
		} else if ("entityId".equals(currentField)) {
			entityDescriptor.entityId = parser.getText();
		} else if ("version".equals(currentField)) {
			entityDescriptor.version = parser.getText();
		} else if ("publicationId".equals(currentField)) {
			entityDescriptor.publicationId = parser.getText();
		} else if ("url".equals(currentField)) {
			entityDescriptor.url = parser.getText();
		} else if ("published".equals(currentField)) {
			entityDescriptor.published = _parseDate(parser.getText());
		} else if ("created".equals(currentField)) {
			entityDescriptor.created = _parseDate(parser.getText());
		} else if ("modified".equals(currentField)) {
			entityDescriptor.modified = _parseDate(parser.getText());
		} else if ("_links".equals(currentField)) {
			// The parsed links map feeds getSelfHref straight away.
			entityDescriptor.links = _parseLinks(parser);
			entityDescriptor.selfHref = getSelfHref(entityDescriptor.links);
		} else if ("_embedded".equals(currentField)) {
			// Recurses into the embedded object with this descriptor as owner, so its elements,
			// layout and templates attach here.
			_parseEmbeddedItems(parser, entityDescriptor);
		} else { //did not know this value
			return false;
		}

		return true;
	}

	/**
	 * Prefers the browsePage link's href and falls back to the self link's. For example, links
	 * holding both a browsePage and a self entry give the browsePage href.
	 */
	private static String getSelfHref(Map<String, LinkDescriptor> links) {
		return links.containsKey("browsePage") ? links.get("browsePage").href : links.get("self").href;
	}


	/**
	 * Return true if a known property was found and set
	 */
	private static boolean addFieldAndValueToEntityDescriptor(String field, Object value, String expectedEntityType, EntityDescriptor entityDescriptor) throws EntityDeliveryServiceParserException {
		// The map-based counterpart of _parseEntityField. It also stores the edge auth token
		// fields, and here entityType must equal the expected type exactly.
		if ("entityType".equals(field)) {
			if (!expectedEntityType.equals(value)) {
				throw new EntityDeliveryServiceParserException("Attempting to parse a JSON response for entity type of "+expectedEntityType+" but entity type "+value+" was obtained instead");
			}
		} else if ("entityName".equals(field)) {
			entityDescriptor.name = (String) value;
		} else if ("entityId".equals(field)) {
			entityDescriptor.entityId = (String) value;
		} else if ("version".equals(field)) {
			entityDescriptor.version = (String) value;
		} else if ("publicationId".equals(field)) {
			entityDescriptor.publicationId = (String) value;
		} else if ("url".equals(field)) {
			entityDescriptor.url = (String) value;
		} else if ("published".equals(field)) {
			entityDescriptor.published = _parseDate((String) value);
		} else if ("created".equals(field)) {
			entityDescriptor.created = _parseDate((String) value);
		} else if ("modified".equals(field)) {
			entityDescriptor.modified = _parseDate((String) value);
		} else if ("edgeAuthToken".equals(field)) {
			entityDescriptor.edgeAuthToken = (String) value;
		} else if ("edgeAuthTokenExpiresAt".equals(field)) {
			// Long.valueOf needs integer text. Non-numeric text throws an unchecked
			// NumberFormatException. The value is later compared with the header date in seconds.
			entityDescriptor.edgeAuthTokenExpiration = Long.valueOf((String)value);
		} else if ("edgeAuthTokenScope".equals(field)) {
			entityDescriptor.edgeAuthTokenScope = (String) value;
		} else if ("_links".equals(field)) {
			// This branch receives the map from _parseLinks via convertToHashMap. In the streaming
			// path _links is handled earlier by _parseEntityField.
			entityDescriptor.links = (Map<String, LinkDescriptor>) value;
			entityDescriptor.selfHref = getSelfHref(entityDescriptor.links);
		} else { //did not know this value
			return false;
		}

		return true;
	}

	/*
	* Collects the fields of an element into a map, which hashMapToDescriptor then turns into a descriptor.
	*/
	private HashMap<String, Object> convertToHashMap(JsonParser parser) throws IOException {

		// Starts on the element's START_OBJECT and stops at its END_OBJECT. Only the _links object
		// and the productIds array are kept as structures. Other nested values are skipped, and
		// scalars are stored as text, so JSON true becomes "true". A repeated key keeps its last
		// value.
		HashMap<String, Object> fieldValueMap = new HashMap<String, Object>();

		while (parser.nextToken()!=JsonToken.END_OBJECT) {
			String currentField = parser.getCurrentName();
			parser.nextToken();

			// After stepping to the value, the current token tells whether it is an object, an
			// array or a scalar.
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				if ("_links".equals(currentField)) {
					fieldValueMap.put("_links", _parseLinks(parser));
				} else {
					DpsLog.w(DpsLogCategory.PARSING, "Unrecognized object '%s'!", currentField);
					parser.skipChildren();
				}
			} else if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
				if ("productIds".equals(currentField)) {
					fieldValueMap.put("productIds", _parseStringArray(parser));
				} else {
					DpsLog.w(DpsLogCategory.PARSING, "Unrecognized array '%s'!", currentField);
					parser.skipChildren();
				}
			} else {
				// getText gives the literal text of numbers and booleans, and the setters convert
				// that back.
				fieldValueMap.put(currentField, parser.getText());
			}
		}

		return fieldValueMap;
	}

	/**
	 * entityType picks the descriptor class, then every map entry goes to that class's setter
	 * chain. Unrecognised keys are dropped without a log, unlike in the streaming path. The
	 * entityType entry passes the setter's type check because the branch was chosen from the same
	 * value.
	 */
	private EntityDescriptor hashMapToDescriptor(HashMap<String, Object> fieldValueMap) throws EntityDeliveryServiceParserException {
		if (fieldValueMap.get("entityType").equals("article")) {
			ArticleDescriptor article = new ArticleDescriptor();
			for (Map.Entry<String, Object> entry : fieldValueMap.entrySet()) {
				addFieldAndValueToArticleDescriptor(entry.getKey(), entry.getValue(), article);
			}
			return article;
		} else if (fieldValueMap.get("entityType").equals("view")) {
			CollectionDescriptor collection = new CollectionDescriptor();
			for (Map.Entry<String, Object> entry : fieldValueMap.entrySet()) {
				addFieldAndValueToCollectionDescriptor(entry.getKey(), entry.getValue(), collection);
			}
			return collection;
		} else if (fieldValueMap.get("entityType").equals("banner")) {
			BannerDescriptor banner = new BannerDescriptor();
			for (Map.Entry<String, Object> entry : fieldValueMap.entrySet()) {
				addFieldAndValueToBannerDescriptor(entry.getKey(), entry.getValue(), banner);
			}
			return banner;
		} else if (fieldValueMap.get("entityType").equals("dynamicBanner")) {
			DynamicBannerDescriptor dynamicBanner = new DynamicBannerDescriptor();
			for (Map.Entry<String, Object> entry : fieldValueMap.entrySet()) {
				addFieldAndValueToDynamicBannerDescriptor(entry.getKey(), entry.getValue(), dynamicBanner);
			}
			return dynamicBanner;
		} else {
			// A type outside the four handled ones is logged. Callers get null and log the element
			// as skipped.
			DpsLog.w(DpsLogCategory.PARSING, "Attempting to parse a JSON response for unrecognized entity type %s", fieldValueMap.get("entityType"));
			return null;
		}
	}

	/**
	 * Starts on the array's START_ARRAY and collects each token's text until END_ARRAY. An empty
	 * array gives an empty list.
	 */
	private static ArrayList<String> _parseStringArray(JsonParser parser) throws IOException {
		ArrayList<String> strings = new ArrayList<String>();

		while (parser.nextToken()!=JsonToken.END_ARRAY) {
			strings.add(parser.getText());
		}

		return strings;
	}


	/**
	 * Walks only the fields declared on the descriptor's own runtime class, not inherited ones.
	 * Primitive fields are boxed when read and so never count as null. A reflection failure, such
	 * as a field that cannot be accessed, is logged and the loop moves on. No debug flag is
	 * checked here.
	 */
	private void warnForEmptyFieldsOnDebug(EntityDescriptor entityDescriptor) {
		for (Field f : entityDescriptor.getClass().getDeclaredFields()) {
			try {
				if (f.get(entityDescriptor) == null) {
					DpsLog.w(DpsLogCategory.PARSING, "%s has unused property: %s", entityDescriptor.getClass().getName(), f.getName());
				}
			} catch (Exception e) {
				DpsLog.e(DpsLogCategory.PARSING, e);
				//swallow
			}
		}
	}

	/**
	 * Builds a shell LayoutDescriptor from a card template link. entityId and version come from
	 * the link's otherData, which must be non-null. The self link and selfHref reuse the link's
	 * href, and a second link named latestVersion points at the href without its first ';' suffix.
	 */
	public LayoutDescriptor linkToLayoutDescriptor(LinkDescriptor cardTemplateLink) {

		LayoutDescriptor fakeLayout = new LayoutDescriptor();

		fakeLayout.entityId = (String) cardTemplateLink.otherData.get("entityId");
		fakeLayout.version = (String) cardTemplateLink.otherData.get("version");
		Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
		LinkDescriptor linkDescriptor = new LinkDescriptor ();
		linkDescriptor.name = "self";
		linkDescriptor.href = cardTemplateLink.href;
		links.put("self", linkDescriptor);
		fakeLayout.selfHref = cardTemplateLink.href;

		// The latest version link drops everything from the first ';' of the href.
		LinkDescriptor latestVersionDescriptor = new LinkDescriptor ();
		latestVersionDescriptor.name = "latestVersion";

		// For example, "/layouts/abc;version=3" gives "/layouts/abc". An href without ';' is kept
		// whole.
		String latestVersionHref = cardTemplateLink.href.split(";")[0];
		latestVersionDescriptor.href = latestVersionHref;

		links.put("latestVersion", latestVersionDescriptor);
		fakeLayout.links = links;
		// Only identity and links are filled, so the layout is a shell.
		fakeLayout.isShell = true;

		return fakeLayout;
	}
}
