/*
 * Turns the theme manifest JSON into a ChromeThemeDescriptor using a Jackson tree. parseThemeFile
 * reads the whole stream, then builds the style map, the per-view style-key maps, and the menu,
 * sign-in, HUD and pinch-zoom settings. The helper parsers turn each missing or wrongly typed
 * field into null instead of failing. Only a read error or malformed JSON throws, as IOException.
 */
package com.adobe.dps.viewer.chrome;

import android.graphics.Color;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ChromeParser
{
	@Inject
	public ChromeParser()
	{
		_objectMapper = new ObjectMapper();
	}

	public ChromeThemeDescriptor parseThemeFile(InputStream chromeManifest)
			throws IOException
	{
		ChromeThemeDescriptor result = new ChromeThemeDescriptor();

		// Jackson's readTree throws an IOException subclass on malformed JSON, which initStyles
		// catches.
		JsonNode jsonNode = _objectMapper.readTree(chromeManifest);

		jsonNode.path("name").textValue();

		// path never returns null: an absent key gives a MissingNode, which the instanceof check
		// catches.
		JsonNode stylesNode = jsonNode.path("styles");

		if (stylesNode != null && !(stylesNode instanceof MissingNode))
		{
			result.styles = new HashMap<>();

			for (Iterator<Map.Entry<String, JsonNode>> it = stylesNode.fields();
				 it.hasNext();)
			{
				Map.Entry<String, JsonNode> style = it.next();
				ChromeStyleDescriptor chromeStyleDescriptor = parseChromeStyleDescriptor(style.getValue());

				if (chromeStyleDescriptor != null)
					result.styles.put(style.getKey(), chromeStyleDescriptor);
			}
		}

		JsonNode viewsNode = jsonNode.path("views");

		if (viewsNode != null && !(viewsNode instanceof MissingNode))
		{
			result.views = new HashMap<String, Map<String, String>>();

			for (Iterator<Map.Entry<String, JsonNode>> it = viewsNode.fields();
				 it.hasNext();)
			{
				Map.Entry<String, JsonNode> viewStyle = it.next();
				// Each views entry becomes a view-to-style map; defaultStyles is the entry
				// ChromeCustomization reads.
				result.views.put(viewStyle.getKey(),
						parseViewStyleArray(viewStyle.getValue()));
			}
		}

		// textValue is null for absent or non-text nodes, so a numeric or boolean setting reads as
		// unset.
		result.menuVisibility = jsonNode.path("menuVisibility").textValue();
		result.signInVisibility = jsonNode.path("signInVisibility").textValue();
		result.hudVisiblity = parseHudVisibility(jsonNode.path("hudVisibility"));
		result.pinchZoom = parsePinchZoom(jsonNode.path("pinchZoom"));

		return result;
	}

	/**
	 * Never returns null. Each absent or wrongly typed key leaves its field null, so resolveStyle
	 * can inherit it; font-opacity and selection-opacity are parsed but discarded.
	 */
	private ChromeStyleDescriptor parseChromeStyleDescriptor(JsonNode jsonNode)
	{
		ChromeStyleDescriptor result = new ChromeStyleDescriptor();

		result.backgroundColor = parseColor(jsonNode.path("background-color"));
		result.backgroundOpacity = parseFloat(jsonNode.path("background-opacity"));
		result.primaryColor = parseColor(jsonNode.path("primary-color"));
		result.primaryOpacity = parseFloat(jsonNode.path("primary-opacity"));
		result.secondaryColor = parseColor(jsonNode.path("secondary-color"));
		result.secondaryOpacity = parseFloat(jsonNode.path("secondary-opacity"));
		result.fontFace = jsonNode.path("font-face").textValue();
		result.fontColor = parseColor(jsonNode.path("font-color"));
		parseFloat(jsonNode.path("font-opacity"));//not used for now
		result.fontSize = parseInt(jsonNode.path("font-size"));
		result.fontColorHighlighted = parseColor(jsonNode.path("font-color-highlighted"));
		result.fontFaceHighlighted = jsonNode.path("font-face-highlighted").textValue();
		result.fontOpacityHighlighted = parseFloat(jsonNode.path("font-opacity-highlighted"));
		result.selectionColor = parseColor(jsonNode.path("selection-color"));
		parseFloat(jsonNode.path("selection-opacity"));//not used for now
		result.barStyle = parseInt(jsonNode.path("bar-style"));

		result.hyperlinkFontColor = parseColor(jsonNode.path("hyperlink-font-color"));
		result.hyperlinkFontFace = jsonNode.path("hyperlink-font-face").textValue();
		result.hyperlinkFontOpacity = parseFloat(jsonNode.path("hyperlink-font-opacity"));

		return result;
	}

	/**
	 * Example: [{"view":"search","style":"s1"}] gives {"search":"s1"}. Elements lacking either
	 * string are skipped, a repeated view keeps the last style, and a non-array node gives an
	 * empty map.
	 */
	private Map<String, String> parseViewStyleArray(JsonNode jsonNode)
	{
		Map<String, String> result = new HashMap<>();

		if (jsonNode.isArray())
		{
			for (int i = 0; i < jsonNode.size(); i++)
			{
				JsonNode viewStyleNode = jsonNode.get(i);

				String viewId = viewStyleNode.path("view").textValue();
				String styleId = viewStyleNode.path("style").textValue();

				if (viewId != null && styleId != null)
					result.put(viewId, styleId);
			}
		}

		return result;
	}

	/**
	 * Keeps only non-empty text fields and returns null when none remain, which includes an absent
	 * key, since a MissingNode has no fields. Example: {"phone":"always-on","tablet":""} gives
	 * {"phone":"always-on"}.
	 */
	private Map<String, String> parseHudVisibility(JsonNode jsonObject)
	{
		if (jsonObject != null)
		{
			Map<String, String> map = new HashMap<>();
			for (Iterator<Map.Entry<String, JsonNode>> it = jsonObject.fields();
				 it.hasNext();)
			{
				Map.Entry<String, JsonNode> hud = it.next();
				String value = hud.getValue().textValue();
				if (!Strings.isNullOrEmpty(value))
				{
					map.put(hud.getKey(), value);
				}
				else
				{
					DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "Invalid hud visibility value.");
				}
			}

			if (!map.isEmpty())
			{
				return map;
			}
		}
		return null;
	}

	/**
	 * A text node is returned as its String. Anything else becomes a map of its non-empty text
	 * fields, so an absent key gives an empty map rather than null, and ChromeCustomization then
	 * enables zoom for every type.
	 */
	private Object parsePinchZoom(JsonNode jsonNode)
	{
		if (jsonNode != null)
		{
			if (jsonNode.isTextual())
				return jsonNode.textValue();

			final Map<String, String> pinchZoomsOrNull = new HashMap<>();

			for (Iterator<Map.Entry<String, JsonNode>> it = jsonNode.fields();
				 it.hasNext();)
			{
				Map.Entry<String, JsonNode> pinchZoomField = it.next();
				String value = pinchZoomField.getValue().textValue();

				if (!Strings.isNullOrEmpty(value))
				{
					pinchZoomsOrNull.put(pinchZoomField.getKey(), value);
				}
				else
				{
					DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "Invalid pinch zoom value.");
				}
			}

			return pinchZoomsOrNull;
		}

		return null;
	}

	private Integer parseColor(JsonNode jsonNode)
	{
		String candidate = jsonNode.textValue();

		// Only #RRGGBB or #RGB strings are accepted; #RGB is expanded to #RRGGBB before
		// Color.parseColor. Any other string yields null.
		if (candidate != null && _colorPattern.matcher(candidate).matches())
		{
			// Example: "#1a2" expands to "#11aa22"; Color.parseColor then returns an opaque ARGB
			// int.
			if (candidate.length() == 4)
				candidate = "#" + candidate.charAt(1) + candidate.charAt(1)
						+ candidate.charAt(2) + candidate.charAt(2)
						+ candidate.charAt(3) + candidate.charAt(3);
			return Color.parseColor(candidate);
		}

		return null;
	}

	/**
	 * Only JSON numbers count: 0.5 gives 0.5f, while the string "0.5" gives null.
	 */
	private Float parseFloat(JsonNode jsonNode)
	{
		if (jsonNode == null || !jsonNode.isNumber())
			return null;

		return jsonNode.floatValue();
	}

	/**
	 * isInt is true only for integer nodes that fit an int, so 12 passes while 12.5, a quoted "12"
	 * or a long-sized value gives null.
	 */
	private Integer parseInt(JsonNode jsonNode)
	{
		if ((jsonNode == null) || !jsonNode.isInt())
			return null;

		return jsonNode.intValue();
	}

	private ObjectMapper _objectMapper;
	/**
	 * Anchored match of # plus exactly three or six hex digits in either case; alpha digits are
	 * not accepted.
	 */
	private final static Pattern _colorPattern =
			Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
}
