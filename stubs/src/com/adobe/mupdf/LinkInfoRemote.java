/*
 * Stand-in for com.adobe.mupdf.LinkInfoRemote of the PDF renderer (the library itself can't be had):
 * a link to a page of another document (GoToR action); the page is -1 when the target is a named
 * destination of that document.
 */
package com.adobe.mupdf;

public class LinkInfoRemote extends LinkInfo {
    public final String fileSpec;
    public final int pageNumber;
    public final boolean newWindow;

    public LinkInfoRemote(float left, float top, float right, float bottom, String fileSpec, int pageNumber, boolean newWindow) {
        super(left, top, right, bottom);
        this.fileSpec = fileSpec;
        this.pageNumber = pageNumber;
        this.newWindow = newWindow;
    }

    @Override
    public String toString() {
        return super.toString() + " file=" + fileSpec + " page=" + pageNumber + " newWindow=" + newWindow;
    }
}
