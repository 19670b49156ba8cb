/*
 * Stand-in for com.adobe.mupdf.LinkInfoExternal of the PDF renderer (the library itself can't be
 * had): a link with a URI action.
 */
package com.adobe.mupdf;

public class LinkInfoExternal extends LinkInfo {
    public final String url;

    public LinkInfoExternal(float left, float top, float right, float bottom, String url) {
        super(left, top, right, bottom);
        this.url = url;
    }

    @Override
    public String toString() {
        return super.toString() + " url=" + url;
    }
}
