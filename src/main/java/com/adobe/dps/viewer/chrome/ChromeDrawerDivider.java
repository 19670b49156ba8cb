/*
 * Divider view styled from a resolved descriptor: a bar style of 0 hides it; otherwise a secondary
 * color, if set, becomes its background, with the secondary opacity as alpha.
 */
package com.adobe.dps.viewer.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.adobe.dps.viewer.utils.FontUtils;

public class ChromeDrawerDivider extends View implements ChromeView
{
	public ChromeDrawerDivider(Context context)
	{
		super(context);
	}

	public ChromeDrawerDivider(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setCustomStyle(ChromeStyleDescriptor chromeStyleDescriptor, FontUtils fontUtils)
	{
		if (chromeStyleDescriptor == null)
			return;

		// INVISIBLE keeps the divider's layout space, so surrounding drawer items do not shift.
		// Opacity is only applied together with a color.
		if (chromeStyleDescriptor.barStyle != null && chromeStyleDescriptor.barStyle == 0)
		{
			setVisibility(View.INVISIBLE);
		}
		else if (chromeStyleDescriptor.secondaryColor != null)
		{
			this.setBackgroundColor(chromeStyleDescriptor.secondaryColor);

			if (chromeStyleDescriptor.secondaryOpacity != null)
				this.setAlpha(chromeStyleDescriptor.secondaryOpacity);
		}
	}
}
