/*
 * Styles a plain preference row from a ChromeStyleDescriptor. setCustomStyle only keeps the
 * descriptor and FontUtils, and onBindView applies them after the base binding each time the row's
 * view is bound, so a style set later takes effect on the next bind. Title and summary get the
 * same font color, face and size.
 */
package com.adobe.dps.viewer.chrome.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeView;
import com.adobe.dps.viewer.utils.FontUtils;

public class ChromePreference extends Preference implements ChromeView{
	private FontUtils _fontUtils;
	private ChromeStyleDescriptor _ccsd;

	public ChromePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChromePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChromePreference(Context context) {
		super(context);
	}
	
	@Override
	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
		_ccsd = ccsd;
		_fontUtils = fontUtils;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		// Without a descriptor nothing is changed, and the row keeps the default theme's look.
		if(this._ccsd != null) {
			TextView titleView = (TextView)view.findViewById(android.R.id.title);
			
			TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
			
			
			
			if(_ccsd.fontColor != null) {
				titleView.setTextColor(_ccsd.fontColor.intValue());
				summaryView.setTextColor(_ccsd.fontColor.intValue());
			}
			
			
			// FontUtils is needed only in this branch.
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
