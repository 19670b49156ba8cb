/*
 * Immutable description of a file by href, type, length and checksum, ordered by length so that
 * larger entries sort first.
 */
package com.adobe.dps.viewer.model.vo;

/**
 * A descriptor of a file resource.
 *
 */
public class Resource implements Comparable<Resource> {
    public final String href;
    public final String type;
    public final int length;
    public final String md5;

    public Resource(String href, String type, int length, String md5) {
        this.href = href;
        this.type = type;
        this.length = length;
        this.md5 = md5;
    }
    
    /**
     * Orders by length, descending. For lengths 500 and 200 this returns -1, placing the 500 entry
     * first; equal lengths return 0, and a null argument returns 1.
     */
    @Override
    public int compareTo(Resource another) {
        if (another != null) {
            return (this.length >= another.length) ? (this.length > another.length) ? -1 : 0 : 1;
        } else {
            return 1;
        }
    }

}
