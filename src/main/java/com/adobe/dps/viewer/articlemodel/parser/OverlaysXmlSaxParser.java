/*
 * Parses an overlays XML stream with SAX and appends the interactive overlay model objects it
 * describes to an article descriptor. The static entry point builds a parser, runs one
 * OverlaysXmlHandler over the stream, closes the stream and wraps every checked failure in
 * ArticleReaderException. The handler is a state machine driven by _state. onBeginElement reads
 * attributes and moves deeper into the element tree. onEndElement applies each element's text
 * through per-type end handlers and moves back out. Overlays being parsed sit on a stack so that
 * container overlays can nest children, and onevent actions are assembled on a second stack of
 * action containers.
 */
package com.adobe.dps.viewer.articlemodel.parser;

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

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
import com.adobe.dps.viewer.articlemodel.VerticalJustification;
import com.adobe.dps.viewer.articlemodel.VideoOverlay;
import com.adobe.dps.viewer.articlemodel.WebviewOverlay;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;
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

/**
 * Exposes only static members. Each parse builds its own SAXParser and its own handler, so the
 * handler's fields hold the state of exactly one stream.
 */
final class OverlaysXmlSaxParser extends AbstractXmlSaxParser {
    
    /**
     * Creates a new SAX parser for parsing the Overlays XML from the DPS folio
     * 
     * @return a SAXParser.
     */
    private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException {
        // A new factory is made on every call rather than cached, so the feature settings below
        // apply only to the parser returned here.
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        try {
            // SAX supplies local element names to handlers only when namespace processing is on.
            // Every element comparison in the handler is made against its localName parameters, so
            // this setting must succeed for those comparisons to match. A failure here is
            // swallowed and parsing goes on with the factory default.
            saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", true);
        } catch (SAXException e) {
            // Ignore.
        }
        // Both external-entity features are turned off together inside one try block. If the first
        // setFeature call throws, the second is never attempted. Either way the exception is
        // dropped and the parser is built with whatever defaults remain.
        try {
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException | ParserConfigurationException e) {
            // Not every parser supports turning off external entities
        }

        // newSAXParser can itself throw ParserConfigurationException or SAXException. Both
        // propagate to parseOverlaysXmlToInternalModel, which wraps them.
        SAXParser saxParser = saxParserFactory.newSAXParser();
        return saxParser;
    }
    
    /**
     * Parses the whole stream and returns the descriptor that now carries the overlays. The
     * descriptor passed in is filled in place, or a new one is created when it is null. rootUri is
     * only used to resolve asset paths found in the XML. The stream is closed whether parsing
     * succeeds or fails, so callers must not reuse it. Checked parser, SAX and IO failures all
     * arrive as ArticleReaderException.
     */
    static ArticleDescriptor parseOverlaysXmlToInternalModel(
            InputStream overlaysXmlStream, Uri rootUri, ArticleDescriptor articleDescriptor)
            throws ArticleReaderException {
        try {
            SAXParser saxParser = instantiateParser();
            // The handler keeps all parse state, including the overlay stack and the current
            // asset, so it is created fresh for this stream and discarded afterwards.
            OverlaysXmlHandler handler = new OverlaysXmlHandler(rootUri, articleDescriptor);
            saxParser.parse(overlaysXmlStream, handler);
            // Returns the handler's field rather than the argument because the handler substitutes
            // a new ArticleDescriptor when null was passed.
            return handler._articleDescriptor;
        } catch (ParserConfigurationException e) {
            throw new ArticleReaderException(e);
        } catch (SAXException e) {
            throw new ArticleReaderException(e);
        } catch (IOException e) {
            throw new ArticleReaderException(e);
        } finally {
            // Runs after the return value is computed and after any wrapping throw, so the stream
            // is released on every path out of the try block.
            close(overlaysXmlStream);
        }
    }

    /**
     * Turns SAX callbacks into overlay objects. Start tags pick a branch by the current State,
     * read attributes and usually advance the state. End tags receive the element's accumulated
     * text, store it on the overlay at the top of _overlays and step the state back toward its
     * parent. Overlay-type-specific data elements are routed through paired handle...StartTag and
     * handle...EndTag methods.
     */
    private final static class OverlaysXmlHandler extends BaseHandler {
        /**
         * Each value names the element the parser is currently inside. Start tags move to a deeper
         * value and the matching end tags move back, so each value must be reachable from its
         * parent element's value in onBeginElement and returned from in onEndElement.
         */
        private enum State {
            WANT_OVERLAYS_TAG,
            INSIDE_OVERLAYS_TAG,
            INSIDE_OVERLAY_TAG,
            INSIDE_OVERLAY_DATA_TAG,
            INSIDE_CONTAINER_STATES_TAG,
            INSIDE_CONTAINER_STATE_TAG,
            INSIDE_CONTAINER_EVENTHANDLING_TAG,
            INSIDE_CONTAINER_CHILDREN_TAG,
            INSIDE_BINDINGS_TAG,
            INSIDE_ONEVENT_TAG,
            INSIDE_IMAGEPAN_ANCHORPOINT_TAG,
            INSIDE_SLIDESHOW_LAYOUT_TAG,
            INSIDE_SLIDESHOW_BOUNDS_TAG,
            INSIDE_SLIDESHOW_BUTTONS_TAG,
            INSIDE_SLIDESHOW_BUTTON_TAG,
            INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG
            }
            
        /**
         * Parsing must begin at the root element, which onBeginElement requires to be named
         * overlays.
         */
        private State _state = State.WANT_OVERLAYS_TAG;
        private ArticleDescriptor _articleDescriptor = null;        // Article descriptor to which we will add the overlays contained in the source document to
        // The root URI is used to resolve the local asset URIs.
        private Uri _rootUri;
        
        // Overlays currently being parsed, paired with their type; nested overlays sit above their container
        private final Stack<OverlayAndType> _overlays = new Stack<OverlayAndType>();    
        
        // For container overlays this is the current state inside the container for which we are recording
        // container overlay items
        private String _containerState;
        
        // This is the current overlay asset we are parsing
        private OverlayAsset _overlayAsset;
        
        // The current on-event overlay binding
        private OnEventOverlayBinding _onEventBinding;
        
        // The following holds references to actions belonging to binding via their parent.
        // The first element on the stack is the onEvent binding; nested action groups are pushed above it.
        private Stack<IOverlayActionContainer> _bindingActionContainers = new Stack<IOverlayActionContainer>();
        /**
         * Index of the next free slot in the current panorama's assets array. It is reset when a
         * PANORAMA overlay element starts and incremented as each panorama asset completes.
         * Panoramas nested in containers therefore each start counting from 0.
         */
        private int _panoramaAssetCount = 0;
        
        // Current slideshow layout
        private SlideshowOverlay.Layout _slideshowLayout;
        
        /**
         * A null descriptor is replaced so that onEndElement can add overlays to
         * _articleDescriptor without a null check on the descriptor itself.
         */
        OverlaysXmlHandler(Uri rootUri, ArticleDescriptor articleDescriptor) {
            _rootUri = rootUri;
            _articleDescriptor = articleDescriptor != null ? articleDescriptor : new ArticleDescriptor();
        }
        
        private void parseOverlaysAttributes(Attributes attrs, ArticleDescriptor articleDescriptor) throws SAXException{
        }
        
        /**
         * Handles an overlay start tag at the top level or inside a container's children. It
         * builds the concrete overlay for the type attribute, gives it the id and the rectangle
         * bounds, and pushes it with its type onto _overlays. Every later data element is applied
         * to that stack top until the overlay's end tag pops it.
         */
        private void parseOverlayAttributes(Attributes attrs) throws SAXException {
            String id = attrs.getValue("id");
            // The parsed type is kept next to the overlay on the stack. onBeginElement and
            // onEndElement dispatch on this value rather than on the overlay's class.
            OverlayType overlayType = OverlayType.fromString(attrs.getValue("type"));

            Overlay overlay;
            switch (overlayType) {
            // The provider is read from the overlay element itself because handleAdDataStartTag
            // checks it before accepting any ad data child.
            case AD:
                AdOverlay adOverlay = new AdOverlay(id);
                overlay = adOverlay;
                adOverlay.provider = attrs.getValue("provider");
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
                // A new panorama starts filling its assets from slot 0. The counter is shared
                // handler state, not stored on the overlay.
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
            // Any type value the cases above do not cover stops the parse. This surfaces to the
            // caller as ArticleReaderException.
            default:
                throw new SAXException("Unexpected overlay type");
            }
            overlay.id = id;
            Rect rect = parseRectangleAttributes(attrs);
            if (overlay.bounds != null) {
                throw new SAXException("Duplicate " + _state + " tags");
            }
            // Bounds come from the overlay element's rectangle attributes. If
            // parseRectangleAttributes yields null, the overlay is still parsed fully, but
            // onEndElement will not attach it to its parent or to the descriptor.
            overlay.bounds = rect;
            
            // The stack top is the overlay whose data is being read. A child overlay inside a
            // container is pushed above the container, and popping it in onEndElement exposes the
            // container again.
            _overlays.push(new OverlayAndType(overlay, overlayType));
        }

        /**
         * Reads attributes on an overlay's data element. It runs before any data child element, so
         * values set here can be overwritten by later child elements of the same data block.
         */
        private void parseDataAttributes(Attributes attrs) {
            
            OverlayType overlayType = _overlays.peek()._type;
            switch (overlayType) {
            case IMAGE_SEQUENCE:
                // The attribute runs the opposite way to the field: clockwise="true" gives
                // reverseImageOrder false, and "false" gives true. A later reverseImageOrder child
                // element writes the field again in the end handler and wins.
                String clockwise = attrs.getValue("clockwise");
                ((ImageSequenceOverlay)_overlays.peek()._overlay).reverseImageOrder = !convertToBoolean(clockwise);
                break;
                
            default:
                // Any attribute of the data element would be handled here
                break;
            }
        }
        
        /**
         * Dispatches each start tag by the current state. Recognised elements either store
         * attribute values or move _state one level deeper. Unrecognised ones are handed to
         * skipTag with their name. States reached through type-specific data elements, such as
         * bindings or layout, are handled in their own cases further down.
         */
        @Override protected void onBeginElement(String localName, Attributes attrs) throws SAXException { 
            switch (_state) {
            case WANT_OVERLAYS_TAG:
                // The root element is strictly checked. Any other root name aborts the parse
                // before any overlay is created.
                if (!localName.equals("overlays"))
                    throw new SAXException("Expected overlays tag");
                parseOverlaysAttributes(attrs, _articleDescriptor);
                _state = State.INSIDE_OVERLAYS_TAG;
                break;

            case INSIDE_OVERLAYS_TAG:
                // Only overlay elements create model objects at this level. Siblings with other
                // names go to skipTag.
                if (localName.equals("overlay")) {
                    parseOverlayAttributes(attrs);
                    _state = State.INSIDE_OVERLAY_TAG;
                } else {
                    skipTag(localName);
                }
                break;

            case INSIDE_OVERLAY_TAG:
                // data is the only child of overlay that is processed. Its attributes are read
                // first, and then its children are routed by overlay type in the
                // INSIDE_OVERLAY_DATA_TAG case.
                if (localName.equals("data")) {
                    parseDataAttributes(attrs);
                    _state = State.INSIDE_OVERLAY_DATA_TAG;
                } else {
                    skipTag(localName);
                }
                break;                                                              
                
            case INSIDE_OVERLAY_DATA_TAG: {
                    // The alt-text element is matched before the type dispatch, so it is accepted
                    // for every overlay type, including ads, whose start handler would otherwise
                    // check the provider.
                    if (localName.equals("DPSInternal_AltTextForAutomation")) {
                        // Overlay alt text is read in the end tag
                    } else {
                        // Only types whose data children carry attributes or open nested states
                        // need a start handler. Hyperlink, video and webview children are handled
                        // entirely in onEndElement through the default branch below.
                        OverlayType overlayType = _overlays.peek()._type;
                        switch (overlayType) {
                        case AD:
                            handleAdDataStartTag(localName, attrs, ((AdOverlay)_overlays.peek()._overlay));
                            break;
                            
                        case AUDIO:
                            handleAudioDataStartTag(localName, attrs, ((AudioOverlay)_overlays.peek()._overlay));
                            break;
                            
                        case BUTTON:
                            handleButtonDataStartTag(localName, attrs, ((ButtonOverlay)_overlays.peek()._overlay));
                            break;
                            
                        case CONTAINER:
                            handleContainerDataStartTag(localName, attrs, ((ContainerOverlay)_overlays.peek()._overlay));
                            break;
                            
                        case IMAGE:
                            handleImageDataStartTag(localName, attrs, (ImageOverlay)_overlays.peek()._overlay);                     
                            break;
                            
                        case IMAGE_PAN:
                            handleImagePanDataStartTag(localName, attrs, (ImagePanOverlay)_overlays.peek()._overlay);
                            break;
                              
                        case IMAGE_SEQUENCE:
                            handleImageSequenceDataStartTag(localName, attrs, (ImageSequenceOverlay)_overlays.peek()._overlay);
                            break;
                      
                        case PANORAMA:
                            handlePanoramaDataStartTag(localName, attrs, (PanoramaOverlay)_overlays.peek()._overlay);
                            break;
                            
                        case SLIDESHOW:
                            handleSlideshowDataStartTag(localName, attrs, (SlideshowOverlay)_overlays.peek()._overlay);
                            break;
                            
                        default:
                            // The remaining overlay types have no start tag handling
                            break;
                        }
                    }
                }
                break;

            case INSIDE_CONTAINER_STATES_TAG:
                if (localName.equals("state")) {
                    // Each state element names the key under which its item ids are grouped. The
                    // id is kept in _containerState until the next state element replaces it.
                    _containerState = attrs.getValue("id");
                    if (_containerState == null)
                        throw new SAXException("ID attribute is required in container overlay state items");
                    _state = State.INSIDE_CONTAINER_STATE_TAG;
                } else {
                    skipTag(localName);
                }
                break;
                
            case INSIDE_CONTAINER_STATE_TAG:
                if (localName.equals("item")) {
                    // The container is the stack top because state elements sit inside that
                    // container's own data block.
                    ContainerOverlay container = (ContainerOverlay) _overlays.peek()._overlay;
                    String itemId = attrs.getValue("id");
                    // Add the itemId to the current state of the container
                    Set<String> currentState = container.overlayStates.get(_containerState); 
                    if (currentState == null) {
                        currentState = new HashSet<String>();
                        container.overlayStates.put(_containerState, currentState);
                    }
                    currentState.add(itemId);
                } else {
                    skipTag(localName);
                }
                break;
                
            case INSIDE_BINDINGS_TAG:
                // A match binding is stored whole from its attributes; it has no child elements or
                // text to wait for. Because bindings are reached from both button and container
                // data, the stack top is cast to BindableOverlay rather than to either concrete
                // type.
                if (localName.equals("match")) {
                    BindableOverlay currentOverlay = (BindableOverlay) _overlays.peek()._overlay;
                    MatchOverlayBinding binding = new MatchOverlayBinding();
                    binding.target = attrs.getValue("target");
                    binding.attributeToMatch = attrs.getValue("attr");
                    binding.valueToMatch = attrs.getValue("value");
                    binding.attributeToSet = attrs.getValue("set");
                    binding.valueToSetIfMatch = attrs.getValue("to");
                    attrs.getValue("else");

                    // attr and set must be non-empty, while value and to only need to be present.
                    // So value="" is accepted, but attr="" or a missing to attribute fails the
                    // parse.
                    if (Strings.isNullOrEmpty(binding.attributeToMatch) || Strings.isNullOrEmpty(binding.attributeToSet)
                            || binding.valueToMatch == null || binding.valueToSetIfMatch == null) {
                        throw new SAXException("Missing required attribute on match binding");
                    }

                    currentOverlay.bindings.add(binding);
                } else if (localName.equals("onevent")) {
                    // An onevent binding is assembled across several callbacks. It is created
                    // here, filled by its action and actiongroup children, and attached to the
                    // overlay only when its end tag arrives.
                    String type = attrs.getValue("name");
                    if (type == null) {
                        throw new SAXException("Missing name attribute for onevent binding");
                    }

                    // The name attribute has already been checked for null above, so fromString
                    // never receives null from this path.
                    OnEventOverlayBinding.Type bindingType = OnEventOverlayBinding.Type.fromString(type);
                    _onEventBinding = new OnEventOverlayBinding(bindingType);
                    _onEventBinding.target = attrs.getValue("target");
                    
                    // There could be at most a single root action to take when the onEvent fires
                    // (I.e. no top level actiongroups or multiple actions)
                    // That action may be an actiongroup containing further actions
                    _bindingActionContainers.clear();
                    // The binding is the bottom entry. Actions go to whatever container is on top,
                    // and each action group pushed later collects its own actions until it is
                    // popped.
                    _bindingActionContainers.push(_onEventBinding);

                    _state = State.INSIDE_ONEVENT_TAG;
                    
                } else {
                    skipTag(localName);
                }
                break;
                
            case INSIDE_CONTAINER_CHILDREN_TAG:
                // A nested overlay reuses the top-level path. Its end tag in onEndElement sees a
                // non-empty stack underneath and returns to INSIDE_CONTAINER_CHILDREN_TAG instead
                // of INSIDE_OVERLAYS_TAG.
                if (localName.equals("overlay")) {
                    parseOverlayAttributes(attrs);
                    _state = State.INSIDE_OVERLAY_TAG;
                } else {
                    skipTag(localName);
                }
                break;
                
            case INSIDE_CONTAINER_EVENTHANDLING_TAG:
                // Each event element becomes one OverlayEvent appended to the container in
                // document order. No state change happens, so events are read from their
                // attributes alone.
                if (localName.equals("event")) {
                    ContainerOverlay currentContainer = (ContainerOverlay) _overlays.peek()._overlay;
                    OverlayEvent event = new OverlayEvent();
                    event.type = OverlayEvent.Type.fromString(attrs.getValue("type"));
                    event.handler = OverlayEvent.Handler.fromString(attrs.getValue("handler"));
                    event.reverseDirection = convertToBoolean(attrs.getValue("reverseDirection"));
                    currentContainer.overlayEvents.add(event);
                } else {
                    skipTag(localName);
                }
                break;
                
            case INSIDE_ONEVENT_TAG:
                // Both branches stay in INSIDE_ONEVENT_TAG. Nesting depth is tracked by
                // _bindingActionContainers rather than by _state, which is why action groups can
                // nest to any depth.
                if (localName.equals("action")) {
                    handleActionTagAttributes(attrs);
                } else if (localName.equals("actiongroup")) {
                    handleActionGroupTagAttributes(attrs);
                } else {
                    skipTag(localName);                 
                }
                break;
                
            case INSIDE_IMAGEPAN_ANCHORPOINT_TAG:
                // Each point element replaces the anchor point, so with several points the last
                // one read is kept.
                if (localName.equals("point")) {
                    ImagePanOverlay imagePanOverlay = (ImagePanOverlay) _overlays.peek()._overlay;
                    float x = convertToFloat(attrs.getValue("x"));
                    float y = convertToFloat(attrs.getValue("y"));
                    imagePanOverlay.anchorPoint = new PointF(x, y);
                } else {
                    skipTag(localName);
                }
                break;
                
            case INSIDE_SLIDESHOW_LAYOUT_TAG:
                // Only these two children move deeper. Their end tags return to
                // INSIDE_SLIDESHOW_LAYOUT_TAG.
                if (localName.equals("displayBounds")) {
                    _state = State.INSIDE_SLIDESHOW_BOUNDS_TAG;
                } else if (localName.equals("buttons")) {
                    _state = State.INSIDE_SLIDESHOW_BUTTONS_TAG;
                } else {
                    skipTag(localName);
                }
                break;
                
            case INSIDE_SLIDESHOW_BOUNDS_TAG:
                if (localName.equals("rectangle")) {
                    // _slideshowLayout is created fresh at each layout start tag, so this guards
                    // against a second rectangle inside the same layout, not across layouts.
                    if (_slideshowLayout.displayBounds != null) {
                        throw new SAXException("Duplicate bounds for slideshow layout");
                    }
                    
                    _slideshowLayout.displayBounds = parseRectangleAttributes(attrs);
                } else {
                    skipTag(localName);
                }
                break;
                
            case INSIDE_SLIDESHOW_BUTTONS_TAG:
                if (localName.equals("button")) {
                    // The button is appended to the layout before its bounds are read. That order
                    // is what lets INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG find it as the last list
                    // entry.
                    handleSlideshowButtonStartTag(localName, attrs);
                    _state = State.INSIDE_SLIDESHOW_BUTTON_TAG;
                } else {
                    skipTag(localName);
                }
                break;
                
            case INSIDE_SLIDESHOW_BUTTON_TAG:
                if (localName.equals("bounds")) {
                    _state = State.INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG;
                } else {
                    skipTag(localName);
                }
                break;
                
            case INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG:
                if (localName.equals("rectangle")) {
                    // Bounds belong to the most recently started button, which is the last entry
                    // because handleSlideshowButtonStartTag appends. For example, after buttons A
                    // then B, a rectangle here sets B's bounds.
                    List<SlideshowOverlay.Button> buttons = _slideshowLayout.buttons;
                    if (buttons == null || buttons.isEmpty()) {
                        throw new SAXException("Internal error: parsing button bounds without current button?");
                    }
                    
                    SlideshowOverlay.Button button = buttons.get(_slideshowLayout.buttons.size()-1);
                    if (button.bounds != null) {
                        throw new SAXException("Duplicate bounds for slideshow button");
                    }
                    
                    button.bounds = parseRectangleAttributes(attrs);
                } else {
                    skipTag(localName);
                }
                break;
            }
        }
        
        /**
         * Handles start tags among a container's data children. Four of them open nested states
         * whose own cases in onBeginElement and onEndElement take over until the matching end tag
         * returns to INSIDE_OVERLAY_DATA_TAG.
         */
        private void handleContainerDataStartTag(String localName, Attributes attrs, ContainerOverlay container) {
            // Child elements that produce an accumulated char sequence will be handled in onEndElement
            if (localName.equals("states")) {
                // The default state id is read as an attribute on the states element itself,
                // before any of its state children are seen.
                container.defaultState = attrs.getValue("default");
                _state = State.INSIDE_CONTAINER_STATES_TAG;
            } else if (localName.equals("eventHandling")) {
                _state = State.INSIDE_CONTAINER_EVENTHANDLING_TAG;
            } else if (localName.equals("children")) {
                _state = State.INSIDE_CONTAINER_CHILDREN_TAG;
            } else if (localName.equals("bindings")) {
                _state = State.INSIDE_BINDINGS_TAG;
            } else if (localName.equals("layoutPolicy")) {
                // Covered in end tag handler
            } else if (localName.equals("hiddenUntilTriggered")) {
                // Covered in end tag handler
            } else if (localName.equals("allowCircularSwiping")) {
                // Covered in end tag handler
            } else if (localName.equals("stateTransitionDuration")) {
                // Covered in end tag handler
            } else if (localName.equals("showScrollIndicators")) {
                // Covered in end tag handler
            } else {
                skipTag(localName);
            }            
        }
        
        /**
         * Applies the text of container settings when each element closes. Elements with no branch
         * here, such as states or children, have already been handled through their nested states.
         */
        private void handleContainerDataEndTag(String localName, CharSequence tagContents, ContainerOverlay container) throws SAXException {
            if (localName.equals("layoutPolicy")) {
                container.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(tagContents);
            } else if (localName.equals("hiddenUntilTriggered")) {
                container.hiddenUntilTriggered = BaseHandler.convertToBoolean(tagContents);
            } else if (localName.equals("allowCircularSwiping")) {
                container.circularViewEnabled = BaseHandler.convertToBoolean(tagContents);
                
            // Convert the transition duration from seconds to milliseconds
            } else if (localName.equals("stateTransitionDuration")) {
                // Seconds become whole milliseconds by truncation. For example, 0.25 gives 250,
                // 0.0004 gives 0, and -0.5 gives -500, which fails the check below.
                container.stateTransitionDuration = (int) (convertToFloat(tagContents) * 1000);
                if (container.stateTransitionDuration < 0) {
                    throw new SAXException("Invalid state transition duration");
                }
                
            } else if (localName.equals("showScrollIndicators")) {
                container.showScrollIndicators = BaseHandler.convertToBoolean(tagContents);
            }                
        }
        
        /**
         * Ad data is read only from attributes. Each child element yields one slot name, keyword,
         * blocking keyword or key/value entry.
         */
        private void handleAdDataStartTag (String localName, Attributes attrs, AdOverlay adOverlay) throws SAXException{
           
            String provider = adOverlay.provider;
            // The provider check runs before the element name is looked at. With any other
            // provider, or none, the first ad data child of any name aborts the parse, including
            // names that would otherwise be skipped.
            if (provider == null || !provider.equals("medialets")) {
                throw new SAXException("Unsupported ad provider");
            }
            
            // All four recognised elements carry their value in id. It is fetched once here, and
            // each branch then requires it separately.
            String id = attrs.getValue("id");
            if (localName.equals("slotname")) {
                if (id == null) {
                    throw new SAXException("Missing id attribute in ad overlay");
                }
                adOverlay.slotName = id;
            } else if (localName.equals("keyword")) {
                if (id == null) {
                    throw new SAXException("Missing id attribute in ad overlay");
                }
                adOverlay.keywords.add(id);
            } else if (localName.equals("blockingKeyword")) {
                if (id == null) {
                    throw new SAXException("Missing id attribute in ad overlay");
                }                
                adOverlay.blockingKeywords.add(id);
            } else if (localName.equals("keyValuePair")) {
                if (id == null) {
                    throw new SAXException("Missing id attribute in ad overlay");
                }
                String value = attrs.getValue("value");
                // Only the key is required. A missing value attribute stores a null value under
                // the key, and a repeated key replaces the earlier value.
                adOverlay.keyValues.put(id, value);
            } else {
                skipTag(localName);
            }
        }
        
        /**
         * Only overlayAsset needs attribute handling at its start. The other recognised names are
         * read from text in handleAudioDataEndTag.
         */
        private void handleAudioDataStartTag(String localName, Attributes attrs, AudioOverlay audioOverlay) {
            if (localName.equals("overlayAsset")) {
                _overlayAsset = parseOverlayAssetAttributes(attrs);
            } else {
                if (localName.equals("audioUrl")) {
                    // Covered in end tag
                } else if (localName.equals("autoStart")) {
                    // Covered in end tag
                } else if (localName.equals("autoStartDelay")) {
                    // Covered in end tag
                } else if (localName.equals("continuePlayingInBackground")) {
                    // Covered in end tag
                } else {
                    skipTag(localName);
                }
            }
        }
        
        /**
         * Completes audio data elements from their text. An overlayAsset becomes a raster asset
         * that its tag sorts into the play list or the pause list, and the other elements set
         * playback fields.
         */
        private void handleAudioDataEndTag(String localName, CharSequence contents, AudioOverlay audioOverlay) throws SAXException{
            if (localName.equals("overlayAsset")) {
                if (_overlayAsset == null) {
                    // No current asset to complete
                    return;
                }
                
                parseOverlayAssetText(contents, _overlayAsset);
                if (_overlayAsset.type != AssetType.RASTER) {
                    throw new SAXException("Audio overlays only support raster assets");
                }
                
                // The source text is kept as given and also resolved against _rootUri, so the
                // asset carries both the raw path and the resolved URI.
                RasterAsset rasterAsset = new RasterAsset(resolveAssetUri(_rootUri, _overlayAsset.source),
                        _overlayAsset.source, _overlayAsset.size);
                String tag = _overlayAsset.tag;
                if (tag == null)
                    throw new SAXException("Audio overlay assets require a tag");
                else if (tag.equals("play")) {
                    // The lists are created on first use, so an overlay without play or pause
                    // assets keeps a null list rather than an empty one.
                    if (audioOverlay.playAssets == null)
                        audioOverlay.playAssets = new ArrayList<>();
                    audioOverlay.playAssets.add(rasterAsset);
                } else if (tag.equals("pause")) {
                    if (audioOverlay.pauseAssets == null)
                        audioOverlay.pauseAssets = new ArrayList<>();
                    audioOverlay.pauseAssets.add(rasterAsset);
                }
                else
                    throw new SAXException("Unsupported tag for audio overlay asset " + tag);
            } 
            else if (localName.equals("audioUrl")) {
                // Unlike overlay assets, the audio URL is taken straight from the element text,
                // with no empty check before it is resolved.
                audioOverlay.source = contents.toString();
                audioOverlay.uri = resolveAssetUri(_rootUri, audioOverlay.source);
                
            } else if (localName.equals("autoStart")) {
                audioOverlay.autoStart = convertToBoolean(contents);
                
            } else if (localName.equals("autoStartDelay")) {
                // Same seconds-to-milliseconds truncation as the container transition duration.
                // For example, 2.5 becomes 2500, and a negative value throws.
                audioOverlay.autoStartDelay = (int) (convertToFloat(contents) * 1000);
                if (audioOverlay.autoStartDelay < 0) {
                    throw new SAXException("Invalid autostart delay");
                }
                
            } else if (localName.equals("continuePlayingInBackground")) {
                audioOverlay.continuePlayingInBackground = convertToBoolean(contents);
            }
        }
        
        /**
         * Besides overlayAsset, a button's data can open a bindings block, which moves to
         * INSIDE_BINDINGS_TAG and is shared with containers.
         */
        private void handleButtonDataStartTag(String localName, Attributes attrs, ButtonOverlay buttonOverlay) {
            if (localName.equals("bindings")) {
                _state = State.INSIDE_BINDINGS_TAG;
            } else if (localName.equals("overlayAsset")) {
                _overlayAsset = parseOverlayAssetAttributes(attrs);
            } else {
                if (localName.equals("stateTransitionDuration")) {
                  // Covered in end tag                      
                } else {
                    skipTag(localName);
                }
            }
        }
        
        /**
         * Completes button data elements. Each raster asset is stored in one of four state slots
         * chosen by its tag. A later asset with the same tag replaces the earlier one.
         */
        private void handleButtonDataEndTag(String localName, CharSequence contents, ButtonOverlay buttonOverlay) throws SAXException {
            if (localName.equals("overlayAsset")) {
                if (_overlayAsset == null) {
                    // No current asset to complete
                    return;
                }
                
                parseOverlayAssetText(contents, _overlayAsset);
                if (_overlayAsset.type != AssetType.RASTER) {
                    throw new SAXException("Button overlays only support raster assets");
                }
                
                RasterAsset rasterAsset = new RasterAsset(resolveAssetUri(_rootUri, _overlayAsset.source),
                        _overlayAsset.source, _overlayAsset.size);
                // A tag outside the four names below is not an error. The asset is built and then
                // dropped without being stored.
                String tag = _overlayAsset.tag;
                if (tag == null)
                    throw new SAXException("Audio overlay assets require a tag");
                else if (tag.equals("normal"))
                    buttonOverlay.normalAsset = rasterAsset;
                else if (tag.equals("down"))
                    buttonOverlay.downAsset = rasterAsset;
                else if (tag.equals("selected"))
                    buttonOverlay.selectedAsset = rasterAsset;
                else if (tag.equals("disabled"))
                    buttonOverlay.disabledAsset = rasterAsset;
                
                // Clearing the pending asset means a later overlayAsset end tag with no matching
                // start hits the null check above and returns.
                _overlayAsset = null;
            } else if (localName.equals("stateTransitionDuration")) {
                // Convert the transition duration from seconds to milliseconds
                buttonOverlay.stateTransitionDuration = (int) (convertToFloat(contents) * 1000);
                if (buttonOverlay.stateTransitionDuration < 0) {
                    throw new SAXException("Invalid state transition duration");
                }
            }
        }
        
        /**
         * pdfThumbnail and overlayAsset share _overlayAsset. They are told apart only by the end
         * tag name, which picks how the pending asset is turned into a model asset.
         */
        private void handleImageDataStartTag(String localName, Attributes attrs, ImageOverlay imageOverlay) {
            if (localName.equals("overlayAsset")) {
                _overlayAsset = parseOverlayAssetAttributes(attrs);                
            } else if (localName.equals("pdfThumbnail")) {
                _overlayAsset = parseOverlayAssetAttributes(attrs);
            } else {
                if (localName.equals("stateTransitionDuration") || localName.equals("backgroundColor")
                        || localName.equals("backgroundAlpha") || localName.equals("pdfBackgroundColor")
                        || localName.equals("pdfBackgroundAlpha") || localName.equals("scalingBehavior")
                        || localName.equals("verticalJustification") || localName.equals("horizontalJustification")) {
                    // Each of these is covered in the end tag
                } else {
                    skipTag(localName);
                }
            }
        }
        
        /**
         * Completes image data elements. overlayAsset becomes a raster or PDF asset depending on
         * its type attribute, pdfThumbnail becomes a raster thumbnail, and the remaining elements
         * set colours and layout.
         */
        private void handleImageDataEndTag(String localName, CharSequence contents, ImageOverlay imageOverlay) throws SAXException {
            if (localName.equals("overlayAsset")) {
                if (_overlayAsset == null) {
                    // No current asset to complete
                    return;
                }
                
                parseOverlayAssetText(contents, _overlayAsset);
                Asset asset;
                if (_overlayAsset.type == AssetType.RASTER)
                    asset = new RasterAsset(resolveAssetUri(_rootUri, _overlayAsset.source),
                                            _overlayAsset.source,
                                            _overlayAsset.size);
                else if (_overlayAsset.type == AssetType.PDF) {
                    // PDF assets resolve the URI first, because the page number is read from the
                    // resolved URI's fragment.
                    Uri uri = resolveAssetUri(_rootUri, _overlayAsset.source);
                    // The page index comes from the URI fragment and defaults to the first page
                    int page = convertToInt(uri.getFragment(), 1); 
                    // A fragment of "#0" or a negative number is rejected rather than being
                    // clamped to the first page.
                    if (page <= 0)
                        throw new SAXException("Invalid page index for PDF asset");
                    asset = new PdfAsset(uri, _overlayAsset.source, page, _overlayAsset.size);
                } else
                    throw new SAXException("Unsupported asset type for image overlay");
                // The asset is built before this check, so a second overlayAsset in one image
                // overlay fails only after its source has been validated and resolved.
                if (imageOverlay.asset != null) {
                    throw new SAXException ("Only a single asset in each orientation is supported for image overlays");
                }
                imageOverlay.asset = asset;
                
                _overlayAsset = null;
            } else if (localName.equals("pdfThumbnail")) {
                if (_overlayAsset == null) {
                    // No current asset to complete
                    return;
                }
                
                parseOverlayAssetText(contents, _overlayAsset);
                // The thumbnail is always built as a raster asset. The pending asset's type
                // attribute is not consulted for this element.
                imageOverlay.thumbnail = new RasterAsset(resolveAssetUri(_rootUri, _overlayAsset.source),
                        _overlayAsset.source, _overlayAsset.size);
                _overlayAsset = null;
            } else if (localName.equals("backgroundColor")) {
                imageOverlay.backgroundColor = BaseHandler.convertColor(contents, imageOverlay.backgroundColor);
            } else if (localName.equals("backgroundAlpha")) {
                // TBD: Alpha only may be problematic if backgroundColor is set after backgroundAlpha, since
                // it will overwrite the alpha value... 
                imageOverlay.backgroundColor = BaseHandler.applyAlphaToColor(contents, imageOverlay.backgroundColor);
            } else if (localName.equals("pdfBackgroundColor")) {
                imageOverlay.pdfBackgroundColor = BaseHandler.convertColor(contents, imageOverlay.pdfBackgroundColor);
            } else if (localName.equals("pdfBackgroundAlpha")) {
                // TBD: Alpha only may be problematic if pdfBackgroundColor is set after pdfBackgroundAlpha, since
                // it will overwrite the alpha value... 
                imageOverlay.pdfBackgroundColor = BaseHandler.applyAlphaToColor(contents, imageOverlay.pdfBackgroundColor);
            } else if (localName.equals("scalingBehavior")) {
                // Scaling and the two justifications are each converted from the element text by
                // their enum's fromString.
                imageOverlay.scalingBehavior = ScalingBehavior.fromString(contents);
            } else if (localName.equals("verticalJustification")) {
                imageOverlay.verticalJustification = VerticalJustification.fromString(contents);
            } else if (localName.equals("horizontalJustification")) {
                imageOverlay.horizontalJustification = HorizontalJustification.fromString(contents);
            }
        }
        
        /**
         * Handles image pan data start tags. initialViewport is read entirely from attributes, and
         * anchorPoint opens a nested state whose point child supplies the coordinates.
         */
        private void handleImagePanDataStartTag(String localName, Attributes attrs, ImagePanOverlay imagePanOverlay) throws SAXException {
            if (localName.equals("overlayAsset")) {
                _overlayAsset = parseOverlayAssetAttributes(attrs);                
            } else if (localName.equals("initialViewport")) {
                // The stack top is the same overlay passed in as imagePanOverlay, because
                // onBeginElement dispatches with _overlays.peek().
                ImagePanOverlay currentOverlay = (ImagePanOverlay) _overlays.peek()._overlay;
                Rect rect = parseRectangleAttributes(attrs);
                if (currentOverlay.initialViewport != null) {
                    throw new SAXException("Duplicate " + _state + " tags");
                }
                currentOverlay.initialViewport = rect;
            } else if (localName.equals("anchorPoint")) {
                _state = State.INSIDE_IMAGEPAN_ANCHORPOINT_TAG;
            } else {
                skipTag(localName);
            }
        }
        
        /**
         * Only overlayAsset carries text for image pan overlays. Other data children end here
         * without effect.
         */
        private void handleImagePanDataEndTag(String localName, CharSequence contents, ImagePanOverlay imagePanOverlay) throws SAXException {
            if (localName.equals("overlayAsset")) {
                if (_overlayAsset == null) {
                    // No current asset to complete
                    return;
                }
                
                parseOverlayAssetText(contents, _overlayAsset);
                if (_overlayAsset.type != AssetType.RASTER) {
                    throw new SAXException("Unsupported asset type for imagepan overlay");
                }
                
                RasterAsset rasterAsset = new RasterAsset(resolveAssetUri(_rootUri, _overlayAsset.source),
                        _overlayAsset.source, _overlayAsset.size);
                if (imagePanOverlay.asset != null) {
                    throw new SAXException ("Only a single asset in each orientation is supported for imagepan overlays");
                }
                
                imagePanOverlay.asset = rasterAsset;
            }
        }
        
        /**
         * The link target is parsed as given and not resolved against _rootUri. The up and down
         * state image paths are resolved, and their raw text is kept alongside.
         */
        private void handleHyperlinkDataEndTag(String localName, CharSequence contents, HyperlinkOverlay linkOverlay) {
            if (localName.equals("url")) {
                linkOverlay.uri = Uri.parse(contents.toString());
            } else if (localName.equals("urlDescription")) {
                linkOverlay.uriDescription = contents.toString();
            } else if (localName.equals("downStateURL")) {
                linkOverlay.downStateAssetSource = contents.toString();
                linkOverlay.downStateAssetUri = BaseHandler.resolveAssetUri(_rootUri, linkOverlay.downStateAssetSource); 
            } else if (localName.equals("upStateURL")) {
                linkOverlay.upStateAssetSource = contents.toString();
                linkOverlay.upStateAssetUri = BaseHandler.resolveAssetUri(_rootUri, linkOverlay.upStateAssetSource);
            } else if (localName.equals("reqNavConfirm")) {
                linkOverlay.requestNavigationConfirmation = convertToBoolean(contents);
            } else if (localName.equals("openInApp")) {
                linkOverlay.openInApplication = convertToBoolean(contents);
            }
        }        
        
        /**
         * Every listed name is a text-valued setting read later by handleImageSequenceDataEndTag.
         * Only overlayAsset needs its attributes captured now.
         */
        private void handleImageSequenceDataStartTag(String localName, Attributes attrs, ImageSequenceOverlay imageSequenceOverlay) {
            if (localName.equals("overlayAsset")) {
                _overlayAsset = parseOverlayAssetAttributes(attrs);
            } else {
                if (localName.equals("stateTransitionDuration")) {
                  // Covered in end tag  
                } else if (localName.equals("circularViewEnabled")) {
                    // Covered in end tag
                } else if (localName.equals("swipeEnabled")) {
                    // Covered in end tag
                } else if (localName.equals("tapEnabled")) {
                    // Covered in end tag
                } else if (localName.equals("framesPerSecond")) {
                    // Covered in end tag
                } else if (localName.equals("autoStart")) {
                    // Covered in end tag
                } else if (localName.equals("autoStartDelay")) {
                    // Covered in end tag
                } else if (localName.equals("loopCount")) {
                    // Covered in end tag
                } else if (localName.equals("autoPlayStopAtLast")) {
                    // Covered in end tag
                } else if (localName.equals("reverseImageOrder")) {
                    // Covered in end tag
                } else {
                    skipTag(localName);
                }
            }
        }
        
        /**
         * Completes image sequence data elements. Each overlayAsset appends one raster frame, and
         * the remaining elements set playback options.
         */
        private void handleImageSequenceDataEndTag(String localName, CharSequence contents, ImageSequenceOverlay imageSequenceOverlay) throws SAXException{
            if (localName.equals("overlayAsset")) {
                if (_overlayAsset == null) {
                    // No current asset to complete
                    return;
                }
                
                parseOverlayAssetText(contents, _overlayAsset);
                if (_overlayAsset.type != AssetType.RASTER) {
                    throw new SAXException("Image sequence overlays only support raster assets");
                }
                
                RasterAsset rasterAsset = new RasterAsset(resolveAssetUri(_rootUri, _overlayAsset.source),
                        _overlayAsset.source, _overlayAsset.size);
                // Frames are appended in document order. That order, together with
                // reverseImageOrder, is the sequence the overlay holds.
                if (imageSequenceOverlay.assets == null)
                    imageSequenceOverlay.assets = new ArrayList<>();
                imageSequenceOverlay.assets.add(rasterAsset);

            } else if (localName.equals("circularViewEnabled")) {
                imageSequenceOverlay.circularViewEnabled = convertToBoolean(contents);
                
            } else if (localName.equals("swipeEnabled")) {
                imageSequenceOverlay.swipeEnabled = convertToBoolean(contents);
                
            } else if (localName.equals("tapEnabled")) {
                imageSequenceOverlay.tapEnabled = convertToBoolean(contents);                
                
            } else if (localName.equals("framesPerSecond")) {
                // The overlay's current frame rate is passed as the second argument to the
                // conversion.
                imageSequenceOverlay.framesPerSecond = convertToFloat(contents, imageSequenceOverlay.framesPerSecond);
                
            } else if (localName.equals("autoStart")) {
                imageSequenceOverlay.autoStart = convertToBoolean(contents);
                
            } else if (localName.equals("autoStartDelay")) {
                imageSequenceOverlay.autoStartDelay = (int) (convertToFloat(contents) * 1000);
                if (imageSequenceOverlay.autoStartDelay < 0) {
                    throw new SAXException("Invalid autostart delay");
                }
                
            } else if (localName.equals("loopCount")) {
                // Converted with the single-argument convertToInt, unlike action loop counts,
                // which pass 1 as a second argument.
                imageSequenceOverlay.loopCount = convertToInt(contents);
                
            } else if (localName.equals("autoPlayStopAtLast")) {
                imageSequenceOverlay.autoPlayStopAtLast = convertToBoolean(contents);
                
            } else if (localName.equals("reverseImageOrder")) {
                imageSequenceOverlay.reverseImageOrder = convertToBoolean(contents);                
            }  
        }
        
        /**
         * Video data is text only, so there is no video start handler. The URL text is kept as
         * source and also resolved against _rootUri.
         */
        private void handleVideoDataEndTag(String localName, CharSequence contents, VideoOverlay videoOverlay) throws SAXException {
            if (localName.equals("videoUrl")) {
                videoOverlay.source = contents.toString();
                videoOverlay.uri = resolveAssetUri(_rootUri, videoOverlay.source);

            } else if (localName.equals("autoStart")) {
                videoOverlay.autoStart = convertToBoolean(contents);
                
            } else if (localName.equals("autoStartDelay")) {
                // Seconds to milliseconds with truncation. For example, 0.75 becomes 750, and any
                // negative result fails the parse.
                videoOverlay.autoStartDelay = (int) (convertToFloat(contents) * 1000);
                if (videoOverlay.autoStartDelay < 0) {
                    throw new SAXException("Invalid autostart delay");
                }
                
            } else if (localName.equals("playInContext")) {
                videoOverlay.playInContext = convertToBoolean(contents);
                
            } else if (localName.equals("showControlsByDefault")) {
                videoOverlay.showControlsByDefault = convertToBoolean(contents);
                
            } else if (localName.equals("hideWhenFinishedPlaying")) {
                videoOverlay.hideWhenFinishedPlaying = convertToBoolean(contents);
                
            } else if (localName.equals("allowPause")) {
                videoOverlay.allowPause = convertToBoolean(contents);
            }
        }
        
        /**
         * Webview data is text only. The URL is resolved against _rootUri directly from the
         * element text, and the raw text is not kept.
         */
        private void handleWebviewDataEndTag(String localName, CharSequence contents, WebviewOverlay webviewOverlay) throws SAXException {
            if (localName.equals("webViewUrl")) {
                webviewOverlay.uri = resolveAssetUri(_rootUri, contents.toString());

            } else if (localName.equals("autoStart")) {
                webviewOverlay.autoStart = convertToBoolean(contents);
                
            } else if (localName.equals("autoStartDelay")) {
                webviewOverlay.autoStartDelay = (int) (convertToFloat(contents) * 1000);
                if (webviewOverlay.autoStartDelay < 0) {
                    throw new SAXException("Invalid autostart delay");
                }
                
            } else if (localName.equals("hasSoftBottom")) {
                webviewOverlay.hasSoftBottom = convertToBoolean(contents);
                
            } else if (localName.equals("useTransparentBackground")) {
                webviewOverlay.useTransparentBackground = convertToBoolean(contents);
                
            } else if (localName.equals("userInteractionEnabled")) {
                webviewOverlay.userInteractionEnabled = convertToBoolean(contents);
                
            } else if (localName.equals("scaleContentToFit")) {
                webviewOverlay.scaleContentToFit = convertToBoolean(contents);
                
            } else if (localName.equals("isTrustedContent")) {
                webviewOverlay.isTrustedContent = convertToBoolean(contents);
            }
        }        
        
        /**
         * Only overlayAsset needs its attributes at the start tag. The view limits and
         * field-of-view values are all read from text when each element closes.
         */
        private void handlePanoramaDataStartTag(String localName, Attributes attrs, PanoramaOverlay panoramaOverlay) {
            if (localName.equals("overlayAsset")) {
                _overlayAsset = parseOverlayAssetAttributes(attrs);                
            } else {
                if (localName.equals("leftLimit")) {
                    // Covered in end tag
                } else if (localName.equals("rightLimit")) {
                    // Covered in end tag
                } else if (localName.equals("downLimit")) {
                    // Covered in end tag
                } else if (localName.equals("upLimit")) {
                    // Covered in end tag
                } else if (localName.equals("rotX")) {
                    // Covered in end tag
                } else if (localName.equals("rotY")) {
                    // Covered in end tag
                } else if (localName.equals("fov")) {
                    // Covered in end tag
                } else if (localName.equals("fovMin")) {
                    // Covered in end tag
                } else if (localName.equals("fovMax")) {
                    // Covered in end tag
                } else if (localName.equals("rfov")) {
                    // Covered in end tag
                } else {
                    skipTag(localName);
                }
            }
        }
        
        /**
         * Completes panorama data elements. Each raster overlayAsset fills the next slot of the
         * overlay's assets array, and the other elements set view limits and field of view as
         * floats.
         */
        private void handlePanoramaDataEndTag(String localName, CharSequence contents, PanoramaOverlay panoramaOverlay) throws SAXException {
            if (localName.equals("overlayAsset")) {
                if (_overlayAsset == null)
                    return; // No current asset to complete

                parseOverlayAssetText(contents, _overlayAsset);
                if (_overlayAsset.type != AssetType.RASTER)
                    throw new SAXException("Panorama overlays only support raster assets");

                RasterAsset rasterAsset = new RasterAsset(resolveAssetUri(_rootUri,
                        _overlayAsset.source), _overlayAsset.source, _overlayAsset.size);
                if (_panoramaAssetCount > 6)
                    throw new SAXException("Unexpected number of panorama overlay assets");

                // Assets are placed in document order. The first completed asset goes to slot 0,
                // the next to slot 1, and so on, with the shared counter advancing after each
                // store.
                panoramaOverlay.assets[_panoramaAssetCount++] = rasterAsset;
            } else if (localName.equals("leftLimit")) {
                panoramaOverlay.leftLimit = convertToFloat(contents);
                
            } else if (localName.equals("rightLimit")) {
                panoramaOverlay.rightLimit = convertToFloat(contents);
                
            } else if (localName.equals("downLimit")) {
                panoramaOverlay.downLimit = convertToFloat(contents);
                
            } else if (localName.equals("upLimit")) {
                panoramaOverlay.upLimit = convertToFloat(contents);
                
            } else if (localName.equals("rotX")) {
                panoramaOverlay.rotX = convertToFloat(contents);
                
            } else if (localName.equals("rotY")) {
                panoramaOverlay.rotY = convertToFloat(contents);
                
            } else if (localName.equals("fov")) {
                panoramaOverlay.initialFieldOfView = convertToFloat(contents);
                
            } else if (localName.equals("fovMin")) {
                panoramaOverlay.minFieldOfView = convertToFloat(contents);
                
            } else if (localName.equals("fovMax")) {
                panoramaOverlay.maxFieldOfView = convertToFloat(contents);
                
            } else if (localName.equals("rfov")) {
                panoramaOverlay.useRectilinearFieldOfView = convertToBoolean(contents);
            }
        } 
        
        /**
         * A layout start tag moves into the layout states and creates the layout object that those
         * states fill in. The object reaches the overlay only when the layout end tag arrives.
         */
        private void handleSlideshowDataStartTag(String localName, Attributes attrs, SlideshowOverlay slideshowOverlay) {
            if (localName.equals("overlayAsset")) {
                _overlayAsset = parseOverlayAssetAttributes(attrs);
            } else if (localName.equals("layout")) {
                _state = State.INSIDE_SLIDESHOW_LAYOUT_TAG;
                _slideshowLayout = new SlideshowOverlay.Layout();
            } else {
                if (localName.equals("crossFadeImages")) {
                    // covered in end tag
                } else if (localName.equals("crossFadeImagesDelay")) {
                    // covered in end tag
                } else if (localName.equals("defaultSelected")) {
                    // covered in end tag
                } else if (localName.equals("autoStart")) {
                    // covered in end tag
                } else if (localName.equals("autoStartDelay")) {
                    // covered in end tag
                } else if (localName.equals("loopCount")) {
                    // covered in end tag
                } else if (localName.equals("reverseImageOrder")) {
                    // covered in end tag
                } else if (localName.equals("tapEnabled")) {
                    // covered in end tag
                } else if (localName.equals("swipeEnabled")) {
                    // covered in end tag
                } else if (localName.equals("swipeStop")) {
                    // covered in end tag
                } else if (localName.equals("autoTransitionDuration")) {
                    // covered in end tag
                } else if (localName.equals("autoPlayStopAtLast")) {
                    // covered in end tag
                } else if (localName.equals("overlayAsset")) {
                    // covered in end tag
                } else {
                    skipTag(localName);
                }
            }
        }
        
        /**
         * Completes slideshow data elements. Unlike the other overlay types, autoStartDelay,
         * crossFadeImagesDelay and autoTransitionDuration are stored as converted floats with no
         * millisecond scaling or negative check.
         */
        private void handleSlideshowDataEndTag(String localName, CharSequence contents, SlideshowOverlay slideshowOverlay) throws SAXException {
            if (localName.equals("crossFadeImages")) {
                slideshowOverlay.crossFadeImages = convertToBoolean(contents);
            } else if (localName.equals("crossFadeImagesDelay")) {
                slideshowOverlay.crossFadeImageDelay = convertToFloat(contents);
            } else if (localName.equals("defaultSelected")) {
                slideshowOverlay.defaultSelected = convertToBoolean(contents);    
            } else if (localName.equals("autoStart")) {
                slideshowOverlay.autoStart = convertToBoolean(contents);    
            } else if (localName.equals("autoStartDelay")) {
                slideshowOverlay.autoStartDelay = convertToFloat(contents);
            } else if (localName.equals("loopCount")) {
                slideshowOverlay.loopCount = convertToInt(contents);
            } else if (localName.equals("reverseImageOrder")) {
                slideshowOverlay.reverseImageOrder = convertToBoolean(contents);
            } else if (localName.equals("tapEnabled")) {
                slideshowOverlay.tapEnabled = convertToBoolean(contents);
            } else if (localName.equals("swipeEnabled")) {
                slideshowOverlay.swipeEnabled = convertToBoolean(contents);
            } else if (localName.equals("swipeStop")) {
                slideshowOverlay.swipeStop = convertToBoolean(contents);
            } else if (localName.equals("autoTransitionDuration")) {
                slideshowOverlay.autoTransitionDuration = convertToFloat(contents);
            } else if (localName.equals("autoPlayStopAtLast")) {
                slideshowOverlay.autoPlayStopAtLast = convertToBoolean(contents);
            } else if (localName.equals("overlayAsset")) {
                if (_overlayAsset == null)
                    return; // No current asset to complete
                
                parseOverlayAssetText(contents, _overlayAsset);
                if (_overlayAsset.type != AssetType.RASTER)
                    throw new SAXException("Slideshow overlays only support raster assets");
                
                RasterAsset rasterAsset = new RasterAsset(resolveAssetUri(_rootUri, _overlayAsset.source),
                    _overlayAsset.source, _overlayAsset.size);
                if (slideshowOverlay.assets == null)
                    slideshowOverlay.assets = new LinkedHashMap<>();
                // Assets are keyed by their id attribute. The LinkedHashMap keeps first-insertion
                // order, so a repeated id replaces the asset but keeps its original position.
                slideshowOverlay.assets.put(_overlayAsset.id, rasterAsset);
            } 
        }
        
        /**
         * Builds one button from attributes and appends it to the current layout. The bounds are
         * filled in later from the nested bounds rectangle.
         */
        private void handleSlideshowButtonStartTag(String localName, Attributes attrs) throws SAXException {
            SlideshowOverlay.Button button = new SlideshowOverlay.Button();
            button.targetId = attrs.getValue("targetID");
            button.defaultId = attrs.getValue("defaultID");
            button.selectedId = attrs.getValue("selectedID");
            button.stopEnabled = convertToBoolean(attrs.getValue("stopEnabled"));
            if (_slideshowLayout.buttons == null)
                _slideshowLayout.buttons = new ArrayList<>();
            // The buttons list is created before this check, so a button without targetID can
            // leave an empty list behind just before the parse is aborted.
            if (button.targetId == null)
                throw new SAXException("Missing required property on slideshow button");
            _slideshowLayout.buttons.add(button);
        }

        /**
         * Builds one action from a selector attribute plus selector-specific attributes, applies
         * target and loopCount, and adds it to whichever container is on top of
         * _bindingActionContainers.
         */
        private void handleActionTagAttributes(Attributes attrs) throws SAXException {
            String actionName = attrs.getValue("selector");
            if (actionName == null) {
                throw new SAXException("Missing selector for action");
            }
            
            OverlayAction action = null;
            if (actionName.equals("changestate")) {
                ChangeStateOverlayAction changeStateAction = new ChangeStateOverlayAction();
                action = changeStateAction;
                String state = attrs.getValue("state");
                if (state == null) {
                    throw new SAXException("Missing state for changestate action");
                }                
                changeStateAction.state = state;
                
            } else if (actionName.equals("nextstate") || actionName.equals("prevstate")) {
                // reverseDirection="true" swaps the two selectors. nextstate then builds a
                // previous-state action, and prevstate builds a next-state action. A missing or
                // false value keeps the selector's own direction.
                boolean isNextState = actionName.equals("nextstate");
                
                // reverseDirection swaps next and previous
                String reverseDirection = attrs.getValue("reverseDirection");
                if (reverseDirection != null && convertToBoolean(reverseDirection)) {
                    isNextState = !isNextState;
                }
                
                NextStateOverlayAction nextStateAction = new NextStateOverlayAction(isNextState);
                action = nextStateAction;
                // stopAtEnd is converted with the action's current field value passed as the
                // second argument.
                nextStateAction.stopAtEnd = convertToBoolean(attrs.getValue("stopAtEnd"), nextStateAction.stopAtEnd);
                
            } else if (actionName.equals("start")) {
                StartOverlayAction startAction = new StartOverlayAction();
                action = startAction;
                startAction.stopAtEnd = convertToBoolean(attrs.getValue("stopAtEnd"), startAction.stopAtEnd);
            
            } else if (actionName.equals("stop")) {
                action = new StopOverlayAction();
            
            } else if (actionName.equals("pause")) {
                action = new PauseOverlayAction();
            
            } else if (actionName.equals("set")) {
                SetPropertyOverlayAction setAction = new SetPropertyOverlayAction();
                action = setAction;
                setAction.propertyName = attrs.getValue("attr");
                if (setAction.propertyName == null) {
                    throw new SAXException("Missing property name for set action");
                }
                attrs.getValue("value");
            
            } else if (actionName.equals("reset")) {
                action = new ResetOverlayAction();
                
            } else if (actionName.equals("sleep")) {
                SleepOverlayAction sleepAction = new SleepOverlayAction();
                action = sleepAction;
                // The time attribute is in seconds and becomes truncated milliseconds. For
                // example, time="1.5" gives 1500.
                sleepAction.timeInMs = (int) (convertToFloat(attrs.getValue("time")) * 1000);
                
            } else if (actionName.equals("playslideshow")) {
                PlaySlideshowOverlayAction slideshowAction = new PlaySlideshowOverlayAction();
                action = slideshowAction;
                slideshowAction.stopAtEnd = convertToBoolean(attrs.getValue("stopAtEnd"), slideshowAction.stopAtEnd);
                slideshowAction.reverseDirection = convertToBoolean(attrs.getValue("reverseDirection"), slideshowAction.reverseDirection);
                slideshowAction.toggle = convertToBoolean(attrs.getValue("toggle"), slideshowAction.toggle);
                String delay = attrs.getValue("delay");
                String transitionDuration = attrs.getValue("stateTransitionDuration");
                if (delay != null) {
                    // The delay is only set when the attribute is present. For example,
                    // delay="0.2" gives 200 ms.
                    slideshowAction.delayInMs = (int) (convertToFloat(delay) * 1000);
                }
                if (transitionDuration != null) {
                    convertToFloat(transitionDuration);
                }
            }
            
            // Selectors that match none of the branches above leave action null and abort the
            // parse here.
            if (action == null)
                throw new SAXException("Unrecognized selector for action");
                
            // These two attributes apply to every selector, so they are set after the branch.
            // loopCount passes 1 as the second argument.
            action.target = attrs.getValue("target");
            action.loopCount = convertToInt(attrs.getValue("loopCount"), 1);
            
            // Add the action to the current container
            addActionToContainer(action, _bindingActionContainers.peek());
        }
        
        /**
         * A group is only pushed here. It is added to its parent container when its end tag pops
         * it in onEndElement, after all its own children have been collected.
         */
        private void handleActionGroupTagAttributes(Attributes attrs) {
            String type = attrs.getValue("type");
            OverlayActionGroup actionGroup = new OverlayActionGroup(OverlayActionGroup.Type.fromString(type));
            actionGroup.loopCount = convertToInt(attrs.getValue("loopCount"), 1);
            
            _bindingActionContainers.push(actionGroup);
        }
        
        /**
         * Adds an action or a whole group to a container. Groups collect any number of actions in
         * document order. An onevent binding takes exactly one, so several top-level actions must
         * be wrapped in an action group.
         */
        private static void addActionToContainer(BaseOverlayAction action, IOverlayActionContainer container) throws SAXException {
            if (container instanceof OverlayActionGroup) {
                OverlayActionGroup group = (OverlayActionGroup) container;
                if (group.actions == null)
                    group.actions = new ArrayList<>();
                group.actions.add(action);

            } else if (container instanceof OnEventOverlayBinding) {
                OnEventOverlayBinding onEventContainer = (OnEventOverlayBinding) container;

                // For example, an onevent holding two sibling action elements fails on the second.
                // An onevent holding one actiongroup with two actions succeeds.
                if (onEventContainer.action != null)
                    throw new SAXException("OnEvent bindings only support a single action");

                onEventContainer.action = action;

            } else
                throw new SAXException("Internal error: invalid overlay binding container");
        }
        
        /**
         * Captures an asset's attributes at its start tag. width and height go through
         * Integer.parseInt, so a missing or non-numeric value throws NumberFormatException. That
         * is not a SAXException and is not one of the exceptions parseOverlaysXmlToInternalModel
         * wraps.
         */
        private static OverlayAsset parseOverlayAssetAttributes(Attributes attrs) {
            OverlayAsset overlayAsset = new OverlayAsset();
            overlayAsset.id = attrs.getValue("id");
            // Width and height attributes are required, we can just parse them directly
            overlayAsset.size = new Dimension(Integer.parseInt(attrs.getValue("width")), Integer.parseInt(attrs.getValue("height")));
            overlayAsset.tag = attrs.getValue("tag");
            String assetType = attrs.getValue("type");
            // Without a type attribute the asset keeps OverlayAsset's own initial type. The end
            // handlers then accept or reject the asset by that value.
            if (assetType != null)
                overlayAsset.type = AssetType.fromString(assetType);
            return overlayAsset;
        }
        
        /**
         * Fills in the asset's source from the element text collected by its end tag. An empty
         * text fails the parse, so each asset must name its file in its body.
         */
        private static void parseOverlayAssetText(CharSequence contents, OverlayAsset overlayAsset) throws SAXException {
            if (overlayAsset == null)
                throw new SAXException("Internal error: expected to have a current overlay asset");
            overlayAsset.source = contents.toString();
            if (overlayAsset.source == null || overlayAsset.source.isEmpty())
                throw new SAXException("Source URI is required for overlay assets");
        }
        
        /**
         * Dispatches each end tag by the current state. It stores element text on the stack-top
         * overlay, attaches finished overlays, bindings, action groups and layouts to their
         * owners, and moves _state back out. Several states return on any end tag and others only
         * on their own element name.
         */
        @Override protected void onEndElement(String localName, CharSequence contents) throws SAXException {
            switch (_state) {
            case INSIDE_OVERLAYS_TAG:
                // After the root closes the handler is back at its initial state, so a stray
                // second root would be checked again like the first.
                _state = State.WANT_OVERLAYS_TAG;
                break;
                
            case INSIDE_OVERLAY_TAG:
                // In this state any end element that reaches the handler is taken as the close of
                // the stack-top overlay.
                if ( _overlays.isEmpty()) {
                    throw new SAXException("Internal error: Parsed an overlay tag but didn't create an overlay?!");
                }
                
                // Popping first lets the emptiness check below tell a top-level overlay from one
                // nested in a container.
                Overlay overlay = _overlays.pop()._overlay;
                if (_overlays.isEmpty()) {
                    // If the overlay is at the top level, then it needs to be added to the article descriptor
                    // If this container is inside another container, than the container is added to the children of the parent container
                    if (overlay.bounds != null) {
                        // The descriptor's list is created lazily, so an overlays document with no
                        // attached overlays leaves it null.
                        if (_articleDescriptor.overlays == null) {
                            _articleDescriptor.overlays = new ArrayList<>();
                        }
                        _articleDescriptor.overlays.add(overlay);
                    }
                    _state = State.INSIDE_OVERLAYS_TAG;
                } else {
                    // Only containers can hold nested overlays, so anything else beneath the
                    // popped overlay means the stack and the document have diverged.
                    if (!(_overlays.peek()._overlay instanceof ContainerOverlay))
                        throw new SAXException("Internal error: Expected container overlay with nested overlay");
                    ContainerOverlay currentContainer = (ContainerOverlay) _overlays.peek()._overlay;
                    // As at the top level, an overlay with null bounds is parsed but not attached
                    // to its container.
                    if (overlay.bounds != null) {
                        currentContainer.children.add(overlay);
                    }
                    _state = State.INSIDE_CONTAINER_CHILDREN_TAG;
                }
                break;
                
            case INSIDE_OVERLAY_DATA_TAG:
                // Closing data returns to the overlay level, where the next end tag pops the
                // overlay.
                if (localName.equals("data")) {
                    _state = State.INSIDE_OVERLAY_TAG;
                } else {                    
                    OverlayAndType overlayAndType = _overlays.peek();
                    if (localName.equals("DPSInternal_AltTextForAutomation")) {
                        // Overlay alt text
                        overlayAndType._overlay.contentDescriptionForAutomation = contents.toString();
                    } else {
                        // Ad overlays take everything from start-tag attributes and have no end
                        // handler, so they reach the default branch.
                        switch (overlayAndType._type) {
                        case AUDIO:
                            handleAudioDataEndTag(localName, contents, ((AudioOverlay)overlayAndType._overlay));
                            break;
                            
                        case BUTTON:
                            handleButtonDataEndTag(localName, contents, ((ButtonOverlay)overlayAndType._overlay));
                            break;
                            
                        case CONTAINER:
                            handleContainerDataEndTag(localName, contents, ((ContainerOverlay)overlayAndType._overlay));
                            break;
                            
                        case HYPERLINK:
                            handleHyperlinkDataEndTag(localName, contents, ((HyperlinkOverlay)overlayAndType._overlay));
                            break;
                            
                        case IMAGE:
                            handleImageDataEndTag(localName, contents, (ImageOverlay)overlayAndType._overlay);
                            break;
                            
                        case IMAGE_PAN:
                            handleImagePanDataEndTag(localName, contents, (ImagePanOverlay)overlayAndType._overlay);
                            break;
                        
                        case IMAGE_SEQUENCE:
                            handleImageSequenceDataEndTag(localName, contents, (ImageSequenceOverlay)overlayAndType._overlay);
                            break;
                            
                        case PANORAMA:
                            handlePanoramaDataEndTag(localName, contents, (PanoramaOverlay)overlayAndType._overlay);
                            break;
                            
                        case SLIDESHOW:
                            handleSlideshowDataEndTag(localName, contents, (SlideshowOverlay)overlayAndType._overlay);
                            break;
                            
                        case VIDEO:
                            handleVideoDataEndTag(localName, contents, (VideoOverlay)overlayAndType._overlay);
                            break;
                            
                        case WEBVIEW:
                            handleWebviewDataEndTag(localName, contents, (WebviewOverlay)overlayAndType._overlay);
                            break;
                            
                        default:
                            break;
                        }
                    }
                }
                break;
                                
            case INSIDE_CONTAINER_STATES_TAG:
                if (localName.equals("states")) {
                    // Only the states element itself leaves this state. End tags of other names
                    // here are ignored.
                    _state = State.INSIDE_OVERLAY_DATA_TAG;
                }
                break;
                
            case INSIDE_CONTAINER_STATE_TAG:
                // End tags of item elements arrive here too and are ignored. Only the state
                // element returns to the states list.
                if (localName.equals("state")) {
                    _state = State.INSIDE_CONTAINER_STATES_TAG;
                }
                break;
                
            case INSIDE_BINDINGS_TAG:
                if (localName.equals("bindings")) {
                    _state = State.INSIDE_OVERLAY_DATA_TAG;
                }
                break;
                
            case INSIDE_CONTAINER_CHILDREN_TAG:
                // Any end tag in this state is taken as the close of children. Nested overlays
                // never end here, because their own end tags arrive in INSIDE_OVERLAY_TAG.
                _state = State.INSIDE_OVERLAY_DATA_TAG;
                break;
                                
            case INSIDE_CONTAINER_EVENTHANDLING_TAG:
                if (localName.equals("eventHandling")) {
                    _state = State.INSIDE_OVERLAY_DATA_TAG;
                }
                break;
                
            case INSIDE_ONEVENT_TAG:
                // The actions stack is cleared before the binding is attached, and a fresh stack
                // is built from the next onevent start tag.
                if (localName.equals("onevent")) {
                    // The onevent binding is complete; attach it to the current overlay
                    _bindingActionContainers.clear();
                    // The binding goes to the stack-top overlay, which is the button or container
                    // whose bindings block is open.
                    BindableOverlay boundOverlay = (BindableOverlay) _overlays.peek()._overlay;
                    boundOverlay.bindings.add(_onEventBinding);
                    _state = State.INSIDE_BINDINGS_TAG;
                } else if (localName.equals("actiongroup")) {
                    // Popping exposes the group's parent, which is either an enclosing group or
                    // the onevent binding at the bottom. For example, an actiongroup holding an
                    // actiongroup ends with the inner group added to the outer one, and the outer
                    // one becomes the binding's single action.
                    OverlayActionGroup actionGroup = (OverlayActionGroup) _bindingActionContainers.pop();
                    IOverlayActionContainer newCurrentContainer = _bindingActionContainers.peek();
                    addActionToContainer(actionGroup, newCurrentContainer);
                }
                break;
                
            case INSIDE_IMAGEPAN_ANCHORPOINT_TAG:
                if (localName.equals("anchorPoint")) {
                    _state = State.INSIDE_OVERLAY_DATA_TAG;
                }
                break;
                
            case INSIDE_SLIDESHOW_LAYOUT_TAG:
                if (localName.equals("layout")) {
                    SlideshowOverlay currentOverlay = (SlideshowOverlay) _overlays.peek()._overlay;
                    // The layout is attached to the overlay only here. A slideshow whose layout
                    // element never closes keeps no layout.
                    currentOverlay.layout = _slideshowLayout;
                    _slideshowLayout = null;
                    _state = State.INSIDE_OVERLAY_DATA_TAG;
                }
                break;
                
            case INSIDE_SLIDESHOW_BOUNDS_TAG:
                if (localName.equals("displayBounds")) {
                    _state = State.INSIDE_SLIDESHOW_LAYOUT_TAG;
                }
                break;
                
            case INSIDE_SLIDESHOW_BUTTONS_TAG:
                // Any end tag in this state returns to the layout level, including the end of the
                // buttons element itself.
                _state = State.INSIDE_SLIDESHOW_LAYOUT_TAG;
                break;
                
            case INSIDE_SLIDESHOW_BUTTON_TAG:
                // Any end tag here is taken as the close of the current button and returns to the
                // buttons list.
                _state = State.INSIDE_SLIDESHOW_BUTTONS_TAG;
                break;
                
            case INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG:
                if (localName.equals("bounds")) {
                    _state = State.INSIDE_SLIDESHOW_BUTTON_TAG;
                }
                break;
                
            default:
                break;
            }
        }
        
        /**
         * Stack entry pairing an overlay with the type parsed from its element. Start and end
         * dispatch switch on _type and then cast _overlay to the matching class, so the two fields
         * must always be created together in parseOverlayAttributes.
         */
        private static final class OverlayAndType {
            OverlayAndType(Overlay overlay, OverlayType type) {
                _overlay = overlay; _type = type;
            }
            
            Overlay _overlay;
            OverlayType _type;
        }
    }
}
