package com.adobe.dps.viewer.articlemodel.parser;

import android.net.Uri;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.LayoutType;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;
import com.adobe.dps.viewer.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Implementation of article.xml parser using the SAX library and its framework.
 * <p>
 * 
 */
final class ArticleXmlSaxParser extends AbstractXmlSaxParser
{

	/**
	 * Create a new SAX parser object. SAX parsers are not thread-reusable, so a new one is created for each parse.
	 * <p>
	 * 
	 * @return a new namespace-aware parser object
	 * @throws ParserConfigurationException
	 *             if the factory cannot be used to create the parser
	 * @throws SAXException
	 *             if the parser cannot be created
	 */
	private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException
	{
		// A new factory and parser are made per call, so nothing is shared between parses.
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		try
		{
			// The handlers match on localName, which SAX fills in only when namespace processing
			// is on. A failure to set this feature is ignored.
			parserFactory.setFeature("http://xml.org/sax/features/namespaces", true);
		}
		catch (SAXException e)
		{
			// Namespace support is optional for this parser; ignore if unsupported
		}
		try
		{
			// Turning these off stops the parser from reading external entities. If the
			// implementation rejects a feature, its default setting stays in effect.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e)
		{
			// Feature not recognized by this parser implementation
		}

		return parserFactory.newSAXParser();
	}

	/**
	 * Parse an XML stream resource containing data conforming to the article schema into an article descriptor. The stream is always closed.
	 * 
	 * @param stream
	 *            XML stream from which to parse article information
	 * @param baseUri
	 *            URI against which asset paths are resolved
	 * @param model
	 *            descriptor to fill, or null to create a new one
	 * @return the parsed article descriptor
	 * @throws ArticleReaderException
	 *             if any sort of parse exception occurs, including I/O errors
	 */
	static ArticleDescriptor parseArticleXmlToInternalModel(InputStream stream, Uri baseUri, ArticleDescriptor model)
			throws ArticleReaderException
	{
		try
		{
			// Only the checked exceptions below are wrapped. Runtime exceptions from the handler
			// still propagate unwrapped, though the stream is closed. Examples are
			// IllegalArgumentException for an unknown asset type and NumberFormatException for an
			// empty numeric attribute.
			final SAXParser parser = instantiateParser();
			final ArticleXmlHandler handler = new ArticleXmlHandler(baseUri, model);
			/*
			 * Use SAX to parse the input stream using the content handler, which accumulates the parsed information into the article descriptor.
			 */
			parser.parse(stream, handler);
			// When model is non-null, this is the same object, filled in place.
			return handler._articleDescriptor;
		}
		catch (ParserConfigurationException e)
		{
			throw new ArticleReaderException(e);
		}
		catch (SAXException e)
		{
			throw new ArticleReaderException(e);
		}
		catch (IOException e)
		{
			throw new ArticleReaderException(e);
		}
		finally
		{
			/*
			 * Always close the stream to make sure we don't leak OS resources.
			 */
			close(stream);
		}
	}

	private final static class ArticleXmlHandler extends BaseHandler
	{
		/**
		 * States of the parser's finite state machine.
		 *
		 */
		private enum State
		{
			/**
			 * Initial state, waiting for the root article tag.
			 */
			WANT_ARTICLE_TAG,
			/**
			 * State entered once we parse a begin-article tag. In this state, we are waiting for the content tag; other tags are skipped.
			 */
			INSIDE_ARTICLE_TAG,
			/**
			 * State entered from within-article once we see a < content > tag
			 */
			INSIDE_CONTENT_TAG,
			/**
			 * State entered from inside-content tag when we see a < page > tag
			 */
			INSIDE_PAGE_TAG,
			/**
			 * State entered from within page once we see a < rendition > tag.
			 */
			INSIDE_RENDITION_TAG
		}

		/**
		 * Current parse state
		 */
		private State _state = State.WANT_ARTICLE_TAG;
		/**
		 * Article manifest URI as absolute root URI to which all the component assets contained in the article are resolved.
		 */
		private Uri _rootUri = null;
		/**
		 * The article being created -- all the information parsed also ends up accumulating into this model, the result of the parse.
		 */
		private ArticleDescriptor _articleDescriptor = new ArticleDescriptor();
		/**
		 * The asset currently being built from a page tag.
		 */
		private ContentStackAsset _asset;

		/**
		 *  Constructor
		 *
		 * @param rootUri URI where we are storing all of our assets for this article
		 * @param existingArticleDescriptor The descriptor the parser should use, or
		 *                                  null to have a default descriptor created and used for the parse.
		 */
		ArticleXmlHandler(Uri rootUri, ArticleDescriptor existingArticleDescriptor)
		{
			_rootUri = rootUri;
			// A passed-in descriptor is modified in place. Optional attributes absent from the
			// XML, such as layout, keep its earlier values.
			_articleDescriptor = existingArticleDescriptor != null ? existingArticleDescriptor : new ArticleDescriptor();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		protected void onBeginElement(final String localName, final Attributes atts) throws SAXException
		{
			// Unknown children of article and content are skipped along with their subtrees.
			// Inside a page, any element other than rendition fails the parse.
			switch (_state)
			{
				case WANT_ARTICLE_TAG:
					if (!localName.equals("article"))
					{
						throw new SAXException("Expected article tag");
					}
					parseArticleAttributes(atts, this._articleDescriptor);
					_state = State.INSIDE_ARTICLE_TAG;
					break;
				case INSIDE_ARTICLE_TAG:
					if (localName.equals("content"))
					{
						_state = State.INSIDE_CONTENT_TAG;
					}
					else
					{
						skipTag(localName);
					}
					break;
				case INSIDE_CONTENT_TAG:
					/*
					 * Page tag begins a new asset
					 */
					if (localName.equals("page"))
					{
						_asset = new ContentStackAsset();
						_state = State.INSIDE_PAGE_TAG;
					}
					else
					{
						skipTag(localName);
					}
					break;
				case INSIDE_PAGE_TAG:
					/*
					 * Rendition tag adds a rendition to the current asset.
					 */
					if (!localName.equals("rendition"))
					{
						throw new SAXException("Expected rendition tag");
					}
					parseRenditionAttributes(atts);
					_state = State.INSIDE_RENDITION_TAG;
					break;
				// Start tags inside a rendition are neither handled nor skipped.
				default:
					break;
			}
		}

		/**
		 * Add a rendition to the currently-being parsed asset (sitting at the current scope)
		 *
		 * @param atts Attributes of xml rendition tag to be applied to the rendition.
		 */
		private void parseRenditionAttributes(Attributes atts) throws SAXException
		{
			if (_asset == null)
			{
				/*
				 * This implies a programming error -- renditions are only parsed inside a page tag
				 */
				throw new UnsupportedOperationException("Cannot parse <assetRendition> attributes without current asset");
			}
			/*
			 * Create an asset rendition object and assign it to the current asset by role
			 */
			AssetRendition assetRendition = new AssetRendition();
			assetRendition.type = AssetType.fromString(atts.getValue("type"));

			assetRendition.source = atts.getValue("href");

			// The href will contain the relative path to the media file.
			String assetHref = assetRendition.source;
			if (null != assetHref)
			{
				assetRendition.uri = resolveAssetUri(_rootUri, assetHref);
			}
			else
			{
				throw new SAXException("Missing href attribute for asset rendition");
			}

			// Parsed but the result is not used
			convertToBoolean(atts.getValue("includesOverlays"));

			// A missing width or height becomes 0.
			assetRendition.size = new Dimension(convertToInt(atts.getValue("width")), convertToInt(atts.getValue("height")));

			// An unknown role builds the rendition and then drops it. A second rendition for a
			// known role fails the parse.
			final String role = atts.getValue("role");
			/*
			 * A missing role or role "content" denotes the content rendition; unknown roles are ignored.
			 */
			if (role == null || role.equals("content"))
			{
				if (_asset.content != null)
				{
					throw new SAXException("Duplicate content rendition in asset tag");
				}
				_asset.content = assetRendition;
			}
			else if (role.equals("scrubber"))
			{
				if (_asset.scrubber != null)
				{
					throw new SAXException("Duplicate scrubber rendition in asset tag");
				}
				_asset.scrubber = assetRendition;
			}
			else if (role.equals("thumbnail"))
			{
				if (_asset.thumbnail != null)
				{
					throw new SAXException("Duplicate thumbnail rendition in asset tag");
				}
				_asset.thumbnail = assetRendition;
			}
		}

		/**
		 * Parse the article attributes into the descriptor.
		 *
		 * @param atts attributes of the article tag.
		 * @param model the descriptor being filled.
		 */
		private static void parseArticleAttributes(final Attributes atts, ArticleDescriptor model) throws SAXException
		{
			// Manifests below the minimum version are rejected before any other article attribute
			// is read.
			model.formatVersion = Version.fromString(atts.getValue("version"));
			if (model.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0)
			{
				/*
				 * Reject manifests older than the minimum supported format version
				 */
				throw new SAXException("Manifest version is no longer supported.");
			}
			model.isSmoothscrolling = convertToBoolean((atts.getValue("smoothScrolling")));

			String layoutPolicy = atts.getValue("layout");
			if (null != layoutPolicy)
			{
				// The layout policy is only overwritten when the attribute is present.
				model.layoutPolicy = LayoutType.fromString(layoutPolicy);
			}

			final int width = convertToInt(atts.getValue("width"));
			final int height = convertToInt(atts.getValue("height"));

			model.dimensions = new Dimension(width, height);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		protected void onEndElement(String localName, CharSequence charData) throws SAXException
		{
			// Skipped subtrees never reach here. In the article and content states the end tag can
			// therefore only be </article> or </content>, so its name is not checked.
			switch (_state)
			{
				case WANT_ARTICLE_TAG:
					/*
					 * No action
					 */
					break;
				case INSIDE_ARTICLE_TAG:
					_state = State.WANT_ARTICLE_TAG;
					break;
				case INSIDE_CONTENT_TAG:
					_state = State.INSIDE_ARTICLE_TAG;
					break;
				case INSIDE_PAGE_TAG:
					// Only </page> completes the asset. Other end tags seen in this state are
					// ignored.
					if (localName.equals("page"))
					{
						/*
						 * Every asset needs at least a content rendition.
						 */
						if (_asset == null || _asset.content == null)
						{
							throw new SAXException("Missing content asset rendition in asset");
						}
						// The list is created on first use. An existing list is appended to, and
						// an article with no pages leaves the field as the descriptor had it.
						if (_articleDescriptor.assets == null)
						{
							_articleDescriptor.assets = new ArrayList<ContentStackAsset>();
						}

						_articleDescriptor.assets.add(_asset);

						/*
						 * Clear the asset scratch object to prevent cross-contamination in asset building
						 */
						_asset = null;
						_state = State.INSIDE_CONTENT_TAG;
					}
					break;
				case INSIDE_RENDITION_TAG:
					_state = State.INSIDE_PAGE_TAG;
					break;
			}
		}
	}
}
