/*
 * Downloads each Article found in a collection's chunks and blocks until every requested download
 * is done. doWork blocks the download manager over all chunks, registers a purge blocker and
 * requests a download for each Article, and records each returned Operation in a map. It then
 * sizes a latch and a progress object to that map, attaches a removal handler to each operation,
 * lifts the blocker and waits on the latch. The handler counts the latch down once per finished
 * operation, advances progress, and records failures. Cancel, pause and resume forward to the
 * download manager.
 */
package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.dps.viewer.collectionview.pinning.PinUtils;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.download.CollectionDownloadManager;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.utils.ExceptionUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Operation that downloads every Article of a Collection for pinning and waits
 * until all of those downloads are done.
 */
public class PinCollectionArticlesOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;

    @Inject
    PurgeManager _purgeManager;
    @Inject
    PinUtils _pinUtils;
    @Inject
    ExceptionUtils _exceptionUtils;

    private final CollectionDownloadManager _downloadManager;
    /**
     * Removing an entry is what gates the latch countdown, so each operation can count down at
     * most once.
     */
    private final Map<Operation, Article> _pendingDownloadOperations = new ConcurrentHashMap<Operation, Article>();
    /**
     * Created in doWork before any handler is attached or called, so the handler never sees it as
     * null.
     */
    private volatile CountDownLatch _latch = null;
    private PinOperationProgress _pinProgress = null;

    /**
     * Also used as the lock around failure handling, so purgeAndDestroy runs at most once across
     * all failures.
     */
    private AtomicBoolean _aborted = new AtomicBoolean(false);

    private final Signal.Handler<Operation<OperationProgress>> _downloadOperationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            OperationState state = operation.getState();
            // Ignores operations that are not tracked, including ones already removed by an
            // earlier call.
            if (!_pendingDownloadOperations.containsKey(operation)) {
                return;
            }

            /**
             * Listen for changes in the state of operations belonging to this
             * Collection.
             */
            switch (state) {
                case FAILED:
                    Throwable throwable = operation.getThrowable();
                    // IOExceptions are converted first so that the recoverable check can match a
                    // DistributionException.
                    if (throwable instanceof IOException) {
                        throwable = _exceptionUtils.convertIOException((IOException) throwable);
                    }

                    // Holding the lock keeps the check-then-set of FAILED together, so two failing
                    // downloads can't both store their throwable.
                    synchronized (_aborted) {
                        if (throwable instanceof DistributionException
                                && _pinUtils.isRecoverableException((DistributionException) throwable)
                                && !_aborted.getAndSet(true)) {
                            _downloadManager.purgeAndDestroy();
                        }
                        if (getState() != OperationState.FAILED) {
                            setState(OperationState.FAILED, throwable);
                        }
                    }
                // FAILED has no break and falls through to this log line.
                case COMPLETED:
                case CANCELLED:
                case ACTIVE:
                case PAUSED:
                    Article downloadingArticle = _pendingDownloadOperations.get(operation);
                    DpsLog.v(DpsLogCategory.PINNING, "Status of pin Operation changed to %s for Article %s", state, downloadingArticle != null ? downloadingArticle.getId() : null);
            }
            // isDone() plus a successful remove ensures a single countdown, even though the
            // handler can run twice for one operation: once directly from doWork and once from the
            // signal.
            if (operation.isDone() && _pendingDownloadOperations.remove(operation) != null) {
                _latch.countDown();
                if (operation.getState() == OperationState.COMPLETED) {
                    // Failed and cancelled downloads also decrement the latch. With 10 downloads,
                    // 1 failed and 1 completed, the count is 8, so progress becomes 10 - 8 = 2.
                    _pinProgress.setCurrentProgress(_pinProgress.getMaxProgress() - _latch.getCount());
                    updateProgress(_pinProgress);
                }
            }
        }

    };

    public PinCollectionArticlesOperation(CollectionElement initialElement, FilteredCollection collection, SignalFactory signalFactory) {
        super(false);
        _isCancelable = true;
        _isPausable = true;
        _collection = collection;
        _collectionId = _collection.getId();

        // A scroll position manager in PINNING mode is built only when an initial element is
        // given; otherwise null is passed.
        CollectionScrollPositionManager taskProgressManager = initialElement != null
                ? new CollectionScrollPositionManager(initialElement, collection, CollectionScrollPositionManager.ScrollPositionManagerMode.PINNING, signalFactory, false)
                : null;

        _downloadManager = new CollectionDownloadManager(_collection, false, taskProgressManager, signalFactory);
    }

    @Override
    protected void doWork() throws Throwable {

        List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
        // The blocker is held until every download is requested and every handler attached, and is
        // removed just before waiting.
        _downloadManager.addDownloadBlocker(chunks, false);

        // For every requested element, enqueue the download.
        for (final ISignalingPagedChunk chunk : chunks) {
            List<CollectionElement> elements = chunk.getElementsClone();
            // Counts only viewable elements, starting at -1 so the first viewable one gets index
            // 0. Non-viewable elements reuse the last viewable index, or -1 before any viewable
            // element.
            int viewableIndex = -1;
            for (final CollectionElement element : elements) {
                // Checked once per element, and once more before the latch is built.
                checkForInterruption();
                if (element.isViewable()) {
                    viewableIndex++;
                }

                ContentElement contentElement = element.getContentElement();
                if (contentElement instanceof Article) {
                    Article article = (Article) contentElement;
                    // Register the Article for purge protection.
                    _purgeManager.registerPurgeBlocker(article, _collection, true);

                    // Request download of the Article.
                    Operation operation = _downloadManager.requestArticleDownload(_collection, element, article, viewableIndex, true);
                    // If the same Operation is returned twice, it keeps one entry and is counted
                    // once.
                    _pendingDownloadOperations.put(operation, article);
                }
            }

        }
        // Don't allow the thread to complete its task until all downloads have finished.
        checkForInterruption();
        // With no Articles, the count is 0 and the await returns at once.
        _latch = new CountDownLatch(_pendingDownloadOperations.size());
        _pinProgress = new PinOperationProgress(_pendingDownloadOperations.size());
        updateProgress(_pinProgress);
        // Listen for changes in state to all the active download processes.
        for (Operation o : _pendingDownloadOperations.keySet()) {
            o.getRemovedSignal().add(_downloadOperationRemovedHandler);
            // Check to see if the Operation is already done.
            _downloadOperationRemovedHandler.onDispatch(o);
        }
        // Unblock the download manager so it can resume downloading the collection
        _downloadManager.removeDownloadBlocker(chunks);

        // A failed download sets FAILED, but this still waits until every tracked download is
        // done.
        _latch.await();
    }

    @Override
    public boolean cancel() {
        if (super.cancel()) {
            // The purge runs only when the base cancel succeeds.
            _downloadManager.purgeAndDestroy();
            return true;
        }
        return false;
    }

    @Override
    public boolean pause() {
        if (super.pause()) {
            // The blocker is keyed on this operation; resume removes the same key.
            _downloadManager.addDownloadBlocker(this, false);
            return true;
        }
        return false;
    }

    @Override
    public boolean resume() {
        if (super.resume()) {
            _downloadManager.removeDownloadBlocker(this);
            return true;
        }
        return false;
    }

    @Override
    public String getThreadDescription() {
        // The collection id identifies the thread.
        return _collectionId;
    }

}
