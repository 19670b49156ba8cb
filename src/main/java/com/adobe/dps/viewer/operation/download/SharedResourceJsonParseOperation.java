/*
 * Parses a shared resource's downloaded manifest.json into a ManifestJsonDescriptor and stores
 * that descriptor on the resource. doWork returns at once if a descriptor is already set.
 * Otherwise it builds the file path from the resource root, opens a stream through the factory and
 * hands the stream to the reader. The operation cannot be canceled or paused, and its thread
 * description is the resource id.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.articlemodel.parser.ManifestJsonReader;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.vo.ManifestJsonDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;

public class SharedResourceJsonParseOperation extends Operation<OperationProgress> {

    private final SharedResource _sharedResource;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;

    public SharedResourceJsonParseOperation(final SharedResource sharedResource, final FileUtils fileUtils,
                                            final StreamFactory streamFactory, final ManifestJsonReader manifestJsonReader) {
        super(true);
        _isCancelable = false;
        _isPausable = false;

        _sharedResource = sharedResource;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public String getThreadDescription() {
        return _sharedResource.getId();
    }

    @Override
    public void doWork() throws Throwable {
        // The manifest is already parsed, so the method skips the work and does not read the file
        // again.
        if (_sharedResource.getManifestJson() != null) {
            return;
        }

        String localFolder = _sharedResource.getRoot().getAbsolutePath();

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for shared resource %s at path %s",
                _sharedResource.getId(), localFolder);

        // Uses the same file name that the JSON download operation saves, for example root
        // /data/res/abc gives /data/res/abc/manifest.json.
        File manifestFile = _fileUtils.createFile(localFolder + File.separatorChar + "manifest.json");
        InputStream inputStream = _streamFactory.createFileInputStream(manifestFile);
        ManifestJsonDescriptor descriptor = _manifestJsonReader.readManifestJson(inputStream);
        // The setter takes this operation's _key and the operation itself together with the parsed
        // descriptor.
        _sharedResource.setManifestJson(_key, this, descriptor);
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for shared resource %s at path %s",
                _sharedResource.getId(), localFolder);
    }

}
