/*
 * Stand-in for com.adobe.reader.ARDocViewManager of the second PDF renderer (the library itself can't
 * be had): a document's view manager, whose cache ARViewer.trimCache trims. The app only passes it on.
 */
package com.adobe.reader;

public class ARDocViewManager {
}
