package com.adobe.dps.viewer.purchasing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;

/**
 * Representation of a Google Play product (or IAP SKU).
 *
 * Example:
 * {
 *   "productId":"sku.pass.one.week",
 *   "type":"inapp",
 *   "price":"$0.50",
 *   "price_amount_micros":501585,
 *   "price_currency_code":"USD",
 *   "title":"One Week Access Pass",
 *   "description":"..."
 * }
 */
public class Product {

    public enum Type {
        SINGLE("inapp"),
        SUBSCRIPTION("subs");

        private String _type;
        private Type(String type) {
            _type = type;
        }

        @Override
        public String toString() {
            return _type;
        }

        public static Type fromString(CharSequence type) {
            if (type != null) {
                for (Type t : Type.values()) {
                    if (t.toString().contentEquals(type)) {
                        return t;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown product type");
        }
    }

    /**
     * ID of the product, e.g. "sku.pass.one.week"
     */
    public final String id;

    /**
     * e.g. "inapp"
     */
    public final Type type;

    /**
     * Price, e.g. "$0.50"
     */
    public final String price;

    /**
     * Price amount, e.g. "501585"
     */
    public final String priceAmountMicros;

    /**
     * Price currency, e.g. "USD"
     */
    public final String priceCurrencyCode;

    /**
     * Product title, e.g. "One Week Access Pass"
     */
    public final String title;

    /**
     * Product description.
     */
    public final String description;

    // JSON string representing the Product.
    private String _json;

    public Product(String json) throws IOException {
        _json = json;
        JsonNode rootNode = new ObjectMapper().readTree(_json);
        id = rootNode.path("productId").textValue();
        type = Type.fromString(rootNode.path("type").textValue());
        price = rootNode.path("price").textValue();
        // Play sends the amount as a JSON number.
        priceAmountMicros = rootNode.path("price_amount_micros").asText(null);
        priceCurrencyCode = rootNode.path("price_currency_code").textValue();
        title = rootNode.path("title").textValue();
        description = rootNode.path("description").textValue();
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("id", id);
        stringHelper.add("type", type);
        stringHelper.add("price", price);
        stringHelper.add("title", title);
        stringHelper.add("description", description);
        stringHelper.add("priceAmountMicros", priceAmountMicros);
        stringHelper.add("priceCurrencyCode", priceCurrencyCode);
        return stringHelper.toString();
    }
}
