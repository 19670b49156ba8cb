/*
 * Reads an article's dynamic content manifest XML into a DynamicContentManifestDescriptor.
 * parseManifestToInternalModel builds a namespace-aware SAX parser, with external entities turned
 * off where the factory accepts that. It runs a fresh ManifestHandler over the stream and returns
 * the descriptor that handler filled. The handler is a small state machine: the manifest root, its
 * index, overlays and resources children, and each resource inside resources move it one level
 * down, and each end tag moves it one level up. Parser configuration, SAX and I/O failures become
 * an ArticleReaderException, and the stream is closed whether parsing succeeds or fails.
 */
package com.adobe.dps.viewer.articlemodel.parser;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.vo.DynamicContentManifestDescriptor;
import com.adobe.dps.viewer.model.vo.Resource;
import com.adobe.dps.viewer.utils.BaseXmlParser;
import com.adobe.dps.viewer.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX-based parser for article dynamic content manifest XML file.
 * 
 */
final class DynamicContentManifestXmlSaxParser extends AbstractXmlSaxParser {

    /**
     * Collects manifest data into _manifestDescriptor as SAX callbacks arrive. The descriptor is
     * never reset, so each parse needs its own handler instance.
     */
    private static final class ManifestHandler extends BaseHandler {

        /**
         * The nesting level the handler is at. WANT_MANIFEST_TAG is both the starting state and
         * the state after the root element closes.
         */
        private enum State {
            WANT_MANIFEST_TAG,
            INSIDE_MANIFEST_TAG,
            INSIDE_INDEX_TAG,
            INSIDE_OVERLAYS_TAG,
            INSIDE_RESOURCES_TAG,
            INSIDE_RESOURCE_TAG
        };

        private State                       _state             = State.WANT_MANIFEST_TAG;
        private DynamicContentManifestDescriptor _manifestDescriptor = new DynamicContentManifestDescriptor();

        /**
         * Reads the root's attributes. A version below MINIMUM_PARSEABLE_FORMAT_VERSION aborts the
         * whole parse with a SAXException, which the caller wraps in ArticleReaderException.
         * targetViewer goes through safeParseVersion with DEFAULT_TARGET_VIEWER_VERSION as the
         * fallback argument. A missing dateModified leaves the field unset. One that fails to
         * parse is logged as a warning and also leaves it unset, so a bad date never stops
         * parsing.
         */
        private static void parseManifestAttributes(Attributes attrs, DynamicContentManifestDescriptor manifest) throws SAXException {
                
            String attrName = "version";
            manifest.formatVersion = Version.fromString(attrs.getValue(attrName));
            if (manifest.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                throw new SAXException("Manifest version is no longer supported.");
            }

            attrName = "targetViewer";
            manifest.targetViewerVersion = safeParseVersion(attrs.getValue(attrName), ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION);
            
            attrName = "dateModified";
            String dateString = attrs.getValue(attrName);
            if (dateString != null) {
                try {
                    manifest.dateModified = BaseXmlParser.parseDateString(dateString);
                } catch (ParseException e) {
                    DpsLog.w(DpsLogCategory.CONTENT_PROCESSING, e);
                }
            }
        }

        /**
         * Copies type and href exactly as given; Attributes.getValue returns null for an absent
         * attribute, so missing ones are stored as null.
         */
        private static void parseIndexAttributes(Attributes attrs, DynamicContentManifestDescriptor manifest) {

            manifest.indexType = attrs.getValue("type");
            manifest.indexHRef = attrs.getValue("href");
        }

        private static void parseOverlaysAttributes(Attributes attrs, DynamicContentManifestDescriptor manifest) {

            manifest.overlaysHRef = attrs.getValue("href");
        }

        /**
         * Builds one Resource keyed by its href. A missing length counts as 0, while a non-numeric
         * one makes Integer.parseInt throw NumberFormatException. Putting a second resource with
         * the same href replaces the first under that key.
         */
        private void parseResourceAttributes(Attributes attrs, DynamicContentManifestDescriptor manifest) throws SAXException {

            String href = attrs.getValue("href");
            Resource resource = new Resource(
                    href,
                    attrs.getValue("type"),
                    attrs.getValue("length") == null ? 0 : Integer.parseInt(attrs.getValue("length")),
                    attrs.getValue("md5"));
            manifest.resources.put(href, resource);
        }

        /**
         * Default constructor.
         */
        public ManifestHandler() {
            super();
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.adobe.dps.viewer.articlemodel.parser.AbstractXmlSaxParser.BaseHandler
         * #onBeginElement(java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        protected void onBeginElement(String elementName, Attributes attrs) throws SAXException {
            // Only the current state decides which names are recognised. For example, a resource
            // placed directly under manifest is skipped rather than parsed, because resource is
            // handled only in INSIDE_RESOURCES_TAG. A first element other than manifest throws and
            // ends the parse.
            switch (_state) {
            case WANT_MANIFEST_TAG:
                if (elementName.equals("manifest")) {
                    parseManifestAttributes(attrs, _manifestDescriptor);
                    _state = State.INSIDE_MANIFEST_TAG;
                } else {
                    throw new SAXException("Expected either folio or overlays tag");
                }
                break;
            case INSIDE_MANIFEST_TAG:
                if (elementName.equals("index")) {
                    _state = State.INSIDE_INDEX_TAG;
                    parseIndexAttributes(attrs, _manifestDescriptor);
                } else if (elementName.equals("overlays")) {
                    _state = State.INSIDE_OVERLAYS_TAG;
                    parseOverlaysAttributes(attrs, _manifestDescriptor);
                } else if (elementName.equals("resources")) {
                    _state = State.INSIDE_RESOURCES_TAG;
                } else {
                    skipTag(elementName);
                }
                break;
            case INSIDE_RESOURCES_TAG:
                if (elementName.equals("resource")) {
                	 _state = State.INSIDE_RESOURCE_TAG;
                	 parseResourceAttributes(attrs, _manifestDescriptor);
                } else {
                    skipTag(elementName);
                }
                break;
            default:
                // Children of index, overlays or a single resource are skipped with their subtree
                skipTag(elementName);
                break;
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.adobe.dps.viewer.articlemodel.parser.AbstractXmlSaxParser.BaseHandler
         * #onEndElement(java.lang.String, java.lang.CharSequence)
         */
        @Override
        protected void onEndElement(String elementName, CharSequence characters) throws SAXException {
            // The end tag's name is not checked; the current state alone says which level is being
            // left. For <manifest><resources><resource/></resources></manifest>, the states go
            // MANIFEST, RESOURCES, RESOURCE on the way in and RESOURCES, MANIFEST, WANT on the way
            // out.
            switch (_state) {
            case INSIDE_MANIFEST_TAG:
                _state = State.WANT_MANIFEST_TAG;
                break;
            case INSIDE_INDEX_TAG:
                _state = State.INSIDE_MANIFEST_TAG;
                break;
            case INSIDE_OVERLAYS_TAG:
                _state = State.INSIDE_MANIFEST_TAG;
                break;
            case INSIDE_RESOURCES_TAG:
                _state = State.INSIDE_MANIFEST_TAG;
                break;
            case INSIDE_RESOURCE_TAG:
                _state = State.INSIDE_RESOURCES_TAG;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Empty Constructor.
     */
    /*package*/DynamicContentManifestXmlSaxParser() {
        super();
    }

    /**
     * Each feature request is wrapped on its own. A factory that rejects a feature with a
     * SAXException simply keeps its default for it, and the parser is still built.
     */
    private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            factory.setFeature("http://xml.org/sax/features/namespaces", true);
        } catch (SAXException e) {
            // ignore
        }
        // Refuse external entities so that a manifest cannot pull in outside content
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // not supported by this parser
        } catch (SAXException e) {
            // not supported by this parser
        }
        return factory.newSAXParser();
    }

    /**
     * Parse the manifest XML from an input source and return the corresponding
     * descriptor object.
     * 
     * @param xmlSource
     *            InputStream from which to read XML document.
     * @return Manifest descriptor that represents the parsed contents of the XML
     *         document.
     * @throws ArticleReaderException
     *             If an error occurs parsing the XML.
     */
    static DynamicContentManifestDescriptor parseManifestToInternalModel(InputStream xmlSource)
            throws ArticleReaderException {
        try {
            SAXParser parser = instantiateParser();
            // A new handler per call keeps parse state and results from carrying over between
            // documents.
            ManifestHandler handler = new ManifestHandler();
            parser.parse(xmlSource, handler);
            return handler._manifestDescriptor;
        } catch (ParserConfigurationException e) {
            throw new ArticleReaderException(e);
        } catch (SAXException e) {
            throw new ArticleReaderException(e);
        } catch (IOException e) {
            throw new ArticleReaderException(e);
        } finally {
            // Runs on success and on every caught failure, so callers never close the stream
            // themselves.
            close(xmlSource);
        }
    }
}
