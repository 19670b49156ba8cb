package com.adobe.dps.viewer.chrome;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.utils.FontUtils;

/**
 * DrawerMenuItemView
 * A custom view to represent a menu item in the drawer.
 */
public class DrawerMenuItemView extends TextView implements ChromeView{

	private FontUtils _fontUtils;
	private ChromeStyleDescriptor _ccsd;

	public DrawerMenuItemView(final Context context) {
		super(context);
		this.init(context, null);
	}
	
	public DrawerMenuItemView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}
	
	public DrawerMenuItemView(
			final Context context, 
			final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		this.init(context, attrs);
	}
	
	private void init(final Context context, final AttributeSet attrs) {
        if (null != attrs) {
        	// The TypedArray is recycled right after it is obtained, as Android requires.
        	final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawerMenuItemView);
        	a.recycle();
        }
	}
	
	/**
	 * The descriptor and font helper are stored even when null, for later select and deselect
	 * calls. A null descriptor applies nothing here.
	 */
	@Override
	public void setCustomStyle(final ChromeStyleDescriptor ccsd, final FontUtils fontUtils) {
		_ccsd = ccsd;
		_fontUtils = fontUtils;
		
		if(ccsd == null){
			return;
		}
		
		if(ccsd.fontColor != null) {
			this.setTextColor(ccsd.fontColor);
		}
		
		if(ccsd.fontFace != null) {
			final Typeface tf = fontUtils.getFontFace(ccsd.fontFace);
			this.setTypeface(tf);
		}
		
		// Background opacity becomes the alpha of the whole view, text included.
		if (ccsd.backgroundOpacity != null) {
			this.setAlpha(ccsd.backgroundOpacity.floatValue());
		}
		
		if(_ccsd.fontSize != null) {
			this.setTextSize(_ccsd.fontSize.intValue());
		}
	}
	
	/**
	 * Set this view as selected, using any styling provided by the css properties, 
	 * falling back to the given default for the background.
	 * @param defaultValue the default color to set background to
	 */
	public void setSelectedWithDefault(final int defaultValue) {
		// With no descriptor, or no primary color, the background falls back to defaultValue.
		// Highlighted color, opacity and face apply only when set.
		if(_ccsd != null) {
			if(_ccsd.primaryColor != null) {
				this.setBackgroundColor(_ccsd.primaryColor.intValue());
			}
			else {
				this.setBackgroundColor(defaultValue);
			}
			
			if(_ccsd.fontColorHighlighted != null) {
                this.setTextColor(_ccsd.fontColorHighlighted.intValue());
			}
            
            // Replaces the alpha from backgroundOpacity; deselecting restores it only if
            // backgroundOpacity is set.
            if(_ccsd.fontOpacityHighlighted != null) {
                this.setAlpha(_ccsd.fontOpacityHighlighted.floatValue());
            }
            
            // Relies on setCustomStyle having stored a FontUtils along with this descriptor.
            if(_ccsd.fontFaceHighlighted != null) {
                final Typeface tf = _fontUtils.getFontFace(_ccsd.fontFaceHighlighted);
                this.setTypeface(tf);
            }
		}
		else {
			this.setBackgroundColor(defaultValue);
		}
	}

	/**
	 * Set this view as deselected, using any styling provided by the css properties, 
	 * falling back to the given default for the background.
	 * @param defaultValue the default color to set background to
	 */
	public void setDeselectedWithDefault(final int defaultValue) {
		// Mirrors selection: background color or defaultValue, then regular color, opacity and
		// face. Null fields keep whatever selection set.
		if(_ccsd != null) {
			if(_ccsd.backgroundColor != null) {
				this.setBackgroundColor(_ccsd.backgroundColor.intValue());
			}
			else {
				this.setBackgroundColor(defaultValue);
			}
						
			
			if(_ccsd.fontColor != null) {
				this.setTextColor(_ccsd.fontColor.intValue());
			}
			
			if(_ccsd.backgroundOpacity != null) {
				this.setAlpha(_ccsd.backgroundOpacity.floatValue());
			}

            if(_ccsd.fontFace != null) {
                final Typeface tf = _fontUtils.getFontFace(_ccsd.fontFace);
                this.setTypeface(tf);
            }
		}
		else {
			this.setBackgroundColor(defaultValue);
		}
	}
}
