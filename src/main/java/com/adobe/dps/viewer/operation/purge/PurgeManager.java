package com.adobe.dps.viewer.operation.purge;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.Purgeable;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.DynamicContentSharedResource;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.vo.ManifestJsonDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages purging of cached assets on disk. This class works with {@link PurgeComparable} internally to keep track of all Purgeable objects on disk
 * as well as their purge state. Each Purgeable object that is downloaded to disk will be added to an internal purge queue. Purge blockers can be
 * added or removed in order to allow/prevent a Purgeable object from being purged. A purge blocker is simply an object that registers interest in
 * the Purgeable object to remain on disk.
 *<p/>
 * Purge settings are read from the {@link SettingsService}. The maximum amount of disk space allowed to be consumed on disk can be
 * set by changing the value of <b>CachePurgeThreshold</b>. Similarly, if the purge operation is invoked the lowest limit of disk space consumed can
 * be set by changing the value of <b>CachePurgeAmount</b>. For example, if <b>CachePurgeThreshold</b> is set to 131072000 bytes(~125Mb) and <b>CachePurgeAmount</b> is
 * set to 16777216 bytes(16Mb), a purge check will be initiated when the disk space consumed by Purgeable objects on disk goes above 131072000 bytes. The
 * purge operation will then keep deleting Purgeable objects from disk until the total disk space consumed is at most 114294784 bytes (131072000bytes - 16777216bytes) or
 * until the purge queue is empty.
 *<p/>
 * The logic used to determine which Purgeable object is purged first takes into consideration the {@link PurgeComparable#_lastAccessedTime lastAccessedTime}
 * and also the presence of {@link PurgeComparable#_purgeBlockers purge blockers}. Thus, a Purgeable object that has <b>no</b> purge blockers and an <b>older</b>
 * lastAccessedTime value will be purged first. A Purgeable object that <b>does</b> have purge blockers will <b>never</b> be purged.
 */
@Singleton
public class PurgeManager{

    /**
     * Reads both size limits, rejects an inconsistent pair, then queues the startup task. Field
     * initializers, including _purgeRunnable and the directory fields, run before this body, so
     * the task can use them.
     */
    @Inject
    public PurgeManager (final SettingsService settingsService,
                         final BackgroundExecutor executor,
                         final OperationFactory operationFactory,
                         final FileUtils fileUtils,
                         final DatabaseUtils databaseUtils)
    {
        _settingsService = settingsService;
        _executor = executor;
        _operationFactory = operationFactory;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;

        final Long cachePurgeThresholdSetting = _settingsService.getLong("CachePurgeThreshold");
        final Long cachePurgeAmountSetting = _settingsService.getLong("CachePurgeAmount");

        // A missing setting falls back to the default. With both defaults the upper limit is
        // 786432000 bytes.
        _cachePurgeUpperThreshold = cachePurgeThresholdSetting == null ? DEFAULT_CACHE_PURGE_THRESHOLD_BYTES : cachePurgeThresholdSetting;
        // The lower limit is where a purge run stops. With defaults: 786432000 - 134217728 =
        // 652214272 bytes.
        _cachePurgeLowerThreshold = _cachePurgeUpperThreshold - (cachePurgeAmountSetting == null ? DEFAULT_CACHE_PURGE_AMOUNT_BYTES : cachePurgeAmountSetting);

        // A negative lower limit means the amount exceeds the threshold. For example, threshold
        // 100 and amount 150 gives -50, which is rejected. Equal values give 0, so a run continues
        // until nothing is counted or the queue is empty.
        if (_cachePurgeLowerThreshold < 0) {
            throw new IllegalStateException("CachePurgeAmount cannot be greater than CachePurgeThreshold");
        }

        // block purge operations until the startup task below has finished
        addPurgeOperationBlocker(this);

        // do a purge check on startup
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Resumed before the sizes are counted below, so files this purge removes are
                // never added to the total.
                final List<FilteredCollection> purgeInProgressColls = _databaseUtils.getPurgeInProgressCollections("lastAccessedTime", true);

                if (purgeInProgressColls != null) {

                    // More than one entry is only logged; every entry is still resumed.
                    if (purgeInProgressColls.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d collection with purge in progress. This should not happen.", purgeInProgressColls.size());
                    }

                    for (FilteredCollection collection : purgeInProgressColls) {

                        final Operation purgeOperation = _operationFactory.createPurgeOperation(collection);

                        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for collection %s", collection.getId());
                        // Runs synchronously on this background thread, so each resumed purge
                        // finishes before the next query.
                        purgeOperation.run();
                    }
                }

                final List<Article> purgeInProgressArticles = _databaseUtils.getPurgeInProgressArticles("lastAccessedTime", true);

                if (purgeInProgressArticles != null) {

                    if (purgeInProgressArticles.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d articles with purge in progress. This should not happen.", purgeInProgressArticles.size());
                    }

                    for (Article article : purgeInProgressArticles) {

                        final Operation purgeOperation = _operationFactory.createPurgeOperation(article);

                        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for article %s", article.getId());
                        purgeOperation.run();
                    }
                }

                final List<DynamicBanner> purgeInProgressDynamicBanners = _databaseUtils.getPurgeInProgressDynamicBanners("lastAccessedTime", true);

                if (purgeInProgressDynamicBanners != null) {

                    if (purgeInProgressDynamicBanners.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d dynamicBanners with purge in progress. This should not happen.", purgeInProgressDynamicBanners.size());
                    }

                    for (DynamicBanner dynamicBanner : purgeInProgressDynamicBanners) {

                        final Operation purgeOperation = _operationFactory.createPurgeOperation(dynamicBanner);

                        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for dynamicBanner %s", dynamicBanner.getId());
                        purgeOperation.run();
                    }
                }

                final List<SharedResource> purgeInProgressSharedResources = _databaseUtils.getPurgeInProgressSharedResources("lastAccessedTime", true);

                if (purgeInProgressSharedResources != null) {

                    if (purgeInProgressSharedResources.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d shared resources with purge in progress. This should not happen.", purgeInProgressSharedResources.size());
                    }

                    for (SharedResource sharedResource : purgeInProgressSharedResources) {

                        final Operation purgeOperation = _operationFactory.createPurgeOperation(sharedResource);

                        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for shared resource %s", sharedResource.getId());
                        purgeOperation.run();
                    }
                }

                // add the allowed purgeables from the database
                List<FilteredCollection> purgeableCollections = _databaseUtils.getPurgeableCollections("lastAccessedTime", true);

                if (purgeableCollections != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded collections at startup = %d", purgeableCollections.size());
                    for (FilteredCollection collection : purgeableCollections) {
                        // Each purgeable is unknown at this point, so this registers it, adds its
                        // disk size and enqueues it. The purge check it triggers does nothing
                        // while this manager is still a purge operation blocker.
                        updatePurgeableSize(collection);
                    }
                }

                List<Article> purgeableArticles = _databaseUtils.getPurgeableArticles("lastAccessedTime", true);

                if (purgeableArticles != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded articles at startup = %d", purgeableArticles.size());
                    for (Article article : purgeableArticles) {
                        updatePurgeableSize(article);
                    }
                }

                List<DynamicBanner> purgeableDynamicBanners = _databaseUtils.getPurgeableDynamicBanners("lastAccessedTime", true);

                if (purgeableDynamicBanners != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded dynamicBanners at startup = %d", purgeableDynamicBanners.size());
                    for (DynamicBanner dynamicBanner : purgeableDynamicBanners) {
                        updatePurgeableSize(dynamicBanner);
                    }
                }

                List<SharedResource> purgeableSharedResources = _databaseUtils.getPurgeableSharedResources("lastAccessedTime", true);

                if (purgeableSharedResources != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded shared resources at startup = %d", purgeableSharedResources.size());
                    for (SharedResource sharedResource : purgeableSharedResources) {
                        updatePurgeableSize(sharedResource);
                    }
                }

                // at startup create purge blockers for all pinned collections
                List<FilteredCollection> purgedFilteredCollections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);

                DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) with non empty pin flags.", purgedFilteredCollections.size());

                for (FilteredCollection collection : purgedFilteredCollections) {

                    // Re-checked per collection; only collections with some pin flag get pinning
                    // blockers.
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {

                        // The collection pins itself with itself as the blocker. Unpinning must
                        // unregister with the same collection object and isPinnedBlocker true.
                        registerPurgeBlocker(collection, collection, true);
                        DpsLog.d(DpsLogCategory.PINNING, "Re-registering purge blockers for pinned collection %s", collection.getId());

                        for (ISignalingPagedChunk chunk : collection.getChunks().getChunks()) {

                            for (CollectionElement element : chunk.getElementsClone()) {
                                final ContentElement contentElement = element.getContentElement();

                                // Only DynamicContent elements are pinned. Pinning them also pins
                                // their shared resources through
                                // updateSharedResourcePurgeBlockers.
                                if (contentElement instanceof DynamicContent) {
                                    DynamicContent dynamicContent = (DynamicContent)contentElement;
                                    registerPurgeBlocker(dynamicContent, collection, true);
                                }

                            }
                        }
                    }
                }

                // Released only after re-pinning, so a purge cannot start on content that is about
                // to be pinned again. This call also performs the startup purge check.
                removePurgeOperationBlocker(PurgeManager.this);
            }
        });
    }

    /**
     * Add a blocker to prevent purge operations from occurring.
     *
     * Callers must call {@link #removePurgeOperationBlocker(Object)} after they have completed any operations that might reasonably be affected
     * by a purge operation.
     *
     * @param blocker Object to register as a purge blocker.
     */
    public void addPurgeOperationBlocker(Object blocker){
        // Blockers live in a set: adding the same object twice counts once, and one remove call
        // releases it.
        synchronized (_purgePreventers) {
            _purgePreventers.add(blocker);

            DpsLog.d(DpsLogCategory.FILE_PURGE, "Added a purge Operation blocker. Purge Operations should not be created until all blockers are removed. Blocker: %s, New blocker count: %d", blocker.getClass().getSimpleName(), _purgePreventers.size());
        }
    }

    /**
     * Remove the recently added blocker and potentially allow purge operations to occur.
     * @param blocker Object to remove as a purge blocker.
     */
    public void removePurgeOperationBlocker(Object blocker){
        synchronized (_purgePreventers) {
            // Removing an object that was never added changes nothing, but the check below still
            // runs.
            _purgePreventers.remove(blocker);

            DpsLog.d(DpsLogCategory.FILE_PURGE, "Removed a purge Operation blocker. Purge Operations should not be created until all blockers are removed. Blocker: %s, New blocker count: %d", blocker.getClass().getSimpleName(), _purgePreventers.size());

            // This is how a purge deferred by blockers gets started. Once the set is empty, the
            // usual size and disk-full conditions decide.
            initiatePurgeCheckIfNeeded();
        }
    }

    /**
     * This should be called when a disk space failure occurs. The invocation of this method will initiate an immediate purge operation
     * (if allowed) rather than waiting for the normal {@link #_cachePurgeUpperThreshold cache size threshold} to occur.
     */
    public synchronized void onDiskFullFailure() {
        // The flag makes the next purge run ignore both size limits and continue until the queue
        // is empty. It stays set until a run completes, so a run that returns early because of
        // preventers does not lose it.
        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge manager has been notified that the disk is full.");
        _receivedDiskFullFailure.set(true);
        initiatePurgeCheckIfNeeded();
    }

    /**
     * Schedules at most one purge run at a time. Lock order is the manager's monitor first, then
     * _purgePreventers. Code holding _purgePreventers must not take the manager's monitor.
     */
    private void initiatePurgeCheckIfNeeded() {
        synchronized (_purgePreventers) {
            if (_purgePreventers.isEmpty()) {
                // The total must be strictly above the upper limit. At exactly 786432000 bytes
                // with defaults, no purge starts.
                if (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get()) {
                    // _purgeNeeded stays true until the scheduled run clears it, so repeated calls
                    // in between queue nothing more.
                    if (!_purgeNeeded.getAndSet(true)) {
                        _executor.execute(_purgeRunnable);
                    }
                }
            }
        }
    }

    /**
     *
     * Execute this method to signal that the specified Purgeable object cannot be deleted from disk. If the specified object is currently
     * in the purge queue, it will be removed until no purge blockers remain. A blocker is any managed object that registers interest in
     * the Purgeable object remaining on disk. It is only important that there is at least one purge blocker associated with a Purgeable
     * object in order for the object to <b>not</b> be a candidate for purging.
     *
     * @param purgeable Purgeable object to block purging of.
     * @param blocker Object that is registering as a purge blocker.
     * @param isPinnedBlocker True if the purge blocker is a pinning blocker.
     */
    public synchronized void registerPurgeBlocker(Purgeable purgeable, Object blocker, boolean isPinnedBlocker) {
        // A purgeable seen for the first time is registered and counted but not enqueued. It
        // enters the queue only when its last blocker is removed.
        PurgeComparable purgeComparable = _purgeablesOnDisk.get(purgeable);
        if (purgeComparable == null) {
            purgeComparable = createPurgeComparable(purgeable);
        } else {
            // Blocked entries are taken out of the queue rather than left in it, because the queue
            // does not reorder an entry whose blockers change.
            _purgeQueue.remove(purgeComparable);
        }

        purgeComparable.addPurgeBlocker(blocker, isPinnedBlocker);

        DpsLog.v(DpsLogCategory.FILE_PURGE, "Registered purge blocker. blockers: %d, pin blockers: %d, isPinnedBlocker: %b, %s: %s, blocker: %s",
                                                                purgeComparable.getPurgeBlockerByNonPinningCount(),
                                                                purgeComparable.getPurgeBlockerByPinningCount(),
                                                                isPinnedBlocker,
                                                                purgeable.getClass().getSimpleName(),
                                                                purgeable.getId(),
                                                                blocker.getClass().getSimpleName());

        // If the purge runnable is deleting this object right now, it is stopped. The runnable
        // does not put a cancelled entry back into the queue.
        if ((_purgeOperation != null) && (_purgeOperation.getPurgeable() == purgeable)) {
            // purgeable object is currently being purged. cancel the operation.
            _purgeOperation.cancel();
        }

        // Pinning a DynamicContent also pins its shared resources, with the content as their
        // blocker.
        if (purgeable instanceof DynamicContent && isPinnedBlocker) {
            DynamicContent dynamicContent = (DynamicContent)purgeable;
            updateSharedResourcePurgeBlockers(dynamicContent, purgeComparable);
        }

        // Only the first pinning blocker changes the counted size: updateSize now sees a pin and
        // reports 0 bytes. For example, a 5000000-byte purgeable yields a delta of -5000000. This
        // must run after addPurgeBlocker.
        if (isPinnedBlocker && purgeComparable.getPurgeBlockerByPinningCount() == 1) {
            // update purgeable size because the first pinning blocker has been added, so its files no longer count towards the consumed bytes
            updatePurgeableSize(purgeable);
        }
    }

    /**
     *
     * Execute this method to signal that the specified Purgeable object can potentially be deleted from disk. If no purge blockers remain after this
     * method has been executed, the specified Purgeable object will be re-added into the internal purge queue.
     *
     * @param purgeable Purgeable object to allow to be deleted.
     * @param blocker Blocker that is no longer interested in the specified Purgeable object remaining on disk.
     * @param isPinnedBlocker True if the blocker to remove is a pinning blocker.
     * @param updateAccessedTime True if the lastAccessTime value of the purgeable should be updated.
     */
    public synchronized void unregisterPurgeBlocker(Purgeable purgeable, Object blocker, boolean isPinnedBlocker, boolean updateAccessedTime) {
        // An unknown purgeable is only logged; nothing changes.
        if (_purgeablesOnDisk.get(purgeable) == null) {
            DpsLog.w(DpsLogCategory.FILE_PURGE, "Could not unregister purge blocker %s. No purge blockers previously registered for purgeable %s", blocker, purgeable.getId());
            return;
        }

        PurgeComparable purgeComparable = _purgeablesOnDisk.get(purgeable);

        // isPinnedBlocker must match the value used at registration. Otherwise the blocker is
        // looked up in the other set, and nothing is removed.
        if ((purgeComparable != null) && purgeComparable.removePurgeBlocker(blocker, isPinnedBlocker)) {
            DpsLog.v(DpsLogCategory.FILE_PURGE, "Unregistered purge blocker. blockers: %d, pin blockers: %d, isPinnedBlocker: %b, %s: %s, blocker: %s",
                                                                    purgeComparable.getPurgeBlockerByNonPinningCount(),
                                                                    purgeComparable.getPurgeBlockerByPinningCount(),
                                                                    isPinnedBlocker,
                                                                    purgeable.getClass().getSimpleName(),
                                                                    purgeable.getId(),
                                                                    blocker.getClass().getSimpleName());

            // Re-evaluates the shared resources; they are released only if no pinning blocker
            // remains on the content.
            if (purgeable instanceof DynamicContent && isPinnedBlocker) {
                DynamicContent dynamicContent = (DynamicContent)purgeable;
                updateSharedResourcePurgeBlockers(dynamicContent, purgeComparable);
            }

            // If this blocker is not a pinning blocker and the purgeable is no longer blocked
            // we should update the last accessed time.
            if (updateAccessedTime && !isPinnedBlocker && !purgeComparable.isPurgeBlockedByNonPinning()) {
                purgeComparable.updateLastAccessedTime();
            }

            // An entry still held by any kind of blocker stays out of the queue.
            if (!purgeComparable.isPurgeBlocked()) {
                DpsLog.v(DpsLogCategory.FILE_PURGE, "No purge blockers remain. Adding Purgeable back into purge queue %s", purgeable.getId());
                _purgeQueue.add(purgeComparable);
                // After the last pin is released, updatePurgeableSize counts the files again and
                // runs the purge check itself. Otherwise the check is run directly.
                if (isPinnedBlocker) {
                    // update purgeable size because the last pinning blocker has been removed
                    // thus, its files count towards the consumed bytes again
                    updatePurgeableSize(purgeable);
                }else {
                    initiatePurgeCheckIfNeeded();
                }

            } else if (isPinnedBlocker && !purgeComparable.isPurgeBlockedByPinning()) {
                // the last pinning blocker has been removed, so its files count towards the consumed bytes again
                updatePurgeableSize(purgeable);
            }
        } else {
            DpsLog.w(DpsLogCategory.FILE_PURGE, "Could not unregister purge blocker %s. This purge blocker was not previously registered for purgeable %s", blocker, purgeable.getId());
        }
    }

    /**
     * Updates and registers the shared resources of a DynamicContent.
     *
     * @param dynamicContent DynamicContent object.
     */
    public synchronized void updateSharedResourcePurgeBlockers(DynamicContent dynamicContent) {
        // Null is rejected before any state changes.
        if (dynamicContent == null) throw new IllegalArgumentException("DynamicContent must not be null");
        final PurgeComparable purgeComparable;
        PurgeComparable tmp = _purgeablesOnDisk.get(dynamicContent);
        // An unknown content is registered and its size counted, but it is not enqueued.
        if (tmp == null) {
            tmp = createPurgeComparable(dynamicContent);
        }
        purgeComparable = tmp;


        updateSharedResourcePurgeBlockers(dynamicContent, purgeComparable);
    }

    /**
     * Updates the pinning purge blockers of the shared resources of a DynamicContent.
     *
     * While the DynamicContent is pinned, each of its current shared resources is pinned by the DynamicContent and watched for version
     * changes. Shared resources that are no longer pinned or no longer on the DynamicContent get their pinning blocker removed.
     *
     * @param dynamicContent DynamicContent object.
     * @param purgeComparable PurgeComparable object for the specified dynamicContent.
     */
    private synchronized void updateSharedResourcePurgeBlockers(DynamicContent dynamicContent, PurgeComparable purgeComparable) {
        Collection sharedResourceLinks;

        // The downloaded shared resource objects are preferred; otherwise the manifest's map is
        // used.
        if (dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
            sharedResourceLinks = dynamicContent.getSharedResources();
        } else {
            // fall back to the shared resources map of the manifest, if available
            ManifestJsonDescriptor manifestJson = dynamicContent.getManifestJson();
            if (manifestJson == null) {
                sharedResourceLinks = null;
            } else {
                sharedResourceLinks = manifestJson.sharedResourcesMap.values();
            }
        }

        // With neither source available nothing changes, and resources pinned earlier stay pinned.
        if (sharedResourceLinks != null) {
            // This is the list stored by the previous call. Entries released in the loop are
            // removed from it, so the cleanup pass below does not unregister them a second time.
            List<SharedResource> prevPinnedSharedResources = _pinnedSharedResources.get(dynamicContent) != null ? _pinnedSharedResources.get(dynamicContent) : new ArrayList<SharedResource>();
            final List<SharedResource> curPinnedSharedResources = new ArrayList<SharedResource>();

            for (DynamicContentSharedResource dynamicContentSharedResource : (Collection<DynamicContentSharedResource>) sharedResourceLinks) {
                final UnversionedReference<SharedResource> sharedResourceLink = dynamicContentSharedResource.getSharedResource();
                // getCurrent resolves the version the link refers to at this moment.
                final SharedResource sharedResource = sharedResourceLink.getCurrent();
                final PurgeComparable sharedResourcePurgeComparable = _purgeablesOnDisk.get(sharedResource);

                // The content's pin state picks the branch for every link. Pinned content pins
                // each current resource; unpinned content releases only the resources it pinned
                // itself.
                if (purgeComparable.isPurgeBlockedByPinning()) {
                    registerPurgeBlocker(sharedResource, dynamicContent, true);
                    curPinnedSharedResources.add(sharedResource);

                    Map<UnversionedReference<SharedResource>, Signal.Handler> linkHandlers = _sharedResourceLinkHandlers.get(dynamicContent);
                    if (linkHandlers == null) {
                        linkHandlers = new HashMap<UnversionedReference<SharedResource>, Signal.Handler>();
                        _sharedResourceLinkHandlers.put(dynamicContent, linkHandlers);
                    }
                    final Signal.Handler existingHandler = linkHandlers.get(sharedResourceLink);
                    if (existingHandler != null && _sharedResourceUpdateHandlers.contains(existingHandler)) {
                        // this link is already watched for this dynamicContent
                        continue;
                    }

                    // Listens for a new current version on the link. While the content is still
                    // pinned, it reruns this update. Once the content is unpinned, it detaches
                    // itself on the first version change.
                    final Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>> handler = new Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>() {
                        @Override
                        public void onDispatch(List<PropertyChange<UnversionedReference<SharedResource>>> changes) {
                            for (PropertyChange<UnversionedReference<SharedResource>> change : changes) {
                                // Takes the manager's monitor because the rerun touches the same
                                // maps as the synchronized methods.
                                synchronized (PurgeManager.this) {
                                    if ("currentVersion".equals(change.getPropertyName())) {
                                        if (purgeComparable.isPurgeBlockedByPinning()) {

                                            DpsLog.d(DpsLogCategory.FILE_PURGE, "Shared resource version changed on \"%s\". Updating shared resources for dynamicContent \"%s\"", sharedResourceLink.getEntityId(), dynamicContent.getId());
                                            updateSharedResourcePurgeBlockers(dynamicContent);
                                        }  else {
                                            DpsLog.d(DpsLogCategory.FILE_PURGE, "Shared resource version changed. However, dynamicContent \"%s\" is no longer pinned. We will stop watching for version changes on shared resource \"%s\".", dynamicContent.getId(), sharedResourceLink.getEntityId());
                                            sharedResourceLink.getChangedSignal().remove(this);
                                            _sharedResourceUpdateHandlers.remove(this);
                                        }
                                    }
                                }
                            }
                        }
                    };

                    // The set holds a reference to every attached handler. A handler removes
                    // itself from both the set and the signal when it detaches.
                    _sharedResourceUpdateHandlers.add(handler);
                    linkHandlers.put(sharedResourceLink, handler);

                    sharedResourceLink.getChangedSignal().add(handler);
                } else if (sharedResourcePurgeComparable != null && sharedResourcePurgeComparable.isPurgeBlockedByPinning(dynamicContent)) {
                    // remove the previously pinned shared resource
                    unregisterPurgeBlocker(sharedResource, dynamicContent, true, false);
                    prevPinnedSharedResources.remove(sharedResource);
                }
            }

            // unregister any shared resources that are no longer on the dynamicContent
            for (SharedResource sharedResource : prevPinnedSharedResources) {
                // Anything pinned last time but not re-pinned in this pass, such as a replaced
                // version, loses this content's pinning blocker.
                if (!curPinnedSharedResources.contains(sharedResource)) {
                    unregisterPurgeBlocker(sharedResource, dynamicContent, true, false);
                    DpsLog.d(DpsLogCategory.FILE_PURGE, "Detected that a version of a shared resources is no longer on dynamicContent \"%s\". Removing pinning purge blocker from \"%s\".", dynamicContent.getId(), sharedResource.getId());
                }
            }

            // When the content is not pinned the stored list is empty, so the next call starts
            // clean.
            _pinnedSharedResources.put(dynamicContent, curPinnedSharedResources);
        }
    }

    /**
     * Should be called when a Purgeable object has created/updated content on disk.
     *
     * @param purgeable Purgeable object that has created content on disk.
     */
    public synchronized void updatePurgeableSize(Purgeable purgeable) {
        PurgeComparable purgeComparable = _purgeablesOnDisk.get(purgeable);

        if (purgeComparable != null) {
            // updateSize returns the change since the last measurement, so the total moves by the
            // difference only. For example, going from 3000 to 4500 bytes adds 1500.
            long sizeDelta = purgeComparable.updateSize();
            long bytesConsumed = _bytesConsumed.addAndGet(sizeDelta);

            // The total can drift below zero; it is clamped at 0.
            if ( bytesConsumed < 0) {
                DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager.updatePurgeableSize _bytesConsumed < 0, reset it to 0");
                _bytesConsumed.set(0);
            }

        } else {
            // An unknown purgeable is counted at full size and enqueued as a purge candidate.
            PurgeComparable comparable = createPurgeComparable(purgeable);
            _purgeQueue.add(comparable);
        }

        DpsLog.v(DpsLogCategory.FILE_PURGE, "Total bytes consumed by all purgeables %d", _bytesConsumed.get());

        // Runs even when the size fell; the check itself compares against the upper limit.
        initiatePurgeCheckIfNeeded();
    }

    /**
     * Updates the lastAccessedTime of a Purgeable to the current time, passing the ModificationKey along with
     * the new timestamp.
     *
     * @param purgeable Purgeable object that has been accessed.
     * @param key Key used to modify the purgeable.
     */
    public void updateLastAccessedTime(Purgeable purgeable, ModificationKey key) {
        // An unknown purgeable is registered and enqueued first.
        PurgeComparable purgeComparable;
        synchronized (this) {
            purgeComparable = _purgeablesOnDisk.get(purgeable);
            if (purgeComparable == null) {
                purgeComparable = createPurgeComparable(purgeable);
                _purgeQueue.add(purgeComparable);
            }
        }
        // The new time does not move an entry already in the queue; its position was set when it
        // was added.
        purgeComparable.updateLastAccessedTime(key);
    }

    /**
     * Creates a PurgeComparable object and registers it as being on disk.
     *
     * @param purgeable Purgeable object to wrap.
     * @return PurgeComparable object.
     */
    private PurgeComparable createPurgeComparable(Purgeable purgeable) {
        // The constructor measured both directories with no pins, so the full size is added here.
        // The entry is not enqueued; callers decide that.
        PurgeComparable purgeComparable = new PurgeComparable(purgeable);
        _purgeablesOnDisk.put(purgeable, purgeComparable);
        _bytesConsumed.addAndGet(purgeComparable.getPurgeableSize());
        return purgeComparable;
    }

    /**
     * Used to determine the order of purging.
     *
     * The rules for determining if a Purgeable object can be deleted during a purge operation is very simple:
     * <ul>
     *     <li>The least recently touched object will be a candidate for deletion during a purge operation.</li>
     *     <li>A Purgeable object with at least one purge blocker cannot ever be a candidate for deletion during a purge operation.</li>
     * </ul>
     * In order to implement this functionality, the {@link #compareTo(PurgeComparable)} method is used for objects written into the purge priority queue.
     * As is standard with queue entries, the least object in the queue will always be retrieved from the queue first. Thus, the purge queue
     * return objects in the order defined by their lastAccessedTime. In addition, at least one purge blocker will cause the purgeable object
     * to take a position at the end of the queue.
     *
     * This is essentially a decorator class that allows Purgeable objects to be priority queued by age. This class should only be used by the PurgeManager.
     */
    private class PurgeComparable implements Comparable<PurgeComparable> {

        public final Purgeable purgeable;
        private AtomicLong _lastAccessedTime;

        private long _sizeInBytes = 0;
        private final File _cacheDir;
        private final File _fileDir;

        /** Purge blockers that are not pinning blockers. */
        private final Set<Object> _purgeBlockers = new HashSet<Object>();
        /** Purge blockers by pinning. */
        private final Set<Object> _purgePinBlockers = new HashSet<Object>();

        /**
         * Persists the access time in the background. The flag drops a run that starts while
         * another is still writing. A time set during that write is persisted only by a later run.
         */
        private final Runnable _updateTimeOperationRunnable = new Runnable() {
            private final AtomicBoolean _isUpdatingAccessedTime = new AtomicBoolean(false);

            @Override
            public void run() {
                if (!_isUpdatingAccessedTime.getAndSet(true)) {
                    try {
                        final Operation updateTimeOperation = _operationFactory.createUpdateAccessedTimeOperation(purgeable, _lastAccessedTime.get());
                        updateTimeOperation.run();
                    } finally {
                        _isUpdatingAccessedTime.set(false);
                    }
                }
            }
        };

        /**
         * Constructor.
         *
         * @param purgeable Purgeable object to manage purge blockers.
         */
        public PurgeComparable(Purgeable purgeable) {

            this.purgeable = purgeable;

            _lastAccessedTime = new AtomicLong(purgeable.getLastAccessedTime());

            // Inside this class _cacheDir names this object's own field, so the manager's
            // directory is reached as PurgeManager.this._cacheDir. Both paths end in the local
            // storage id.
            _fileDir = new File(_filesDir, purgeable.getLocalStorageId());
            _cacheDir = new File(PurgeManager.this._cacheDir, purgeable.getLocalStorageId());

            // Pin sets are empty here, so this measures the full size. The returned delta equals
            // that size and is discarded; createPurgeComparable adds getPurgeableSize instead.
            updateSize();
        }

        /**
         * Sets the lastAccessedTime to the current time and persists it in the background.
         * Should be called when the underlying Purgeable object has been touched by the user.
         */
        public void updateLastAccessedTime() {
            // Used when a non-pinning blocker is released. The new time is saved through the
            // background runnable.
            _lastAccessedTime.set(System.currentTimeMillis());
             _executor.execute(_updateTimeOperationRunnable);
        }

        /**
         * Sets the lastAccessedTime to the current time and writes it to the Purgeable using the specified key.
         *
         * @param key Key used to modify the purgeable.
         */
        public void updateLastAccessedTime(ModificationKey key) {
            // Writes through the Purgeable with the caller's key instead of the background
            // operation.
            final long newAccessTime = System.currentTimeMillis();
            _lastAccessedTime.set(newAccessTime);
            DpsLog.v(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s", purgeable.getClass().getSimpleName(), newAccessTime, purgeable.getId());
            purgeable.setLastAccessedTime(key, newAccessTime);
        }

        /**
         * A Purgeable object will only be allowed to be deleted from disk if there are no purgeable blockers.
         *
         * @return true if purge is currently blocked.
         */
        public synchronized boolean isPurgeBlocked() {
            return !_purgeBlockers.isEmpty() || !_purgePinBlockers.isEmpty();
        }

        /**
         * @return true if at least one pinning purge blocker exists.
         */
        public synchronized boolean isPurgeBlockedByPinning() {
            return !_purgePinBlockers.isEmpty();
        }

        /**
         *
         * @return true if this is purged blocked for non pinning reasons.
         */
        public synchronized boolean isPurgeBlockedByNonPinning() {
            return !_purgeBlockers.isEmpty();
        }

        /**
         *
         * @param blocker Blocker to look up.
         * @return true if the specified blocker is a pinning blocker of this purgeable
         */
        public synchronized boolean isPurgeBlockedByPinning(Object blocker) {
            return _purgePinBlockers.contains(blocker);
        }

        public synchronized int getPurgeBlockerByPinningCount() {
            return _purgePinBlockers.size();
        }

        public synchronized int getPurgeBlockerByNonPinningCount() {
            return _purgeBlockers.size();
        }

        /**
         * Add a purge blocker which will prevent the encapsulated Purgeable object from being deleted.
         *
         * @param blocker Object that is registering as a purge blocker.
         * @param isPinnedBlocker true if the purge blocker is a pinning blocker.
         */
        public synchronized void addPurgeBlocker(Object blocker, boolean isPinnedBlocker) {
            if (isPinnedBlocker) {
                _purgePinBlockers.add(blocker);
            } else {
                _purgeBlockers.add(blocker);
            }
        }

        /**
         * Remove an existing purge blocker for the encapsulated Purgeable object if it exists.
         *
         * @param blocker Purge blocker to remove.
         * @param isPinnedBlocker true if the purge blocker is a pinning blocker.
         * @return True if the blocker was registered and has been removed.
         */
        public synchronized boolean removePurgeBlocker(Object blocker, boolean isPinnedBlocker) {
            if (isPinnedBlocker) {
                return _purgePinBlockers.remove(blocker);
            } else {
                return _purgeBlockers.remove(blocker);
            }
        }

        /**
         * Update the _sizeInBytes field of the encapsulated Purgeable object.
         *
         * If there are pinning purge blockers, the size is counted as zero. Otherwise it is the size of the files
         * directory plus the size of the cache directory.
         *
         * @return Signed difference between the last _sizeInBytes value and the new value.
         */
        public synchronized long updateSize() {
            long errorLogSize = 0l;
            long dciCacheSize = 0l;

            // While pinned the size counts as 0, so pinned files never push the total over the
            // upper limit.
            if (_purgePinBlockers.isEmpty()) {
                errorLogSize = _fileUtils.getDirectorySize(_fileDir);
                dciCacheSize = _fileUtils.getDirectorySize(_cacheDir);
            }

            long newSize = errorLogSize + dciCacheSize;
            // For example, 8000 bytes before and pinned now gives newSize 0 and a delta of -8000.
            long sizeDelta = newSize - _sizeInBytes;

            _sizeInBytes = newSize;

            DpsLog.v(DpsLogCategory.FILE_PURGE, "Updated purgeable sizes. pinned:%b, cache:%d, final:%d, total:%d - %s", !_purgePinBlockers.isEmpty(), dciCacheSize, errorLogSize, _sizeInBytes, purgeable.getId());

            return sizeDelta;
        }

        /**
         * Returns the last know size of the encapsulated Purgeable object in bytes.
         *
         * @return purge size in bytes.
         */
        public long getPurgeableSize() {
            return _sizeInBytes;
        }

        /**
         * A simple comparison of two PurgeComparable objects.
         * The last accessed time is only considered if no purge blockers exist for either compared PurgeComparable.
         *
         * If the other PurgeComparable is null, the value of -1 is returned.
         *
         * @param another PurgeComparable object to compare with.
         * @return 1 if _lastAccessedTime is later than another.lastAccessedTime. 0 if both are the same. -1 if _lastAccessedTime is before another.lastAccessedTime.
         */
        @Override
        public int compareTo(PurgeComparable another) {
            // A null argument makes this entry sort before it.
            if (another == null) {
                return -1;
            } else {
                // Blocker state is read from both sides at the time of comparison.
                boolean isThisPurgeBlocked = isPurgeBlocked();
                boolean isAnotherPurgeBlocked = another.isPurgeBlocked();
                int retVal;

                if (isThisPurgeBlocked && isAnotherPurgeBlocked) {
                    // both purgeable objects have the same priority because they are both blocked
                    retVal = 0;
                } else if (!isThisPurgeBlocked && isAnotherPurgeBlocked) {
                    // this purgeable object should come before another in the priority queue because it isn't blocked
                    retVal = -1;
                } else if (isThisPurgeBlocked && !isAnotherPurgeBlocked) {
                    // this purgeable object should come after another in the priority queue because it is blocked and the other isn't
                    retVal = 1;
                } else if (_lastAccessedTime.get() == another._lastAccessedTime.get()) {
                    // both purgeable objects have the same priority because they have the same last accessed time
                    retVal = 0;
                } else if (_lastAccessedTime.get() >= another._lastAccessedTime.get()) {
                    // this purgeable object should come after another in the priority queue because it was accessed later
                    retVal = 1;
                } else {
                    // this purgeable object should come before another in the priority queue because it was accessed first
                    retVal = -1;
                }

                return retVal;
            }
        }
    }

    private final SettingsService _settingsService;
    private final BackgroundExecutor _executor;
    private final OperationFactory _operationFactory;
    private final FileUtils _fileUtils;
    private final DatabaseUtils _databaseUtils;

    /**
     * Every purgeable the manager tracks, whether queued or blocked. An entry leaves only when its
     * purge completes.
     */
    private final HashMap<Purgeable, PurgeComparable> _purgeablesOnDisk = new HashMap<Purgeable, PurgeComparable>();

    private final Set<Signal.Handler> _sharedResourceUpdateHandlers = new HashSet<Signal.Handler>();

    private final Map<DynamicContent, Map<UnversionedReference<SharedResource>, Signal.Handler>> _sharedResourceLinkHandlers = new HashMap<DynamicContent, Map<UnversionedReference<SharedResource>, Signal.Handler>>();

    /**
     * For each content, the shared resources it pinned on its last update.
     */
    private final Map<DynamicContent, List<SharedResource>> _pinnedSharedResources = new HashMap<DynamicContent, List<SharedResource>>();

    /**
     * Purge candidates, oldest unblocked first. Blocked entries are kept out of it.
     */
    private final PriorityBlockingQueue<PurgeComparable> _purgeQueue = new PriorityBlockingQueue<PurgeComparable>();

    private final long _cachePurgeUpperThreshold;
    private final long _cachePurgeLowerThreshold;
    /**
     * Running total of bytes counted for tracked, unpinned purgeables.
     */
    private final AtomicLong _bytesConsumed = new AtomicLong(0);

    private final AtomicBoolean _purgeNeeded = new AtomicBoolean(false);

    /**
     * The operation _purgeRunnable is running right now, or null. Guarded by the manager's
     * monitor.
     */
    private AbstractPurgeOperation _purgeOperation = null;

    /**
     * Objects currently preventing purge runs. Guarded by the set's own monitor.
     */
    private final Set<Object> _purgePreventers = new HashSet<Object>();

    private final AtomicBoolean _receivedDiskFullFailure = new AtomicBoolean(false);

    private final File _cacheDir = MainApplication.getAppContext().getExternalCacheDir();
    private final File _filesDir = MainApplication.getAppContext().getExternalFilesDir(null);

    private final Runnable _purgeRunnable = new Runnable() {
        @Override
        public void run() {
            // Locks the runnable itself, so two scheduled runs never overlap.
            synchronized (this) {
                synchronized (_purgePreventers) {
                    // A preventer was added after scheduling: clear the flag and stop. Removing
                    // the last preventer schedules a new run.
                    if (!_purgePreventers.isEmpty()) {
                        // if a purge has been prevented, do not initiate a purge check
                        // we do not need to leave _purgeNeeded as true because
                        // the next call to removePurgeOperationBlocker will initiate a purge
                        // when no more blocker remain
                        _purgeNeeded.set(false);
                        return;
                    }
                }

                // The conditions are checked again because the total may have fallen since
                // scheduling.
                if (_purgeNeeded.getAndSet(false) && (_bytesConsumed.get() > _cachePurgeUpperThreshold ||
                    _receivedDiskFullFailure.get())) {

                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge started _bytesConsumed=%d _cachePurgeUpperThreshold=%d " +
                                "_cachePurgeLowerThreshold=%d _receivedDiskFullFailure=%b _purgeQueue=%d",
                        _bytesConsumed.get(),
                        _cachePurgeUpperThreshold,
                        _cachePurgeLowerThreshold,
                        _receivedDiskFullFailure.get(),
                        _purgeQueue.size());

                    // Stops at or below the lower limit, or, after a disk-full report, only when
                    // the queue is empty. With defaults, a run starting above 786432000 bytes
                    // stops at 652214272 or less.
                    while ((_bytesConsumed.get() > _cachePurgeLowerThreshold || _receivedDiskFullFailure.get()) &&
                           !_purgeQueue.isEmpty()) {
                        PurgeComparable purgeComparable = null;

                        synchronized (PurgeManager.this) {
                            // Polled under the manager's monitor so it cannot interleave with
                            // registerPurgeBlocker removing the same entry.
                            purgeComparable = _purgeQueue.poll();
                        }

                        if (purgeComparable != null) {

                            final AbstractPurgeOperation purgeOperation;

                            try {
                                purgeOperation = _operationFactory.createPurgeOperation(purgeComparable.purgeable);
                                synchronized (PurgeManager.this) {
                                    // Published so that registerPurgeBlocker can cancel it while
                                    // it runs.
                                    _purgeOperation = purgeOperation;
                                }

                                // A blocker may have arrived after polling. The entry is then
                                // cancelled, not deleted, and returns to the queue only through
                                // unregisterPurgeBlocker.
                                if (!purgeComparable.isPurgeBlocked()) {
                                    purgeOperation.run();

                                    switch (_purgeOperation.getState()) {

                                        case FAILED:
                                            // A failed entry stays tracked but is not put back
                                            // into the queue here.
                                            DpsLog.e(DpsLogCategory.FILE_PURGE, purgeOperation.getThrowable(), "Failure while purging %s", purgeComparable.purgeable.getId());
                                            break;

                                        case COMPLETED:
                                            // the purgeable is no longer on disk
                                            synchronized (PurgeManager.this) {
                                                _purgeablesOnDisk.remove(purgeComparable.purgeable);
                                            }
                                            // fall through

                                        default:
                                            DpsLog.d(DpsLogCategory.FILE_PURGE, "Finished purging %s with Operation state %s localStorageId=%s bytesPurged=%d",
                                                purgeComparable.purgeable.getId(),
                                                _purgeOperation.getState(),
                                                purgeComparable.purgeable.getLocalStorageId(),
                                                _purgeOperation.getBytesPurged());
                                            break;
                                    }

                                    // Subtracts what the operation reports as deleted, whatever
                                    // its final state.
                                    if (_bytesConsumed.addAndGet(-_purgeOperation.getBytesPurged()) < 0 ) {
                                        DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager._purgeRunnable _bytesConsumed < 0, reset it to 0");
                                        _bytesConsumed.set(0);
                                    }

                                } else {
                                    _purgeOperation.cancel();
                                }
                            } finally {
                                synchronized (PurgeManager.this) {
                                    // Cleared in all cases, so a later registerPurgeBlocker cannot
                                    // cancel a finished operation.
                                    _purgeOperation = null;
                                }
                            }
                        }
                    }

                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge is completed _bytesConsumed=%d", _bytesConsumed.get());
                    // Cleared only after a full run; by then the queue is empty or the flag was
                    // never set.
                    _receivedDiskFullFailure.set(false);
                }
            }
        }
    };

    /**
     * 750 * 1048576.
     */
    private static final long DEFAULT_CACHE_PURGE_THRESHOLD_BYTES = 786432000;  // 750Mb
    /**
     * 128 * 1048576.
     */
    private static final long DEFAULT_CACHE_PURGE_AMOUNT_BYTES = 134217728;     // 128Mb

}
