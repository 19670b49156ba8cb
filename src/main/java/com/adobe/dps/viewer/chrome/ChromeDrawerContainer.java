/*
 * Drawer container that takes the resolved style's background color and opacity. A null descriptor
 * or an unset field leaves the layout's current look unchanged. Opacity goes to setAlpha, so child
 * views fade with the container.
 */
package com.adobe.dps.viewer.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.adobe.dps.viewer.utils.FontUtils;

public class ChromeDrawerContainer extends LinearLayout implements ChromeView
{
	public ChromeDrawerContainer(Context context)
	{
		super(context);
	}

	public ChromeDrawerContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setCustomStyle(ChromeStyleDescriptor chromeStyleDescriptor, FontUtils fontUtils)
	{
		if (chromeStyleDescriptor == null)
			return;

		if (chromeStyleDescriptor.backgroundColor != null)
			setBackgroundColor(chromeStyleDescriptor.backgroundColor);

		if (chromeStyleDescriptor.backgroundOpacity != null)
			setAlpha(chromeStyleDescriptor.backgroundOpacity);
	}
}
