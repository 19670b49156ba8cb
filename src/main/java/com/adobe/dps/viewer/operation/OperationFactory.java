/*
 * Central factory for the viewer's background work: sign-in and sign-out, manifest and content
 * download and parsing, refresh and update checks, purging, collection paging, entitlements,
 * purchasing, shared resources, pinning and prefetching. Nearly every create method follows the
 * same steps. It constructs the object from its arguments and sometimes from injected helpers
 * passed straight to the constructor. It injects the object's own fields through the application
 * graph, calls postConstruct, and finally calls setOwner with the model object the work belongs
 * to. Four of the created lists, buckets and operations receive this factory so they can create
 * child operations themselves.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.analytics.SearchEvents;
import com.adobe.dps.viewer.articlemodel.parser.ArticleXmlReader;
import com.adobe.dps.viewer.articlemodel.parser.DynamicContentManifestXmlReader;
import com.adobe.dps.viewer.articlemodel.parser.FolioXmlReader;
import com.adobe.dps.viewer.articlemodel.parser.ManifestJsonReader;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils;
import com.adobe.dps.viewer.collectionview.controller.LoadAtTarget;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadManager;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Card;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.Layout;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.Purgeable;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.operation.FileListDownloadOperation.DownloadTaskProgressListener;
import com.adobe.dps.viewer.operation.collection.CollectionElementsDownloadOperationBucket;
import com.adobe.dps.viewer.operation.collection.CollectionLoadElementsOperation;
import com.adobe.dps.viewer.operation.collection.CollectionLoadMoreElementsOperation;
import com.adobe.dps.viewer.operation.collection.CollectionShellInPlaceUpdateOperation;
import com.adobe.dps.viewer.operation.download.DynamicContentDownloadAndParseOperation;
import com.adobe.dps.viewer.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.adobe.dps.viewer.operation.download.DynamicContentDownloadAndParseOperationList;
import com.adobe.dps.viewer.operation.download.DynamicContentUpdateAndDownloadOperationList;
import com.adobe.dps.viewer.operation.download.DynamicContentUpdateOperationList;
import com.adobe.dps.viewer.operation.download.ManifestJsonDownloadOperation;
import com.adobe.dps.viewer.operation.download.ManifestJsonParseOperation;
import com.adobe.dps.viewer.operation.download.ManifestXmlDownloadOperation;
import com.adobe.dps.viewer.operation.download.ManifestXmlParseOperation;
import com.adobe.dps.viewer.operation.download.RefreshProductIdsOperation;
import com.adobe.dps.viewer.operation.download.SetSharedResourcesOperation;
import com.adobe.dps.viewer.operation.download.SharedResourceDownloadOperation;
import com.adobe.dps.viewer.operation.download.SharedResourceDownloadOperationList;
import com.adobe.dps.viewer.operation.download.SharedResourceJsonDownloadOperation;
import com.adobe.dps.viewer.operation.download.SharedResourceJsonParseOperation;
import com.adobe.dps.viewer.operation.download.SharedResourcesDownloadOperationBucket;
import com.adobe.dps.viewer.operation.download.SharedResourcesDownloadOperationList;
import com.adobe.dps.viewer.operation.pinning.ClearPinFlagsOperation;
import com.adobe.dps.viewer.operation.pinning.PinCollectionArticlesOperation;
import com.adobe.dps.viewer.operation.pinning.PinCollectionBrowsePageOperation;
import com.adobe.dps.viewer.operation.pinning.PinCollectionDynamicBannersOperationList;
import com.adobe.dps.viewer.operation.pinning.PinCollectionOperationList;
import com.adobe.dps.viewer.operation.pinning.PinCollectionPagedChunksOperation;
import com.adobe.dps.viewer.operation.pinning.SetPinInProgressOperation;
import com.adobe.dps.viewer.operation.pinning.SetPinnedOperation;
import com.adobe.dps.viewer.operation.pinning.SetPinnedWithErrorOperation;
import com.adobe.dps.viewer.operation.pinning.UnpinCollectionOperation;
import com.adobe.dps.viewer.operation.pinning.UnpinCollectionOperationList;
import com.adobe.dps.viewer.operation.prefetch.PrefetchCardOperationList;
import com.adobe.dps.viewer.operation.purge.AbstractPurgeOperation;
import com.adobe.dps.viewer.operation.purge.CollectionPurgeOperation;
import com.adobe.dps.viewer.operation.purge.DynamicContentPurgeOperation;
import com.adobe.dps.viewer.operation.purge.SharedResourcePurgeOperation;
import com.adobe.dps.viewer.operation.purge.UpdateAccessedTimeOperation;
import com.adobe.dps.viewer.operation.refresh.CollectionRefreshOperation;
import com.adobe.dps.viewer.operation.refresh.EntityRefreshOperation;
import com.adobe.dps.viewer.operation.refresh.LayoutRefreshOperation;
import com.adobe.dps.viewer.operation.refresh.SearchRefreshOperation;
import com.adobe.dps.viewer.operation.update.CollectionSharedResourceUpdateCheckOperation;
import com.adobe.dps.viewer.operation.update.CollectionSharedResourceUpdateCheckOperationBucket;
import com.adobe.dps.viewer.operation.update.CollectionUpdateCheckOperation;
import com.adobe.dps.viewer.operation.update.CollectionVisibilityCheckOperation;
import com.adobe.dps.viewer.operation.update.EntityUpdateCheckOperation;
import com.adobe.dps.viewer.operation.update.PublicationUpdateCheckOperation;
import com.adobe.dps.viewer.operation.update.SharedResourceUpdateCheckOperation;
import com.adobe.dps.viewer.purchasing.PurchasingService;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk.LoadMoreOption;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.DownloadAndParseArticlesJsonOperation;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.StreamFactory;

import dagger.ObjectGraph;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationFactory {

    /**
     * Fields are package-visible so the adapter can assign them. Some are passed directly into
     * operation constructors; the rest reach operations only through _applicationGraph.inject.
     */
    @Inject DeviceUtils _deviceUtils;
    @Inject BackgroundExecutor _executor;
    @Inject FileUtils _fileUtils;
    @Inject DatabaseUtils _databaseUtils;
    @Inject DpsDownloadManager _downloadManager;
    @Inject ThreadUtils _threadUtils;
    @Inject StreamFactory _streamFactory;
    @Inject ObjectGraph _applicationGraph;
    @Inject ArticleXmlReader _articleXmlReader;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject DynamicContentManifestXmlReader _manifestXmlReader;
    @Inject ManifestJsonReader _manifestJsonReader;
    @Inject SettingsService _settingsService;
    @Inject SignalFactory _signalFactory;
    @Inject CollectionEvents _collectionEvents;
    @Inject SearchEvents _searchEvents;
    @Inject SharedResourceUtils _sharedResourceUtils;
    @Inject ArticleViewUtils _articleViewUtils;

    /**
     * Deliberately empty, because every dependency arrives by field injection after construction.
     * Any use of a field here would see null.
     */
    @Inject public OperationFactory() {}

    /***************************** Authentication operations *****************************/

    public SignInOperation createSignIn(AuthenticationModel model, String username, String password) {
        // Credentials go to the constructor. Injection comes before postConstruct so that the
        // graph's values are in place when postConstruct runs, and setOwner comes last with the
        // authentication model as owner.
        SignInOperation op = new SignInOperation(username, password);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(model);
        return op;
    }

    public SignOutOperation createSignOut(AuthenticationModel model) {
        // Same sequence as sign-in but with no arguments, again owned by the authentication model.
        SignOutOperation op = new SignOutOperation();
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(model);
        return op;
    }

    /***************************** File operations *****************************/

    public ManifestXmlParseOperation createManifestXmlParse(DynamicContent dynamicContent) {
        // The file helper, database helper, stream factory and manifest XML reader are handed in
        // through the constructor rather than left to injection. The dynamic content both drives
        // the parse and owns the operation.
        ManifestXmlParseOperation op = new ManifestXmlParseOperation(dynamicContent, _fileUtils, _databaseUtils, _streamFactory, _manifestXmlReader);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(dynamicContent, true);
        return op;
    }

    public ManifestXmlDownloadOperation createManifestXmlDownload(DynamicContent dynamicContent, Collection collection) throws IOException {
        // If the constructor throws IOException, the method exits before injection, postConstruct
        // or setOwner, and the exception reaches the caller.
        ManifestXmlDownloadOperation op = new ManifestXmlDownloadOperation(dynamicContent, collection, _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(dynamicContent, true);
        return op;
    }


    /***************************** Download operations *****************************/

    public DynamicContentDownloadAndParseOperation createDynamicContentDownloadAndParse(DynamicContent dynamicContent, Collection collection, DownloadTaskProgressListener progressListener) throws IOException{
        // Takes the widest set of constructor-passed helpers among the download operations:
        // download manager, thread helper, settings, file helper, stream factory, both XML readers
        // and article view helpers. The caller's progress listener is passed through unchanged.
        DynamicContentDownloadAndParseOperation op = new DynamicContentDownloadAndParseOperation(dynamicContent, collection, progressListener, _downloadManager, _threadUtils, _settingsService, _fileUtils,
                _streamFactory, _articleXmlReader, _folioXmlReader, _articleViewUtils);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(dynamicContent, true);
        return op;
    }

    public OperationList createDynamicContentSharedResourcesDownloadOperationList(DynamicContent dynamicContent, CollectionElement collectionElement, DownloadTaskProgressListener progressListener, boolean isReadOnline) {
        // The concrete SharedResourcesDownloadOperationList is returned as a plain OperationList.
        // Unlike most operations it is owned through the one-argument setOwner.
        SharedResourcesDownloadOperationList list = new SharedResourcesDownloadOperationList(dynamicContent, collectionElement, progressListener, isReadOnline);
        _applicationGraph.inject(list);
        list.postConstruct();
        list.setOwner(dynamicContent);
        return list;
    }

    /****************************** Update/refresh operations ******************************/

    public EntityRefreshOperation createEntityRefreshOperation(Entity<?> entity) {
        // The wildcard lets any entity type be refreshed; the entity is also the owner.
        EntityRefreshOperation op = new EntityRefreshOperation(entity);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(entity, true);
        return op;
    }

    public CollectionRefreshOperation createCollectionRefreshOperation(Collection collection) {
        CollectionRefreshOperation op = new CollectionRefreshOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public SearchRefreshOperation createSearchRefreshOperation(Collection collection) {
        // Search refresh is the only refresh given the search and collection analytics event
        // objects through its constructor.
        SearchRefreshOperation op = new SearchRefreshOperation(collection, _searchEvents, _collectionEvents);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public LayoutRefreshOperation createLayoutRefreshOperation(Layout layout) {
        LayoutRefreshOperation op = new LayoutRefreshOperation(layout);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(layout, true);
        return op;
    }

    public EntityUpdateCheckOperation createEntityUpdateCheckOperation(UnversionedReference<?> ref) {
        // The unversioned reference, not a loaded entity, is both the input and the owner.
        EntityUpdateCheckOperation op = new EntityUpdateCheckOperation(ref);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(ref, true);
        return op;
    }

    public PublicationUpdateCheckOperation createPublicationUpdateCheckOperation(UnversionedReference<Publication> ref) {
        PublicationUpdateCheckOperation op = new PublicationUpdateCheckOperation(ref);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(ref, true);
        return op;
    }

    public CollectionUpdateCheckOperation createCollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> ref, boolean updateShell, boolean acquire) {
        // The updateShell and acquire flags are passed through untouched; how they are used is
        // decided by CollectionUpdateCheckOperation.
        CollectionUpdateCheckOperation op = new CollectionUpdateCheckOperation(ref, updateShell, acquire);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(ref, true);
        return op;
    }

    public CollectionVisibilityCheckOperation createCollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> ref) {
        CollectionVisibilityCheckOperation op = new CollectionVisibilityCheckOperation(ref);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(ref, true);
        return op;
    }

    public CollectionShellInPlaceUpdateOperation createCollectionShellInPlaceUpdateOperation(Collection collection, CollectionDescriptor collectionDescriptor) {
        // The descriptor is supplied by the caller, and the collection it updates owns the
        // operation.
        CollectionShellInPlaceUpdateOperation op = new CollectionShellInPlaceUpdateOperation(collection, collectionDescriptor);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    /**************************** Purge operations ****************************/

    public AbstractPurgeOperation createPurgeOperation(Purgeable purgeable) {
        // Chooses the subclass by runtime type, checking DynamicContent, then SharedResource, then
        // Collection, so an object matching more than one type gets the first matching branch. A
        // Collection passed here must also be a FilteredCollection, or the cast throws
        // ClassCastException. A null purgeable fails every instanceof test and throws
        // NullPointerException in the else branch when getClass is called.
        AbstractPurgeOperation op = null;

        if(purgeable instanceof DynamicContent) {
            op = new DynamicContentPurgeOperation((DynamicContent) purgeable);
        }
        else if(purgeable instanceof SharedResource) {
            op = new SharedResourcePurgeOperation((SharedResource)purgeable);
        }
        else if(purgeable instanceof Collection) {
            op = new CollectionPurgeOperation((FilteredCollection)purgeable);
        }
        else {
            // For example, a purgeable whose class is named Foo produces the message "Unhandled
            // purgeable type Foo", and no operation is created.
            throw new IllegalArgumentException("Unhandled purgeable type " + purgeable.getClass().getSimpleName());
        }

        // The shared tail runs for whichever branch built op, and the purgeable itself becomes the
        // owner.
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(purgeable, true);
        return op;
    }

    public UpdateAccessedTimeOperation createUpdateAccessedTimeOperation(Purgeable purgeable, long timestamp) {
        // The timestamp is passed through unchanged; the caller chooses its value.
        UpdateAccessedTimeOperation op = new UpdateAccessedTimeOperation(purgeable, timestamp);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(purgeable, true);
        return op;
    }

    /**
     * Load elements operations.
     */
    public CollectionLoadMoreElementsOperation createCollectionLoadMoreElementsOperation(ISignalingPagedChunk pagedChunk, LoadMoreOption option) {
        // The paged chunk, not a collection, is the owner, so it ties this load-more operation to
        // the chunk being extended.
        CollectionLoadMoreElementsOperation op = new CollectionLoadMoreElementsOperation(pagedChunk, option);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(pagedChunk, true);
        return op;
    }

    public CollectionLoadElementsOperation createCollectionLoadElementsOperation(Collection collection, LoadAtTarget target) {
        // The load target is passed through and the collection owns the operation.
        CollectionLoadElementsOperation op = new CollectionLoadElementsOperation(collection, target);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    /*************************** Entitlement operations ***************************/

    public RefreshEntitlementsOperation createRefreshEntitlementsOperation(ContentElement<?> e) {
        // Owned through the two-argument setOwner with true. The offers refresh below uses the
        // one-argument form for the same kind of owner.
        RefreshEntitlementsOperation op = new RefreshEntitlementsOperation(e);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(e, true);
        return op;
    }

    public RefreshOffersOperation createRefreshOffersOperation(ContentElement<?> e) {
        RefreshOffersOperation op = new RefreshOffersOperation(e);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(e);
        return op;
    }

    public PurchaseOperation createPurchaseOperation(PurchasingService purchasableService, String productId, DpsActivity activity) {
        // The purchasing service is used only as the owner. Only the product id and activity reach
        // the operation's constructor.
        PurchaseOperation op = new PurchaseOperation(productId, activity);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(purchasableService);
        return op;
    }

    /*************************** Download/update strategy operations ***************************/

    public OperationList createDynamicContentUpdateAndDownloadOperationList(Collection collection, CollectionElement collectionElement,
            DynamicContent dynamicContent, boolean isReadOnline) {

        // The constructor takes collection, collection element, then dynamic content, which is a
        // different order from this method's parameters, so keep them aligned when editing.
        DynamicContentUpdateAndDownloadOperationList list = new DynamicContentUpdateAndDownloadOperationList(collection, collectionElement, dynamicContent, isReadOnline);
        _applicationGraph.inject(list);
        list.postConstruct();
        list.setOwner(dynamicContent);
        return list;
    }

    public OperationList createDynamicContentUpdateOperationList(DynamicContent dynamicContent, Collection collection) {
        // Arguments are passed in the same order the method receives them. The list is owned by
        // the dynamic content.
        DynamicContentUpdateOperationList list = new DynamicContentUpdateOperationList(dynamicContent, collection);
        _applicationGraph.inject(list);
        list.postConstruct();
        list.setOwner(dynamicContent);
        return list;
    }

    public OperationBucket createDynamicContentDownloadAndParseOperationBucket(DynamicContent dynamicContent, CollectionElement collectionElement, boolean isReadOnline) {
        // The bucket's constructor takes the collection element before the dynamic content, the
        // reverse of this method's parameter order.
        DynamicContentDownloadAndParseOperationBucket bucket = new DynamicContentDownloadAndParseOperationBucket(collectionElement, dynamicContent, isReadOnline);
        _applicationGraph.inject(bucket);
        bucket.postConstruct();
        bucket.setOwner(dynamicContent);
        return bucket;
    }

    public OperationList createDynamicContentDownloadAndParseOperationList(DynamicContent dynamicContent, CollectionElement collectionElement,
            DownloadTaskProgressListener progressListener, boolean isReadOnline) {
        // Passing this lets the list build its child operations through the same factory, so they
        // get the same injection, postConstruct and owner steps.
        DynamicContentDownloadAndParseOperationList list = new DynamicContentDownloadAndParseOperationList(dynamicContent, collectionElement, progressListener, isReadOnline, this);
        _applicationGraph.inject(list);
        list.postConstruct();
        list.setOwner(dynamicContent);
        return list;
    }



    public RefreshProductIdsOperation createRefreshProductIdsOperation(Article article) {
        // The article drives the refresh and owns the operation.
        RefreshProductIdsOperation op = new RefreshProductIdsOperation(article);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(article, true);
        return op;
    }

    /*************************** Shared resources strategy operations *****************************/

    public ManifestJsonDownloadOperation createManifestJsonDownloadOperation(DynamicContent dynamicContent, Collection collection) throws IOException{
        // Same constructor helpers as the XML manifest download. An IOException from the
        // constructor leaves nothing injected or owned.
        ManifestJsonDownloadOperation op = new ManifestJsonDownloadOperation(dynamicContent, collection, _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(dynamicContent);
        return op;
    }

    public ManifestJsonParseOperation createManifestJsonParseOperation(CollectionElement collectionElement, DynamicContent dynamicContent) {
        // The constructor takes the collection element before the dynamic content, while the owner
        // is the dynamic content.
        ManifestJsonParseOperation op = new ManifestJsonParseOperation(collectionElement, dynamicContent, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(dynamicContent);
        return op;
    }

    public SharedResourcesDownloadOperationBucket createSharedResourcesDownloadOperationBucket(Collection collection, DynamicContent dynamicContent, List<SharedResource> sharedResources, DownloadTaskProgressListener progressListener) {
        // The list of shared resources is passed as given. The bucket is owned by the dynamic
        // content, not by the resources.
        SharedResourcesDownloadOperationBucket bucket = new SharedResourcesDownloadOperationBucket(collection, dynamicContent, sharedResources, progressListener);
        _applicationGraph.inject(bucket);
        bucket.postConstruct();
        bucket.setOwner(dynamicContent);
        return bucket;
    }

    public SharedResourceDownloadOperationList createSharedResourceDownloadOperationList(Collection collection, DynamicContent dynamicContent, SharedResource resource, DownloadTaskProgressListener progressListener) {
        // Unlike the bucket above, this per-resource list is owned by the single shared resource.
        SharedResourceDownloadOperationList list = new SharedResourceDownloadOperationList(collection, dynamicContent, resource, progressListener);
        _applicationGraph.inject(list);
        list.postConstruct();
        list.setOwner(resource);
        return list;
    }

    public SharedResourceJsonDownloadOperation createSharedResourceJsonDownloadOperation(Collection collection, DynamicContent dynamicContent, SharedResource resource) throws IOException{
        // The only JSON download here that also receives the background executor through its
        // constructor.
        SharedResourceJsonDownloadOperation op = new SharedResourceJsonDownloadOperation(collection, dynamicContent, resource, _downloadManager, _threadUtils, _executor, _settingsService);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(resource, true);
        return op;
    }

    public SharedResourceJsonParseOperation createSharedResourceJsonParseOperation(SharedResource resource) {
        // Parses with the same manifest JSON reader used for dynamic content manifests.
        SharedResourceJsonParseOperation op = new SharedResourceJsonParseOperation(resource, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(resource, true);
        return op;
    }

    public SharedResourceDownloadOperation createSharedResourceDownloadOperation(SharedResource resource, DownloadTaskProgressListener progressListener) throws IOException {
        // Passes ten injected helpers to the constructor, more than any other create method in
        // this class, since this one operation both downloads and parses.
        SharedResourceDownloadOperation op = new SharedResourceDownloadOperation(resource, progressListener, _downloadManager, _executor, _threadUtils, _settingsService, _databaseUtils, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(resource, true);
        return op;
    }

    public SetSharedResourcesOperation createSetSharedResourcesOperation(DynamicContent content) {
        // The dynamic content is both the target and the owner.
        SetSharedResourcesOperation op = new SetSharedResourcesOperation(content);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(content, true);
        return op;
    }

    /*************************** Pinning strategy operations ***************************/

    public PinCollectionBrowsePageOperation createPinCollectionBrowsePageOperation(FilteredCollection collection, DownloadTaskProgressListener progressListener) throws IOException{
        // The only pinning operation given device utilities, along with download, executor, thread
        // and settings helpers. It may throw IOException before injection.
        PinCollectionBrowsePageOperation op = new PinCollectionBrowsePageOperation(collection, progressListener, _downloadManager, _executor, _threadUtils, _settingsService, _deviceUtils);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public PinCollectionOperationList createPinCollectionOperationList(CollectionElement collectionElement, FilteredCollection collection, boolean isPinEverything) {
        // The isPinEverything flag is passed through to the list, which the collection owns.
        PinCollectionOperationList list = new PinCollectionOperationList(collectionElement, collection, isPinEverything);
        _applicationGraph.inject(list);
        list.postConstruct();
        list.setOwner(collection);
        return list;
    }

    public SetPinInProgressOperation createSetCollectionPinInProgressOperation(FilteredCollection collection, boolean isInProgress) {
        // The isInProgress value is passed through; the collection is the owner.
        SetPinInProgressOperation op= new SetPinInProgressOperation(collection, isInProgress);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public SetPinnedOperation createSetCollectionPinnedOperation(FilteredCollection collection) {
        // The pinned, pinned-with-error and clear-flags operations below are built the same way,
        // differing only in the class constructed.
        SetPinnedOperation op = new SetPinnedOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public SetPinnedWithErrorOperation createSetCollectionPinnedWithErrorOperation(FilteredCollection collection) {
        SetPinnedWithErrorOperation op = new SetPinnedWithErrorOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public ClearPinFlagsOperation createClearPinFlagsOperation(FilteredCollection collection) {
        ClearPinFlagsOperation op = new ClearPinFlagsOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public PinCollectionArticlesOperation createPinCollectionArticlesOperation(CollectionElement collectionElement, FilteredCollection collection) {
        // The signal factory is passed directly rather than injected into the operation.
        PinCollectionArticlesOperation op = new PinCollectionArticlesOperation(collectionElement, collection, _signalFactory);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public PinCollectionDynamicBannersOperationList createPinCollectionDynamicBannersOperationList(FilteredCollection collection) {
        // Owned through the one-argument setOwner, as are the other pinning lists and buckets.
        PinCollectionDynamicBannersOperationList list = new PinCollectionDynamicBannersOperationList(collection);
        _applicationGraph.inject(list);
        list.postConstruct();
        list.setOwner(collection);
        return list;
    }

    public PinCollectionPagedChunksOperation createPinCollectionPagedChunksOperation(FilteredCollection collection) {
        // Paged-chunk pinning takes only the collection.
        PinCollectionPagedChunksOperation op = new PinCollectionPagedChunksOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public UnpinCollectionOperation createUnpinCollectionOperation(FilteredCollection collection) {
        // Single-operation unpin; the list version below adds the auto-repin choice.
        UnpinCollectionOperation op = new UnpinCollectionOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public UnpinCollectionOperationList createUnpinCollectionOperationList(FilteredCollection collection, boolean disableAutoRepin) {
        // disableAutoRepin is passed through. This is the only call in this class that passes
        // false as the second setOwner argument.
        UnpinCollectionOperationList list = new UnpinCollectionOperationList(collection, disableAutoRepin);
        _applicationGraph.inject(list);
        list.postConstruct();
        list.setOwner(collection, false);
        return list;
    }

    public OperationBucket createCollectionElementsDownloadOperationBucket(CollectionElement collectionElement, FilteredCollection collection) {
        // The collection element and collection go to the bucket in the same order as the
        // parameters.
        CollectionElementsDownloadOperationBucket bucket = new CollectionElementsDownloadOperationBucket(collectionElement, collection);
        _applicationGraph.inject(bucket);
        bucket.postConstruct();
        bucket.setOwner(collection);
        return bucket;
    }

    public OperationList createPrefetchCardOperationsList(Card card) {
        // The card must not be null, because getContentElement is called on it to pick the owner.
        // The list also receives this factory for building child operations.
        PrefetchCardOperationList list = new PrefetchCardOperationList(card, this);
        _applicationGraph.inject(list);
        list.postConstruct();
        list.setOwner(card.getContentElement());
        return list;
    }

    public DownloadAndParseArticlesJsonOperation createDownloadAndParseArticlesJsonOperation() {
        // Unlike every other create method, this one only injects: it calls neither postConstruct
        // nor setOwner, and the constructor takes no arguments.
        DownloadAndParseArticlesJsonOperation op = new DownloadAndParseArticlesJsonOperation();
        _applicationGraph.inject(op);
        return op;
    }

    public CollectionSharedResourceUpdateCheckOperationBucket createCollectionSharedResourceUpdateCheckOperationBucket(Collection collection) {
        // Receives this factory and the shared resource helpers so the bucket can create
        // per-resource update checks.
        CollectionSharedResourceUpdateCheckOperationBucket bucket = new CollectionSharedResourceUpdateCheckOperationBucket(collection, this, _sharedResourceUtils);
        _applicationGraph.inject(bucket);
        bucket.postConstruct();
        bucket.setOwner(collection);
        return bucket;
    }

    public CollectionSharedResourceUpdateCheckOperation createCollectionSharedResourceUpdateCheckOperation(Collection collection) {
        // The single-operation version of the bucket above, with the same factory and helpers.
        CollectionSharedResourceUpdateCheckOperation op = new CollectionSharedResourceUpdateCheckOperation(collection, this, _sharedResourceUtils);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection);
        return op;
    }

    public SharedResourceUpdateCheckOperation createSharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> reference, Collection collection) {
        // Owned by the unversioned reference through the one-argument setOwner. The collection is
        // passed only to the constructor.
        SharedResourceUpdateCheckOperation op = new SharedResourceUpdateCheckOperation(reference, collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(reference);
        return op;
    }
}
