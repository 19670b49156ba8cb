/*
 * Reads a manifest JSON stream through the injected ManifestJsonParser. Any failure is logged and
 * rethrown as an ArticleReaderException, and the stream is closed afterwards.
 */
package com.adobe.dps.viewer.articlemodel.parser;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.vo.ManifestJsonDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ManifestJsonReader {

    @Inject
    ManifestJsonParser _manifestJsonParser;

    @Inject
    public ManifestJsonReader() {
        
    }
    
    /**
     * Catches every Exception, runtime ones included, so callers see only ArticleReaderException.
     * The finally block closes a non-null stream on both paths and ignores errors from close.
     */
    public ManifestJsonDescriptor readManifestJson(InputStream inputStream) throws ArticleReaderException {
        
    	try {
    		
    		return _manifestJsonParser.parse(inputStream);
    		
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article manifest json");
            throw new ArticleReaderException(e);
        } finally {
        	if (inputStream != null) {
        		try {
					inputStream.close();
				} catch (Exception e) {
					// ignore
				}
        	}
        }
    }
}
