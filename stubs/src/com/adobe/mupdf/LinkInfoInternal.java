/*
 * Stand-in for com.adobe.mupdf.LinkInfoInternal of the PDF renderer (the library itself can't be
 * had): a link to a page of the same document (GoTo action or destination), pages counted from 0.
 */
package com.adobe.mupdf;

public class LinkInfoInternal extends LinkInfo {
    public final int pageNumber;

    public LinkInfoInternal(float left, float top, float right, float bottom, int pageNumber) {
        super(left, top, right, bottom);
        this.pageNumber = pageNumber;
    }

    @Override
    public String toString() {
        return super.toString() + " page=" + pageNumber;
    }
}
