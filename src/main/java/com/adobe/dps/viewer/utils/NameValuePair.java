package com.adobe.dps.viewer.utils;

/**
 * A name and its value, used for URL query parameters and request headers.
 */
public class NameValuePair {
    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
