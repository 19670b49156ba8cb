/*
 * Expands {{...}} tokens in a string with values from a ContentElement. A token is either a field
 * key, replaced by that content field, or a key with a function and option. Of the functions, only
 * date is handled, which formats the publish time with DateUtils. A bare publishedDate key is also
 * routed to date. A token that cannot be resolved is copied through unchanged.
 */
package com.adobe.dps.viewer.browseview.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.adobe.dps.viewer.model.ContentElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplacementTokenParser {

    /**
     * Group 1 is the key, up to the first | or }. The optional tail "|name|option" puts the name
     * in group 3 and the option in group 4. For "{{publishedDate|date|time}}" these are
     * publishedDate, date and time.
     */
    private static Pattern pattern = Pattern.compile("\\{\\{([^|}]*)(\\|([^|]+)\\|([^}]+))?\\}\\}");

    public static String parseTokenString(String str, ContentElement content, Context context) {
        if (str == null) {
            return "";
        }

        int cursor = 0;
        String result = "";

        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            result += str.substring(cursor, matcher.start());
            cursor = matcher.end();

            String key = matcher.group(1);
            String functionName = matcher.group(3);
            String functionOption = matcher.group(4);

            // A bare {{publishedDate}} has no function name, so it goes to date with a null
            // option, which gives the default format.
            if ((functionName != null && !functionName.isEmpty()) || key.equals("publishedDate")) {
                if (functionName == null || functionName.isEmpty()) {
                    functionName = "date";
                }
                String functionText = processFunction(content, functionName, functionOption, context);
                // processFunction returns null for any function other than date, so such a token
                // stays verbatim.
                result += functionText != null ? functionText : matcher.group();
            } else {
                String fieldText = getContentField(content, key);
                if (fieldText != null) {
                    result += fieldText;
                } else { // if the key doesn't exist, we don't consume the token
                    result += matcher.group();
                }
            }
        }

        // Appends the text after the last token, or the whole string if nothing matched.
        result += str.substring(cursor);
        return result;
    }


    /**
     * Names and options are compared case-insensitively, and getPublished must be non-null. A
     * missing option and an unknown option both give abbreviated month, day and year. natural-span
     * is relative to now, at minute resolution.
     */
    private static String processFunction(ContentElement content, String functionName, String functionOption, Context context) {
        if (functionName.toLowerCase().equals("date")) {
            long pubDate = content.getPublished().getTime();
            long now = System.currentTimeMillis();

            if (functionOption != null) {
                switch (functionOption.toLowerCase()) {
                    case "date-long": return DateUtils.formatDateTime(context, pubDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                    case "time": return DateUtils.formatDateTime(context, pubDate, DateUtils.FORMAT_SHOW_TIME);
                    case "mmmm": return DateUtils.formatDateTime(context, pubDate, DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
                    case "natural-span": return DateUtils.getRelativeTimeSpanString(pubDate, now, DateUtils.MINUTE_IN_MILLIS).toString();
                    case "default":
                    default: return DateUtils.formatDateTime(context, pubDate, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                }
            } else {
                return DateUtils.formatDateTime(context, pubDate, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            }
        }
        return null;
    }

    /**
     * Known keys with null values become "", which removes the token. An unknown key returns null,
     * so the caller keeps the token.
     */
    private static String getContentField(ContentElement content, String key) {
        switch (key) {
            case "title": return noNull(content.getTitle());
            case "shortTitle": return noNull(content.getShortTitle());
            case "abstract": return noNull(content.getAbstract());
            case "shortAbstract": return noNull(content.getShortAbstract());
            case "department": return noNull(content.getDepartment());
            case "category": return noNull(content.getCategory());
            case "publishedDate": return content.getPublished().toString();
            case "author": return noNull(content.getAuthor());
            case "_thumbnail": return noNull(content.getDynamicThumbnailHref().getDefaultHref());
            case "version": return noNull(content.getVersion());
            default: return null;
        }
    }

    private static String noNull(String str) {
        return str == null ? "" : str;
    }
}
