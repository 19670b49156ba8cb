/*
 * Styles a TextView from a ChromeStyleDescriptor by picking the highlighted, hyperlink or regular
 * color and font pair according to a text type. setTextType only records the type, and
 * setCustomStyle reads it when called, so the type must be set before the style is applied for the
 * right pair to be used.
 */
package com.adobe.dps.viewer.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.adobe.dps.viewer.utils.FontUtils;

/**
 * ChromeTextView.java
 * A TextView subclass that is ChromeLib customizable.
 * It has one parameter that describes its type. The type specifies
 * which of the color, font face, and so on attributes to use.
 */
public class ChromeTextView extends TextView implements ChromeView {
	/**
	 * Any value other than TYPE_HIGHLIGHT or TYPE_HYPERLINK, for example 0 or 7, falls into the
	 * regular branch of setCustomStyle.
	 */
	public static int TYPE_REGULAR = 1;
	public static int TYPE_HIGHLIGHT = 2;
	public static int TYPE_HYPERLINK = 3;
	
	private int _textType = TYPE_REGULAR;


	public ChromeTextView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	public ChromeTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public ChromeTextView(Context context) {
	    super(context);
	}
	
	@Override
	public void setCustomStyle(ChromeStyleDescriptor desc, FontUtils fontUtils){
		if(desc == null){
			return;
		}
		
		if(_textType == TYPE_HIGHLIGHT){
			if(desc.fontColorHighlighted != null){
				this.setTextColor(desc.fontColorHighlighted);
			}
			if(desc.fontFaceHighlighted != null){
				this.setTypeface(fontUtils.getFontFace(desc.fontFaceHighlighted));
			}
		} else if(_textType == TYPE_HYPERLINK){
			if(desc.hyperlinkFontColor != null){
				this.setTextColor(desc.hyperlinkFontColor);
			}
			if(desc.hyperlinkFontFace != null){
				this.setTypeface(fontUtils.getFontFace(desc.hyperlinkFontFace));
			}
		} else {		
			if(desc.fontColor != null){
				this.setTextColor(desc.fontColor);
			}
			if(desc.fontFace != null){
				this.setTypeface(fontUtils.getFontFace(desc.fontFace));
			}
		}
		// All three types share the font size, so it is applied after the branch whatever the
		// type.
		if(desc.fontSize != null){
			this.setTextSize(desc.fontSize);
		}
	}
	
	public void setTextType(int textType){
		_textType = textType;
	}	
}
