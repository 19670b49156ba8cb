/*
 * Keeps the rows of a navigation drawer in step with a drawer collection, the publication logo and
 * the sign-in state. Signal handlers are registered in the constructor and in
 * setCollectionContext. On a change they post _updateDrawer to the UI thread, which rebuilds
 * _drawerItems in updateList and then pushes the focused element into the shared Selector.
 * RecyclerView reads the list through getItemCount, getItemViewType and onBindViewHolder, and each
 * holder checks the same Selector to highlight the focused row. Paging runs on the executor:
 * loadMoreElementsIfNecessary keeps asking the leading chunk for its next page until the chunk is
 * complete, and an atomic flag lets only one request run at a time. onDestroy removes the handlers
 * from the same objects they were added to.
 */
package com.adobe.dps.viewer.collectionview.drawer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeDrawerDivider;
import com.adobe.dps.viewer.chrome.ChromeView;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.chrome.DrawerMenuItemView;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EdgeAuthToken;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ChunkElementsAddedData;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.IChunkList;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.exceptions.OperationException;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerItemHolder> {
    /**
     * Cast to CollectionActivity when building holders and to Activity before loading the logo, so
     * it has to be the hosting activity.
     */
    private final Context _context;
    /**
     * Guarded by the adapter's monitor; handlers that may run off the UI thread copy it under
     * synchronized before use, and it stays null until setCollectionContext runs.
     */
    private CollectionElement _topLevelCollectionElement;
    private final ThreadUtils _threadUtils;
    /**
     * One instance is handed to every DrawerItemHolder, so the adapter and the rows read the same
     * selection.
     */
    private final Selector<CollectionElement> _selector;
    /**
     * Rebuilt from scratch by updateList; its indexes are the adapter positions RecyclerView asks
     * about.
     */
    private final List<DrawerMenuItem> _drawerItems;
    private CollectionContext _collectionContext;
    private final AuthenticationModel _authModel;
    private final SettingsService _settingsService;
    private final EntitlementHelper _entitlementHelper;
    private final Executor _executor;
    private ImageView _brandImage;
    private boolean _showBrandImage = true;  // Will be disabled if the image cannot be retrieved.
    private final ChromeCustomization _chromeCustomization;
    /**
     * True while a paging request is queued or running; compareAndSet in
     * loadMoreElementsIfNecessary lets only one caller through.
     */
    private final AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);
    private ISignalingPagedChunk _leadingChunk = null;  // We must unregister, so let's get a local reference.

    /* We're observing "scrollPosition", but we don't actually care what changes.  This could be interleaved with
       any number of selection changes (e.g., scrolls, drawer opening).
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _collectionElementChangeHandler =
            new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
                // Calls updateSelection once for each matching entry in the batch, not once per
                // batch, and ignores every other property.
                @Override
                public void onDispatch(List<PropertyChange<CollectionElement>> appearChanges) {
                    for (PropertyChange<CollectionElement> change : appearChanges) {
                        if (change.getPropertyName().equals("scrollPosition")) {
                            updateSelection();
                        }
                    }
                }
            };
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
                @Override
                public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
                    for (PropertyChange<UnversionedReference<ContentElement>> change : changes) {
                        // A new current version of the top-level reference can change what the
                        // drawer lists, so the whole list is rebuilt on the UI thread.
                        if (change.getPropertyName().equals("currentVersion")) {
                            _threadUtils.runOnUiThread(_updateDrawer);
                        }
                    }
                }
            };
    /**
     * Shared by every handler; the list is rebuilt first so the selection step that follows works
     * against the new rows.
     */
    private final Runnable _updateDrawer = new Runnable() {
        @Override
        public void run() {
            updateList();
            updateSelection();
        }
    };

    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangeHandler =
            new Signal.Handler<List<PropertyChange<Collection>>>() {
                @Override
                public void onDispatch(List<PropertyChange<Collection>> changes) {
                    for (PropertyChange<Collection> change : changes) {
                        // A change to "chunks" may replace the elements on show, so the drawer is
                        // rebuilt rather than patched.
                        if (change.getPropertyName().equals("chunks")) {
                            _threadUtils.runOnUiThread(_updateDrawer);
                        }
                    }
                }
            };

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authChangeHandler =
            new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
                @Override
                public void onDispatch(List<PropertyChange<AuthenticationModel>> changes) {
                    for (PropertyChange<AuthenticationModel> change : changes) {
                        // Whether authentication exists decides if the SIGN_IN row is present, and
                        // signed-in state changes its label, so both cases rebuild.
                        if ("hasAuthentication".equals(change.getPropertyName())) {
                            _threadUtils.runOnUiThread(_updateDrawer);
                        } else if ("isSignedIn".equals(change.getPropertyName())) {
                            _threadUtils.runOnUiThread(_updateDrawer);
                            // Copied under the same lock setCollectionContext takes when it
                            // assigns the field; it is still null if no context has been set.
                            CollectionElement topLevelElement;
                            synchronized (DrawerAdapter.this) {
                                topLevelElement = _topLevelCollectionElement;
                            }
                            if (topLevelElement != null
                                    && topLevelElement.getUnversionedReference().shouldTryAutoVisibilityUpdate()) {
                                // updateCollectionVisibility blocks on the visibility check, so
                                // the thread dispatching this signal waits until the check
                                // finishes.
                                updateCollectionVisibility();
                            }
                        }
                    }
                }
            };

    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler =
            new Signal.Handler<ChunkElementsAddedData>() {
                @Override
                public void onDispatch(ChunkElementsAddedData data) {
                    // Any elements added to the leading chunk trigger a full rebuild; the payload
                    // itself is not read.
                    _threadUtils.runOnUiThread(_updateDrawer);
                }
            };

    private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler =
            new Signal.Handler<PropertyChange<IChunkList>>() {
                @Override
                public void onDispatch(PropertyChange<IChunkList> change) {
                    // These casts assume the chunk list reports ISignalingPagedChunk values for
                    // both the chunk that was merged away and its replacement.
                    ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) change.getOldValue();
                    ISignalingPagedChunk newChunk = (ISignalingPagedChunk) change.getNewValue();

                    // Only a merge that replaces the chunk this adapter listens to moves the
                    // handler; merges of other chunks leave _leadingChunk alone. The handler is
                    // removed from the old chunk before it is added to the new one, so it stays
                    // attached to exactly one chunk.
                    synchronized (DrawerAdapter.this) {
                        // Register the elementsAdded signal on the new leading chunk.
                        if (_leadingChunk == oldChunk) {
                            _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
                            _leadingChunk = newChunk;
                            _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                        }
                    }
                }
            };

    private Signal.Handler<List<PropertyChange<Publication>>> _publicationChangeHandler =
            new Signal.Handler<List<PropertyChange<Publication>>>() {
                @Override
                public void onDispatch(List<PropertyChange<Publication>> changes) {
                    for (PropertyChange<Publication> change : changes) {
                        // Resetting the flag brings the branding row back even after an earlier
                        // failed load, and refreshBrandImage fetches the new logo with a fresh
                        // token.
                        if (change.getPropertyName().equals("logo")) {
                            _showBrandImage = true;  // Retry fetching the brand image.
                            _threadUtils.runOnUiThread(_updateDrawer);
                            refreshBrandImage();
                        }
                    }
                }
            };

    public DrawerAdapter(Context context, ThreadUtils threadUtils, SignalFactory signalFactory,
            AuthenticationModel authModel, SettingsService settingsService, Executor executor,
            ChromeCustomization chromeCustomization, EntitlementHelper entitlementHelper) {
        _context = context;
        _topLevelCollectionElement = null;
        _threadUtils = threadUtils;
        // The Selector is created here rather than passed in, so its only holders are this adapter
        // and the rows it creates.
        _selector = new Selector<>(signalFactory);
        _drawerItems = new ArrayList<>();
        _collectionContext = null;
        _authModel = authModel;
        // This is the only registration made before a collection context exists.
        _authModel.getChangedSignal().add(_authChangeHandler);
        _settingsService = settingsService;
        _executor = executor;
        _chromeCustomization = chromeCustomization;
        _entitlementHelper = entitlementHelper;

        // With no collection context yet, the first list holds only a divider, the optional
        // sign-in item, the performance build's test activity and settings.
        _updateDrawer.run();
    }

    /**
     * Attaches handlers to the top-level element, its reference, the drawer collection, its chunk
     * list and the leading chunk. It then builds the list and the selection synchronously and
     * starts paging. onDestroy removes each of these registrations.
     */
    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
        synchronized (this) {
            _topLevelCollectionElement = _collectionContext.getDrawerCollectionElement();
            _topLevelCollectionElement.getChangedSignal().add(_collectionElementChangeHandler);
            _topLevelCollectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
        }
        _collectionContext.getDrawerCollection().getChangedSignal().add(_collectionChangeHandler);
        _collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
        // Captured so that onDestroy and the merge handler detach from the chunk the handler was
        // actually added to, even after the collection's leading chunk has changed.
        _leadingChunk = _collectionContext.getDrawerCollection().getLeadingChunk();
        _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);
        _updateDrawer.run();
        // Starts paging at once, so a partly loaded leading chunk keeps filling in the background.
        loadMoreElementsIfNecessary();
    }

    /**
     * Without a collection context nothing but the auth handler was registered, and it is removed
     * here in either case.
     */
    public void onDestroy() {
        _authModel.getChangedSignal().remove(_authChangeHandler);
        if (_collectionContext != null) {
            synchronized (this) {
                if (_topLevelCollectionElement != null) {
                    _topLevelCollectionElement.getChangedSignal().remove(_collectionElementChangeHandler);
                    _topLevelCollectionElement.getUnversionedReference().getChangedSignal().
                            remove(_referenceChangedHandler);
                }
            }
            _collectionContext.getDrawerCollection().getChangedSignal().remove(_collectionChangeHandler);
            _collectionContext.getDrawerCollection().getChunks().
                    getChunkMergedSignal().remove(_chunkMergedHandler);
            _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
            _collectionContext.getPublication().getCurrent().getChangedSignal()
                    .remove(_publicationChangeHandler);
        }
    }

    /**
     * Rebuilds the whole list on each call. A shell drawer collection returns with the list left
     * empty and without notifying. Otherwise the order is: optional branding image and divider,
     * listed elements, divider, optional sign-in, the test activity in performance builds, settings.
     */
    private synchronized void updateList() {
        _drawerItems.clear();
        if (_collectionContext != null) {
            Collection drawerCollection = _collectionContext.getDrawerCollection();

            if (drawerCollection.isShell()) {
                return;
            }

            // May be null; in that case only the branding and fixed rows are listed.
            ISignalingPagedChunk chunk = drawerCollection.getLeadingChunk();

            Publication publication = _collectionContext.getPublication().getCurrent();
            // Branding needs a non-empty logo href and no earlier load failure; after Glide
            // reports an error, _showBrandImage is false and the list starts directly with the
            // elements.
            if (_showBrandImage && publication.getLogoHref() != null && !publication.getLogoHref().isEmpty()) {
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.BRANDING_IMAGE, publication.getLogoHref()));
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));
            }

            if (chunk != null) {
                // The loop runs over an ArrayList copy of the viewable elements rather than over
                // the collection the chunk returns.
                List<CollectionElement> viewableElements = new ArrayList<CollectionElement>(chunk.getViewableElements());

                for (CollectionElement element : viewableElements) {
                    // Skip articles that are hidden from the browse page
                    ContentElement contentElement = element.getContentElement();
                    // Articles flagged hideFromBrowsePage are dropped, collections are always
                    // listed, and content elements of any other type are skipped.
                    if (contentElement instanceof Article) {
                        Article article = (Article) contentElement;
                        if (!article.hideFromBrowsePage()) {
                            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT,
                                element));
                        }
                    } else if (contentElement instanceof Collection) {
                        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT,
                                element));
                    }
                }
            }
        }

        // Added even without a collection context, so outside the shell case the list always holds
        // at least a divider and settings.
        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));

        if (_authModel.hasAuthentication() && !_chromeCustomization.shouldHideAuthenticationFromDrawer()) {
            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SIGN_IN, _authModel));
        }

        if (MainApplication.isPerformance()) {
            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.TEST_ACTIVITY));
        }

        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SETTINGS));
        // Runs while the adapter's lock is held, because the whole method is synchronized.
        notifyDataSetChanged();
    }

    /**
     * Reached only after the auth handler has checked that the element is non-null. It blocks the
     * calling thread until the visibility operation completes, and any exception, including an
     * interruption, is logged under NETWORK and not rethrown.
     */
    private void updateCollectionVisibility() {
        CollectionElement topLevelElement;
        synchronized (this) {
            topLevelElement = _topLevelCollectionElement;
        }

        try {
            topLevelElement.getUnversionedReference().checkForVisibility().waitForCompletion();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for visibility");
        }
    }

    // View types: 0 = menu item, 1 = divider, 2 = branding image.
    @Override
    public DrawerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each new holder registers the drawer's root ChromeView for APP_MENU_STYLE again, as well
        // as the item it inflates.
        ChromeView root = (ChromeView) parent.getRootView().findViewById(R.id.drawer);
        _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, root);

        if (viewType == 0) {
            DrawerMenuItemView item = (DrawerMenuItemView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_menu_item, parent, false);
            _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, item);
            // Because item is statically a DrawerMenuItemView, the more specific holder
            // constructor is chosen; that constructor keeps the view so select and deselect can
            // recolor it.
            return new DrawerItemHolder(item, _selector, (CollectionActivity) _context);
        } else if (viewType == 1) {
            ChromeDrawerDivider item = (ChromeDrawerDivider) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_divider, parent, false);
            _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, item);
            return new DrawerItemHolder(item, _selector, (CollectionActivity) _context);
        } else if (viewType == 2) {
            // The inflated view is kept in _brandImage so that refreshBrandImage, here and from
            // the logo handler, can load into it later.
            _brandImage = (ImageView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_image, parent, false);
            refreshBrandImage();

            // The logo handler is attached only once a branding view exists. A branding row is
            // only listed when updateList had a collection context, so _collectionContext is
            // non-null here.
            _collectionContext.getPublication().getCurrent().getChangedSignal()
                    .add(_publicationChangeHandler);

            // The ImageView goes to the plain View constructor, so that holder has no
            // DrawerMenuItemView and changes no colors on select or deselect.
            return new DrawerItemHolder(_brandImage, _selector, (CollectionActivity) _context);
        } else {
            // getItemViewType only returns 0, 1 or 2, so this branch is not taken.
            return null;
        }
    }

    /**
     * The delivery URL and edge-auth token are built on the executor, and the Glide request is
     * then started on the UI thread.
     */
    private void refreshBrandImage() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                Publication publication = _collectionContext.getPublication().getCurrent();
                final String url = _settingsService.createDeliveryUrlOnUiThread(publication.getLogoHref());
                EdgeAuthToken logoToken =
                        _entitlementHelper.fetchGlideThumbnailEdgeAuthToken((publication));

                LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder();
                if (logoToken != null) {
                    // When a token is returned, it is sent as the x-dps-edgeauth-token header on
                    // the image request; otherwise no extra header is added.
                    headerBuilder.addHeader("x-dps-edgeauth-token", logoToken.token);
                }
                final Headers headers = headerBuilder.build();

                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = (Activity)_context;
                        // The background step may finish after the activity is gone, and Glide
                        // refuses loads for a destroyed activity, so the request is dropped.
                        if (activity.isDestroyed()) {
                            return;
                        }
                        DrawableRequestBuilder<GlideUrl> request = Glide.with(activity).
                            load(new GlideUrl(url, headers));
                        request.crossFade();
                        // SOURCE keeps the original downloaded image in Glide's disk cache.
                        request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                        request.listener(new RequestListener<GlideUrl, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, GlideUrl model,
                                    Target<GlideDrawable> target, boolean isFirstResource) {
                                // A failed load hides the branding row and its divider by
                                // rebuilding without them; the flag stays false until a "logo"
                                // change resets it.
                                _showBrandImage = false;
                                updateList();
                                notifyDataSetChanged();
                                // Returning false leaves Glide's default error handling in place.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, GlideUrl model,
                                    Target<GlideDrawable> target, boolean isFromMemoryCache,
                                    boolean isFirstResource) {
                                // Returning false lets Glide set the drawable on the target
                                // itself.
                                return false;
                            }
                        });
                        // Loads into the view kept when the branding holder was created; later
                        // logo refreshes reuse that same view.
                        request.into(_brandImage);
                    }
                });
            }
        });
    }

    @Override
    public void onBindViewHolder(DrawerItemHolder holder, int position) {
        // The highlight is decided inside bindMenuItem from the shared Selector, so a full rebind
        // is what moves it.
        holder.bindMenuItem(_drawerItems.get(position));
    }

    @Override
    public int getItemCount() {
        return _drawerItems.size();
    }

    /**
     * Reads the focus from the collection context, not from any change payload, so each call
     * reflects the current focus. It returns early without a context or for a shell collection,
     * matching updateList. The notification is posted to the UI thread because signal handlers
     * call this method.
     */
    private void updateSelection() {
        CollectionContext collectionContext = _collectionContext;
        if (collectionContext == null)
            return;

        Collection drawerCollection = collectionContext.getDrawerCollection();
        if (drawerCollection.isShell()) {
            return;
        }

        CollectionElement newFocus = _collectionContext.getCollectionElementInFocus();
        _selector.setSelection(newFocus);

        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DrawerAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Counts every row, including branding and dividers, to give the adapter position. For
     * example, with branding, a divider, then elements A and B, a selected B gives 3. It returns
     * -1 when nothing is selected or the selected element is not listed.
     */
    public int getSelectedIndex() {
        CollectionElement selectedObj = _selector.getSelection();
        if (selectedObj != null) {
            int index = 0;
            for (DrawerMenuItem menuItem : _drawerItems) {
                if (menuItem.type.equals(DrawerMenuItem.ItemType.COLLECTION_ELEMENT)) {
                    if (menuItem.extra.equals(selectedObj)) {
                        return index;
                    }
                }
                ++index;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        DrawerMenuItem menuItem = _drawerItems.get(position);

        // DIVIDER maps to 1 and BRANDING_IMAGE to 2. Every other type, including
        // COLLECTION_ELEMENT, SIGN_IN, SETTINGS and TEST_ACTIVITY, maps to 0, the menu-item
        // layout.
        switch (menuItem.type) {
            case DIVIDER: {
                return 1;
            }
            case BRANDING_IMAGE: {
                return 2;
            }
            default: {
                break;
            }
        }

        return 0;
    }

    /**
     * Only retries paging; it does not rebuild the list, since new elements arrive through the
     * elementsAdded handler.
     */
    public void updateIfNeeded() {
        loadMoreElementsIfNecessary();
    }

    /**
     * With an incomplete leading chunk, the first caller sets the flag and queues a load, and a
     * second call while it runs fails compareAndSet and returns. When the load completes, the
     * method calls itself, page after page, until the chunk reports isComplete or a load ends in
     * another state. It does nothing without a collection context.
     */
    private void loadMoreElementsIfNecessary() {
        CollectionContext collectionContext = _collectionContext;
        if (collectionContext == null) {
            return;
        }

        final Collection drawerCollection = collectionContext.getDrawerCollection();
        // Captured before the executor runs, so the background load targets this chunk even if a
        // merge later replaces the leading chunk.
        final ISignalingPagedChunk elements = drawerCollection.getLeadingChunk();
        if (elements != null && !elements.isComplete()) {
            if (!_isLoadMoreRequested.compareAndSet(false, true)) {
                return;
            }

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    Operation loadChunk = drawerCollection.loadMoreElements(elements,
                            ISignalingPagedChunk.LoadMoreOption.NEXT);

                    if (loadChunk != null) {
                        try {
                            loadChunk.waitForCompletion();
                        } catch (OperationException e) {
                            DpsLog.w(DpsLogCategory.DRAWER, e, "Load more operation exception.");
                        } catch (InterruptedException e) {
                            DpsLog.w(DpsLogCategory.DRAWER, e, "Load more operation interrupted.");
                        } finally {
                            // Cleared before the recursive call so that call can claim the flag
                            // again; a failed or interrupted load clears it without retrying.
                            _isLoadMoreRequested.set(false);
                            if (loadChunk.getState() == OperationState.COMPLETED) {
                                loadMoreElementsIfNecessary();
                            }
                        }
                    } else {
                        // A null operation means no load was started, so the flag is released with
                        // no retry.
                        _isLoadMoreRequested.set(false);
                    }
                }
            });
        }
    }
}
