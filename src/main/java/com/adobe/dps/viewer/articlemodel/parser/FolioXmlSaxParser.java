/*
 * Turns a folio XML stream into an ArticleDescriptor by running a SAX parser with a handler that
 * works as a state machine over the element nesting. The begin-element callback picks an action
 * from the current state and tag name, reads attributes and moves to a deeper state. The
 * end-element callback applies the element's text and climbs back to the parent state. Nested
 * overlays, and an onevent binding with its action groups, are kept on stacks, while the current
 * asset, overlay asset, slideshow layout and container state id are set on a start tag and used on
 * a later end tag.
 */
package com.adobe.dps.viewer.articlemodel.parser;

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.AdOverlay;
import com.adobe.dps.viewer.articlemodel.Asset;
import com.adobe.dps.viewer.articlemodel.AudioOverlay;
import com.adobe.dps.viewer.articlemodel.BaseOverlayAction;
import com.adobe.dps.viewer.articlemodel.BindableOverlay;
import com.adobe.dps.viewer.articlemodel.ButtonOverlay;
import com.adobe.dps.viewer.articlemodel.ChangeStateOverlayAction;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.HorizontalJustification;
import com.adobe.dps.viewer.articlemodel.HyperlinkOverlay;
import com.adobe.dps.viewer.articlemodel.IOverlayActionContainer;
import com.adobe.dps.viewer.articlemodel.ImageOverlay;
import com.adobe.dps.viewer.articlemodel.ImagePanOverlay;
import com.adobe.dps.viewer.articlemodel.ImageSequenceOverlay;
import com.adobe.dps.viewer.articlemodel.LayoutType;
import com.adobe.dps.viewer.articlemodel.MatchOverlayBinding;
import com.adobe.dps.viewer.articlemodel.NextStateOverlayAction;
import com.adobe.dps.viewer.articlemodel.OnEventOverlayBinding;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.articlemodel.OverlayAction;
import com.adobe.dps.viewer.articlemodel.OverlayActionGroup;
import com.adobe.dps.viewer.articlemodel.OverlayEvent;
import com.adobe.dps.viewer.articlemodel.PanoramaOverlay;
import com.adobe.dps.viewer.articlemodel.PauseOverlayAction;
import com.adobe.dps.viewer.articlemodel.PdfAsset;
import com.adobe.dps.viewer.articlemodel.PlaySlideshowOverlayAction;
import com.adobe.dps.viewer.articlemodel.RasterAsset;
import com.adobe.dps.viewer.articlemodel.ResetOverlayAction;
import com.adobe.dps.viewer.articlemodel.ScalingBehavior;
import com.adobe.dps.viewer.articlemodel.SetPropertyOverlayAction;
import com.adobe.dps.viewer.articlemodel.SleepOverlayAction;
import com.adobe.dps.viewer.articlemodel.StartOverlayAction;
import com.adobe.dps.viewer.articlemodel.StopOverlayAction;
import com.adobe.dps.viewer.articlemodel.SupportedOrientations;
import com.adobe.dps.viewer.articlemodel.VerticalJustification;
import com.adobe.dps.viewer.articlemodel.VideoOverlay;
import com.adobe.dps.viewer.articlemodel.WebviewOverlay;
import com.adobe.dps.viewer.model.enums.Orientation;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;
import com.adobe.dps.viewer.utils.Version;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*
 * Parses an article folio XML document into an ArticleDescriptor.
 */
final class FolioXmlSaxParser extends AbstractXmlSaxParser {

	
	/**
	 * Builds a namespace-aware SAX parser with external general and parameter entities switched
	 * off. Each setFeature call sits in its own try block whose SAXException is swallowed, so a
	 * factory that rejects one feature still has the other features applied and still returns a
	 * parser. Exceptions from newSAXParser itself are not caught and reach the caller.
	 */
	static private SAXParser instantiateParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			spf.setFeature("http://xml.org/sax/features/namespaces", true);
		} catch (SAXException e) { }
		// do not resolve external entities
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (SAXException e) { }
		try {
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) { }

		return spf.newSAXParser();
	}
	
	/**
	 * Entry point: parses the whole stream with a fresh ArticleHandler and returns the descriptor
	 * that handler filled. The checked failures of parser setup, parsing and I/O are each wrapped
	 * in ArticleReaderException. Unchecked exceptions thrown by the handler are not caught here;
	 * one example is the NumberFormatException that Integer.parseInt throws on a missing numeric
	 * attribute. rootUri is handed to the handler, which uses it when resolving asset sources.
	 */
	static ArticleDescriptor parseArticleFolioXmlToInternalModel(InputStream is, Uri rootUri) throws ArticleReaderException {
		
		try {
			final SAXParser parser = instantiateParser();
			// A new handler for each call, because its fields hold state for one document and take
			// their initial values only at construction.
			final ArticleHandler handler = new ArticleHandler(rootUri);
			parser.parse(is, handler);
			// The descriptor is read straight from the handler's private field, which this outer
			// class can access because the handler is nested in it.
			return handler._articleDescriptor;
			
		} catch (ParserConfigurationException e) {
			throw new ArticleReaderException(e);
		} catch (SAXException e) {
			throw new ArticleReaderException(e);
		} catch (IOException e) {
			throw new ArticleReaderException(e);
		} finally {
			// The stream is closed on success and on each caught failure, so the caller must not
			// expect to read from it afterwards.
			close(is);
		}
		
	}
	

	
	/**
	 * Receives SAX callbacks for one document and owns all of its mutable parse state. Apart from
	 * the constructor, every field is written only by onBeginElement, onEndElement and the helpers
	 * they call.
	 */
	static private final class ArticleHandler extends BaseHandler {

		/**
		 * Base used when resolving asset sources, audio and video URLs, hyperlink up and down
		 * state images and webview URLs. Hyperlink targets are parsed without it.
		 */
		private Uri _rootUri;
		
		/**
		 * One value for each element context the handler understands. A begin-element branch moves
		 * to a child state and an end-element branch moves back to the parent, so the states
		 * follow the XML nesting. Supporting a new nested element takes a new state plus both of
		 * its transitions.
		 */
		private enum State {
			
			/**
			 * Initial state, in which only a folio or an overlays root element is accepted.
			 */
			WANT_FOLIO_TAG,
			
			INSIDE_FOLIO_TAG,
			INSIDE_FOLIO_METADATA_TAG,
			INSIDE_TARGET_DIMENSIONS_TAG,

			INSIDE_CONTENT_STACKS_TAG,
			INSIDE_CONTENT_STACK_TAG,
			INSIDE_CONTENT_TAG,

			INSIDE_PREVIEWS_TAG,
			
			INSIDE_REGIONS_TAG,
			INSIDE_REGION_TAG,
			INSIDE_ASSETS_TAG,
			INSIDE_ASSET_TAG,
			INSIDE_OVERLAYS_TAG,
			INSIDE_OVERLAY_TAG,
			INSIDE_OVERLAY_DATA_TAG,
			INSIDE_OVERLAY_PORTRAIT_BOUNDS_TAG,
			INSIDE_OVERLAY_LANDSCAPE_BOUNDS_TAG,
			
			INSIDE_TOC_TAG,
			
			INSIDE_REGION_METADATA_TAG,
			
			INSIDE_CONTAINER_STATES_TAG,
			INSIDE_CONTAINER_STATE_TAG,
			INSIDE_CONTAINER_EVENTHANDLING_TAG,
			INSIDE_CONTAINER_CHILDREN_TAG,
			
			INSIDE_BINDINGS_TAG,
			INSIDE_ONEVENT_TAG,
			
			INSIDE_IMAGEPAN_INITVIEWPORT_TAG,
			INSIDE_IMAGEPAN_PORTRAITBOUNDS_TAG,
			INSIDE_IMAGEPAN_LANDSCAPEBOUNDS_TAG,
			INSIDE_IMAGEPAN_ANCHORPOINT_TAG,
			
			INSIDE_SLIDESHOW_LAYOUT_TAG,
			INSIDE_SLIDESHOW_BOUNDS_TAG,
			INSIDE_SLIDESHOW_BUTTONS_TAG,
			INSIDE_SLIDESHOW_BUTTON_TAG,
			INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG
		}

		/**
		 * Current context. It starts at WANT_FOLIO_TAG and returns there when the folio element
		 * closes.
		 */
		private State _state = State.WANT_FOLIO_TAG;
		/**
		 * The single result object. Parsed data is written straight into it, and parts such as
		 * assets or overlays stay null when no matching element appears.
		 */
		private ArticleDescriptor _articleDescriptor = new ArticleDescriptor();
		/**
		 * Overlays that are open, innermost on top. A top-level overlay is the only entry while it
		 * is parsed. Each overlay nested in a container's children element adds one entry. When an
		 * overlay element ends, its entry is popped and the overlay is attached to its parent or
		 * to the descriptor.
		 */
		private final Stack<OverlayAndType> _overlays = new Stack<>();
		
		/**
		 * Where actions parsed inside an onevent element go. The OnEventOverlayBinding sits at the
		 * bottom, with one OverlayActionGroup above it for each open actiongroup element. A new
		 * action is always added to the top entry.
		 */
		private Stack<IOverlayActionContainer> _bindingActionContainers = new Stack<>();
		/**
		 * Binding being built for the open onevent element. It is added to the overlay's bindings
		 * only when the onevent end tag arrives.
		 */
		private OnEventOverlayBinding _onEventBinding;
		
		/**
		 * Content-stack asset for the open asset element, or null outside one. It collects
		 * content, scrubber and thumbnail renditions and is appended to the descriptor when the
		 * asset element ends.
		 */
		private ContentStackAsset _asset;
		/**
		 * Overlay asset for the open overlayAsset or pdfThumbnail element. It is null when that
		 * element belongs to the other orientation, and that null tells the end handlers to ignore
		 * the element's text.
		 */
		private OverlayAsset _overlayAsset;
		
		/**
		 * Id of the container state element that is open; each item element inside it is filed
		 * under this key.
		 */
		private String _containerState;
		
		/**
		 * Layout for the slideshow layout element that matches the current orientation. It is
		 * created on that element's start tag, filled by bounds and button elements, then handed
		 * to the overlay and cleared on the end tag.
		 */
		private SlideshowOverlay.Layout _slideshowLayout;
		
		/**
		 * Index of the next free slot in the current panorama's asset array.
		 */
		private int _panoramaAssetCount = 0;

		
		/**
		 * Pairs an overlay with the type read from its type attribute, so the handlers for data
		 * elements can switch on that type and cast the overlay to match it.
		 */
		static private final class OverlayAndType {
			OverlayAndType(Overlay overlay, OverlayType type) {
				_overlay = overlay;
				_type = type;
			}
			Overlay _overlay;
			OverlayType _type;
		}
		
		ArticleHandler(Uri rootUri) {
			_rootUri = rootUri;
		}

		/**
		 * Reads the folio element's id, format version and supported orientations. Only
		 * LANDSCAPE_ONLY maps to landscape; every other value maps to portrait. A version below
		 * MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION stops the parse with a SAXException.
		 */
		private static void parseFolioAttributes(Attributes attributes, ArticleDescriptor descriptor) throws SAXException {
			descriptor.entityId = attributes.getValue("id");
			descriptor.formatVersion = Version.fromString(attributes.getValue("version"));
			descriptor.orientation = SupportedOrientations.fromString(attributes.getValue("orientation")) == SupportedOrientations.LANDSCAPE_ONLY
					? Orientation.LANDSCAPE : Orientation.PORTRAIT;
			if (descriptor.orientation == null) {
				throw new SAXException("Supported orientations is a required attribute.");
			}
			// A version equal to the minimum is accepted; only a negative compareTo result,
			// meaning an older version, is rejected.
			if (descriptor.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
				throw new SAXException("Folio version is no longer supported.");
			}
		}

		/**
		 * Reads one targetDimension and orders its two sides by the article orientation. For
		 * wideDimension 1024 and narrowDimension 768, a landscape article gets Dimension(1024,
		 * 768) and a portrait article gets Dimension(768, 1024). A second targetDimension element
		 * is rejected because dimensions is already set.
		 */
		private static void parseTargetDimensionAttributes(Attributes attributes, ArticleDescriptor descriptor) throws SAXException {
			int wide = Integer.parseInt(attributes.getValue("wideDimension"));
			int narrow = Integer.parseInt(attributes.getValue("narrowDimension"));
			if (descriptor.dimensions != null) {
				throw new SAXException("Multiple dimensions not supported in article folios");
			}
			descriptor.dimensions = descriptor.orientation == Orientation.LANDSCAPE ? new Dimension(wide, narrow) : new Dimension(narrow, wide);
		}

		/**
		 * Reads contentStack attributes; the id replaces the one taken from the folio element.
		 * smoothScrolling uses the orientation vocabulary: any value other than NONE turns it on,
		 * and a value that makes SupportedOrientations.fromString throw IllegalArgumentException
		 * turns it off. When either attribute is absent, the descriptor keeps its current value
		 * for it.
		 */
		private static void parseArticleAttributes(Attributes attributes, ArticleDescriptor descriptor) {
			descriptor.entityId = attributes.getValue("id");
			String smoothScrolling = attributes.getValue("smoothScrolling");
			if (smoothScrolling != null) {
				try {
					descriptor.isSmoothscrolling = SupportedOrientations.fromString(smoothScrolling) != SupportedOrientations.NONE;
				} catch (IllegalArgumentException e) {
					descriptor.isSmoothscrolling = false;
				}
			}
			String layout = attributes.getValue("layout");
			if (layout != null) {
				descriptor.layoutPolicy = LayoutType.fromString(layout);
			}
		}

		/**
		 * Builds an AssetRendition from an assetRendition element and stores it on the open asset
		 * according to its role. A missing role counts as content. Content, scrubber and thumbnail
		 * may each appear once per asset, and a repeat throws. Any other role is parsed but not
		 * stored. Calling this without an open asset throws the unchecked
		 * UnsupportedOperationException rather than a SAXException.
		 */
		private void parseAssetRenditionAttributes(Attributes attributes) throws SAXException {
			if (_asset == null) {
				throw new UnsupportedOperationException("Cannot parse <assetRendition> attributes without current asset");
			}
			AssetRendition rendition = new AssetRendition();
			rendition.type = AssetType.fromString(attributes.getValue("type"));
			rendition.source = attributes.getValue("source");
			rendition.uri = resolveAssetUri(_rootUri, rendition.source);
			if (rendition.source == null) {
				throw new SAXException("Missing source attribute for asset rendition");
			}
			convertToBoolean(attributes.getValue("includesOverlays"));
			rendition.size = new Dimension(convertToInt(attributes.getValue("width")), convertToInt(attributes.getValue("height")));
			convertToBoolean(attributes.getValue("paginated"));
			
			String role = attributes.getValue("role");
			// Example: an asset with one content and one thumbnail rendition gets both; a second
			// content rendition in the same asset throws.
			if (role == null || role.equals("content")) {
				if (_asset.content != null) {
					throw new SAXException("Duplicate content rendition in asset tag");
				}
				_asset.content = rendition;
			} else if (role.equals("scrubber")) {
				if (_asset.scrubber != null) {
					throw new SAXException("Duplicate scrubber rendition in asset tag");
				}
				_asset.scrubber = rendition;
			} else if (role.equals("thumbnail")) {
				if (_asset.thumbnail != null) {
					throw new SAXException("Duplicate thumbnail rendition in asset tag");
				}
				_asset.thumbnail = rendition;
			}
		}

		/**
		 * Creates the overlay object named by an overlay element's type attribute and pushes it,
		 * with that type, onto the overlay stack. Ad overlays also take their provider attribute
		 * here, because the ad data handler checks the provider before handling any data child.
		 * Until its end tag pops it, the new overlay receives the bounds, data and binding
		 * elements that follow.
		 */
		private void parseOverlayAttributes(Attributes attributes) throws SAXException {
			String id = attributes.getValue("id");
			OverlayType type = OverlayType.fromString(attributes.getValue("type"));
			Overlay overlay;
			switch (type) {
				case AD:
					AdOverlay adOverlay = new AdOverlay(id);
					adOverlay.provider = attributes.getValue("provider");
					overlay = adOverlay;
					break;
				case AUDIO:
					overlay = new AudioOverlay(id);
					break;
				case BUTTON:
					overlay = new ButtonOverlay(id);
					break;
				case CONTAINER:
					overlay = new ContainerOverlay(id);
					break;
				case HYPERLINK:
					overlay = new HyperlinkOverlay(id);
					break;
				case IMAGE:
					overlay = new ImageOverlay(id);
					break;
				case IMAGE_PAN:
					overlay = new ImagePanOverlay(id);
					break;
				case IMAGE_SEQUENCE:
					overlay = new ImageSequenceOverlay(id);
					break;
				case PANORAMA:
					overlay = new PanoramaOverlay(id);
					// Each panorama starts filling its asset array at slot zero.
					_panoramaAssetCount = 0;
					break;
				case SLIDESHOW:
					overlay = new SlideshowOverlay(id);
					break;
				case VIDEO:
					overlay = new VideoOverlay(id);
					break;
				case WEBVIEW:
					overlay = new WebviewOverlay(id);
					break;
				default:
					throw new SAXException("Unexpected overlay type");
			}
			// The id goes to the constructor and is also assigned to the field here.
			overlay.id = id;
			_overlays.push(new OverlayAndType(overlay, type));
		}
		
		/**
		 * Dispatches each start tag on the current state. A tag the state does not expect goes to
		 * skipTag; an expected tag records attributes, switches state, or both. Some children
		 * leave the state unchanged: targetDimension, assetRendition, match, action and rectangle.
		 * Their end tags therefore arrive while the parent state is still current, which is why
		 * several end branches compare the tag name before moving up.
		 */
		@Override
		protected void onBeginElement(String tag, Attributes attributes) throws SAXException {
			
			switch (_state) {
				
				// A document may start with an overlays element instead of a folio. In that case
				// no folio attributes are read, and the orientation is whatever a new
				// ArticleDescriptor holds.
				case WANT_FOLIO_TAG:
					if (tag.equals("folio")) {
						parseFolioAttributes(attributes, _articleDescriptor);
						_state = State.INSIDE_FOLIO_TAG;
					} else if (tag.equals("overlays")) {
						_state = State.INSIDE_OVERLAYS_TAG;
					} else {
						throw new SAXException("Expected either folio or overlays tag");
					}
					break;
					
				// Only metadata, targetDimensions and contentStacks are entered; their end tags
				// bring the state back here.
				case INSIDE_FOLIO_TAG:
					if (tag.equals("metadata")) {
						_state = State.INSIDE_FOLIO_METADATA_TAG;
					} else if (tag.equals("targetDimensions")) {
						_state = State.INSIDE_TARGET_DIMENSIONS_TAG;
					} else if (tag.equals("contentStacks")) {
						_state = State.INSIDE_CONTENT_STACKS_TAG;
					} else {
						skipTag(tag);
					}
					break;

				case INSIDE_TARGET_DIMENSIONS_TAG:
					if (tag.equals("targetDimension")) {
						parseTargetDimensionAttributes(attributes, _articleDescriptor);
					} else {
						skipTag(tag);
					}
					break;

				case INSIDE_CONTENT_STACKS_TAG:
					if (tag.equals("contentStack")) {
						parseArticleAttributes(attributes, _articleDescriptor);
						_state = State.INSIDE_CONTENT_STACK_TAG;
					} else {
						skipTag(tag);
					}
					break;
					
				case INSIDE_CONTENT_STACK_TAG:
					if (tag.equals("content")) {
						_state = State.INSIDE_CONTENT_TAG;
					} else {
						skipTag(tag);
					}
					break;
					
				case INSIDE_CONTENT_TAG:
					if (tag.equals("previews")) {
						_state = State.INSIDE_PREVIEWS_TAG;
					} else if (tag.equals("regions")) {
						_state = State.INSIDE_REGIONS_TAG;
					} else if (tag.equals("assets")) {
						_state = State.INSIDE_ASSETS_TAG;
					} else if (tag.equals("overlays")) {
						_state = State.INSIDE_OVERLAYS_TAG;
					} else {
						skipTag(tag);
					}
					break;
					
				// With a portrait article, an asset flagged landscape true is skipped and one
				// flagged false is parsed. If the orientation is null, neither test matches and
				// every asset is parsed.
				case INSIDE_ASSETS_TAG:
					if (tag.equals("asset")) {
						boolean isLandscape = BaseHandler.convertToBoolean(attributes.getValue("landscape"));
						if (isLandscape && _articleDescriptor.orientation == Orientation.PORTRAIT ||
							!isLandscape && _articleDescriptor.orientation == Orientation.LANDSCAPE) {
							skipTag(tag);
						} else {
							_asset = new ContentStackAsset();
							_state = State.INSIDE_ASSET_TAG; // only parse content related to current orientation
						}
					} else {
						skipTag(tag);
					}
					break;
					
				case INSIDE_ASSET_TAG:
					if (tag.equals("assetRendition")) {
						parseAssetRenditionAttributes(attributes);
					} else {
						skipTag(tag);
					}
					break;
					
				case INSIDE_PREVIEWS_TAG:
					if (tag.equals("toc")) {
						_state = State.INSIDE_TOC_TAG;
					} else {
						skipTag(tag);
					}
					break;
					
				case INSIDE_REGIONS_TAG:
					if (tag.equals("region")) {
						_state = State.INSIDE_REGION_TAG;
					} else {
						skipTag(tag);
					}
					break;
					
				case INSIDE_REGION_TAG:
					if (tag.equals("metadata")) {
						_state = State.INSIDE_REGION_METADATA_TAG;
					} else {
						skipTag(tag);
					}
					break;
					
				// Top-level overlay elements. parseOverlayAttributes pushes the overlay so the end
				// of its element can find it.
				case INSIDE_OVERLAYS_TAG:
					if (tag.equals("overlay")) {
						parseOverlayAttributes(attributes);
						_state = State.INSIDE_OVERLAY_TAG;
					} else {
						skipTag(tag);
					}
					break;
					
				// Overlays nested in a container use the same path. The stack then holds the
				// container below the child, which is how the end branch knows to attach the child
				// to that container.
				case INSIDE_CONTAINER_CHILDREN_TAG:
					if (tag.equals("overlay")) {
						parseOverlayAttributes(attributes);
						_state = State.INSIDE_OVERLAY_TAG;
					} else {
						skipTag(tag);
					}
					break;
					
				
				// Only the bounds element for the article's orientation is entered; the other is
				// skipped and cannot set bounds.
				case INSIDE_OVERLAY_TAG:
					if (tag.equals("portraitBounds")) {
						if (_articleDescriptor.orientation == Orientation.PORTRAIT) {
							_state = State.INSIDE_OVERLAY_PORTRAIT_BOUNDS_TAG;
						} else {
							skipTag(tag);
						}
					} else if (tag.equals("landscapeBounds")) {
						if (_articleDescriptor.orientation == Orientation.LANDSCAPE) {
							_state = State.INSIDE_OVERLAY_LANDSCAPE_BOUNDS_TAG;
						} else {
							skipTag(tag);
						}
					} else if (tag.equals("data")) {
						// Attributes of the data element itself are read before entering the data
						// state, with the overlay still on top of the stack.
						parseDataAttributes(attributes);
						_state = State.INSIDE_OVERLAY_DATA_TAG;
					} else {
						skipTag(tag);
					}
					break;

				// Children of data are passed to a start handler chosen by overlay type. That
				// handler may read attributes, set _overlayAsset or switch to a deeper state. The
				// automation alt-text element is left out here and handled only on its end tag.
				// Hyperlink, video and webview overlays have no start handler, so their data
				// children are handled only from their text on end tags.
				case INSIDE_OVERLAY_DATA_TAG:
					if (!tag.equals("DPSInternal_AltTextForAutomation")) {
						OverlayAndType overlayAndType = _overlays.peek();
						switch (overlayAndType._type) {
							case AD:
								handleAdDataStartTag(tag, attributes, (AdOverlay) overlayAndType._overlay);
								break;
							case AUDIO:
								handleAudioDataStartTag(tag, attributes, (AudioOverlay) overlayAndType._overlay);
								break;
							case BUTTON:
								handleButtonDataStartTag(tag, attributes, (ButtonOverlay) overlayAndType._overlay);
								break;
							case CONTAINER:
								handleContainerDataStartTag(tag, attributes, (ContainerOverlay) overlayAndType._overlay);
								break;
							case IMAGE:
								handleImageDataStartTag(tag, attributes, (ImageOverlay) overlayAndType._overlay);
								break;
							case IMAGE_PAN:
								handleImagePanDataStartTag(tag, attributes, (ImagePanOverlay) overlayAndType._overlay);
								break;
							case IMAGE_SEQUENCE:
								handleImageSequenceDataStartTag(tag, attributes, (ImageSequenceOverlay) overlayAndType._overlay);
								break;
							case PANORAMA:
								handlePanoramaDataStartTag(tag, attributes, (PanoramaOverlay) overlayAndType._overlay);
								break;
							case SLIDESHOW:
								handleSlideshowDataStartTag(tag, attributes, (SlideshowOverlay) overlayAndType._overlay);
								break;
							default:
								break;
						}
					}
					break;
					
				// Both overlay-bounds states share this rectangle handling. An overlay may get
				// bounds only once; a second rectangle throws a SAXException that names the
				// current state.
				case INSIDE_OVERLAY_LANDSCAPE_BOUNDS_TAG:
				case INSIDE_OVERLAY_PORTRAIT_BOUNDS_TAG:
					if (tag.equals("rectangle")) {

						OverlayAndType overlayAndType = _overlays.peek();

						Rect bounds = parseRectangleAttributes(attributes);
						if (overlayAndType._overlay.bounds == null) {
							overlayAndType._overlay.bounds = bounds;
						} else throw new SAXException("Duplicate " + _state + " tags");
						
					} else skipTag(tag);
					break;
					
				// Every state element must have an id, which becomes the key for the item elements
				// that follow.
				case INSIDE_CONTAINER_STATES_TAG:

					if (tag.equals("state")) {
						_containerState = attributes.getValue("id");
						if (_containerState == null) {
							throw new SAXException("ID attribute is required in container overlay state items");
						}
						_state = State.INSIDE_CONTAINER_STATE_TAG;
					} else skipTag(tag);
					
					break;
					
				// Collects the ids of items visible in the open state. The set for a state id is
				// created on its first item and merged into afterwards. Example: state a with
				// items x and y, followed by another state a with items y and z, yields the set
				// {x, y, z}.
				case INSIDE_CONTAINER_STATE_TAG:
					
					if (tag.equals("item")) {
						ContainerOverlay containerOverlay = (ContainerOverlay) _overlays.peek()._overlay;
						String itemId = attributes.getValue("id");
						Set<String> visibleChildren = containerOverlay.overlayStates.get(_containerState);
						if (visibleChildren == null) {
							visibleChildren = new HashSet<>();
							containerOverlay.overlayStates.put(_containerState, visibleChildren);
						}
						visibleChildren.add(itemId);
					} else skipTag(tag);
					
					break;
					
				// match and onevent are the two binding kinds. Both attach to the overlay on top
				// of the stack, which must be a BindableOverlay or the cast throws
				// ClassCastException.
				case INSIDE_BINDINGS_TAG:
					if (tag.equals("match")) {
						BindableOverlay overlay = (BindableOverlay) _overlays.peek()._overlay;
						MatchOverlayBinding overlayBinding = new MatchOverlayBinding();

						overlayBinding.target = attributes.getValue("target");
						overlayBinding.attributeToMatch = attributes.getValue("attr");
						overlayBinding.valueToMatch = attributes.getValue("value");
						overlayBinding.attributeToSet = attributes.getValue("set");
						overlayBinding.valueToSetIfMatch = attributes.getValue("to");
						attributes.getValue("else");
						
						// The attribute to match and the attribute to set must be non-empty. The
						// match value and the value to set only need to be present, so an empty
						// string is accepted for those two.
						if (Strings.isNullOrEmpty(overlayBinding.attributeToMatch)
								|| Strings.isNullOrEmpty(overlayBinding.attributeToSet)
								|| overlayBinding.valueToMatch == null
								|| overlayBinding.valueToSetIfMatch == null) {
							throw new SAXException("Missing required attribute on match binding");
						}
						
						overlay.bindings.add(overlayBinding);
					} else if (tag.equals("onevent")) {
						
						String type = attributes.getValue("name");
						if (type == null) {
							throw new SAXException("Missing name attribute for onevent binding");
						}

						OnEventOverlayBinding.Type bindingType = OnEventOverlayBinding.Type.fromString(type);
						
						// onevent opens a new action tree: the container stack is emptied and the
						// binding becomes its only entry, so actions parsed inside end up in this
						// binding or in groups beneath it.
						_onEventBinding = new OnEventOverlayBinding(bindingType);
						
						_onEventBinding.target = attributes.getValue("target");
						
						_bindingActionContainers.clear();
						_bindingActionContainers.push(_onEventBinding);
						
						_state = State.INSIDE_ONEVENT_TAG;
						
					} else skipTag(tag);
					
					break;
					
				// Inside onevent, an action element is added to the top container at once. An
				// actiongroup element pushes a group that collects the actions that follow until
				// its end tag.
				case INSIDE_ONEVENT_TAG:
					
					if (tag.equals("action")) {
						handleActionTagAttributes(attributes);
					} else if (tag.equals("actiongroup")) {
						handleActionGroupTagAttributes(attributes);
					} else skipTag(tag);
					
					break;
				
				// Each event element adds one OverlayEvent to the container overlay, taking type
				// and handler from their attributes and reverseDirection from a boolean attribute.
				case INSIDE_CONTAINER_EVENTHANDLING_TAG:
					if (tag.equals("event")) {
						ContainerOverlay containerOverlay = (ContainerOverlay) _overlays.peek()._overlay;
						OverlayEvent event = new OverlayEvent();
						
						event.type = OverlayEvent.Type.fromString(attributes.getValue("type"));
						event.handler = OverlayEvent.Handler.fromString(attributes.getValue("handler"));
						event.reverseDirection = BaseHandler.convertToBoolean(attributes.getValue("reverseDirection"));
						
						containerOverlay.overlayEvents.add(event);

					} else skipTag(tag);
					
					break;
					
				// initialViewport holds both portrait and landscape bounds. Both are entered so
				// their end tags are tracked, but only the rectangle for the matching orientation
				// is kept.
				case INSIDE_IMAGEPAN_INITVIEWPORT_TAG:
					if (tag.equals("portraitBounds")) {
						_state = State.INSIDE_IMAGEPAN_PORTRAITBOUNDS_TAG;
					} else if (tag.equals("landscapeBounds")) {
						_state = State.INSIDE_IMAGEPAN_LANDSCAPEBOUNDS_TAG;
					} else skipTag(tag);
					break;
					
				case INSIDE_IMAGEPAN_PORTRAITBOUNDS_TAG:
				case INSIDE_IMAGEPAN_LANDSCAPEBOUNDS_TAG:
					if (tag.equals("rectangle")) {
						// Example: in a landscape article, a rectangle inside portraitBounds is
						// skipped and one inside landscapeBounds becomes initialViewport. A second
						// rectangle that would be stored throws.
						if ((_articleDescriptor.orientation == Orientation.PORTRAIT && _state == State.INSIDE_IMAGEPAN_PORTRAITBOUNDS_TAG) ||
							(_articleDescriptor.orientation == Orientation.LANDSCAPE && _state == State.INSIDE_IMAGEPAN_LANDSCAPEBOUNDS_TAG))
						{
							ImagePanOverlay overlay = (ImagePanOverlay) _overlays.peek()._overlay;
							Rect bounds = parseRectangleAttributes(attributes);
							
							if (overlay.initialViewport == null) {
								overlay.initialViewport = bounds;
							} else throw new SAXException("Duplicate " + _state + " tags");
						} else {
							skipTag(tag);
						}
						
					} else skipTag(tag);
					break;

					
				// Each point element replaces the anchor point, so the last one wins.
				case INSIDE_IMAGEPAN_ANCHORPOINT_TAG:
					if (tag.equals("point")) {
						ImagePanOverlay overlay = (ImagePanOverlay) _overlays.peek()._overlay;
						float x = convertToFloat(attributes.getValue("x"));
						float y = convertToFloat(attributes.getValue("y"));
						overlay.anchorPoint = new PointF(x, y);
					} else skipTag(tag);
					break;
					
				// A slideshow layout holds one displayBounds rectangle and a list of buttons;
				// _slideshowLayout was created when the layout element began.
				case INSIDE_SLIDESHOW_LAYOUT_TAG:
					if (tag.equals("displayBounds")) {
						_state = State.INSIDE_SLIDESHOW_BOUNDS_TAG;
					} else if (tag.equals("buttons")) {
						_state = State.INSIDE_SLIDESHOW_BUTTONS_TAG;
					} else skipTag(tag);
					break;
					
				case INSIDE_SLIDESHOW_BOUNDS_TAG:
					if (tag.equals("rectangle")) {
						if (_slideshowLayout.displayBounds != null) {
							throw new SAXException("Duplicate bounds for slideshow layout");
						}
						_slideshowLayout.displayBounds = parseRectangleAttributes(attributes);
					} else skipTag(tag);
					break;
					
				// A button's attributes are read on its start tag and the button is appended to
				// the layout; its bounds element then fills in the last appended button.
				case INSIDE_SLIDESHOW_BUTTONS_TAG:
					if (tag.equals("button")) {
						handleSlideshowButtonStartTag(tag, attributes);
						_state = State.INSIDE_SLIDESHOW_BUTTON_TAG;
					} else skipTag(tag);
					break;
					
				case INSIDE_SLIDESHOW_BUTTON_TAG:
					if (tag.equals("bounds")) {
						_state = State.INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG;
					} else skipTag(tag);
					break;
					
				case INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG:
					if (tag.equals("rectangle")) {
						List<SlideshowOverlay.Button> buttons = _slideshowLayout.buttons;
						if (buttons == null || buttons.isEmpty()) {
							throw new SAXException("Internal error: parsing button bounds without current button?");
						}
						// The last button in the list is the one whose element is still open,
						// because buttons are appended on their start tags and their bounds appear
						// inside them.
						SlideshowOverlay.Button button = buttons.get(_slideshowLayout.buttons.size() - 1);
						if (button.bounds != null) {
							throw new SAXException("Duplicate bounds for slideshow button");
						}
						button.bounds = parseRectangleAttributes(attributes);
					} else skipTag(tag);
					break;
					
				default:
					break;
			}
		}

		/**
		 * Runs on each end tag and receives the element's text. Where a state has children that do
		 * not change state, the branch checks the tag name and leaves only on the state's own
		 * closing tag; elsewhere any end tag moves up one level. Text-valued properties are
		 * applied here because only this callback receives the text.
		 */
		@Override
		protected void onEndElement(String tag, CharSequence content) throws SAXException {
			
			switch (_state) {
					
				// Any end tag seen in this state is taken as the close of folio.
				case INSIDE_FOLIO_TAG:
					_state = State.WANT_FOLIO_TAG;
					break;
					
				// Children of folio metadata have no start branch, and their end tags are ignored
				// until metadata itself closes.
				case INSIDE_FOLIO_METADATA_TAG:
					if (tag.equals("metadata")) {
						_state = State.INSIDE_FOLIO_TAG;
					}
					break;
					
				case INSIDE_TARGET_DIMENSIONS_TAG:
					if (tag.equals("targetDimensions")) {
						_state = State.INSIDE_FOLIO_TAG;
					}
					break;		
					
				// These states move up on any end tag, without comparing the name.
				case INSIDE_CONTENT_STACKS_TAG:
					_state = State.INSIDE_FOLIO_TAG;
					break;
					
				case INSIDE_CONTENT_STACK_TAG:
					_state = State.INSIDE_CONTENT_STACKS_TAG;
					break;
					
				case INSIDE_CONTENT_TAG:
					_state = State.INSIDE_CONTENT_STACK_TAG;
					break;
					
				case INSIDE_ASSETS_TAG:
				case INSIDE_PREVIEWS_TAG:
				case INSIDE_REGIONS_TAG:
				case INSIDE_OVERLAYS_TAG:
					_state = State.INSIDE_CONTENT_TAG;
					break;

				// The asset is committed only when the asset element closes, and only after
				// checking that it got a content rendition. assets is created on first use, so it
				// stays null for an article with no matching assets. Rendition end tags also
				// arrive in this state, which is why the tag name is checked.
				case INSIDE_ASSET_TAG:
					if (tag.equals("asset")) {
						if (_asset == null || _asset.content == null) {
							throw new SAXException("Missing content asset rendition in asset");
						} else if (_articleDescriptor.orientation == null) {
							throw new SAXException("Missing orientation");
						} else {
							if (_articleDescriptor.assets == null) {
								_articleDescriptor.assets = new ArrayList<ContentStackAsset>();
							}
							_articleDescriptor.assets.add(_asset);
							_asset = null;
						}
						_state = State.INSIDE_ASSETS_TAG;
					}
					break;
					
				case INSIDE_REGION_TAG:
					_state = State.INSIDE_REGIONS_TAG;
					break;

				case INSIDE_TOC_TAG:
					_state = State.INSIDE_PREVIEWS_TAG;
					break;

				// Region metadata children carry their values as text, so title, author and the
				// two flags are read from end tags while the state stays put. Only the metadata
				// end tag returns to the region. A repeated element overwrites the earlier value.
				case INSIDE_REGION_METADATA_TAG:
					if (tag.equals("metadata")) {
						_state = State.INSIDE_REGION_TAG;
					} else if (tag.equals("title")) {
						_articleDescriptor.title = content.toString();
					} else if (tag.equals("author")) {
						_articleDescriptor.author = content.toString();
					} else if (tag.equals("isAdvertisement")) {
						_articleDescriptor.isAd = convertToBoolean(content);
					} else if (tag.equals("hideFromTOC")) {
						_articleDescriptor.hideFromBrowsePage = convertToBoolean(content);
					}
					break;
					
				// Closing children returns to the container's data state, so later data siblings
				// go to the container handler again.
				case INSIDE_CONTAINER_CHILDREN_TAG:
					_state = State.INSIDE_OVERLAY_DATA_TAG;
					break;
					
				// Pops the finished overlay and decides where it goes. If the stack is then empty,
				// the overlay was top-level and goes to the descriptor; otherwise the new top must
				// be a container, which takes it as a child. In both cases, an overlay whose only
				// bounds were for the other orientation has none and is dropped. Example: a
				// container whose two children include one without bounds for this orientation
				// keeps one child.
				case INSIDE_OVERLAY_TAG:

					if (_overlays.isEmpty()) {
						throw new SAXException("Internal error: Parsed an overlay tag but didn't create an overlay?!");
					}
					
					Overlay child = _overlays.pop()._overlay;
					if (_overlays.isEmpty()) {
						
						// avoid unbounded overlays
						if (child.bounds != null) {
							if (_articleDescriptor.overlays == null) {
								_articleDescriptor.overlays = new ArrayList<Overlay>();
							}
							_articleDescriptor.overlays.add(child);
						}
						_state = State.INSIDE_OVERLAYS_TAG;
						
					} else if (_overlays.peek()._overlay instanceof ContainerOverlay) {
						
						ContainerOverlay parent = (ContainerOverlay) _overlays.peek()._overlay;
						if (child.bounds != null) {
							parent.children.add(child);
						}

						// Back in the parent's children state, so further sibling overlays become
						// children of the same container.
						_state = State.INSIDE_CONTAINER_CHILDREN_TAG;
					} else throw new SAXException("Internal error: Expected container overlay with nested overlay");
					break;
				
				case INSIDE_OVERLAY_LANDSCAPE_BOUNDS_TAG:
					if (tag.equals("landscapeBounds")) {
						_state = State.INSIDE_OVERLAY_TAG;
					}
					break;

				case INSIDE_OVERLAY_PORTRAIT_BOUNDS_TAG:
					if (tag.equals("portraitBounds")) {
						_state = State.INSIDE_OVERLAY_TAG;
					}
					break;
					
				case INSIDE_CONTAINER_STATES_TAG:
					if (tag.equals("states")) {
						_state = State.INSIDE_OVERLAY_DATA_TAG;
					}
					break;
					
				case INSIDE_CONTAINER_STATE_TAG:
					if (tag.equals("state")) {
						_state = State.INSIDE_CONTAINER_STATES_TAG;
					} break;
					
				case INSIDE_BINDINGS_TAG:
					if (tag.equals("bindings")) {
						_state = State.INSIDE_OVERLAY_DATA_TAG;
					}
					break;
					
				case INSIDE_CONTAINER_EVENTHANDLING_TAG:
					if (tag.equals("eventHandling")) {
						_state = State.INSIDE_OVERLAY_DATA_TAG;
					}
					break;
					
				// Closing onevent attaches the finished binding and empties the container stack.
				// Closing an actiongroup pops it and adds it as an action to the container below,
				// which is either an outer group or the binding. Example: onevent containing a
				// group with actions A and B puts A and B in the group, and the group becomes the
				// binding's single action. A second top-level action or group in the same onevent
				// throws.
				case INSIDE_ONEVENT_TAG:

					if (tag.equals("onevent")) {
						_bindingActionContainers.clear();
						BindableOverlay bindable = (BindableOverlay) _overlays.peek()._overlay;
						bindable.bindings.add(_onEventBinding);
						_state = State.INSIDE_BINDINGS_TAG;
					} else if (tag.equals("actiongroup")) {
						OverlayActionGroup group = (OverlayActionGroup) _bindingActionContainers.pop();
						addActionToContainer(group, _bindingActionContainers.peek());
						
					}
					break;
					
				// Closing data returns to the overlay state. Any other end tag here belongs to a
				// data child: alt text is taken for every overlay type, and the rest goes to an
				// end handler chosen by type. Ad overlays have no end handler because they take
				// everything from attributes.
				case INSIDE_OVERLAY_DATA_TAG:
					
					if (tag.equals("data")) {
						_state = State.INSIDE_OVERLAY_TAG;
					} else {
						
						OverlayAndType overlayAndType = _overlays.peek();
						
						if (tag.equals("DPSInternal_AltTextForAutomation")) {
							overlayAndType._overlay.contentDescriptionForAutomation = content.toString();
						} else {
							switch (overlayAndType._type) {
							case CONTAINER:
								handleContainerDataEndTag(tag, content, (ContainerOverlay) overlayAndType._overlay);
								break;
							case AUDIO:
								handleAudioDataEndTag(tag, content, (AudioOverlay) overlayAndType._overlay);
								break;
							case HYPERLINK:
								handleHyperlinkDataEndTag(tag, content, (HyperlinkOverlay) overlayAndType._overlay);
								break;
							case BUTTON:
								handleButtonDataEndTag(tag, content, (ButtonOverlay) overlayAndType._overlay);
								break;
							case IMAGE:
								handleImageDataEndTag(tag, content, (ImageOverlay) overlayAndType._overlay);
								break;
							case IMAGE_PAN:
								handleImagePanDataEndTag(tag, content, (ImagePanOverlay) overlayAndType._overlay);
								break;
							case IMAGE_SEQUENCE:
								handleImageSequenceDataEndTag(tag, content, (ImageSequenceOverlay) overlayAndType._overlay);
								break;
							case AD:
								break;
							case PANORAMA:
								handlePanoramaDataEndTag(tag, content, (PanoramaOverlay) overlayAndType._overlay);
								break;
							case SLIDESHOW:
								handleSlideshowDataEndTag(tag, content, (SlideshowOverlay) overlayAndType._overlay);
								break;
							case VIDEO:
								handleVideoDataEndTag(tag, content, (VideoOverlay) overlayAndType._overlay);
								break;
							case WEBVIEW:
								handleWebviewDataEndTag(tag, content, (WebviewOverlay) overlayAndType._overlay);
								break;
							default:
								break;
							}
						}
						
					}
					break;
					
				case INSIDE_IMAGEPAN_INITVIEWPORT_TAG:
					_state = State.INSIDE_OVERLAY_DATA_TAG;
					break;
					
				case INSIDE_IMAGEPAN_LANDSCAPEBOUNDS_TAG:
				case INSIDE_IMAGEPAN_PORTRAITBOUNDS_TAG:
					if (tag.equals("portraitBounds") || tag.equals("landscapeBounds")) {
						_state = State.INSIDE_IMAGEPAN_INITVIEWPORT_TAG;
					}
					break;
					
				case INSIDE_IMAGEPAN_ANCHORPOINT_TAG:
					if (tag.equals("anchorPoint")) {
						_state = State.INSIDE_OVERLAY_DATA_TAG;
					}
					break;
					
				// Either layout end tag assigns the layout built so far to the slideshow overlay
				// and clears it.
				case INSIDE_SLIDESHOW_LAYOUT_TAG:
					if (tag.equals("portraitLayout") || tag.equals("landscapeLayout")) {
						((SlideshowOverlay) _overlays.peek()._overlay).layout = _slideshowLayout;
						_slideshowLayout = null;
						_state = State.INSIDE_OVERLAY_DATA_TAG;
					}
					break;
					
				case INSIDE_SLIDESHOW_BOUNDS_TAG:
					if (tag.equals("displayBounds")) {
						_state = State.INSIDE_SLIDESHOW_LAYOUT_TAG;
					}
					break;
					
				// Any end tag here is taken as the close of buttons; each button's own end tag
				// arrives in the button state.
				case INSIDE_SLIDESHOW_BUTTONS_TAG:
					_state = State.INSIDE_SLIDESHOW_LAYOUT_TAG;
					break;
					
				case INSIDE_SLIDESHOW_BUTTON_TAG:
					_state = State.INSIDE_SLIDESHOW_BUTTONS_TAG;
					break;
					
				case INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG:
					if (tag.equals("bounds")) {
						_state = State.INSIDE_SLIDESHOW_BUTTON_TAG;
					}
					break;
					
				default:
					break;
			}
			
		}

		/**
		 * Only states, eventHandling, children and bindings change state here. states also
		 * supplies the default state id from its attribute. The other recognised tags get their
		 * values from their text in the end handler.
		 */
		private void handleContainerDataStartTag(String tag, Attributes attributes, ContainerOverlay overlay) {
			if (tag.equals("layoutPolicy")) {
			} else if (tag.equals("states")) {
				overlay.defaultState = attributes.getValue("default");
				_state = State.INSIDE_CONTAINER_STATES_TAG;
			} else if (tag.equals("eventHandling")) {
				_state = State.INSIDE_CONTAINER_EVENTHANDLING_TAG;				
			} else if (tag.equals("children")) {
				_state = State.INSIDE_CONTAINER_CHILDREN_TAG;
			} else if (tag.equals("hiddenUntilTriggered")) {
			} else if (tag.equals("allowCircularSwiping")) {
			} else if (tag.equals("stateTransitionDuration")) {
			} else if (tag.equals("showScrollIndicators")) {
			} else if (tag.equals("bindings")) {
				_state = State.INSIDE_BINDINGS_TAG;
			} else skipTag(tag);
		}

		/**
		 * Applies container properties from text. Durations arrive in seconds and are stored as
		 * whole milliseconds, truncated toward zero.
		 */
		private void handleContainerDataEndTag(String tag, CharSequence content, ContainerOverlay overlay) throws SAXException {
			if (tag.equals("layoutPolicy")) {
				overlay.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(content);
			} else if (tag.equals("states")) {
			} else if (tag.equals("eventHandling")) {
			} else if (tag.equals("children")) {
			} else if (tag.equals("hiddenUntilTriggered")) {
				overlay.hiddenUntilTriggered = convertToBoolean(content);
			} else if (tag.equals("allowCircularSwiping")) {
				overlay.circularViewEnabled = convertToBoolean(content);
			} else if (tag.equals("stateTransitionDuration")) {
				// Example: "0.25" gives 250 ms, and "-0.1" gives -100, which is rejected.
				overlay.stateTransitionDuration = (int) (convertToFloat(content) * 1000); // ms
				if (overlay.stateTransitionDuration < 0) {
					throw new SAXException("Invalid state transition duration");
				}
			} else if (tag.equals("showScrollIndicators")) {
				overlay.showScrollIndicators = convertToBoolean(content);
			} else if (tag.equals("bindings")) {
			}
		}
		
		/**
		 * Ad data requires the provider stored by parseOverlayAttributes to equal the one accepted
		 * value. Any other provider, or none, fails on the first data child whatever its name.
		 * slotname, keyword, blockingKeyword and keyValuePair each need an id attribute. Keywords
		 * accumulate, a later slotname overwrites an earlier one, and a keyValuePair passes a
		 * missing value attribute on as null.
		 */
		private void handleAdDataStartTag(String tag, Attributes attributes, AdOverlay overlay) throws SAXException {
			String provider = overlay.provider;
			if (provider == null || !provider.equals("medialets")) {
				throw new SAXException("Unsupported ad provider");
			}
			
			String value = attributes.getValue("id");
			if (tag.equals("slotname")) {
				if (value == null) {
					throw new SAXException("Missing id attribute in ad overlay");
				}
				overlay.slotName = value;
			} else if (tag.equals("keyword")) {
				if (value == null) {
					throw new SAXException("Missing id attribute in ad overlay");
				}
				overlay.keywords.add(value);
			} else if (tag.equals("blockingKeyword")) {
				if (value == null) {
					throw new SAXException("Missing id attribute in ad overlay");
				}
				overlay.blockingKeywords.add(value);
			} else if (tag.equals("keyValuePair")) {
				if (value == null) {
					throw new SAXException("Missing id attribute in ad overlay");
				}
				String pairValue = attributes.getValue("value");
				overlay.keyValues.put(value, pairValue);
			} else skipTag(tag);
		}
		

		
		/**
		 * Only overlayAsset needs work on the start tag; the other audio tags take their values
		 * from text on the end tag.
		 */
		private void handleAudioDataStartTag(String tag, Attributes attributes, AudioOverlay overlay) {
			if (tag.equals("audioUrl")) {
			} else if (tag.equals("overlayAsset")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			} else if (tag.equals("autoStart")) {
			} else if (tag.equals("autoStartDelay")) {
			} else if (tag.equals("continuePlayingInBackground")) {
			} else skipTag(tag);
		}

		/**
		 * Turns the overlayAsset for the current orientation into a RasterAsset and files it under
		 * play or pause according to its tag attribute. A non-raster type, a missing tag or any
		 * other tag throws. The other audio tags set the source with its resolved URI, auto-start,
		 * the delay in milliseconds and background playback.
		 */
		private void handleAudioDataEndTag(String tag, CharSequence content, AudioOverlay overlay) throws SAXException {
			if (tag.equals("overlayAsset")) {
				if (_overlayAsset == null) {
					return;
				}
				parseOverlayAssetText(content, _overlayAsset);
				OverlayAsset asset = _overlayAsset;
				String assetTag = asset.tag;
				
				if (asset.type != AssetType.RASTER) {
					throw new SAXException("Audio overlays only support raster assets"); 
				}
				RasterAsset raster = new RasterAsset(resolveAssetUri(_rootUri, asset.source), _overlayAsset.source, _overlayAsset.size);
				if (assetTag == null) {
					throw new SAXException("Audio overlay assets require a tag");
				} else if (assetTag.equals("play")) {
					if (overlay.playAssets == null) {
						overlay.playAssets = new ArrayList<>();
					}
					overlay.playAssets.add(raster);
				} else if (assetTag.equals("pause")) {
					if (overlay.pauseAssets == null) {
						overlay.pauseAssets = new ArrayList<>(); 
					}
					overlay.pauseAssets.add(raster);
				} else {
					throw new SAXException("Unsupported tag for audio overlay asset " + assetTag);
				}
			
			} else if (tag.equals("audioUrl")) {
				overlay.source = content.toString();
				overlay.uri = resolveAssetUri(_rootUri, overlay.source);
			} else if (tag.equals("autoStart")) {
				overlay.autoStart = convertToBoolean(content);
			} else if (tag.equals("autoStartDelay")) {
				overlay.autoStartDelay = (int) (convertToFloat(content) * 1000); // ms
				if (overlay.autoStartDelay < 0) {
					throw new SAXException("Invalid autostart delay");
				}
			} else if (tag.equals("continuePlayingInBackground")) {
				overlay.continuePlayingInBackground = convertToBoolean(content);
			}
		}

		/**
		 * Button data: overlay assets are read for the current orientation, and bindings switches
		 * to the binding state, where match and onevent elements attach to this button.
		 */
		private void handleButtonDataStartTag(String tag, Attributes attributes, ButtonOverlay overlay) {
			
			if (tag.equals("overlayAsset")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			} else if (tag.equals("bindings")) {
				_state = State.INSIDE_BINDINGS_TAG;
			} else if (tag.equals("stateTransitionDuration")) {
			} else skipTag(tag);
		}

		/**
		 * Files the raster under normal, down, selected or disabled according to its tag. Any
		 * other tag is ignored without error, while a missing tag throws. _overlayAsset is cleared
		 * afterwards.
		 */
		private void handleButtonDataEndTag(String tag, CharSequence content, ButtonOverlay overlay) throws SAXException {
			if (tag.equals("overlayAsset")) {
				if (_overlayAsset == null) {
					return;
				}
				parseOverlayAssetText(content, _overlayAsset);
				OverlayAsset asset = _overlayAsset;
				if (asset.type != AssetType.RASTER) {
					throw new SAXException("Button overlays only support raster assets");
				}
				RasterAsset raster = new RasterAsset(resolveAssetUri(_rootUri, asset.source), _overlayAsset.source, _overlayAsset.size);
				
				String assetTag = _overlayAsset.tag;
				if (assetTag == null) {
					throw new SAXException("Audio overlay assets require a tag");
				} else if (assetTag.equals("normal")) {
					overlay.normalAsset = raster;
				} else if (assetTag.equals("down")) {
					overlay.downAsset = raster;
				} else if (assetTag.equals("selected")) {
					overlay.selectedAsset = raster;
				} else if (assetTag.equals("disabled")) {
					overlay.disabledAsset = raster;
				}
				_overlayAsset = null;
			} else if (tag.equals("stateTransitionDuration")) {
				overlay.stateTransitionDuration = (int) (convertToFloat(content) * 1000); // ms
				if (overlay.stateTransitionDuration < 0) {
					throw new SAXException("Invalid state transition duration");
				}
			}
		}

		/**
		 * overlayAsset supplies the main asset and pdfThumbnail a raster thumbnail. Both go
		 * through _overlayAsset, and the end handler clears it after each one.
		 */
		private void handleImageDataStartTag(String tag, Attributes attributes, ImageOverlay overlay) {
		
			if (tag.equals("overlayAsset")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			} else if (tag.equals("pdfThumbnail")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			} else if (tag.equals("stateTransitionDuration")) {
			} else if (tag.equals("backgroundColor")) {
			} else if (tag.equals("backgroundAlpha")) {
			} else if (tag.equals("pdfBackgroundColor")) {
			} else if (tag.equals("pdfBackgroundAlpha")) {
			} else if (tag.equals("scalingBehavior")) {
			} else if (tag.equals("verticalJustification")) {
			} else if (tag.equals("horizontalJustification")) {
			} else skipTag(tag);
		}

		/**
		 * An image overlay gets a single asset: a raster, or one page of a PDF whose index comes
		 * from the URI fragment.
		 */
		private void handleImageDataEndTag(String tag, CharSequence content, ImageOverlay overlay) throws SAXException {
			if (tag.equals("overlayAsset")) {
				if (_overlayAsset == null) {
					return;
				}
				parseOverlayAssetText(content, _overlayAsset);
				OverlayAsset asset = _overlayAsset;
				Asset assetObj;
				if (asset.type == AssetType.RASTER) {
					assetObj = new RasterAsset(resolveAssetUri(_rootUri, asset.source), _overlayAsset.source, _overlayAsset.size);
				} else if (asset.type == AssetType.PDF) {
					Uri uri = resolveAssetUri(_rootUri, asset.source);
					// Example: a source ending in #3 gives page 3, and with no fragment the
					// fallback 1 is passed; an index of 0 or less throws.
					int pageIndex = convertToInt(uri.getFragment(), 1);
					if (pageIndex > 0) {
						assetObj = new PdfAsset(uri, _overlayAsset.source, pageIndex, _overlayAsset.size);
					} else throw new SAXException("Invalid page index for PDF asset");
					
				} else {
					throw new SAXException("Unsupported asset type for image overlay"); 
				}
				// A second overlayAsset for this orientation throws here, because the first one
				// has already been stored.
				if (overlay.asset != null) {
					throw new SAXException("Only a single asset in each orientation is supported for image overlays");
				}
				overlay.asset = assetObj;
				_overlayAsset = null;
			} else if (tag.equals("pdfThumbnail")) {
				if (_overlayAsset == null) {
					return;
				}
				parseOverlayAssetText(content, _overlayAsset);
				OverlayAsset asset = _overlayAsset;
				RasterAsset raster = new RasterAsset(resolveAssetUri(_rootUri, asset.source), _overlayAsset.source, _overlayAsset.size);
				overlay.thumbnail = raster;
				_overlayAsset = null;
				
			} else if (tag.equals("stateTransitionDuration")) {
			} else if (tag.equals("backgroundColor")) {
				overlay.backgroundColor = convertColor(content, overlay.backgroundColor);
			} else if (tag.equals("backgroundAlpha")) {
				// The alpha elements change the colour held at that moment, so their effect
				// depends on whether the colour element came before them.
				overlay.backgroundColor = applyAlphaToColor(content, overlay.backgroundColor);
			} else if (tag.equals("pdfBackgroundColor")) {
				overlay.pdfBackgroundColor = convertColor(content, overlay.pdfBackgroundColor);
			} else if (tag.equals("pdfBackgroundAlpha")) {
				overlay.pdfBackgroundColor = applyAlphaToColor(content, overlay.pdfBackgroundColor);
			} else if (tag.equals("scalingBehavior")) {
				overlay.scalingBehavior = ScalingBehavior.fromString(content);
			} else if (tag.equals("verticalJustification")) {
				overlay.verticalJustification = VerticalJustification.fromString(content);
			} else if (tag.equals("horizontalJustification")) {
				overlay.horizontalJustification = HorizontalJustification.fromString(content);
			}
		}

		/**
		 * initialViewport and anchorPoint enter nested states, whose rectangle and point children
		 * fill in the image-pan overlay.
		 */
		private void handleImagePanDataStartTag(String tag, Attributes attributes, ImagePanOverlay overlay) {
			if (tag.equals("overlayAsset")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			} else if (tag.equals("initialViewport")) {
				_state = State.INSIDE_IMAGEPAN_INITVIEWPORT_TAG;
			} else if (tag.equals("anchorPoint")) {
				_state = State.INSIDE_IMAGEPAN_ANCHORPOINT_TAG;
			} else skipTag(tag);
		}

		/**
		 * An image-pan overlay accepts only a raster asset, and only one for each orientation.
		 */
		private void handleImagePanDataEndTag(String tag, CharSequence content, ImagePanOverlay overlay) throws SAXException {
			if (tag.equals("overlayAsset")) {
				if (_overlayAsset == null) {
					return; // information about the asset in other orientation
				}
				parseOverlayAssetText(content, _overlayAsset);
				OverlayAsset asset = _overlayAsset;
				if (asset.type != AssetType.RASTER) {
					throw new SAXException("Unsupported asset type for imagepan overlay"); 
				}
				RasterAsset raster = new RasterAsset(resolveAssetUri(_rootUri, asset.source), _overlayAsset.source, _overlayAsset.size);
				if (overlay.asset != null) {
					throw new SAXException("Only a single asset in each orientation is supported for imagepan overlays");
				}
				overlay.asset = raster;
			}
		}
		
		/**
		 * url is parsed as written, without resolving against _rootUri, while the up and down
		 * state images are resolved against it.
		 */
		private void handleHyperlinkDataEndTag(String tag, CharSequence content, HyperlinkOverlay overlay) {
			if (tag.equals("url")) {
				overlay.uri = Uri.parse(content.toString());
			} else if (tag.equals("urlDescription")) {
				overlay.uriDescription = content.toString();
			} else if (tag.equals("downStateURL")) {
				overlay.downStateAssetSource = content.toString();
				overlay.downStateAssetUri = resolveAssetUri(_rootUri, overlay.downStateAssetSource);
			} else if (tag.equals("upStateURL")) {
				overlay.upStateAssetSource = content.toString();
				overlay.upStateAssetUri = resolveAssetUri(_rootUri, overlay.upStateAssetSource);
			} else if (tag.equals("reqNavConfirm")) {
				overlay.requestNavigationConfirmation = convertToBoolean(content);
			} else if (tag.equals("openInApp")) {
				overlay.openInApplication = convertToBoolean(content);
			}
		}

		/**
		 * Image-sequence start tags need no attribute work except overlayAsset; the other tags
		 * take their values from text.
		 */
		private void handleImageSequenceDataStartTag(String tag, Attributes attributes, ImageSequenceOverlay overlay) {
			if (tag.equals("stateTransitionDuration")) {
			} else if (tag.equals("circularViewEnabled")) {
			} else if (tag.equals("swipeEnabled")) {
			} else if (tag.equals("tapEnabled")) {
			} else if (tag.equals("framesPerSecond")) {
			} else if (tag.equals("autoStart")) {
			} else if (tag.equals("autoStartDelay")) {
			} else if (tag.equals("loopCount")) {
			} else if (tag.equals("autoPlayStopAtLast")) {
			} else if (tag.equals("reverseImageOrder")) {
			} else if (tag.equals("overlayAsset")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			} else skipTag(tag);
		}

		/**
		 * Reads attributes of the data element itself; only image sequences use it. clockwise true
		 * sets reverseImageOrder to false, and the reverse. A reverseImageOrder child element ends
		 * later and overrides this value.
		 */
		private void parseDataAttributes(Attributes attributes) {
			OverlayType type = _overlays.peek()._type;
			switch (type) {
				case IMAGE_SEQUENCE:
					String isClockwise = attributes.getValue("clockwise");
					ImageSequenceOverlay sequenceOverlay = (ImageSequenceOverlay) _overlays.peek()._overlay;
					sequenceOverlay.reverseImageOrder = !convertToBoolean(isClockwise);
					break;
				default:
					break;
			}
		}
		
		/**
		 * Frames are appended in document order. framesPerSecond passes its current value as the
		 * fallback to convertToFloat.
		 */
		private void handleImageSequenceDataEndTag(String tag, CharSequence content, ImageSequenceOverlay overlay) throws SAXException {
			if (tag.equals("stateTransitionDuration")) {
			} else if (tag.equals("circularViewEnabled")) {
				overlay.circularViewEnabled = convertToBoolean(content);
			} else if (tag.equals("swipeEnabled")) {
				overlay.swipeEnabled = convertToBoolean(content);
			} else if (tag.equals("tapEnabled")) {
				overlay.tapEnabled = convertToBoolean(content);
			} else if (tag.equals("framesPerSecond")) {
				overlay.framesPerSecond = convertToFloat(content, overlay.framesPerSecond);
			} else if (tag.equals("autoStart")) {
				overlay.autoStart = convertToBoolean(content);
			} else if (tag.equals("autoStartDelay")) {
				overlay.autoStartDelay = (int) (convertToFloat(content) * 1000); // ms
				if (overlay.autoStartDelay < 0) {
					throw new SAXException("Invalid autostart delay");
				}
			} else if (tag.equals("loopCount")) {
				overlay.loopCount = convertToInt(content);
			} else if (tag.equals("autoPlayStopAtLast")) {
				overlay.autoPlayStopAtLast = convertToBoolean(content);
			} else if (tag.equals("reverseImageOrder")) {
				overlay.reverseImageOrder = convertToBoolean(content);
			} else if (tag.equals("overlayAsset")) {
				if (_overlayAsset == null) {
					return; // information about the asset in other orientation
				}
				parseOverlayAssetText(content, _overlayAsset);
				OverlayAsset asset = _overlayAsset;
				if (asset.type != AssetType.RASTER) {
					throw new SAXException("Image sequence overlays only support raster assets"); 
				}
				RasterAsset raster = new RasterAsset(resolveAssetUri(_rootUri, asset.source), _overlayAsset.source, _overlayAsset.size);
				if (overlay.assets == null) {
					overlay.assets = new ArrayList<>();
				}
				overlay.assets.add(raster);
			}
		}

		/**
		 * Every video setting comes from text. videoUrl sets both the source and its resolved URI,
		 * and autoStartDelay turns seconds into milliseconds.
		 */
		private void handleVideoDataEndTag(String tag, CharSequence content, VideoOverlay overlay) throws SAXException {
			if (tag.equals("videoUrl")) {
				overlay.source = content.toString();
				overlay.uri = resolveAssetUri(_rootUri, overlay.source);
			} else if (tag.equals("autoStart")) {
				overlay.autoStart = convertToBoolean(content);
			} else if (tag.equals("autoStartDelay")) {
				overlay.autoStartDelay = (int) (convertToFloat(content) * 1000); // ms
				if (overlay.autoStartDelay < 0) {
					throw new SAXException("Invalid autostart delay");
				}
			} else if (tag.equals("playInContext")) {
				overlay.playInContext = convertToBoolean(content);
			} else if (tag.equals("showControlsByDefault")) {
				overlay.showControlsByDefault = convertToBoolean(content);
			} else if (tag.equals("hideWhenFinishedPlaying")) {
				overlay.hideWhenFinishedPlaying = convertToBoolean(content);
			} else if (tag.equals("allowPause")) {
				overlay.allowPause = convertToBoolean(content);
			}
		}
		
		/**
		 * The webview URL is resolved against the root and only the resolved URI is kept. The
		 * delay turns seconds into milliseconds, and a negative result throws.
		 */
		private void handleWebviewDataEndTag(String tag, CharSequence content, WebviewOverlay overlay) throws SAXException {
			if (tag.equals("webViewUrl")) {
				overlay.uri = resolveAssetUri(_rootUri, content.toString());
			} else if (tag.equals("autoStart")) {
				overlay.autoStart = convertToBoolean(content);
			} else if (tag.equals("autoStartDelay")) {
				overlay.autoStartDelay = (int) (convertToFloat(content) * 1000); // ms
				if (overlay.autoStartDelay < 0) {
					throw new SAXException("Invalid autostart delay");
				}
			} else if (tag.equals("hasSoftBottom")) {
				overlay.hasSoftBottom = convertToBoolean(content);
			} else if (tag.equals("useTransparentBackground")) {
				overlay.useTransparentBackground = convertToBoolean(content);
			} else if (tag.equals("userInteractionEnabled")) {
				overlay.userInteractionEnabled = convertToBoolean(content);
			} else if (tag.equals("scaleContentToFit")) {
				overlay.scaleContentToFit = convertToBoolean(content);
			} else if (tag.equals("isTrustedContent")) {
				overlay.isTrustedContent = convertToBoolean(content);
			}
		}

		/**
		 * Only overlayAsset reads attributes; the limits, rotations and field-of-view values come
		 * from text on end tags.
		 */
		private void handlePanoramaDataStartTag(String tag, Attributes attributes, PanoramaOverlay overlay) {
			if (tag.equals("overlayAsset")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			} else if (tag.equals("leftLimit")) {
			} else if (tag.equals("rightLimit")) {
			} else if (tag.equals("downLimit")) {
			} else if (tag.equals("upLimit")) {
			} else if (tag.equals("rotX")) {
			} else if (tag.equals("rotY")) {
			} else if (tag.equals("fov")) {
			} else if (tag.equals("fovMin")) {
			} else if (tag.equals("fovMax")) {
			} else if (tag.equals("rfov")) {
			} else skipTag(tag);
		}

		/**
		 * Panorama overlays accept only raster assets, stored in a fixed array by position. The
		 * numeric settings are read as floats and rfov as a boolean.
		 */
		private void handlePanoramaDataEndTag(String tag, CharSequence content, PanoramaOverlay overlay) throws SAXException {
			if (tag.equals("overlayAsset")) {
				if (_overlayAsset == null) {
					return;
				}
				parseOverlayAssetText(content, _overlayAsset);
				OverlayAsset asset = _overlayAsset;
				if (asset.type != AssetType.RASTER) {
					throw new SAXException("Panorama overlays only support raster assets"); 
				}
				RasterAsset raster = new RasterAsset(resolveAssetUri(_rootUri, asset.source), _overlayAsset.source, _overlayAsset.size);
				if (_panoramaAssetCount > 6) {
					throw new SAXException("Unexpected number of panorama overlay assets");
				} else {
					// Assets fill slots in document order: the first matching overlayAsset goes to
					// index 0, the next to index 1, and so on.
					overlay.assets[_panoramaAssetCount++] = raster;
				}			
			} else if (tag.equals("leftLimit")) {
				overlay.leftLimit = convertToFloat(content);
			} else if (tag.equals("rightLimit")) {
				overlay.rightLimit = convertToFloat(content);
			} else if (tag.equals("downLimit")) {
				overlay.downLimit = convertToFloat(content);
			} else if (tag.equals("upLimit")) {
				overlay.upLimit = convertToFloat(content);
			} else if (tag.equals("rotX")) {
				overlay.rotX = convertToFloat(content);
			} else if (tag.equals("rotY")) {
				overlay.rotY = convertToFloat(content);
			} else if (tag.equals("fov")) {
				overlay.initialFieldOfView = convertToFloat(content);
			} else if (tag.equals("fovMin")) {
				overlay.minFieldOfView = convertToFloat(content);
			} else if (tag.equals("fovMax")) {
				overlay.maxFieldOfView = convertToFloat(content);
			} else if (tag.equals("rfov")) {
				overlay.useRectilinearFieldOfView = convertToBoolean(content);
			}
		}
		
		/**
		 * Only the layout element for the current orientation is entered and given a fresh Layout;
		 * the other layout element is skipped.
		 */
		private void handleSlideshowDataStartTag(String tag, Attributes attributes, SlideshowOverlay overlay) {
			if (tag.equals("overlayAsset")) {
				_overlayAsset = parseOverlayAssetAttributes(attributes, _articleDescriptor.orientation);
			} else if (tag.equals("portraitLayout")) {
				if (_articleDescriptor.orientation == Orientation.PORTRAIT) {
					_state = State.INSIDE_SLIDESHOW_LAYOUT_TAG;
					_slideshowLayout = new SlideshowOverlay.Layout();
				} else {
					skipTag(tag);
				}
			} else if (tag.equals("landscapeLayout")) {
				if (_articleDescriptor.orientation == Orientation.LANDSCAPE) {
					_state = State.INSIDE_SLIDESHOW_LAYOUT_TAG;
					_slideshowLayout = new SlideshowOverlay.Layout();
				} else {
					skipTag(tag);
				}
			} else if (tag.equals("crossFadeImages")) {
			} else if (tag.equals("crossFadeImagesDelay")) {
			} else if (tag.equals("defaultSelected")) {
			} else if (tag.equals("autoStart")) {
			} else if (tag.equals("autoStartDelay")) {
			} else if (tag.equals("loopCount")) {
			} else if (tag.equals("reverseImageOrder")) {
			} else if (tag.equals("tapEnabled")) {
			} else if (tag.equals("swipeEnabled")) {
			} else if (tag.equals("swipeStop")) {
			} else if (tag.equals("autoTransitionDuration")) {
			} else if (tag.equals("autoPlayStopAtLast")) {
			} else if (tag.equals("overlayAsset")) {

			} else skipTag(tag);
		}

		/**
		 * autoStartDelay, crossFadeImagesDelay and autoTransitionDuration are stored as the parsed
		 * floats, not turned into millisecond integers as for other overlay types.
		 */
		private void handleSlideshowDataEndTag(String tag, CharSequence content, SlideshowOverlay overlay) throws SAXException {
			
			if (tag.equals("crossFadeImages")) {
				overlay.crossFadeImages = convertToBoolean(content);
			} else if (tag.equals("crossFadeImagesDelay")) {
				overlay.crossFadeImageDelay = convertToFloat(content);
			} else if (tag.equals("defaultSelected")) {
				overlay.defaultSelected = convertToBoolean(content);
			} else if (tag.equals("autoStart")) {
				overlay.autoStart = convertToBoolean(content);
			} else if (tag.equals("autoStartDelay")) {
				overlay.autoStartDelay = convertToFloat(content);
			} else if (tag.equals("loopCount")) {
				overlay.loopCount = convertToInt(content);
			} else if (tag.equals("reverseImageOrder")) {
				overlay.reverseImageOrder = convertToBoolean(content);
			} else if (tag.equals("tapEnabled")) {
				overlay.tapEnabled = convertToBoolean(content);
			} else if (tag.equals("swipeEnabled")) {
				overlay.swipeEnabled = convertToBoolean(content);
			} else if (tag.equals("swipeStop")) {
				overlay.swipeStop = convertToBoolean(content);
			} else if (tag.equals("autoTransitionDuration")) {
				overlay.autoTransitionDuration = convertToFloat(content);
			} else if (tag.equals("autoPlayStopAtLast")) {
				overlay.autoPlayStopAtLast = convertToBoolean(content);
			} else if (tag.equals("overlayAsset")) {
				if (_overlayAsset == null) {
					return;
				}
				parseOverlayAssetText(content, _overlayAsset);
				OverlayAsset asset = _overlayAsset;
				if (asset.type != AssetType.RASTER) {
					throw new SAXException("Slideshow overlays only support raster assets"); 
				}
				RasterAsset raster = new RasterAsset(resolveAssetUri(_rootUri, asset.source), _overlayAsset.source, _overlayAsset.size);
				if (overlay.assets == null) {
					overlay.assets = new LinkedHashMap<>();
				}
				// Assets are keyed by overlayAsset id in a LinkedHashMap, which keeps the order of
				// first insertion; a repeated id replaces the raster but keeps its original
				// position.
				overlay.assets.put(_overlayAsset.id, raster);
			}
		}

		/**
		 * Builds a button from its attributes and appends it to the open layout. targetID is
		 * required, while the other ids may be null.
		 */
		private void handleSlideshowButtonStartTag(String tag, Attributes attributes) throws SAXException {
			SlideshowOverlay.Button button = new SlideshowOverlay.Button();

			button.targetId = attributes.getValue("targetID");
			button.defaultId = attributes.getValue("defaultID");
			button.selectedId = attributes.getValue("selectedID");
			button.stopEnabled = convertToBoolean(attributes.getValue("stopEnabled"));
			
			if (_slideshowLayout.buttons == null) {
				_slideshowLayout.buttons = new ArrayList<SlideshowOverlay.Button>();
			}
			if (button.targetId == null) {
				throw new SAXException("Missing required property on slideshow button");
			}
			_slideshowLayout.buttons.add(button);
		}

		/**
		 * Maps the selector attribute to an action object and reads the attributes specific to
		 * that selector. It then sets target and loopCount, with 1 as the loopCount fallback, and
		 * adds the action to the top container. A missing selector or one that is not recognised
		 * throws.
		 */
		private void handleActionTagAttributes(Attributes attributes) throws SAXException {
			
			OverlayAction action = null;
			String selector = attributes.getValue("selector");
			if (selector == null) {
				throw new SAXException("Missing selector for action");
			} else if (selector.equals("changestate")) {
				ChangeStateOverlayAction changeAction = new ChangeStateOverlayAction();
				String stateId = attributes.getValue("state");
				if (stateId == null) {
					throw new SAXException("Missing state for changestate action");
				} else {
					changeAction.state = stateId;
					action = changeAction;
				}
			} else if (selector.equals("nextstate") || selector.equals("prevstate")) {

				// Example: nextstate with reverseDirection true gives step false, the same as a
				// plain prevstate, and prevstate with reverseDirection true steps forward.
				boolean step = selector.equals("nextstate");
				
				String stepDownString = attributes.getValue("reverseDirection");
				if (stepDownString != null && convertToBoolean(stepDownString)) {
					step = !step;
				}
				
				NextStateOverlayAction nextStateAction = new NextStateOverlayAction(step);
				nextStateAction.stopAtEnd = convertToBoolean(attributes.getValue("stopAtEnd"), nextStateAction.stopAtEnd);
				action = nextStateAction;
				
			} else if (selector.equals("start")) {
				StartOverlayAction startAction = new StartOverlayAction();
				startAction.stopAtEnd = convertToBoolean(attributes.getValue("stopAtEnd"), startAction.stopAtEnd);
				action = startAction;
				
			} else if (selector.equals("stop")) {
				action = new StopOverlayAction();
				
			} else if (selector.equals("pause")) {
				action = new PauseOverlayAction();
				
			} else if (selector.equals("set")) {
				SetPropertyOverlayAction setAction = new SetPropertyOverlayAction();
				setAction.propertyName = attributes.getValue("attr");
				if (setAction.propertyName == null) {
					throw new SAXException("Missing property name for set action");
				}
				attributes.getValue("value");
				action = setAction;
				
			} else if (selector.equals("reset")) {
				
				action = new ResetOverlayAction();
				
			} else if (selector.equals("sleep")) {
				
				SleepOverlayAction sleepAction = new SleepOverlayAction();
				// The time attribute is in seconds: "0.5" becomes 500 ms.
				sleepAction.timeInMs = (int) (1000 * convertToFloat(attributes.getValue("time")));
				action = sleepAction;
				
			} else if (selector.equals("playslideshow")) {
				PlaySlideshowOverlayAction playSlideshowAction = new PlaySlideshowOverlayAction();
				playSlideshowAction.stopAtEnd = convertToBoolean(attributes.getValue("stopAtEnd"), playSlideshowAction.stopAtEnd);
				playSlideshowAction.reverseDirection = convertToBoolean(attributes.getValue("reverseDirection"), playSlideshowAction.reverseDirection);
				playSlideshowAction.toggle = convertToBoolean(attributes.getValue("toggle"), playSlideshowAction.toggle);
				
				String delayString = attributes.getValue("delay");
				String stateTransitionDurationString = attributes.getValue("stateTransitionDuration");
				
				if (delayString != null) {
					// delay is in seconds as well; when it is absent, delayInMs keeps the value
					// the new action started with.
					playSlideshowAction.delayInMs = (int) (1000 * convertToFloat(delayString));
				}
				
				if (stateTransitionDurationString != null) {
					convertToFloat(stateTransitionDurationString);
				}
				action = playSlideshowAction;
			}
			
			if (action != null) {
				action.target = attributes.getValue("target");
				action.loopCount = convertToInt(attributes.getValue("loopCount"), 1);
				addActionToContainer(action, _bindingActionContainers.peek());
			} else throw new SAXException("Unrecognized selector for action");
			
		}

		/**
		 * Sets the group's type and its loopCount, with 1 as the fallback. The group is pushed so
		 * the actions that follow go into it, and it is attached to its parent only when its end
		 * tag pops it.
		 */
		private void handleActionGroupTagAttributes(Attributes attributes) {
			String type = attributes.getValue("type");
			
			OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(type));
			group.loopCount = convertToInt(attributes.getValue("loopCount"), 1);
			
			_bindingActionContainers.push(group);
		}
		
		/**
		 * A binding takes exactly one action, and a second one throws. A group takes a list,
		 * created on first use and appended in document order. Any other container type throws.
		 */
		private static void addActionToContainer(BaseOverlayAction action, IOverlayActionContainer actionContainer) throws SAXException {
			if (actionContainer instanceof OnEventOverlayBinding) {
				OnEventOverlayBinding onEventBinding = (OnEventOverlayBinding) actionContainer;
				if (onEventBinding.action == null) {
					onEventBinding.action = action;
				} else throw new SAXException("OnEvent bindings only support a single action");
			} else if (actionContainer instanceof OverlayActionGroup) {
				OverlayActionGroup actionGroup = (OverlayActionGroup) actionContainer;
				if (actionGroup.actions == null) {
					actionGroup.actions = new ArrayList<BaseOverlayAction>();
				}
				actionGroup.actions.add(action);
			} else throw new SAXException("Internal error: invalid overlay binding container");
		}
		

		
		/**
		 * Returns null for an asset flagged for the other orientation, which tells the end
		 * handlers to skip its text. Example: in a landscape article, landscape false returns null
		 * and landscape true returns an asset. A null orientation matches neither test, so an
		 * asset is returned.
		 */
		private static OverlayAsset parseOverlayAssetAttributes(Attributes attributes, Orientation currentOrientation) {
			
			boolean isLandscape = convertToBoolean(attributes.getValue("landscape"));
			if ((isLandscape && currentOrientation == Orientation.PORTRAIT) ||
				(!isLandscape && currentOrientation == Orientation.LANDSCAPE)) {
				return null;
			}
			
			OverlayAsset asset = new OverlayAsset();
			asset.id = attributes.getValue("id");
			// width and height go through Integer.parseInt, so a missing or non-numeric value
			// throws NumberFormatException here.
			asset.size = new Dimension(Integer.parseInt(attributes.getValue("width")), Integer.parseInt(attributes.getValue("height")));
			asset.tag = attributes.getValue("tag");

			String assetType = attributes.getValue("type");
			if (assetType != null) {
				asset.type = AssetType.fromString(assetType);
			}
			return asset;
		}

		/**
		 * Takes the element's text as the asset source, after the start tag has filled in the
		 * other fields. Empty text throws, and so does a null asset.
		 */
		private static void parseOverlayAssetText(CharSequence content, OverlayAsset asset) throws SAXException {
			if (asset == null) {
				throw new SAXException("Internal error: expected to have a current overlay asset");
			}
			asset.source = content.toString();
			if (asset.source == null || asset.source.isEmpty()) {
				throw new SAXException("Source URI is required for overlay assets");
			}
		}
		
	}

}
