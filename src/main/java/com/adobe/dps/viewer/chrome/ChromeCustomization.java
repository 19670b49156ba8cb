/*
 * Holds the theme parsed from the bundled appTheme-manifest.json and answers styling queries from
 * it: style descriptors per view type, tinted drawables, HUD visibility, pinch zoom and drawer
 * visibility. initStyles reads the asset through the injected ChromeParser and hands the result to
 * initWithTheme. Until a theme is loaded, theme queries fall back to null, DEFAULT, true or false.
 * getStyleDescriptorFor maps a view type to a style key through the views entry "defaultStyles"
 * and fills unset fields from parent styles once; registerViews, registerGenericView and
 * getCustomDrawable apply its result. The injected fields must be set before initStyles or
 * registerViews run.
 */
package com.adobe.dps.viewer.chrome;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.FontUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ChromeCustomization
{
	// region Enums
	public enum HudVisibility
	{
		/**
		 * Each constant carries the exact manifest string it is matched against, and toString
		 * returns that string.
		 */
		ALWAYS_ON("always-on"),
		ALWAYS_OFF("always-off"),
		STATUS_BAR_ONLY("status-bar-only"),
		DEFAULT("default");

		public final String parseValue;

		HudVisibility(String parseValue)
		{
			this.parseValue = parseValue;
		}

		/**
		 * Case-sensitive exact match against parseValue. Null or any unknown string is logged and
		 * maps to DEFAULT, so parse never returns null.
		 */
		public static HudVisibility parse(String value)
		{
			for (HudVisibility v : HudVisibility.values())
				if (v.parseValue.equals(value))
					return v;

			DpsLog.d(DpsLogCategory.PARSING, "Found invalid HudVisibility value: %s", value);

			return DEFAULT;
		}

		@Override
		public String toString()
		{
			return parseValue;
		}
	}

	/**
	 * parseValue is the key looked up in a per-type pinchZoom map; for example, PDF reads the
	 * "pdf" entry.
	 */
	public enum PinchZoomArticleType
	{
		RASTER("raster"),
		PDF("pdf"),
		HTML("html"),
		UNKNOWN("unknown");

		public final String parseValue;

		PinchZoomArticleType(String parseValue)
		{
			this.parseValue = parseValue;
		}

		@Override
		public String toString()
		{
			return parseValue;
		}
	}
	// endregion

	// region Methods
	@Inject
	public ChromeCustomization()
	{
	}

	/**
	 * A missing asset, or one Jackson cannot parse, is only logged and leaves the previous theme
	 * (null at start) in place. A parsed theme replaces it and resets the HUD caches.
	 */
	public void initStyles()
	{
		try
		{
			initWithTheme(_chromeParser.parseThemeFile(MainApplication.getAppContext()
					.getAssets().open("appTheme-manifest.json")));
		}
		catch (IOException ex)
		{
			DpsLog.i(DpsLogCategory.CHROME_CUSTOMIZATION,
					"Could not read %s from disk, app will not be customized", "appTheme-manifest.json");
		}
	}

	/**
	 * Null until a theme is loaded; every theme query checks it first.
	 */
	private ChromeThemeDescriptor _currentThemeDescriptor = null;
	/**
	 * Lazily filled caches for getHudVisibility, one per device class; null means not yet
	 * computed.
	 */
	private HudVisibility _currentPhoneHudVisibility = null;
	private HudVisibility _currentTabletHudVisibility = null;

	/**
	 * The HUD caches were computed from the previous theme, so they are cleared here; otherwise
	 * getHudVisibility would keep returning the old values.
	 */
	void initWithTheme(ChromeThemeDescriptor themeDescriptor)
	{
		_currentThemeDescriptor = themeDescriptor;
		_currentPhoneHudVisibility = null;
		_currentTabletHudVisibility = null;
	}

	/**
	 * Returns the app-style descriptor, as stored and without resolution, for APP_STYLE itself,
	 * for a type with no mapped style, or for a mapped key that names no style. Returns null when
	 * there is no theme, no styles, no views or no defaultStyles entry.
	 */
	@Nullable
	public ChromeStyleDescriptor getStyleDescriptorFor(ChromeViewType chromeViewType)
	{
		if (_currentThemeDescriptor == null
				|| _currentThemeDescriptor.styles == null
				|| _currentThemeDescriptor.views == null)
		{
			return null;
		}

		final Map<String, String> defaultStyles = _currentThemeDescriptor
				.views.get("defaultStyles");

		if (defaultStyles == null)
			return null;

		final String styleKeyForTypeOrNull = defaultStyles.get(chromeViewType.toString());

		//if there is no style for this type, or the view is the app style page, just return the app style
		if (Strings.isNullOrEmpty(styleKeyForTypeOrNull)
				|| chromeViewType == ChromeViewType.APP_STYLE)
			return _currentThemeDescriptor.styles.get(defaultStyles.get(ChromeViewType.APP_STYLE.toString()));

		final ChromeStyleDescriptor descriptor = _currentThemeDescriptor.styles.get(styleKeyForTypeOrNull);

		if (descriptor == null)
			return _currentThemeDescriptor.styles.get(defaultStyles.get(ChromeViewType.APP_STYLE.toString()));

		// Resolution mutates the shared descriptor and runs once. Because resolveStyle only fills
		// null fields, the first parent applied wins. Example: SEARCH is mapped to s1, the
		// navigation bar to nav and the app style to app; nulls in s1 take nav's values, and only
		// those still null take app's.
		if (!descriptor.isResolved)
		{
			if (chromeViewType == ChromeViewType.SEARCH)
			{
				resolveStyle(_currentThemeDescriptor.styles.get(
						defaultStyles.get(ChromeViewType.NAVIGATION_BAR_STYLE.toString())), descriptor);
			}
			else if (chromeViewType == ChromeViewType.SIGN_IN)
			{
				resolveStyle(_currentThemeDescriptor.styles.get(
						defaultStyles.get(ChromeViewType.SETTINGS.toString())), descriptor);
			}

			resolveStyle(_currentThemeDescriptor.styles.get(
					defaultStyles.get(ChromeViewType.APP_STYLE.toString())), descriptor);

			// Set after resolving so that later calls return the cached descriptor without walking
			// the parents again.
			descriptor.isResolved = true;
		}

		return descriptor;
	}

	/**
	 * Does nothing when no descriptor is found; otherwise each view styles itself from the
	 * descriptor and the injected FontUtils.
	 */
	public void registerViews(ChromeViewType chromeViewType, ChromeView... views)
	{
		ChromeStyleDescriptor chromeStyleDescriptor = getStyleDescriptorFor(chromeViewType);

		if (chromeStyleDescriptor == null)
			return;

		for (int i = 0; i < views.length; i++)
			views[i].setCustomStyle(chromeStyleDescriptor, _fontUtils);
	}

	/**
	 * Plain views get only background color and background opacity, each only when set. The
	 * opacity goes to setAlpha, so it fades the whole view.
	 */
	public void registerGenericView(ChromeViewType chromeViewType, View... views)
	{
		ChromeStyleDescriptor descriptor = getStyleDescriptorFor(chromeViewType);

		if (descriptor == null)
			return;

		for (int index = 0; index < views.length; ++index)
		{
			View view = views[index];

			if (descriptor.backgroundColor != null)
				view.setBackgroundColor(descriptor.backgroundColor);

			if (descriptor.backgroundOpacity != null)
				view.setAlpha(descriptor.backgroundOpacity);
		}
	}

	/**
	 * affectMainColor chooses which pair tints the drawable: background color and opacity when
	 * true, primary color and opacity when false. Returns null when no descriptor resolves.
	 */
	@Nullable
	public Drawable getCustomDrawable(
			ChromeViewType chromeViewType,
			int resId,
			boolean affectMainColor)
	{
		ChromeStyleDescriptor chromeStyleDescriptor = getStyleDescriptorFor(chromeViewType);

		if (chromeStyleDescriptor == null)
			return null;

		Drawable res = ContextCompat.getDrawable(MainApplication.getAppContext(), resId);

		if (affectMainColor)
		{
			// mutate() gives this drawable its own state, so the SRC_IN tint does not spread to
			// other drawables loaded from the same resource.
			if (chromeStyleDescriptor.backgroundColor != null)
				res.mutate().setColorFilter(
						chromeStyleDescriptor.backgroundColor,
						PorterDuff.Mode.SRC_IN);

			// Scales the 0–1 opacity to the 0–255 alpha range with truncation; for example, 0.5
			// gives 127.
			if (chromeStyleDescriptor.backgroundOpacity != null)
				res.setAlpha((int) (255 * chromeStyleDescriptor.backgroundOpacity));
		}
		else
		{
			if (chromeStyleDescriptor.primaryColor != null)
				res.mutate().setColorFilter(
						chromeStyleDescriptor.primaryColor,
						PorterDuff.Mode.SRC_IN);

			if (chromeStyleDescriptor.primaryOpacity != null)
				res.setAlpha((int) (255 * chromeStyleDescriptor.primaryOpacity));
		}

		return res;
	}

	public FontUtils getFontUtils()
	{
		return _fontUtils;
	}

	/**
	 * Computed once per device class and cached until the next initWithTheme. A non-empty tablet
	 * or phone entry is used first, then the base entry. If both are missing, parse receives null
	 * and yields DEFAULT.
	 */
	public HudVisibility getHudVisibility() {
		if (_currentThemeDescriptor == null
				|| _currentThemeDescriptor.hudVisiblity == null) {
			return HudVisibility.DEFAULT;
		}

		String value = "";

		if (MainApplication.isTablet()) 
		{
			if (_currentTabletHudVisibility == null)
			{
				value = _currentThemeDescriptor.hudVisiblity.get("tablet");
				value = Strings.isNullOrEmpty(value)
						? _currentThemeDescriptor.hudVisiblity.get("base")
						: value;

				_currentTabletHudVisibility = HudVisibility.parse(value);
			}

			return _currentTabletHudVisibility;
		}
		else
		{
			if (_currentPhoneHudVisibility == null)
			{
				value = _currentThemeDescriptor.hudVisiblity.get("phone");
				value = Strings.isNullOrEmpty(value)
						? _currentThemeDescriptor.hudVisiblity.get("base")
						: value;

				_currentPhoneHudVisibility = HudVisibility.parse(value);
			}

			return _currentPhoneHudVisibility;
		}
	}

	/**
	 * Enabled unless the manifest turns it off. A string value applies to every type, and only
	 * "off" disables it. A map is read per article type, so {"pdf":"off"} disables PDF only and a
	 * type with no entry stays enabled. A null type, no theme or any other value type also enables
	 * it.
	 */
	public boolean shouldEnablePinchZoom(PinchZoomArticleType articleType)
	{
		if (_currentThemeDescriptor == null
			|| _currentThemeDescriptor.pinchZoom == null
			|| articleType == null)
		{
			return true;
		}
		else
		{
			final Object pinchZoomObj = _currentThemeDescriptor.pinchZoom;

			if (pinchZoomObj instanceof String) 
			{
				final boolean on = !pinchZoomObj.equals("off");
				return on;
			}
			else if (pinchZoomObj instanceof Map) 
			{
				Map<String, String> m = (Map) pinchZoomObj;
				final String mValue = m.get(articleType.parseValue);

				final boolean on = !Objects.equals(mValue, "off");
				return on;
			}
			else
			{
				return true;
			}
		}
	}

	/**
	 * Takes an inheritedStyleDescriptor and applies it's settings on the details descriptor
	 * @param inheritedStyleDescriptor
	 * @param detailsDescriptor
     */
	static void resolveStyle(@Nullable ChromeStyleDescriptor inheritedStyleDescriptor,
							 ChromeStyleDescriptor detailsDescriptor)
	{
		// A missing parent leaves the details descriptor unchanged, and fields the details
		// descriptor already has are never overwritten.
		if (inheritedStyleDescriptor == null)
			return;

		if (detailsDescriptor.backgroundColor == null)
			detailsDescriptor.backgroundColor = inheritedStyleDescriptor.backgroundColor;

		if (detailsDescriptor.primaryColor == null)
			detailsDescriptor.primaryColor = inheritedStyleDescriptor.primaryColor;

		if (detailsDescriptor.secondaryColor == null)
			detailsDescriptor.secondaryColor = inheritedStyleDescriptor.secondaryColor;

		if (detailsDescriptor.fontColor == null)
			detailsDescriptor.fontColor = inheritedStyleDescriptor.fontColor;

		if (detailsDescriptor.fontColorHighlighted == null)
			detailsDescriptor.fontColorHighlighted = inheritedStyleDescriptor.fontColorHighlighted;

		if (detailsDescriptor.hyperlinkFontColor == null)
			detailsDescriptor.hyperlinkFontColor = inheritedStyleDescriptor.hyperlinkFontColor;

		if (detailsDescriptor.fontFace == null)
			detailsDescriptor.fontFace = inheritedStyleDescriptor.fontFace;

		if (detailsDescriptor.fontFaceHighlighted == null)
			detailsDescriptor.fontFaceHighlighted = inheritedStyleDescriptor.fontFaceHighlighted;

		if (detailsDescriptor.hyperlinkFontFace == null)
			detailsDescriptor.hyperlinkFontFace = inheritedStyleDescriptor.hyperlinkFontFace;

		if (detailsDescriptor.selectionColor == null)
			detailsDescriptor.selectionColor = inheritedStyleDescriptor.selectionColor;

		if (detailsDescriptor.backgroundOpacity == null)
			detailsDescriptor.backgroundOpacity = inheritedStyleDescriptor.backgroundOpacity;

		if (detailsDescriptor.fontOpacityHighlighted == null)
			detailsDescriptor.fontOpacityHighlighted = inheritedStyleDescriptor.fontOpacityHighlighted;

		if (detailsDescriptor.hyperlinkFontOpacity == null)
			detailsDescriptor.hyperlinkFontOpacity = inheritedStyleDescriptor.hyperlinkFontOpacity;

		if (detailsDescriptor.primaryOpacity == null)
			detailsDescriptor.primaryOpacity = inheritedStyleDescriptor.primaryOpacity;

		if (detailsDescriptor.secondaryOpacity == null)
			detailsDescriptor.secondaryOpacity = inheritedStyleDescriptor.secondaryOpacity;

		if (detailsDescriptor.fontSize == null)
			detailsDescriptor.fontSize = inheritedStyleDescriptor.fontSize;
	}

	/**
	 * Set by the inject adapter after construction; null until then.
	 */
	@Inject
	FontUtils _fontUtils;
	@Inject
	ChromeParser _chromeParser;
	// endregion

	// region Menu
	public boolean shouldHideAuthenticationFromDrawer()
	{
		// True only for the exact, case-sensitive string "hidden"; with no theme or no value, the
		// entry stays shown.
		return _currentThemeDescriptor != null
				&& _currentThemeDescriptor.signInVisibility != null
				&& _currentThemeDescriptor.signInVisibility.equals("hidden");
	}

	public boolean shouldHideDrawer()
	{
		// Same rule as the sign-in check, applied to menuVisibility.
		return _currentThemeDescriptor != null
				&& _currentThemeDescriptor.menuVisibility != null
				&& _currentThemeDescriptor.menuVisibility.equals("hidden");
	}
	// endregion
}
