/*
 * Callback for a delegate when its web page finishes loading.
 */
package com.adobe.dps.viewer.content.delegates;

public interface IHtmlLifecycle {
    void onPageFinished();
}
