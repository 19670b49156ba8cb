/*
 * Sends web view JavaScript console messages to the app log at a matching level and handles
 * JavaScript alerts, on top of Cordova's SystemWebChromeClient for a DpsSystemWebViewEngine.
 */
package com.adobe.dps.viewer.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

import org.apache.cordova.engine.SystemWebChromeClient;

public class DpsSystemWebChromeClient extends SystemWebChromeClient
{
	private boolean _jsAlertsEnabled = false;

	public DpsSystemWebChromeClient(DpsSystemWebViewEngine parentEngine)
	{
		super(parentEngine);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage)
	{
		// ERROR maps to error, LOG to info and WARNING to warn; every other level, such as DEBUG
		// or TIP, goes to debug. Each entry gives the message, then the source and line number.
		if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel()))
		{
			DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		}
		else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel()))
		{
			DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		}
		else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel()))
		{
			DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		}
		else
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		}

		// Returning true marks the message as handled, so the web view does not log it again
		// itself.
		return true;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result)
	{
		DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
		// While alerts are disabled the message is only logged. Confirming the result and
		// returning true tells the web view that no dialog will be shown, so the script continues
		// at once.
		if (!_jsAlertsEnabled)
		{
			result.confirm();
			return true;
		}
		else
		{
			// Returning false lets the web view fall back to its default alert dialog.
			return false;
		}
	}
}
