package com.adobe.dps.viewer.articlemodel.parser;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.vo.DynamicContentManifestDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class which allows client code to read in the contents of a dynamic content manifest XML file and parse it into
 * a manifest descriptor.
 * 
 */
@Singleton
public class DynamicContentManifestXmlReader
{
	/**
	 * Constructor
	 * <p>
	 */
	@Inject
	public DynamicContentManifestXmlReader()
	{
	}

	/**
	 * Parse an XML stream resource containing XML data from a dynamic content manifest file. The stream is always closed.
	 * 
	 * @param resourceXml
	 *            stream from which to read the XML data
	 * @return the parsed manifest descriptor
	 * @throws ArticleReaderException
	 *             if any sort of parse exception occurs, including I/O errors
	 */
	public DynamicContentManifestDescriptor readManifestXml(InputStream resourceXml) throws ArticleReaderException
	{
		try
		{
			return DynamicContentManifestXmlSaxParser.parseManifestToInternalModel(resourceXml);
		}
		catch (ArticleReaderException e)
		{
			DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read manifest!");
			// The exception is rethrown unwrapped so callers see it as-is. It was already logged
			// when it was constructed, so this logs it again.
			throw e;
		}
		catch (Exception e)
		{
			DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read manifest");
			// Every other failure, runtime exceptions included, is wrapped, so callers only need
			// to handle ArticleReaderException.
			throw new ArticleReaderException(e);
		}
		finally
		{
			/*
			 * Always close the stream, ignoring errors on close
			 */
			if (null != resourceXml)
			{
				// Close errors are swallowed so they cannot replace the parse result or the
				// exception already propagating.
				try
				{
					resourceXml.close();
				}
				catch (Exception e)
				{

				}
			}
		}
	}
}
