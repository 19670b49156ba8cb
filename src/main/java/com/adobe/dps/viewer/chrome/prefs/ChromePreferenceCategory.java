/*
 * Styles a preference category header from a ChromeStyleDescriptor. The descriptor is stored in
 * setCustomStyle and applied in onBindView whenever the header is bound. Only the title view is
 * styled.
 */
package com.adobe.dps.viewer.chrome.prefs;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeView;
import com.adobe.dps.viewer.utils.FontUtils;

public class ChromePreferenceCategory extends PreferenceCategory implements ChromeView {
	private FontUtils _fontUtils;
	private ChromeStyleDescriptor _ccsd;

	public ChromePreferenceCategory(final Context context, final AttributeSet attrs,final int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChromePreferenceCategory(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ChromePreferenceCategory(final Context context) {
		super(context);
	}
	
	@Override
	public void setCustomStyle(final ChromeStyleDescriptor ccsd, final FontUtils fontUtils) {
		_ccsd = ccsd;
		_fontUtils = fontUtils;
	}
	
	@Override
	protected void onBindView(final View view) {
		super.onBindView(view);
		
		if(this._ccsd != null) {
			final TextView titleView = (TextView)view.findViewById(android.R.id.title);
			
			// The header uses the highlighted color and face rather than the regular ones, which
			// sets it apart from rows styled with the regular pair.
			if(_ccsd.fontColorHighlighted != null) {
				titleView.setTextColor(_ccsd.fontColorHighlighted.intValue());
			}
			
			if(_ccsd.fontFaceHighlighted != null) {
				titleView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFaceHighlighted));
			}
			
			// There is no highlighted variant of the size, so the regular font size is used.
			if(_ccsd.fontSize != null) {
				titleView.setTextSize(_ccsd.fontSize.intValue());
			}
		}
	}
}
