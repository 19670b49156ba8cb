/*
 * Models a downloadable content item whose fields are stored as database columns and guarded by
 * the read and write locks inherited from ContentElement. Download progress lives in one integer
 * bitmask of DownloadPart values: isDownloaded and isInstalled read it and setDownloaded changes
 * it. Mutators taking a ModificationKey reject an invalid key before locking, and they mark the
 * object unpersisted when a stored value changes. PropertyChange lists go out through the changed
 * signal after the write lock is released. Storage directories are derived lazily from a random
 * local storage id, and postConstruct must run after injection so the named-anchor signal exists.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.enums.AccessState;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.DynamicContentSharedResource;
import com.adobe.dps.viewer.model.vo.DynamicContentDescriptor;
import com.adobe.dps.viewer.model.vo.DynamicContentManifestDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.model.vo.LinkDescriptor;
import com.adobe.dps.viewer.model.vo.ManifestJsonDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.download.ManifestJsonParseOperation;
import com.adobe.dps.viewer.signal.ChangeSignalMessage;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.PrimitiveUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * This represents something that gets downloaded and requires updates with static links and manifest
 * 
 * @param <T> A parametric type representing this item
 */
@SuppressWarnings("rawtypes")
public class DynamicContent<T extends DynamicContent> extends ContentElement<T> implements Purgeable {
    
    /**
     * Bit flags describing which parts of the content have been downloaded
     */
    public static enum DownloadPart {
        /**
         * Each part owns one bit and NOTHING is zero, so parts combine by OR; for example
         * MANIFEST_XML plus PRE_DOWNLOADED_ASSETS gives 2 | 8 = 10.
         */
        NOTHING(0),
        DOWNLOAD_INITIATED(1 << 0),
        MANIFEST_XML(1 << 1),
        ARTICLE_AND_OVERLAYS_XML(1 << 2),
        PRE_DOWNLOADED_ASSETS(1 << 3),
        PURGE_IN_PROGRESS(1 << 4),
        SHARED_RESOURCE_OBJECTS(1 << 5);
        
        public final int mask;
        
        private DownloadPart(int mask) {
            this.mask = mask;
        }
    }
    
    @DatabaseField(columnName="lastAccessedTime")
    protected long _lastAccessedTime;
    
    /**
     * Null until getTempRoot first derives it or the database supplies a stored value.
     */
    @DatabaseField(columnName="tempRoot", dataType=DataType.SERIALIZABLE)
    protected File _tempRoot = null;
    @DatabaseField(columnName="localRoot", dataType=DataType.SERIALIZABLE)
    protected File _root = null;
    
    //Saved in db
    @DatabaseField(columnName="contentHref")
    protected String _contentHref = null;
    @DatabaseField(columnName="manifestHref")
    protected String _manifestHref = null;
    
    //flags for downloading state.
    //This field should never be directly accessed by other classes
    @DatabaseField(columnName="downloadFlags")
    protected int _downloadFlags = DownloadPart.NOTHING.mask;
    
    @DatabaseField(columnName="isTrustedContent")
    protected boolean _isTrustedContent = false;
    
    //saved in db
    @DatabaseField(columnName="localStorageId")
    protected String _localStorageId;
    
    /**
     * The constructor sets FREE for sideloaded content and otherwise leaves this null.
     */
    @DatabaseField(columnName="accessState")
    protected AccessState _accessState;
    
    @DatabaseField(columnName="adType")
    protected String _adType;
    
    @DatabaseField(columnName="adCategory")
    protected String _adCategory;
    
    /**
     * Not a database column; filled only by setSharedResources, which also sets
     * _haveLoadedSharedResources.
     */
    protected final List<DynamicContentSharedResource> _sharedResources = new ArrayList<DynamicContentSharedResource>();
    
    /**
     * Held only in memory; isParsed reports whether it has been set.
     */
    protected DynamicContentManifestDescriptor _manifest = null;
    
    private ManifestJsonDescriptor _manifestJson = null;
    
    /**
     * Filled by the injection adapter after construction and used by postConstruct.
     */
    @Inject SignalFactory _signalFactory;
    
    /**
     * Updated without the object locks: setNamedAnchor swaps in a value and getAndResetNamedAnchor
     * takes it once.
     */
    private final AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
    private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal; 
    
    /**
     * Once a flag is set, the matching getter returns the stored root without deriving it again.
     */
    private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);
    protected final AtomicBoolean _haveLoadedSharedResources = new AtomicBoolean(false);
    
    /**
     * Serializes the lookup-or-create step in getOrCreateManifestJsonParseOperation.
     */
    private final Object _operationLock = new Object();
    
    /**
     * Used by the injection adapter's get, which then injects the fields; it sets no storage id or
     * download flags.
     */
    DynamicContent() {
        super();
    }
    
    public DynamicContent(DynamicContentDescriptor descriptor) {
        super(descriptor);
        // A random id per item names its folders under the cache and files dirs, so each item gets
        // its own folder.
        _localStorageId = UUID.randomUUID().toString();
        
        // if we're a sideload then we need to be marked as completely downloaded.
        if (isSideloaded()) {
            // Sideloaded content arrives complete, so every bit is set, giving 63. isDownloaded is
            // then true for any part except NOTHING.
            for (DownloadPart part : DownloadPart.values()) {
                _downloadFlags |= part.mask;
            }
            
            _accessState = AccessState.FREE; 
        }
        
        _root = descriptor.root;
        
        _adType = descriptor.adType;
        _adCategory = descriptor.adCategory;
        
        // Sideloaded content counts as trusted whatever the descriptor says.
        _isTrustedContent = isSideloaded() || PrimitiveUtils.safeAssign(descriptor.isTrustedContent);

        final Map<String, LinkDescriptor> links = descriptor.links;
        if (links != null) {
            // Only the contentUrl link is read; other links are ignored.
            if (links.containsKey("contentUrl")) {
                _contentHref = links.get("contentUrl").href;
            }
        }
    }
    
    /**
     * The named-anchor signal is created here because _signalFactory is still null inside the
     * constructors. getNamedAnchorChangedSignal returns null until this has run.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        _namedAnchorChangedSignal = _signalFactory.createSignal();
    }
    
    /**
     * Returns true only when every listed part's bit is set. NOTHING returns at once, true only
     * when no bit is set, and skips any later parts. With flags 10, (MANIFEST_XML,
     * PRE_DOWNLOADED_ASSETS) gives true, and adding ARTICLE_AND_OVERLAYS_XML gives false. An empty
     * argument list throws, and the finally block still releases the read lock.
     */
    public boolean isDownloaded(DownloadPart... parts) {
        _readLock.lock();
        try {
            if (parts.length == 0) {
                throw new IllegalArgumentException("Must specify at least one part");
            }
            
            for (final DownloadPart part : parts) {
                switch (part) {
                    case NOTHING: {
                        if (_downloadFlags == 0) {
                            return true;
                        } else {
                            // NOTHING with flags set fails the check.
                            return false;
                        }
                    }
                    case DOWNLOAD_INITIATED:
                    case MANIFEST_XML:
                    case SHARED_RESOURCE_OBJECTS:
                    case ARTICLE_AND_OVERLAYS_XML:
                    case PRE_DOWNLOADED_ASSETS:
                    case PURGE_IN_PROGRESS:
                    {
                        if ((_downloadFlags & part.mask) == 0) {
                            return false;
                        } else {
                            continue;
                        }
                    }
                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                }
            }
            
            return true;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Parts are applied in the order given. NOTHING, DOWNLOAD_INITIATED and PURGE_IN_PROGRESS
     * replace the whole mask. The other parts are OR-ed in, but first wipe the mask if a purge is
     * in progress. With flags 16, setting MANIFEST_XML yields 0 and then 2. Passing MANIFEST_XML
     * then DOWNLOAD_INITIATED ends at 1. No change signal is dispatched.
     */
    public void setDownloaded(ModificationKey modificationKey, Object sender, final DownloadPart... parts) {
        if(!validateKey(modificationKey)){
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
            
        _writeLock.lock();
        try {
            final int previousDownloadFlags = _downloadFlags;

            for (final DownloadPart part : parts) {
                switch (part) {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                    {
                        _downloadFlags = part.mask;
                        break;
                    }
                    case MANIFEST_XML:
                    case SHARED_RESOURCE_OBJECTS:
                    case ARTICLE_AND_OVERLAYS_XML:
                    case PRE_DOWNLOADED_ASSETS:
                    {
                        if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0) {
                            _downloadFlags = DownloadPart.NOTHING.mask;
                        }
                        
                        _downloadFlags |= part.mask;
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + part);
                }
            }
            
            // Only a real change to the mask marks the object for saving.
            if (previousDownloadFlags != _downloadFlags) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }
    
    /**
     * Installed means the pre-downloaded assets bit is set, whatever the other bits are.
     */
    public boolean isInstalled() {
        _readLock.lock();
        try {
            return (_downloadFlags & DownloadPart.PRE_DOWNLOADED_ASSETS.mask) != 0;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * This getter can write _tempRoot, and the shared read lock alone would let two readers derive
     * it at once, so a synchronized block on the flag is held inside it. The first call appends
     * the local storage id to the external cache dir, or to the internal cache dir when that is
     * null, and marks the object for saving. Later calls return the stored file.
     */
    public File getTempRoot() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedTempRoot) {
                if (_haveLoadedTempRoot.getAndSet(true) || _tempRoot != null)
                {
                    return _tempRoot;                    
                }
                else
                {            
                	File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
                	if(cacheDir == null){
                	    DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
                	    // Android returns null for the external cache dir when shared storage is
                	    // not available.
                	    cacheDir = MainApplication.getAppContext().getCacheDir();
                	}
                	_tempRoot = new File(cacheDir, getLocalStorageId());
                	_persisted.set(false);
                	return _tempRoot;
                }
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Works like getTempRoot, but keeps a root given by the descriptor or the database and
     * otherwise derives one under the app's external files dir.
     */
    @Override
    public File getRoot() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedRoot) {
                if (_haveLoadedRoot.getAndSet(true) || _root != null)
                {
                    return _root;
                }
                
                else
                {
                	File filesDir = MainApplication.getAppContext().getExternalFilesDir(null);
                	_root = new File(filesDir, getLocalStorageId());
                	_persisted.set(false);
                	return _root;
                }
            }
        } finally {
            _readLock.unlock();
        }
    }

    public String getContentHref() {
        _readLock.lock();
        try {
            return _contentHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getManifestHref() {
        _readLock.lock();
        try {
            return _manifestHref;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getAdType() {
        _readLock.lock();
        try {
            return _adType;
        } finally {
            _readLock.unlock();
        }
    }
    
    public String getAdCategory() {
        _readLock.lock();
        try {
            return _adCategory;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * The superclass is called with dispatch suppressed, so its changes and the ones made here go
     * out in one dispatch. The write lock is taken before that call. If the call throws, the lock
     * is released by hand because the later finally block does not cover it.
     */
    @Override
    public List<PropertyChange<T>> updateWith(ModificationKey modificationKey, Object sender, EntityDescriptor descriptor, boolean suppressSignalDispatch) {
        if (!(descriptor instanceof DynamicContentDescriptor)) {
            throw new IllegalArgumentException("You must provide a DynamicContentDescriptor to update a DynamicContent");
        }
        
        final DynamicContentDescriptor dynamicDescriptor = (DynamicContentDescriptor)descriptor;

        _writeLock.lock();
        final List<PropertyChange<T>> changes;
        try {
            changes = super.updateWith(modificationKey, sender, descriptor, true);
        } catch (final RuntimeException e) {
            _writeLock.unlock();
            throw e;
        }
        try {
            // Snapshot taken before any field changes, so getCalculatedChanges can compare it
            // against the updated values.
            final Queue<Object> oldCalculatedValues = getCalculatedPropertyValues();
            
            final Map<String, LinkDescriptor> links = dynamicDescriptor.links;
            
            if (links != null && links.containsKey("contentUrl")) {
                final String newUrl = links.get("contentUrl").href;
                if (!newUrl.equals(_contentHref)) {
                    changes.add (new PropertyChange<T>((T)this, "contentHref", _contentHref, newUrl, sender));
                    _contentHref = newUrl;
                }
            }
            
            // A null flag in the descriptor leaves the current value unchanged.
            if (dynamicDescriptor.isTrustedContent != null && _isTrustedContent != dynamicDescriptor.isTrustedContent) {
                changes.add (new PropertyChange<T>((T)this, "isTrustedContent", _isTrustedContent, dynamicDescriptor.isTrustedContent, sender));
                _isTrustedContent = PrimitiveUtils.safeAssign(dynamicDescriptor.isTrustedContent);
            }

            changes.addAll(getCalculatedChanges(oldCalculatedValues, sender));
            
            if (!changes.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
            
            // Dispatched after the write lock is released, so listeners do not run while it is
            // held. suppressSignalDispatch lets the caller send the returned list itself.
            if (!changes.isEmpty()) {
                if (!suppressSignalDispatch) {
                    _changedSignal.dispatch(changes);
                }
            }
        }
        
        return changes;
    }
    
    /**
     * Hook for subclasses to queue derived values in a fixed order; the base queues none.
     */
    protected Queue<Object> getCalculatedPropertyValues() {
    	return new LinkedList<Object>();
    }
    
    /**
     * Hook for subclasses to compare the queued old values, in queue order, with current values
     * and report differences; the base reports none.
     */
    protected List<PropertyChange<T>> getCalculatedChanges(final Queue<Object> oldCalculatedValues, Object sender) {
    	return new ArrayList<PropertyChange<T>>();
    }
    
    /**
     * Compares by reference, so an equal but distinct descriptor still counts as a change. The
     * manifest is not a database column, so this does not mark the object for saving.
     */
    public void setManifest(ModificationKey modificationKey, Object sender, DynamicContentManifestDescriptor manifest) {
        if(!validateKey(modificationKey)){
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        final List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        
        _writeLock.lock();
        try {
            if (manifest != _manifest) {
                changes.add(new PropertyChange<T>((T)this, "manifest", _manifest, manifest, sender));
                _manifest = manifest;
            }
        } finally {
            _writeLock.unlock();
        }
        
        if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
    }
    
    public DynamicContentManifestDescriptor getManifest() {
        _readLock.lock();
        try {
            return _manifest;
        } finally {
            _readLock.unlock();
        }
    }
    
    public boolean isParsed()
    {
        _readLock.lock();
        try {
            return _manifest != null;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Takes no modification key and dispatches no signal.
     */
    public void setManifestJson(final ManifestJsonDescriptor manifestJson) {
        _writeLock.lock();
        try {
            _manifestJson = manifestJson;
        } finally {
            _writeLock.unlock();
        }
    }
    
    public ManifestJsonDescriptor getManifestJson() {
        _readLock.lock();
        try {
            return this._manifestJson;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Replaces the whole list and sets _haveLoadedSharedResources, so subclasses can tell an empty
     * loaded list from one never loaded.
     */
    public void setSharedResources(ModificationKey modificationKey, List<DynamicContentSharedResource> sharedResources) {
        if(!validateKey(modificationKey)){
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        _writeLock.lock();
        try {
            _sharedResources.clear();
            _sharedResources.addAll(sharedResources);
            _haveLoadedSharedResources.set(true);
        } finally {
            _writeLock.unlock();
        }
    }
    
    /**
     * The base has no loading logic, so any subclass that exposes shared resources must override
     * this.
     */
    public List<DynamicContentSharedResource> getSharedResources() {
        throw(new IllegalStateException("Method must be overridden by subclass."));
    }
    
    public boolean isTrusted() {
        _readLock.lock();
        try {
            return _isTrustedContent;
        } finally {
            _readLock.unlock();
        }
    }
    
    public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal() {
        return _namedAnchorChangedSignal;
    }
    
    public AccessState getAccessState() {
        _readLock.lock();
        try {
            return _accessState;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Dispatches old and new values even when they are equal, and needs postConstruct to have run.
     */
    public void setNamedAnchor(String newAnchor) {
        final String oldAnchor = _namedAnchor.getAndSet(newAnchor);
        _namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(oldAnchor, newAnchor, this));
    }
    
    /**
     * Hands out the anchor once: a second call returns null until setNamedAnchor runs again.
     */
    public String getAndResetNamedAnchor() {
        return _namedAnchor.getAndSet(null);
    }

    /**
     * Returns the first ManifestJsonParseOperation among this content's current operations,
     * otherwise creates one. The owner is used only when creating, so a reused operation keeps the
     * owner it was created with.
     */
    public ManifestJsonParseOperation getOrCreateManifestJsonParseOperation(final CollectionElement owner) {
        // reuse a parse operation that is already running for this content, otherwise create a new one
        synchronized (_operationLock) {
            for (final Operation<?> operation : getCurrentOperations().values()) {
                if (operation instanceof ManifestJsonParseOperation) {
                    return (ManifestJsonParseOperation)operation;
                }
            }
            
            return _operationFactory.createManifestJsonParseOperation(owner, this);
        }
    }

    @Override
    public void setLastAccessedTime(ModificationKey modificationKey, long lastAccessedTime) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        _writeLock.lock();
        try {
            // Saving is needed only when the time actually changes.
            if (_lastAccessedTime != lastAccessedTime) {
                _lastAccessedTime = lastAccessedTime;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        } finally {
            _readLock.unlock();
        }
    }
    
}
