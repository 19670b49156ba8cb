/*
 * Turns a manifest JSON response into a ManifestJsonDescriptor by pulling tokens from a Jackson
 * parser created by the injected JsonFactory. It walks the top-level object field by field and
 * reads the resources array under _links into Resource entries. Every other top-level field is
 * either ignored or logged and skipped. _jsonFactory must be injected before parse is called;
 * ManifestJsonReader calls parse and wraps its failures.
 */
package com.adobe.dps.viewer.articlemodel.parser;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.vo.ManifestJsonDescriptor;
import com.adobe.dps.viewer.model.vo.Resource;
import com.adobe.dps.viewer.utils.Version;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ManifestJsonParser {
	
	@Inject JsonFactory _jsonFactory;

	@Inject
	public ManifestJsonParser() {}
	
	public ManifestJsonDescriptor parse(InputStream responseBody) throws IOException {
		
		ManifestJsonDescriptor	descriptor	= new ManifestJsonDescriptor();		
		
		// The first nextToken steps onto the root's opening brace. Each loop turn then lands on a
		// field name, reads it, and advances to its value. The loop ends at the root's closing
		// brace or, if input runs out, when no token is left.
		JsonParser parser = _jsonFactory.createParser(responseBody);
		parser.nextToken();
		while (parser.nextToken() != JsonToken.END_OBJECT && parser.getCurrentToken() != null)
		{
			String fieldName = parser.getCurrentName();
			parser.nextToken();
			
			if ("version".equals(fieldName))
			{
				Version.fromString(parser.getText());
			}
			else if ("targetViewer".equals(fieldName))
			{
				Version.fromString(parser.getText());
			}
			else if ("dateModified".equals(fieldName))
			{
				// ignored
			}			
			else if ("_links".equals(fieldName))
			{
				while (parser.nextToken() != JsonToken.END_OBJECT)
				{
					fieldName = parser.getCurrentName();
					
					if ("resources".equals(fieldName))
					{
						parser.nextToken();
						
						// Each turn starts on one resource object. Fields absent from it leave
						// href, type and md5 null and size 0.
						while (parser.nextToken() != JsonToken.END_ARRAY)
						{
							String resHref = null;
							String resType = null;
							String resHash = null;
							int resSize = 0;
							
							while (parser.nextToken() != JsonToken.END_OBJECT)
							{
								fieldName = parser.getCurrentName();
								parser.nextToken();
								
								if ("href".equals(fieldName))
								{
									resHref = parser.getText();
								}
								else if ("type".equals(fieldName))
								{
									resType = parser.getText();
								}
								else if ("length".equals(fieldName))
								{
									// getIntValue throws if the length value is not a number,
									// which ends the whole parse.
									resSize = parser.getIntValue();
								}
								else if ("md5".equals(fieldName))
								{
									resHash = parser.getText();
								}
								else
								{
									parser.skipChildren();
								}
							}
							
							Resource resource = new Resource(resHref, resType, resSize, resHash);
							// A later resource with the same href replaces the earlier map entry.
							descriptor.resources.put(resHref, resource);
							
							// Symbolic-link resources are kept in two places: the resources map
							// and the sharedResources list.
							if ("application/vnd.adobe.symboliclink+json".equals(resource.type))
							{
								descriptor.sharedResources.add(resource);
							}
						}
					}
					else
					{
						parser.skipChildren();
					}
				}
			}
			else
			{
				// Unknown top-level fields are logged, and their whole value is skipped, including
				// any nested objects and arrays.
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement response field '%s'.", fieldName);
				parser.skipChildren();
			}
		}
		
		return descriptor;
	}
}
