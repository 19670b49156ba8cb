/*
 * Parses a Google Play purchase JSON string and keeps that string and its signature unchanged, so
 * both can be re-emitted together by toString.
 */
package com.adobe.dps.viewer.purchasing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Date;

/**
 * Representation of a Google Play receipt.
 *
 * Example:
 * {
 *   "orderId": "...",
 *   "packageName": "com.example.adobe",
 *   "productId": "sku.pass.one.month",
 *   "purchaseTime": 1383076324158,
 *   "purchaseState": 0,
 *   "developerPayload": "...",
 *   "purchaseToken": "..."
 * }
 */
public class Receipt {

    public enum State {

        PURCHASED(0), CANCELLED(1), REFUNDED(2);

        private final int _state;

        State(int state) {
            _state = state;
        }

        public int toInt() {
            return _state;
        }

        /**
         * Linear search over the three states. Any other value throws IllegalArgumentException,
         * which the constructor passes on to its caller.
         */
        public static State fromInt(int state) {
            for (State s : State.values()) {
                if (s.toInt() == state) {
                    return s;
                }
            }
            throw new IllegalArgumentException("Unknown purchase state");
        }
    }

    /**
     * Product ID, e.g. "sku.pass.one.week"
     */
    public final String productId;

    // JSON string representing the Receipt.
    public final String originalJson;

    // Signature used to verify to authenticity of the receipt.
    public final String signature;

    public Receipt(String json, String signature) throws IOException {
        originalJson = json;
        this.signature = signature;

        // Malformed JSON throws IOException. Missing fields become missing nodes, so productId is
        // null when absent.
        JsonNode rootNode = new ObjectMapper().readTree(originalJson);
        productId = rootNode.path("productId").textValue();
        String purchaseToken = rootNode.path("purchaseToken").textValue();
        String orderId = rootNode.path("orderId").textValue();
        String packageName = rootNode.path("packageName").textValue();
        // A missing purchaseTime reads as 0, which gives the epoch date.
        Date purchaseTime = new Date(rootNode.path("purchaseTime").longValue());
        // A missing purchaseState reads as 0 and maps to PURCHASED. An unlisted number throws
        // IllegalArgumentException.
        State purchaseState = State.fromInt(rootNode.path("purchaseState").intValue());
        String payload = rootNode.path("developerPayload").textValue();
        Product.Type productType = Product.Type.SINGLE;
    }

    @Override
    public String toString() {
        // The original JSON is stored as an escaped string value under signedData, not as a nested
        // object, so it stays byte-for-byte intact beside its signature.
        ObjectNode rootNode = new ObjectMapper().createObjectNode();
        rootNode.put("signedData", originalJson);
        rootNode.put("signature", signature);
        return rootNode.toString();
    }
}
