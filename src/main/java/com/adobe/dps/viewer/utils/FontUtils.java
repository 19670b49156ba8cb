/*
 * Maps font family names to Typefaces loaded from app assets. getFontFace reads the font manifest
 * once, on first use, into a map from lowercased family name to asset path. It then loads that
 * asset through a static cache shared by every instance. A null family, an unknown family or a
 * manifest that could not be read gives the sans-serif default.
 */
package com.adobe.dps.viewer.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FontUtils {

    private static String FILE_NAME_KEY = "fileName";
    private static String FONTS_KEY = "fonts";
    private static String FONT_FOLDER = "fonts/";
    private static String FONT_MANIFEST_PATH = FONT_FOLDER + "font-manifest.json";

    private static Typeface DEFAULT_TYPEFACE = Typeface.SANS_SERIF;

    private boolean _initialized;
    private Map<String, String> _fontMapping;
    /**
     * Keyed by asset path; the cache is shared across instances and only holds typefaces that were
     * created successfully.
     */
    private static Hashtable<String, Typeface> _fontCache = new Hashtable<>();

    @Inject
    public FontUtils() {
        _initialized = false;
        _fontMapping = new HashMap<>();
    }

    public static Typeface getTypefaceFromCache(String assetName, Context context) {
        Typeface tf = _fontCache.get(assetName);

        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), assetName);
            } catch (Exception e) {
                // A failed load is not cached, so the next request for the same asset tries again.
                return null;
            }
            _fontCache.put(assetName, tf);
        }
        return tf;
    }

    public Typeface getFontFace(String fontFamily) {
        if (fontFamily == null) {
            return DEFAULT_TYPEFACE;
        }
        // The flag is set even when the manifest could not be read, so a failed read is not
        // retried and the map stays empty.
        if (!_initialized) {
            buildFontMap();
            _initialized = true;
        }

        // Lookup is case-insensitive because the keys are stored lowercased too, e.g. "Georgia"
        // and "GEORGIA" both find "georgia".
        String typefaceLocation = _fontMapping.get(fontFamily.toLowerCase());
        // Handle case that the font supplied by the metadata cannot be found
        if (typefaceLocation == null) {
            return DEFAULT_TYPEFACE;
        }
        return getTypefaceFromCache(typefaceLocation, MainApplication.getAppContext());
    }

    private void buildFontMap() {
        try {
            InputStream is = MainApplication.getAppContext().getAssets().open(FONT_MANIFEST_PATH);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(is);

            Iterator<Map.Entry<String, JsonNode>> fields = root.get(FONTS_KEY).fields();
            while(fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String fontFamily = field.getKey();
                JsonNode fontNode = field.getValue();
                // Each entry under "fonts" maps to an asset path inside the fonts folder, e.g.
                // fileName "x.ttf" becomes "fonts/x.ttf".
                String fontLocation =  FONT_FOLDER + fontNode.path(FILE_NAME_KEY).textValue();

                _fontMapping.put(fontFamily.toLowerCase(), fontLocation);
            }
        } catch (IOException e) {
            DpsLog.i(DpsLogCategory.SETTINGS, "Something went wrong when reading the fontManifest file: %s", e.getStackTrace());
        }
    }
}
