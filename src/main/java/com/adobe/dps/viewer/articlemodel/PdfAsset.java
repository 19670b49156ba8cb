/*
 * Asset for one PDF page; pageIndex holds the page and hyperLinks starts as null.
 */
package com.adobe.dps.viewer.articlemodel;

import android.net.Uri;

import com.adobe.dps.viewer.utils.PdfUtils;
import com.adobe.mupdf.LinkInfo;

public class PdfAsset extends Asset {
  public int pageIndex = 0;
  public LinkInfo[] hyperLinks = null;

  public PdfAsset(Uri uri, String source, int pageIndex, Dimension size) {
    // The source string is passed through PdfUtils.getSourceWithoutPageIndex before it is stored.
    super(uri, PdfUtils.getSourceWithoutPageIndex(source), size);
    this.pageIndex = pageIndex;
  }
}
