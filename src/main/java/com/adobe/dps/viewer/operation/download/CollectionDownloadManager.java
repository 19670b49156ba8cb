/*
 * Queues and orders article downloads for one collection so that articles nearest the current
 * scroll focus download first. requestArticleDownload builds one operation per collection element,
 * records it as pending and schedules a task on a TaskScheduler. The scheduler uses this manager
 * as its TaskQueue: add files tasks in a tree keyed by viewable index, and poll takes the entry
 * closest to the focus index. A focus change or a new request posts a delayed reprioritization on
 * the UI thread. That pass cancels tasks marked for cancellation and pauses a running download
 * when a queued one is closer, and a paused operation puts a clone of its task back on the
 * schedule. While any download blocker is held, the scheduler stays paused.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.CollectionScrollPosition;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.TaskQueue;
import com.adobe.dps.viewer.utils.concurrent.TaskScheduler;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class CollectionDownloadManager extends AbstractEntityDownloadManager implements TaskQueue<ArticleDownloadFutureTask> {

    @Inject
    OperationFactory _operationFactory;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    BackgroundExecutor _executor;

    /**
     * Holds at most one task per element, from request until its operation completes, fails or is
     * cancelled; whether it is empty drives hasPendingDownloads.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _pendingArticleTasks = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
    /**
     * Filled by cancelDownloadRequest; the marked operations are cancelled only when the
     * reprioritize runnable next runs.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _operationTasksToCancel = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
    /**
     * Holds queued tasks that have not yet been polled, keyed by viewable index; a second task put
     * at the same index replaces the first in the tree.
     */
    private final TreeMap<Integer, ArticleDownloadFutureTask> _operationTree = new TreeMap<Integer, ArticleDownloadFutureTask>();
    /**
     * Volatile because the scroll handler writes it while scheduler and UI-thread code read it;
     * the constructor makes it non-null.
     */
    private volatile CollectionScrollPosition _scrollPosition = null;
    /**
     * Guarded by its own monitor rather than the instance lock; the scheduler stays paused while
     * this set is non-empty.
     */
    private final Set<Object> _downloadBlockers = new HashSet<Object>();
    
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
        new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> data) {
            if ("scrollPosition".equals(data.getPropertyName())) {
                CollectionScrollPosition oldPosition = (CollectionScrollPosition) data.getOldValue();
                _scrollPosition = (CollectionScrollPosition) data.getNewValue();
                // oldPosition is dereferenced without a check. Only a change of focus index
                // triggers reprioritization, so scrolling within the same focus costs nothing.
                if (oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex()) {
                    _threadUtils.postOnUiThread(_reprioritizeRunnable, 400L, true);
                }
            }
        }
    };
    
    /**
     * Purpose of this is to debounce a scroll event. We don't want to block the scrol handler with
     * re-priortizing download operations.
     */
    private final Runnable _reprioritizeRunnable = new Runnable() {

        /**
         * Cancels every operation marked for cancellation and removes it from the operation tree.
         *
         * If a waiting task has a higher priority than the running ones, clears the running tasks and
         * pauses their operations so the next download operation can be scheduled.
         */
        @Override
        public void run() {
        	// When immediate reprioritization is off, the whole pass is skipped, so tasks marked
        	// for cancellation stay marked.
        	if(!_allowImmediateReprioritization){
        		return;
        	}
            // Pausing first keeps the scheduler from polling while the tree is being changed
            // below.
            _downloadScheduler.pause();
            synchronized (CollectionDownloadManager.this) {
                for (ArticleDownloadFutureTask future : _operationTasksToCancel.values()) {
                    DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling article operation list task after dwell %s",
                        future.request.article);
                    future.request.operation.cancel();
                    // The tree is keyed by viewable index, so this removes whatever task currently
                    // sits at that index.
                    _operationTree.remove(Integer.valueOf(future.request.viewableIndex));
                }
                _operationTasksToCancel.clear();
            }

            Set<ArticleDownloadFutureTask> runningTasks = _downloadScheduler.getRunningTasks();
            Map.Entry<Integer, ArticleDownloadFutureTask> highestPriorityEntry = getHighestPriorityEntry();
            ArticleDownloadFutureTask nextTask = highestPriorityEntry == null ? null : highestPriorityEntry.getValue();

            if(nextTask == null || runningTasks.isEmpty()) {
                DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Not reprioritizing download operations. Nothing to reprioritize.");
            } else {
                // Example: with focus 5, a running task at index 8 (distance 3) and a queued task
                // at 6 (distance 1), the running task is cleared and paused. Its PAUSED handler
                // then cancels its future and schedules a clone, so the task goes back into the
                // queue.
                if(isTaskHigherPriority(nextTask, runningTasks)) {
                    DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Clearing download task queue so we can reprioritize. We will pause the currently running operation.");
                    _downloadScheduler.clearRunningTasks();
                    for (ArticleDownloadFutureTask future : runningTasks) {
                        future.request.operation.pause();
                    }
                } else {
                    DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Not reprioritizing download operations. Highest priority task did not change.");
                }
            }
            // The scheduler resumes only if no blocker is held; otherwise it waits for
            // removeDownloadBlocker to release the last one.
            synchronized (_downloadBlockers) {
                if(_downloadBlockers.isEmpty()) {
                    _downloadScheduler.resume();
                }
            }
        }
    };
    private final Collection _collection;
    private final boolean _allowImmediateReprioritization;
    // There can be only one!
    private final TaskScheduler<ArticleDownloadFutureTask> _downloadScheduler;
    private final CollectionScrollPositionManager _scrollPositionManager;

    public CollectionDownloadManager(
            Collection collection,
            boolean allowImmediateReprioritization,
            CollectionScrollPositionManager collectionScrollPositionManager,
            SignalFactory signalFactory) {
        super(signalFactory);
        // Field injection must happen before _executor is read to build the scheduler below.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _collection = collection;
        _allowImmediateReprioritization = allowImmediateReprioritization;
        _downloadScheduler = new TaskScheduler<ArticleDownloadFutureTask>(_executor, this, 1);
        _scrollPositionManager = collectionScrollPositionManager;
        // Without a scroll position manager, the position is built once from the leading chunk and
        // never changes, and updateDownloadPriority does nothing.
        if(_scrollPositionManager != null){
            _scrollPosition = _scrollPositionManager.getScrollPosition();
            _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        } else {
            ISignalingPagedChunk firstChunk = _collection.getChunks().getLeadingChunk();
            LinkedList<CollectionElement> viewableElements = firstChunk.getViewableElements();
            String focusArticleName = null;
            if(!viewableElements.isEmpty()){
                // If the leading chunk has no viewable elements, the focus article name stays
                // null.
                focusArticleName = viewableElements.getFirst().getContentElement().getName();
            }
            _scrollPosition = new CollectionScrollPosition(0, 0, 0, focusArticleName, firstChunk, viewableElements);
        }
    }

    @Override
    public void addDownloadBlocker(Object key, boolean cancelCurrentTasks) {
        synchronized (_downloadBlockers) {
            // Only the first blocker detaches the scroll handler and pauses the scheduler, so
            // scroll changes stop posting reprioritization while downloads are blocked.
            if(_downloadBlockers.isEmpty()) {
                if(_scrollPositionManager != null){
                    _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
                }
                _downloadScheduler.pause();
            }
            // The set ignores duplicates, so adding the same key twice counts once and a single
            // removal releases it.
            _downloadBlockers.add(key);
        }
        // Running operations are cancelled after the blocker lock is released; their CANCELLED
        // handlers then drop them from the pending map.
        if(cancelCurrentTasks) {
            Set<ArticleDownloadFutureTask> runningTasks = _downloadScheduler.getRunningTasks();
            _downloadScheduler.clearRunningTasks();
            for (ArticleDownloadFutureTask runningTask : runningTasks) {
                runningTask.request.operation.cancel();
            }
        }
    }

    @Override
    public void removeDownloadBlocker(Object key) {
        synchronized (_downloadBlockers) {
            _downloadBlockers.remove(key);
            // Only the removal that leaves the set empty re-attaches the scroll handler and
            // resumes the scheduler.
            if(_downloadBlockers.isEmpty()) {
                if(_scrollPositionManager != null){
                    _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
                }
                _downloadScheduler.resume();
            }
        }

    }

    @Override
    Entity getEntity() {
        return _collection;
    }

    synchronized private void updateHasPendingDownloads() {
        setHasPendingDownloads(!_pendingArticleTasks.isEmpty());
    }

    @Override
    synchronized public boolean add(ArticleDownloadFutureTask task) {
        ArticleDownloadRequest request = task.request;
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Adding download for article:%s", request.article.getId());
        // Any task already stored at this viewable index is dropped from the tree. The method
        // always reports success.
        _operationTree.put(request.viewableIndex, task);
         return true;
    }

    /**
     * Re-keys each queued task by its article's current viewable position in the scroll position
     * manager, which keeps the ordering valid after the arrangement of viewable elements changes.
     * If two tasks map to the same new index, the later one in ascending old-index order
     * overwrites the earlier in the tree.
     */
    public synchronized void updateDownloadPriority() {
        if(_scrollPositionManager == null){
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Not re-indexing download priorities. Scroll position manager is null.");
            return;
        }

        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Re-indexing download priorities");
        _downloadScheduler.pause();

        // The loop iterates over a copy, because re-inserting entries into the live tree while
        // iterating it would throw ConcurrentModificationException.
        TreeMap<Integer, ArticleDownloadFutureTask> originalOperationTree = (TreeMap<Integer, ArticleDownloadFutureTask>) _operationTree.clone();
        _operationTree.clear();

        String focusArticleName;
        CollectionScrollPosition scrollPosition = _scrollPositionManager.getScrollPosition();

        for(Map.Entry<Integer, ArticleDownloadFutureTask> taskEntry : originalOperationTree.entrySet()){
            ArticleDownloadFutureTask task = taskEntry.getValue();
            focusArticleName = task.request.article.getName();
            int newIndex = scrollPosition.getViewablePosition(focusArticleName);
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Updating download viewable index from %d to %d for article %s", task.request.viewableIndex, newIndex, focusArticleName);
            // The request's index is updated as well, so later removals by request.viewableIndex,
            // in the state handler and the reprioritizer, hit the new key.
            task.request.viewableIndex = newIndex;
            _operationTree.put(newIndex,  task);
        }

        synchronized (_downloadBlockers) {
            if(_downloadBlockers.isEmpty()) {
                _downloadScheduler.resume();
            }
        }
    }

    public void purgeAndDestroy() {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Purging article download queue.");
        // The manager itself is used as the blocker key, so the scheduler stays paused until that
        // same key is removed.
        addDownloadBlocker(this, true);
        synchronized (this) {
            _operationTree.clear();
            _operationTasksToCancel.clear();
            // Cancelling fires CANCELLED handlers that remove entries from this map; a
            // ConcurrentHashMap tolerates removal during this iteration.
            for (ArticleDownloadFutureTask task : _pendingArticleTasks.values()) {
                task.request.operation.cancel();
            }
        }
    }

    @Override
    synchronized public ArticleDownloadFutureTask poll() {
        Map.Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry();
        if (startEntry == null) {
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Start entry was null. No items remaining to download.");
            return null;
        }

        ArticleDownloadFutureTask returningTask = startEntry.getValue();
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Next task article:%s, type:%s, index:%d", returningTask.request.article.getId(), returningTask.request.type,
                startEntry.getKey());
        _operationTree.remove(startEntry.getKey());

        return returningTask;
    }

    /**
     * Returns true as soon as one running task is strictly farther from the focus, or equally far
     * but with a larger type ordinal. Example: with focus 10, a next task at 12 (distance 2) beats
     * a running task at 15 (distance 5). Two ARTICLE tasks both at distance 2 return false.
     */
    private boolean isTaskHigherPriority(ArticleDownloadFutureTask nextTask, Set<ArticleDownloadFutureTask> runningTasks) {
        int nextTaskDistance = getTaskDistance(nextTask);
        for (ArticleDownloadFutureTask runningTask : runningTasks) {
            int runningTaskDistance = getTaskDistance(runningTask);
            if(nextTaskDistance < runningTaskDistance) {
                return true;
            }
            if(nextTaskDistance == runningTaskDistance) {
                if(nextTask.request.type.ordinal() < runningTask.request.type.ordinal()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: focus index 4 and viewable index 1 give a distance of 3.
     */
    private int getTaskDistance(ArticleDownloadFutureTask task) {
        int focusIndex = _scrollPosition.getFocusIndex();
        return Math.abs(focusIndex - task.request.viewableIndex);
    }


    /**
     * Starts from the entry nearest the focus and its next lower neighbour in the tree, records
     * each side's distance, and returns the closer one. Example: with focus 5 and keys {3, 7}, the
     * start is 7 and the left neighbour is 3; both are at distance 2 and have the same type, so 7
     * is returned. With keys {4, 9}, the start is 4, which has no lower neighbour, so 4 is
     * returned.
     */
    synchronized private Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry() {
        int focusIndex = _scrollPosition.getFocusIndex();

        Map.Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry(_operationTree, focusIndex);
        if(startEntry == null) {
            return null;
        }

        int startIndex = startEntry.getKey();
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "getHighestPriorityEntry focusIndex:%d:, startIndex:%d", focusIndex, startIndex);
        Map.Entry<Integer, ArticleDownloadFutureTask> nearestLeft = null;
        Map.Entry<Integer, ArticleDownloadFutureTask> nearestRight = null;
        Map.Entry<Integer, ArticleDownloadFutureTask> right = startEntry;
        Map.Entry<Integer, ArticleDownloadFutureTask> left = _operationTree.lowerEntry(startIndex);

        // Starting at MAX_VALUE guarantees that the first examined entry on each side is recorded.
        int nearestRightDistance = Integer.MAX_VALUE;
        int nearestLeftDistance = Integer.MAX_VALUE;

        boolean doneSearchingRight = right == null;
        boolean doneSearchingLeft = left == null;

        // The ARTICLE case ends its side's search, so each side is examined at most once; any
        // other task type throws IllegalStateException.
        while (!doneSearchingRight || !doneSearchingLeft) {
            DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD,
                    "doneSearchingRight:%b, nearestRight:%s, right:%s, doneSearchingLeft:%b, nearestLeft:%s, left:%s",
                    doneSearchingRight, nearestRight, right, doneSearchingLeft, nearestLeft, left);
            if(!doneSearchingRight) {
                ArticleDownloadFutureTask.DownloadTaskType taskType = right.getValue().request.type;
                switch(taskType) {
                    case ARTICLE:
                        int articleDistance = Math.abs(right.getKey() - focusIndex);
                        if(articleDistance <= nearestRightDistance) {
                            nearestRightDistance = articleDistance;
                            nearestRight = right;
                        }
                        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Right type was an article download. articleDistance:%d", articleDistance);
                        doneSearchingRight = true;
                        break;
                    default:
                        throw new IllegalStateException("Unhandled task type: " + taskType);
                }
            }

            if(!doneSearchingLeft) {
                ArticleDownloadFutureTask.DownloadTaskType taskType = left.getValue().request.type;
                switch(taskType) {
                    case ARTICLE:
                        int articleDistance = Math.abs(left.getKey() - focusIndex);
                        if(articleDistance <= nearestLeftDistance) {
                            nearestLeftDistance = articleDistance;
                            nearestLeft = left;
                        }
                        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Left type was an article download. articleDistance:%d", articleDistance);
                        doneSearchingLeft = true;
                        break;
                    default:
                        throw new IllegalStateException("Unhandled task type: " + taskType);
                }
            }
        }

        if(nearestRight != null && nearestLeft != null) {
            if(nearestRightDistance == nearestLeftDistance) {
                // On equal distance, the smaller type ordinal wins, and the right side wins when
                // the ordinals are equal.
                return nearestRight.getValue().request.type.ordinal() > nearestLeft.getValue().request.type.ordinal() ? nearestLeft : nearestRight;
            } else {
                return nearestRightDistance < nearestLeftDistance ? nearestRight : nearestLeft;
            }
        } else if(nearestRight != null) {
            return nearestRight;
        } else if(nearestLeft != null) {
            return nearestLeft;
        } else {
            // When the start entry is an ARTICLE, right always records it, so this branch is not
            // reached for ARTICLE tasks.
            throw new IllegalStateException("If we have a starting entry, we should always have a task to return. Otherwise, the download operation tree should be empty.");
        }

    }

    /**
     * Returns the key nearest focusIndex from ceiling or floor, or null for an empty tree. When
     * focusIndex itself is a key, both lookups return that entry.
     */
    private Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry(TreeMap<Integer, ArticleDownloadFutureTask> tree, int focusIndex) {
        Map.Entry<Integer, ArticleDownloadFutureTask> higherEntry = tree.ceilingEntry(focusIndex);
        Map.Entry<Integer, ArticleDownloadFutureTask> lowerEntry = tree.floorEntry(focusIndex);

        if(higherEntry != null && lowerEntry != null) {
            int higherDistance = Math.abs(higherEntry.getKey() - focusIndex);
            int lowerDistance = Math.abs(lowerEntry.getKey() - focusIndex);
            // A positive difference means the lower entry is strictly closer; on a tie the higher
            // entry is chosen.
            return higherDistance - lowerDistance > 0 ? lowerEntry : higherEntry;
        } else if(higherEntry != null) {
            return higherEntry;
        } else if(lowerEntry != null) {
            return lowerEntry;
        }
        return null;
    }

    /**
     * @param dynamicCollection   True for content update and download first, false for download and parse first.
     */
    public Operation requestArticleDownload(final Collection collection,
            final CollectionElement collectionElement,
            final Article article,
            int viewableIndex,
            boolean dynamicCollection) {
        if(viewableIndex < 0) {
            throw new IllegalArgumentException("Viewable index was " + viewableIndex + " for article " + article.getName());
        }
        // This first check runs without the lock and returns the existing operation for a repeated
        // element. It is repeated under the lock below, because another thread may register the
        // element in between.
        Operation<OperationProgress> pendingOperation = getPendingOperation(collectionElement);
        if(pendingOperation != null) {
            return pendingOperation;
        }
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Requested download and parse for index: %d, article: %s", viewableIndex, article.getId());

        // The dynamicCollection flag picks between an update-and-download operation list and a
        // download-and-parse operation bucket.
        Operation operationList = dynamicCollection ?
                        _operationFactory.createDynamicContentUpdateAndDownloadOperationList(collection, collectionElement, article, false) :
                        _operationFactory.createDynamicContentDownloadAndParseOperationBucket(article, collectionElement, false);
        final ArticleDownloadRequest request = new ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType.ARTICLE, collectionElement, article, viewableIndex, operationList);
        final ArticleDownloadFutureTask task = ArticleDownloadFutureTask.create(request);
        Signal.Handler<Operation<OperationProgress>> stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
            @Override
            public void onDispatch(Operation<OperationProgress> data) {
                switch(data.getState()) {
                    case PAUSED:
                        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Download operation was paused for article: %s", article.getId());
                        // The paused future is cancelled and a clone is scheduled, so the same
                        // request, with its operation, re-enters the queue under its current
                        // viewable index.
                        task.cancel(true);
                        _downloadScheduler.schedule(task.clone());
                        break;
                    case COMPLETED:
                    case FAILED:
                    case CANCELLED:
                        synchronized (CollectionDownloadManager.this) {
                            // The two-argument remove succeeds only while this exact task is
                            // mapped, so a different task registered for the same element is left
                            // alone.
                            if(_pendingArticleTasks.remove(collectionElement, task)) {
                                _operationTree.remove(request.viewableIndex);
                                updateHasPendingDownloads();
                            }
                        }
                        break;
                }
            }

        };
        request.setStateChangedHandler(stateChangeHandler);
        operationList.getStateChangeSignal().add(stateChangeHandler);

        synchronized (CollectionDownloadManager.this) {
            // If another thread registered this element in the meantime, the new operation is
            // cancelled and the existing one returned. That cancel's handler fails the
            // two-argument remove, so the existing entry survives.
            pendingOperation = getPendingOperation(collectionElement);
            if(pendingOperation != null) {
                operationList.cancel();
                return pendingOperation;
            }
            _pendingArticleTasks.put(collectionElement, task);
            updateHasPendingDownloads();
        }
        // Scheduling happens outside the instance lock. The delayed reprioritization then lets a
        // request closer to the focus pre-empt a running download.
        _downloadScheduler.schedule(task);
        _threadUtils.postOnUiThread(_reprioritizeRunnable, 400L, true);
        return request.operation;
    }

    synchronized private Operation<OperationProgress> getPendingOperation(CollectionElement elementId) {
        if(_pendingArticleTasks.containsKey(elementId)) {
            return _pendingArticleTasks.get(elementId).request.operation;
        }
        return null;
    }

    /**
     * Only ARTICLE tasks that are still pending are marked here; the actual cancel waits for the
     * reprioritize runnable. Repeated calls overwrite the same entry.
     */
    synchronized public void cancelDownloadRequest(CollectionElement articleId) {
        ArticleDownloadFutureTask task = _pendingArticleTasks.get(articleId);
        if(task != null && task.request.type == ArticleDownloadFutureTask.DownloadTaskType.ARTICLE) {
            _operationTasksToCancel.put(articleId, _pendingArticleTasks.get(articleId));
        }
    }

}
