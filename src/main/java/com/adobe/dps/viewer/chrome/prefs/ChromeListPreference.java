/*
 * Styles a list preference row from a stored ChromeStyleDescriptor. setCustomStyle only keeps the
 * descriptor and FontUtils, and onBindView applies them whenever the row is bound. The title and
 * summary both get the font color, face and size, and with a null descriptor the row keeps its
 * default look.
 */
package com.adobe.dps.viewer.chrome.prefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeView;
import com.adobe.dps.viewer.utils.FontUtils;

public class ChromeListPreference extends ListPreference implements ChromeView {
	private FontUtils _fontUtils;
	private ChromeStyleDescriptor _ccsd;

	public ChromeListPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ChromeListPreference(final Context context) {
		super(context);
	}
	
	@Override
	public void setCustomStyle(final ChromeStyleDescriptor ccsd, final FontUtils fontUtils	) {
		_ccsd = ccsd;
		_fontUtils = fontUtils;
	}
	
	@Override
	protected void onBindView(final View view) {
		// The base binding runs first, so the title and summary views already hold their text
		// before their style is changed.
		super.onBindView(view);
		
		if(this._ccsd != null) {
			final TextView titleView = (TextView)view.findViewById(android.R.id.title);
			
			final TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
			
			if(_ccsd.fontColor != null) {
				titleView.setTextColor(_ccsd.fontColor.intValue());
				summaryView.setTextColor(_ccsd.fontColor.intValue());
			}
			
			// FontUtils is read only here, when a font face is set.
			if(_ccsd.fontFace != null) {
				titleView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
				summaryView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
			}
			
			if(_ccsd.fontSize != null) {
				titleView.setTextSize(_ccsd.fontSize.intValue());
				summaryView.setTextSize(_ccsd.fontSize.intValue());
			}
		}
	}	
}
