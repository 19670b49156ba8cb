/*
 * Copies the shared resources listed in a dynamic content's loaded manifest onto that content,
 * marks the shared-resource-objects part as done, and persists it. Because doWork returns at once
 * when that part is already marked, reruns do no work.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;

import java.util.ArrayList;

/**
 * This class sets the shared resources of the dynamic content from its manifest.
 */
public class SetSharedResourcesOperation extends Operation<OperationProgress> {

    private final DynamicContent _dynamicContent;

    public SetSharedResourcesOperation(DynamicContent dynamicContent) {
        super(true);
        _isCancelable = true;
        _dynamicContent = dynamicContent;
    }

    @Override
    public void doWork() throws Throwable {
        //this has already been completed. Nothing to do.
        if (_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
            return;
        }

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning set shared resource operation for content %s", _dynamicContent.getId());

        // The manifest map's values are copied into a new list; the manifest must already be
        // loaded, since getManifestJson is dereferenced directly.
        _dynamicContent.setSharedResources(_key, new ArrayList<>(_dynamicContent.getManifestJson().sharedResourcesMap.values()));
        // Marked only after the list is set, so if setting fails the part stays undone and a later
        // run repeats the work.
        _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
        _dynamicContent.persist();

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed set shared resource operation for content %s", _dynamicContent.getId());
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }
}
