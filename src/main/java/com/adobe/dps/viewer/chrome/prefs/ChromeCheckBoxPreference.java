/*
 * Styles a settings checkbox row from a ChromeStyleDescriptor. setCustomStyle only stores the
 * descriptor and FontUtils, and onBindView applies them each time the row's view is bound, so a
 * descriptor set later shows on the next bind. The title and summary get the font color, face and
 * size, and the checkbox gets the secondary color and opacity.
 */
package com.adobe.dps.viewer.chrome.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeView;
import com.adobe.dps.viewer.utils.FontUtils;

/**
 * 
 * Class extends the android preference class and implements chromeview
 *
 */

public class ChromeCheckBoxPreference extends CheckBoxPreference implements ChromeView {
	private FontUtils _fontUtils;
	private ChromeStyleDescriptor _ccsd;

	public ChromeCheckBoxPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChromeCheckBoxPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ChromeCheckBoxPreference(final Context context) {
		super(context);
	}
	
	@Override
	public void setCustomStyle(final ChromeStyleDescriptor ccsd, final FontUtils fontUtils) {
		_ccsd = ccsd;
		_fontUtils = fontUtils;
	}
	
	@TargetApi(21)
	@Override
	protected void onBindView(final View view) {
		super.onBindView(view);
		
		if(_ccsd != null) {
			final TextView titleView = (TextView)view.findViewById(android.R.id.title);
			
			final TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
			
			if(_ccsd.fontColor != null) {
				titleView.setTextColor(_ccsd.fontColor.intValue());
				summaryView.setTextColor(_ccsd.fontColor.intValue());
			}
			
			
			// FontUtils is only dereferenced when a font face is set, so it needs to be present
			// only in that case.
			if(_ccsd.fontFace != null) {
				// need to load in font face using FontUtils
				titleView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
				summaryView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
			}
			
			if(_ccsd.fontSize != null) {
				titleView.setTextSize(_ccsd.fontSize.intValue());
				summaryView.setTextSize(_ccsd.fontSize.intValue());
			}
			
			AppCompatCheckBox checkbox = (AppCompatCheckBox) view.findViewById(android.R.id.checkbox);
			
			if(_ccsd.secondaryColor != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Both the unchecked and checked states map to the same secondary color, so
					// the box keeps one tint whichever state it is in.
					checkbox.setButtonTintList(
							new ColorStateList(
									new int[][]{
											new int [] {- android.R.attr.state_checked},
											new int [] {  android.R.attr.state_checked}},
									new int[]{_ccsd.secondaryColor, _ccsd.secondaryColor})
							);
				} else {
					// On releases before API 21 the tint branch is skipped, and the button image
					// is replaced by a flat fill of the secondary color.
					checkbox.setButtonDrawable( new ColorDrawable(_ccsd.secondaryColor));
				}
			}
			
			// This opacity applies to the whole checkbox widget, not to the title or summary text.
			if(_ccsd.secondaryOpacity != null) {
				checkbox.setAlpha(_ccsd.secondaryOpacity.floatValue());
			}
		}
	}	
}
