/*
 * Runs up to three steps for one dynamic content item, in array order: download the manifest XML,
 * parse it, then download and parse the pre-downloaded assets. Each item decides from the
 * content's current state whether its step is needed. It then asks the OperationFactory for the
 * operation and starts it. cancel, pause and resume add a verbose log line naming the content and
 * defer to OperationList.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.operation.FileListDownloadOperation;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationList;
import com.adobe.dps.viewer.operation.OperationProgress;

import java.io.IOException;

public class DynamicContentDownloadAndParseOperationList extends OperationList {
    private final DynamicContent _dynamicContent;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    private final CollectionElement _collectionElement;
    private final boolean _isPrefetch;
    /**
     * The runtime class name and id are read once in the constructor and used only in log
     * messages.
     */
    private final String _dynamicCardClass;
    private final String _dynamicContentId;
    private final OperationFactory _operationFactory;

    public DynamicContentDownloadAndParseOperationList(DynamicContent dynamicContent, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener progressListener, boolean isPrefetch, OperationFactory operationFactory) {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        // Uses the runtime subclass name, so an Article instance logs as "Article".
        _dynamicCardClass = dynamicContent.getClass().getSimpleName();
        _dynamicContentId = dynamicContent.getId();
        _progressListener = progressListener;
        _isPrefetch = isPrefetch;
        _operationFactory = operationFactory;
    }

    @Override
    protected OperationListItem[] getItems() {
        return new OperationListItem[] {
                new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // The manifest download is skipped once the MANIFEST_XML part is already
                        // downloaded.
                        return !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML);
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
                        Operation manifestDownloadOperation = _operationFactory.createManifestXmlDownload(_dynamicContent, _collectionElement.getCollection());
                        manifestDownloadOperation.start();
                        return manifestDownloadOperation;
                    }
                }, new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                      // Parse only when no manifest is loaded, and never for a legacy-folio
                      // article. Example: a legacy-folio Article with a null manifest returns
                      // false.
                      return _dynamicContent.getManifest() == null && !(_dynamicContent instanceof Article && ((Article)_dynamicContent).isLegacyFolioFormat());
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
                        Operation manifestParseOperation = _operationFactory.createManifestXmlParse(_dynamicContent);
                        manifestParseOperation.start();
                        return manifestParseOperation;
                    }
                }, new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // A prefetch stops after the manifest steps and never fetches assets here.
                        if (_isPrefetch) {
                            return false;
                        }

                        // Needed if the assets are missing or the content is unparsed, even when
                        // the other condition holds.
                        return !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS)
                                || !_dynamicContent.isParsed();
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
                        // Only this asset step receives the progress listener.
                        Operation dynamicContentDownloadAndParse = _operationFactory.createDynamicContentDownloadAndParse(_dynamicContent, _collectionElement.getCollection(), _progressListener);
                        dynamicContentDownloadAndParse.start();
                        return dynamicContentDownloadAndParse;
                    }
                }
        };
    }

    @Override
    public boolean cancel() {
        // Logs first, then returns the result of the base cancel unchanged; pause and resume
        // follow the same pattern.
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Pausing download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Resuming download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.resume();
    }

    @Override
    public String getThreadDescription() {
        // The content id is used as the description for this list's thread.
        return _dynamicContent.getId();
    }
}
