/*
 * Builds the XML body for a credentials sign-in request and reads the sign-in reply into a
 * DirectEntitlementResponse. createCredentialsPayload escapes both values and then formats them
 * into a fixed template. parseSignInResponse takes the HTTP code from an attribute of the result
 * tag and the token from the authToken tag, and skips any other child element.
 */
package com.adobe.dps.viewer.entitlement;

import com.adobe.dps.viewer.utils.BaseXmlParser;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses XML from the direct entitlement service.
 * 
 * @hide
 */
@Singleton
class DirectEntitlementParser extends BaseXmlParser
{
    @Inject
    DirectEntitlementParser()
    {
    }

    /**
     * Creates the request payload to sign in.
     * 
     * @param email The user name/email address.
     * @param password The password.
     * @return The XML payload.
     */
    public String createCredentialsPayload(String email, String password)
    {
        String result;

        // Content escaping turns characters such as < and & into entities, so a password
        // containing '<' cannot break the element structure.
        Escaper xmlEscaper = XmlEscapers.xmlContentEscaper();

        // Null values become empty elements, so neither null nor the text "null" reaches the
        // escaper or the template.
        if (email == null)
        {
            email = "";
        }

        if (password == null)
        {
            password = "";
        }

        result = "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>";

        // A null Locale tells String.format to apply no localization; the template uses only %s,
        // so the output is the same whatever the device locale.
        result = String.format((java.util.Locale) null, result, xmlEscaper.escape(email), xmlEscaper.escape(password));

        return result;
    }

    /**
     * Parses a response coming from the sign in api.
     * 
     * @param input The response stream.
     * @return The response.
     * @throws IOException On I/O.
     */
    public DirectEntitlementResponse parseSignInResponse(InputStream input) throws IOException
    {
        DirectEntitlementResponse result;
        XmlPullParser parser;

        result = new DirectEntitlementResponse();

        // A null stream yields a response with code -1 and a null token, the same defaults a reply
        // without those tags leaves.
        if (input == null)
        {
            return result;
        }

        try
        {
            parser = BaseXmlParser.createParser(input);

            // The loop stops at the first END_TAG event it reaches, and it ignores text and other
            // non-start events along the way.
            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }

                String tag = parser.getName();

                if (tag.equals("result"))
                {
                    // If the attribute is absent or not numeric, parseInt throws
                    // NumberFormatException, which leaves this method without being wrapped.
                    result.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));

                    parser.getAttributeValue(null, "errorCode");
                }
                else if (tag.equals("authToken"))
                {
                    result.token = BaseXmlParser.readXmlTextNoFail(parser);
                }
                else
                {
                    BaseXmlParser.skipTag(parser);
                }
            }

            return result;
        }
        catch (XmlPullParserException e)
        {
            // Pull parser errors are rethrown as IOException, so callers only have to handle the
            // one exception type this method declares.
            throw new IOException(e);
        }
    }
}
