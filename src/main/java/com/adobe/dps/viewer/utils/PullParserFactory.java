/*
 * Supplies XmlPullParser instances from one lazily created, process-wide factory. buildParser
 * tries Android's Xml.newPullParser first and falls back to the factory's parser when that call
 * throws an AssertionError.
 */
package com.adobe.dps.viewer.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory
{

    private XmlPullParserFactory _factory = null;

    private static PullParserFactory _instance;

    private PullParserFactory()
    {
        try
        {
            _factory = XmlPullParserFactory.newInstance();
        }
        catch (XmlPullParserException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; a failure to create
     * the factory surfaces here as an unchecked RuntimeException.
     */
    public synchronized static PullParserFactory getInstance()
    {
        if (_instance == null)
        {
            _instance = new PullParserFactory();
        }

        return _instance;
    }

    public XmlPullParser buildParser()
    {
        XmlPullParser parser = null;
        try
        {
            try
            {
                parser = Xml.newPullParser();
            }
            catch (AssertionError assertionError)
            {
                // Xml.newPullParser may fail with an AssertionError; the parser stays null
                // and is built from the factory below instead.
            }

            if(parser == null)
            {
                // Each call returns a separate parser, so parsers need not be shared between
                // threads.
                parser = _factory.newPullParser();
            }
        }
        catch (XmlPullParserException e)
        {
            throw new RuntimeException(e);
        }

        return parser;
    }
}
