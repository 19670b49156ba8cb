/*
 * Turns the server's JSON replies into response objects in two styles. parseEntitlementResponse,
 * parseRegisterDeviceResponse and parseEntitlementDetailsResponse walk tokens with a streaming
 * parser from the injected JsonFactory. The remaining public methods read the whole body into a
 * tree with a private ObjectMapper and pick fields by path. The streaming methods share one loop
 * shape: consume the opening brace, then repeatedly read a field name and step onto its value,
 * handing arrays of objects to private helpers that stop on each object's closing brace. Most
 * parse methods end with throwIfMissingFields, which rejects a response that lacks a required id.
 */
package com.adobe.dps.viewer.entitlement;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * @exclude
 * Parsing of entitlement CGI requests.
 */
@Singleton
public class EntitlementParser {
    /**
     * Only the ObjectMapper is built here. _jsonFactory is set by field injection after
     * construction, so it is null until the injector has run.
     */
    @Inject
    public EntitlementParser() {
        _objectMapper = new ObjectMapper();
    }

    /**
     * Parses an entitlement CGI response.
     */
    public EntitlementResponse parseEntitlementResponse(InputStream inputStream)
            throws IOException {
        EntitlementResponse response = new EntitlementResponse();
        JsonParser parser = null;
        try {
            // The first nextToken consumes the opening START_OBJECT. The loop then stops at the
            // matching END_OBJECT, or at the end of the stream, where the current token becomes
            // null.
            parser = _jsonFactory.createParser(inputStream);

            // Expect an object to start the response JSON
            parser.nextToken();
            // Loop and check items while not reached end object
            while(parser.nextToken() != JsonToken.END_OBJECT && parser.getCurrentToken() != null) {
                // Get key name
                String key = parser.getCurrentName();
                // Move to value of key
                parser.nextToken();
                // For associatedDevices the value token is START_ARRAY. Each following
                // START_OBJECT is handed to parseAssociatedDevice, which leaves the parser on that
                // object's END_OBJECT. The first token that is not START_OBJECT, normally
                // END_ARRAY, ends the inner loop, so an empty array adds nothing.
                if("deviceTicket".equals(key)) {
                    response.deviceTicket = parser.getText();
                } else if("associatedDevices".equals(key)) {
                    // Check for array of objects
                    while(parser.nextToken() == JsonToken.START_OBJECT) {
                        EntitlementResponse.AssociatedDevice assocDevice = parseAssociatedDevice(parser);
                        response.associatedDevices.add(assocDevice);
                    }
                } else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement response field '%s'.", key);
                    // skipChildren jumps past a nested object or array. For a scalar value it does
                    // nothing, which is enough because that value token is already current.
                    parser.skipChildren();
                }
            }
            // Runs after the loop, so a missing or empty deviceTicket throws IOException even when
            // the JSON itself was well formed.
            throwIfMissingFields(response);
        } finally {
            if(parser != null) {
                // A close failure is ignored, so an exception from parsing is the one that
                // propagates and a parsed result is still returned.
                try { parser.close(); } catch(IOException e) { }
            }
        }
        return response;
    }

    /**
     * Parses a register device CGI response.
     */
    public RegisterDeviceResponse parseRegisterDeviceResponse(InputStream inputStream) throws IOException {
        RegisterDeviceResponse result = new RegisterDeviceResponse();

        JsonParser parser = null;
        try {
            parser = _jsonFactory.createParser(inputStream);

            // Expect an object to start the response JSON
            parser.nextToken();
            // Loop and check items while not reached end object
            while(parser.nextToken() != JsonToken.END_OBJECT && parser.getCurrentToken() != null) {
                // Get key name
                String key = parser.getCurrentName();
                // Move to value of key
                parser.nextToken();

                // Only deviceTicket and deviceId are read. Both are required, and
                // throwIfMissingFields reports deviceId first when both are absent.
                if("deviceTicket".equals(key)) {
                    result.deviceTicket = parser.getText();
                } else if("deviceId".equals(key)) {
                    result.deviceId = parser.getText();
                } else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized register device response field '%s'.",
                            key);
                    parser.skipChildren();
                }
            }
            throwIfMissingFields(result);
        } finally {
            if(parser != null) { try { parser.close(); } catch(Exception e) { } }
        }
        return result;
    }

    /**
     * Parses an entitlement details response.
     */
    public EntitlementDetailsResponse parseEntitlementDetailsResponse(String response, String authSignature,
            String signingKeyId)
            throws IOException {
        EntitlementDetailsResponse detailsResponse = new EntitlementDetailsResponse();
        // timestamp is taken before parsing and shared by every entitlement. duration starts at -1
        // so a reply without a duration field is rejected below, while an explicit 0 passes.
        long timestamp = System.currentTimeMillis();
        long duration = -1;

        JsonParser parser = null;
        try {
            parser = _jsonFactory.createParser(response);

            parser.nextToken();
            // Loop and check items while not reached end object
            while(parser.nextToken() != JsonToken.END_OBJECT && parser.getCurrentToken() != null) {
                // Get key name
                String key = parser.getCurrentName();
                // Move to value of key
                parser.nextToken();
                if("deviceTicket".equals(key)) {
                    detailsResponse.deviceTicket = parser.getText();
                } else if("associatedDevices".equals(key)) {
                    // Check for array of objects
                    while(parser.nextToken() == JsonToken.START_OBJECT) {
                        EntitlementResponse.AssociatedDevice assocDevice = parseAssociatedDevice(parser);
                        detailsResponse.associatedDevices.add(assocDevice);
                    }
                } else if("entitlements".equals(key)) {
                    // Check for array of objects
                    while(parser.nextToken() == JsonToken.START_OBJECT) {
                        // Same array walk as associatedDevices: parseEntitlement consumes each
                        // entitlement object up to its END_OBJECT.
                        EntitlementDescriptor entitlement = parseEntitlement(parser);
                        detailsResponse.entitlements.add(entitlement);
                    }
                } else if("duration".equals(key)) {
                    // getLongValue needs a numeric token; a non-numeric value makes the parser
                    // throw.
                    duration = parser.getLongValue();
                } else if("expires".equals(key)) {
                    // The expires value is not used
                    parser.skipChildren();
                } else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement details response field '%s'.", key);
                    parser.skipChildren();
                }
            }
        } finally {
            if(parser != null) {
                try { parser.close(); } catch(IOException e) {}
            }
        }

        // These checks run after the parser is closed and in this order, so the first failing one
        // sets the message. For example, a reply with no signature and no duration fails with No
        // signature.
        if (Strings.isNullOrEmpty(authSignature)) {
            throw new IOException("No signature");
        }
        if (Strings.isNullOrEmpty(signingKeyId)) {
            throw new IOException("No signingKeyId");
        }
        if(duration < 0) {
            throw new IOException("No duration");
        }
        throwIfMissingFields(detailsResponse);
        // Each entitlement receives the full raw response text as its access ticket, together with
        // the shared duration, timestamp, signature and key id. Every descriptor from one reply
        // therefore carries identical values for these fields.
        for(EntitlementDescriptor entitlement : detailsResponse.entitlements) {
            entitlement.accessTicket = response;
            entitlement.duration = duration;
            entitlement.timeStamp = timestamp;
            entitlement.signature = authSignature;
            entitlement.signingKeyId = signingKeyId;
        }
        return detailsResponse;
    }

    public ArticlePreviewResponse parseArticlePreviewResponse(InputStream inputStream) throws IOException {
        ArticlePreviewResponse response = new ArticlePreviewResponse();
        // path never returns null. An absent key yields a missing node whose textValue is null,
        // booleanValue false and intValue or longValue 0, and iterating it yields nothing, so
        // these chains need no null checks.
        JsonNode root = _objectMapper.readTree(inputStream);
        response.deviceTicket = root.path("deviceTicket").textValue();
        response.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));
        JsonNode previewInfoNode = root.path("previewInfo");
        response.enabled = previewInfoNode.path("enabled").booleanValue();
        // Preview fields are read only when enabled is true; otherwise they keep the values
        // ArticlePreviewResponse starts with.
        if (response.enabled) {
            response.period = previewInfoNode.path("period").textValue();
            previewInfoNode.path("threshold").intValue();
            response.nextPeriodStart = previewInfoNode.path("nextPeriodStart").longValue();
            response.remainingPreviews = previewInfoNode.path("remainingPreviews").intValue();
            // Parse the consumed previews
            JsonNode consumedPreviews = previewInfoNode.path("consumedPreviews");
            for (JsonNode previewNode : consumedPreviews) {
                // Elements are read with textValue, so a non-string element adds null.
                String articleId = previewNode.textValue();
                response.consumedPreviews.add(articleId);
            }
        }
        // Whether a check applies depends on the runtime type, because throwIfMissingFields checks
        // only RegisterDeviceResponse and EntitlementResponse instances.
        throwIfMissingFields(response);
        return response;
    }

    public OffersResponse parseOffersResponse(InputStream inputStream) throws IOException {
        OffersResponse response = new OffersResponse();
        JsonNode root = _objectMapper.readTree(inputStream);
        response.deviceTicket = root.path("deviceTicket").textValue();
        response.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));
        // Offers are built in two passes. parseMetaData first creates one Offer per key of the
        // metadata object. parseOffers then fills label, type and description from product entries
        // in the offers array, reusing the Offer with the same id or appending a new one. For
        // example, metadata {"a":{"isFree":true}} plus offers
        // [{"type":"product","id":"a","label":"A"}] gives one free Offer a labelled A. No
        // missing-field check follows, so a missing deviceTicket is accepted.
        response.offers = parseMetaData(root.path("metadata"));
        parseOffers(response.offers, root.path("offers"));
        return response;
    }

    public ContentVisibilityResponse parseContentVisibility(InputStream inputStream) throws IOException {
        ContentVisibilityResponse response = new ContentVisibilityResponse();
        JsonNode root = _objectMapper.readTree(inputStream);

        response.deviceTicket = root.path("deviceTicket").textValue();
        response.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));
        // asLong also converts numeric text, so "3600" gives 3600. An absent field gives 0, which
        // passes the negative check below.
        response.duration = root.path("duration").asLong();
        response.timestamp = System.currentTimeMillis();
        response.hash = root.path("hash").textValue();
        // Maps each key of the content object to its isVisible flag.
        response.contentVisibilityMap = parseContent( root.path("content"));

        // A non-text hash also reads as null from textValue and is rejected here.
        if (response.hash == null){
            throw new IOException("No hash");
        }
        if(response.duration < 0) {
            throw new IOException("Invalid duration");
        }
        throwIfMissingFields(response);
        return response;
    }

    public ProjectInfoResponse parseProjectInfoResponse(String projectInfoRespose, String authSignature, String signingKeyId)
            throws IOException {
        ProjectInfoResponse response = new ProjectInfoResponse();
        JsonNode root = _objectMapper.readTree(projectInfoRespose);
        response.deviceTicket = root.path("deviceTicket").textValue();
        response.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));
        // The integrators map is keyed by the field names of authentication.integrators, and
        // parseIntegrators drops entries it cannot use.
        response.recommendedIntegrator = root.path("authentication").path("recommendedIntegrator").textValue();
        response.integrators = parseIntegrators(root.path("authentication").path("integrators"));
        JsonNode previewInfoNode = root.path("previewInfo");
        response.metering.enabled = previewInfoNode.path("enabled").booleanValue();
        if (response.metering.enabled) {
            response.metering.period = previewInfoNode.path("period").textValue();
            // Unlike the article preview parser, the threshold is stored here.
            response.metering.threshold = previewInfoNode.path("threshold").intValue();
            response.metering.nextPeriodStart = previewInfoNode.path("nextPeriodStart").longValue();
            response.metering.remainingPreviews = previewInfoNode.path("remainingPreviews").intValue();
            // Parse the consumed previews
            JsonNode consumedPreviews = previewInfoNode.path("consumedPreviews");
            for (JsonNode previewNode : consumedPreviews) {
                String articleId = previewNode.textValue();
                response.metering.consumedPreviews.add(articleId);
            }
        }

        response.secureContentLevel = root.path("secureContentLevel").textValue();
        // The raw response string itself is kept as the access ticket, next to the signature and
        // key id passed in by the caller.
        response.accessTicket = projectInfoRespose;
        // longValue yields 0 when projectLevelAuthorization.duration is absent or not numeric, and
        // unlike the details parser no duration check follows.
        response.duration =  root.path("projectLevelAuthorization").path("duration").longValue();
        response.timeStamp =  System.currentTimeMillis();
        response.signature = authSignature;
        response.signingKeyId = signingKeyId;
        // Signature and key id are checked only after all fields are set. Neither value is read
        // from the JSON.
        if (Strings.isNullOrEmpty(authSignature)) {
            throw new IOException("No signature in project info response");
        }
        if (Strings.isNullOrEmpty(signingKeyId)) {
            throw new IOException("No signingKeyId in project info response");
        }
        // ProjectInfoResponse is an EntitlementResponse, so this rejects an empty deviceTicket.
        throwIfMissingFields(response);

        return response;
    }

    public SubscriptionsResponse parseSubscriptionsResponse(InputStream inputStream) throws IOException {
        SubscriptionsResponse response = new SubscriptionsResponse();
        JsonNode root = _objectMapper.readTree(inputStream);
        response.deviceTicket = root.path("deviceTicket").textValue();
        response.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));

        // toString stores the JSON text of the node rather than its string value, so a text state
        // "active" is kept with its surrounding quotes.
        response.subscriptionState = root.path("subscriptionState").toString();
        return response;
    }

    /**
     * Parses HTTP server error responses.
     */
    public ErrorResponse parseErrorResponse(InputStream inputStream) throws IOException {
        ErrorResponse response = new ErrorResponse();
        JsonNode root = _objectMapper.readTree(inputStream);
        final int httpStatus = root.path("httpStatus").intValue();

        // errorCode and errorMessage stay null when absent or not text, and no missing-field check
        // is applied to error responses.
        response.errorCode = root.path("errorCode").textValue();
        response.errorMessage = root.path("errorMessage").textValue();
        return response;
    }

    /**
     * Entered with the parser on the entitlement's START_OBJECT and returns with it on the
     * matching END_OBJECT, so the caller's array loop can move on to the next element.
     */
    private EntitlementDescriptor parseEntitlement(JsonParser parser) throws IOException {
        EntitlementDescriptor descriptor = new EntitlementDescriptor();
        while(parser.nextToken() != JsonToken.END_OBJECT) {
            // Get key name
            String key = parser.getCurrentName();
            // Move to value of key
            parser.nextToken();
            if("productId".equals(key)) {
                descriptor.productId = parser.getText();
            } else if("sources".equals(key)) {
                // The sources list is created only when the field is present, and its elements are
                // read until END_ARRAY as scalar text.
                descriptor.sources = new ArrayList<>();
                while(parser.nextToken() != JsonToken.END_ARRAY) {
                    descriptor.sources.add(parser.getText());
                }
            } else if("subscriberInfo".equals(key)) {
                // parseSubscriberInfo starts on the subscriberInfo START_OBJECT and consumes
                // through its END_OBJECT, writing id and type straight into the descriptor.
                parseSubscriberInfo(parser, descriptor);
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement field '%s'.", key);
                parser.skipChildren();
            }
        }
        return descriptor;
    }

    private void parseSubscriberInfo(JsonParser parser, EntitlementDescriptor descriptor) throws IOException {
        while(parser.nextToken() != JsonToken.END_OBJECT) {
            // Get key name
            String key = parser.getCurrentName();
            // Move to value of key
            parser.nextToken();
            if("id".equals(key)) {
                descriptor.subscriberId = parser.getText();
            } else if("type".equals(key)) {
                descriptor.subscriberType = parser.getText();
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement field '%s'.", key);
                parser.skipChildren();
            }
        }
    }

    /**
     * Same contract as parseEntitlement: it starts on START_OBJECT, returns on END_OBJECT, and
     * keeps only id and authToken.
     */
    private EntitlementResponse.AssociatedDevice parseAssociatedDevice(JsonParser parser) throws IOException {
        EntitlementResponse.AssociatedDevice associatedDevice = new EntitlementResponse.AssociatedDevice();

        // Loop and check items while not reached end object
        while(parser.nextToken() != JsonToken.END_OBJECT) {
            // Get key name
            String key = parser.getCurrentName();
            // Move to value of key
            parser.nextToken();

            if("id".equals(key)) {
                associatedDevice.id = parser.getText();
            } else if("authToken".equals(key)) {
                associatedDevice.authToken = parser.getText();
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized associatedDevice field '%s'.", key);
                parser.skipChildren();
            }
        }
        return associatedDevice;
    }

    /**
     * Iterates the fields of the integrators object, keeping an entry under its field name only if
     * parseIntegrator returns non-null. A missing node has no fields, which gives an empty map.
     */
    private Map<String, Integrator> parseIntegrators(JsonNode integratorsNode) {
        Map<String, Integrator> integrators = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> nodeIterator = integratorsNode.fields();
        while (nodeIterator.hasNext()) {
            Map.Entry<String, JsonNode> currentEntry = nodeIterator.next();
            Integrator currentIntegrator = parseIntegrator(currentEntry.getValue());
            if (currentIntegrator != null) {
                integrators.put(currentEntry.getKey(), currentIntegrator);
            }
        }
        return integrators;
    }

    /**
     * Tree-based counterpart of parseAssociatedDevice. Every element, even a non-object, adds a
     * device whose absent fields are null.
     */
    private List<EntitlementResponse.AssociatedDevice> parseAssociatedDevices(JsonNode assocDevicesNode) {
        List<EntitlementResponse.AssociatedDevice> associatedDevices = new ArrayList<>();
        for (JsonNode deviceNode : assocDevicesNode) {
            EntitlementResponse.AssociatedDevice ad = new EntitlementResponse.AssociatedDevice();
            ad.id = deviceNode.path("id").textValue();
            ad.authToken = deviceNode.path("authToken").textValue();
            associatedDevices.add(ad);
        }
        return associatedDevices;
    }


    private void parseOffers(List<Offer> metadataList, JsonNode offersNode) {
        if (metadataList == null) {
            DpsLog.e(DpsLogCategory.PARSING, "offers is not initialized.");
            return;
        }
        // Walks the offers array elements in order and merges each one into metadataList.
        for ( Iterator<JsonNode> offSet = offersNode.elements(); offSet.hasNext();) {
            JsonNode offerNode = offSet.next();
            parseOffer(metadataList, offerNode);
        }
    }

    private List<Offer> parseMetaData(JsonNode metadataNode) {
        List<Offer> metadataList = new ArrayList<>();
        // Each metadata key becomes an Offer id, in the object's field order.
        for( Iterator<Map.Entry<String, JsonNode>> ids = metadataNode.fields(); ids.hasNext();) {
            Map.Entry<String, JsonNode> nodeEntry = ids.next();
            Offer metaData = new Offer();
            metaData.id = nodeEntry.getKey();
            parseMetadata(metaData, nodeEntry.getValue());
            metadataList.add(metaData);
        }
        return metadataList;
    }

    private void parseMetadata(Offer metadata, JsonNode metadataNode) {
        // Absent or non-boolean flags read as false.
        metadata.isAvailable = metadataNode.path("isAvailable").booleanValue();
        metadata.isFree = metadataNode.path("isFree").booleanValue();
    }

    /**
     * Returns null unless recommendedVersion is a non-empty string naming a non-null entry under
     * versions, and that version is "2" or "3". Version 2 reads createAccountUrl and
     * forgotPasswordUrl from the integrator node itself and serviceAuthURL from versions.2.
     * Version 3 reads only versions.3.authentication.baseUrl. For example, recommendedVersion "2"
     * with versions {"2":{}} passes both checks and gives version 2 with a null serviceAuthUrl.
     */
    private Integrator parseIntegrator(JsonNode integratorNode) {
        String recommendedVersion = integratorNode.path("recommendedVersion").textValue();
        if (Strings.isNullOrEmpty(recommendedVersion)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "No recommended integrator specified");
            return null;
        }
        if (!integratorNode.path("versions").hasNonNull(recommendedVersion)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Recommended integrator version not found");
            return null;
        }
        Integrator integrator = new Integrator();

        integrator.id = integratorNode.path("id").textValue();
        integrator.bundleId = integratorNode.path("bundleId").textValue();
        integrator.version = recommendedVersion;

        JsonNode recommendedIntegratorNode = integratorNode.path("versions").path(recommendedVersion);
        if ("2".equals(recommendedVersion)) {
            integrator.createAccountUrl = integratorNode.path("createAccountUrl").textValue();
            integrator.forgotPasswordUrl = integratorNode.path("forgotPasswordUrl").textValue();
            integrator.serviceAuthUrl = recommendedIntegratorNode.path("serviceAuthURL").textValue();

        } else if ("3".equals(recommendedVersion)) {
            integrator.baseUrl = recommendedIntegratorNode.path("authentication")
                    .path("baseUrl").textValue();
        } else {
            // Any other version is dropped, even when it exists under versions.
            return null;
        }
        return integrator;
    }

    private HashMap<String, Boolean> parseContent(JsonNode contentNode) {
        HashMap<String, Boolean> contentVisibilityMap = new HashMap<>();

        Iterator<Map.Entry<String, JsonNode>> nodeIterator = contentNode.fields();
        Map.Entry<String, JsonNode> currentEntry = null;
        while (nodeIterator.hasNext()) {
            currentEntry = nodeIterator.next();
            // A missing or non-boolean isVisible maps to false.
            contentVisibilityMap.put(currentEntry.getKey(), currentEntry.getValue().path("isVisible").booleanValue());
        }

        return contentVisibilityMap;
    }


    /**
     * Only entries whose type is "product" are used. An existing Offer with the same id is updated
     * in place, otherwise a new one is appended, so a later product entry overwrites the label and
     * description set by an earlier one with that id.
     */
    private void parseOffer(List<Offer> offers, JsonNode offer) {
        String type = offer.path("type").textValue();
        if (!type.equals("product")) {
            return;
        }
        Offer parsedOffer = getOffer( offers, offer.path("id").textValue());
        if (parsedOffer == null) {
            parsedOffer = new Offer();
            parsedOffer.id = offer.path("id").textValue();
            offers.add(parsedOffer);
        }
        parsedOffer.label = offer.path("label").textValue();
        parsedOffer.type = type;
        parsedOffer.description = offer.path("description").textValue();
    }

    /**
     * Linear search that returns the first Offer whose id equals offerId, or null.
     */
    private Offer getOffer(List<Offer> offers, String offerId) {
        for (Offer currentOffer : offers) {
            if (currentOffer.id.equals(offerId)) {
                return currentOffer;
            }
        }
        return null;
    }

    /**
     * Checks only two kinds of response. A RegisterDeviceResponse needs a non-empty deviceId, then
     * a non-empty deviceTicket, and any EntitlementResponse or subclass needs a non-empty
     * deviceTicket. Any other object passes unchecked.
     */
    private void throwIfMissingFields(Object response) throws IOException {
        if (response instanceof RegisterDeviceResponse) {
            final RegisterDeviceResponse r = (RegisterDeviceResponse) response;
            if (Strings.isNullOrEmpty(r.deviceId)) {
                throw new IOException("No deviceId");
            } else if (Strings.isNullOrEmpty(r.deviceTicket)) {
                throw new IOException("No deviceTicket");
            }
        }
        if (response instanceof EntitlementResponse) {
            final EntitlementResponse r = (EntitlementResponse) response;
            if (Strings.isNullOrEmpty(r.deviceTicket)) {
                throw new IOException("No deviceTicket");
            }
        }
    }

    /**
     * Set by the injection adapter and used only by the three streaming parse methods.
     */
    @Inject JsonFactory _jsonFactory;
    /**
     * Used by the tree-based parse methods.
     */
    private ObjectMapper _objectMapper;
}
