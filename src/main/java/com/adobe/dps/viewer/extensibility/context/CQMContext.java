/*
 * A Cordova plugin that answers JavaScript calls from a web view (article, overlay or card) about
 * the content around it. execute() dispatches on the action name: the getInfo and
 * getContentLocation actions answer at once on the calling thread, and every other action goes to
 * the injected BackgroundExecutor, where it may block on database queries, network refreshes,
 * image downloads and pin operations. Entities are found through the database and entity factory,
 * refreshed through their unversioned references when they are shells or out of date, and turned
 * into JSON by entityToJSON, the metadata helpers and parse. Results go back through the
 * CallbackContext, either as one final success or error, or as repeated keep-callback results
 * while a save (pin) runs.
 */
package com.adobe.dps.viewer.extensibility.context;

import android.net.Uri;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.collectionview.pinning.PinProgressState;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.Entitlement;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.extensibility.CQMCordovaPlugin;
import com.adobe.dps.viewer.extensibility.RateLimiter;
import com.adobe.dps.viewer.glide.DpsGlideUrl;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Banner;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.CollectionScrollPosition;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.DynamicSizedImageHref;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.IChunkList;
import com.adobe.dps.viewer.model.Tile;
import com.adobe.dps.viewer.model.enums.EntityType;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.OperationProgressHandler;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.operation.exceptions.OperationException;
import com.adobe.dps.viewer.operation.pinning.PinCollectionOperationList;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.webview.IDpsWebViewSetting;
import com.bumptech.glide.Glide;
import com.google.common.base.Strings;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMContext extends CQMCordovaPlugin {

    /**
     * Action names that the web side passes to execute(); each one selects one branch there.
     */
    static final String GET_INFO = "getInfo";
    static final String GET_CONTENT_LOCATION = "getContentLocation";
    static final String GET_ENTITLEMENT_INFO = "getEntitlementInfo";
    static final String GET_ENTITY = "getEntity";
    static final String GET_CHILDREN = "getChildren";
    static final String GET_NEXT_PAGE = "getNextPage";
    static final String GET_ENTITY_STATUS = "getEntityStatus";
    static final String GET_THUMBNAIL_IMAGE = "getThumbnailImage";
    static final String SAVE_ENTITY = "saveEntity";
    static final String ARCHIVE_ENTITY = "archiveEntity";
    static final String GET_SOCIAL_SHARING_IMAGE = "getSocialSharingImage";
    static final String GET_SAVED_ENTITIES = "getSavedEntities";
    static final String GET_BACKGROUND_IMAGE = "getBackgroundImage";
    /**
     * JSON keys used in the replies to getEntityStatus and saveEntity.
     */
    static final String IS_SAVABLE = "isSavable";
    static final String DOWNLOAD_PERCENT = "downloadPercent";
    static final String DOWNLOAD_STATE = "downloadState";
    static final String RAW_ENTITY = "rawEntity";

    /**
     * Integer codes sent back through callbackContext.error() so the script can tell failures
     * apart; UNKNOWN_ERROR covers JSON parse failures and unexpected states.
     */
    private static final int UNKNOWN_ERROR = 0;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR = 11;
    private static final int NETWORK_ERROR = 20;
    private static final int NETWORK_RATE_LIMIT_EXCEEDED = 21;
    private static final int ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR = 40;
    private static final int ENTITY_IMAGE_NETWORK_ERROR = 41;
    private static final int ENTITY_IMAGE_NOT_FOUND_ERROR = 50;
    private static final int ENTITY_NOT_FOUND_ERROR = 61;
    private static final int NO_MORE_ENTITY_PAGES_ERROR = 72;
    private static final int WRONG_ENTITY_TYPE_ERROR = 71;
    private static final int ENTITY_PAGE_OUT_OF_DATE_ERROR = 73;
    private static final int ENTITY_OUT_OF_DATE_ERROR = 74;
    private static final int ENTITY_SAVE_FAILURE = 80;
    private static final int ENTITY_SAVE_CANCELLED = 81;

    /**
     * Filled by the application graph in the constructor; every background action relies on these
     * being set before execute() is called.
     */
    @Inject
    SettingsService _settingsService;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    DatabaseUtils _databaseUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    PinManager _pinManager;

    /**
     * Checked only in the entitlement branch, just before a network refresh of entitlements; one
     * limiter exists per plugin instance.
     */
    private RateLimiter _getEntitlementInfoLimiter = new RateLimiter(25, 60);

    public CQMContext() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Only passes the call on; _dpsWebViewContext, which execute() reads, comes from the
     * superclass.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Returns true for every known action, even when the answer comes later from a background
     * thread, and false for an unknown action so Cordova reports it as invalid. The background
     * branches read args inside their Runnable, so a malformed argument surfaces as UNKNOWN_ERROR
     * through the callback and not as a JSONException thrown from here.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Runs on the calling thread: it reports the web view type, the current entity, its
        // collection and the neighbouring entities from the collection's scroll position.
        if (GET_INFO.equals(action)) {
            JSONObject options = new JSONObject();
            IDpsWebViewSetting.WebViewType contextType = _dpsWebViewContext.getWebViewType();
            String type = "unknown";
            if (contextType == IDpsWebViewSetting.WebViewType.ARTICLE) {
                type = "article";
            } else if (contextType == IDpsWebViewSetting.WebViewType.OVERLAY) {
                type = "overlay";
            } else if (contextType == IDpsWebViewSetting.WebViewType.CARD) {
                type = "card";
            } else {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Unknown context type");
            }
            options.put("type", type);
            options.put("entity", entityToJSON(_dpsWebViewContext.getContentElement()));
            options.put("collection", entityToJSON(_dpsWebViewContext.getContentContext().getCollectionElement().getCollection()));
            // The focus index is the position of the current element within the viewable elements
            // of the collection.
            CollectionScrollPosition el = (CollectionScrollPosition) _dpsWebViewContext.getCollectionContext()
                    .getCollectionElement().getScrollPosition();
            int index = el.getFocusIndex();
            List<CollectionElement> viewableElements = el.getViewableElements();
            ContentElement<?> nextElement = null;
            ContentElement<?> prevElement = null;
            if (viewableElements != null) {
                // If next element exists
                if (viewableElements.size() > index + 1) {
                    nextElement = viewableElements.get(index + 1).getContentElement();
                }
                if (index > 0) {
                    prevElement = viewableElements.get(index - 1).getContentElement();
                }
            }
            // entityToJSON returns null for a missing neighbour, and org.json's put with a null
            // value removes the key, so a missing neighbour leaves the key out of the reply.
            options.put("nextEntity", entityToJSON(nextElement));
            options.put("previousEntity", entityToJSON(prevElement));

            callbackContext.success(options);
            return true;
        } else if (GET_THUMBNAIL_IMAGE.equals(action)) {
            // The three image actions share one argument layout, [width, height, entityId], and
            // run in the background because getImage blocks until the download finishes.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String entityId = args.getString(2);
                        int width = args.getInt(0);
                        int height = args.getInt(1);
                        // The id lookup covers articles, collections and dynamic banners; any
                        // other id answers ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR.
                        ContentElement<?> entity = getEntity(entityId);
                        if (entity == null) {
                            callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                            return;
                        }
                        File imageFile = getImage(
                                entity.getDynamicThumbnailHref(),
                                entity,
                                width, height);
                        // getImage gives null for every failure, so the network state is checked
                        // afterwards to choose between a network error and a missing image.
                        if (imageFile == null) {
                            if (!_networkUtils.isOnline()) {
                                callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                            } else {
                                callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                            }
                            return;
                        }
                        // The reply is a file URI for the downloaded image in the local cache.
                        callbackContext.success(Uri.fromFile(imageFile).toString());
                    } catch (JSONException exception) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            return true;
        } else if (GET_BACKGROUND_IMAGE.equals(action)) {
            _executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        String entityId = args.getString(2);
                        int width = args.getInt(0);
                        int height = args.getInt(1);
                        ContentElement<?> entity = getEntity(entityId);
                        if (entity == null) {
                            callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                            return;
                        }

                        // Only collections have a background image; an article or dynamic banner
                        // id answers ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR.
                        if (!(entity instanceof Collection)) {
                            callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
                            return;
                        }
                        File imageFile = getImage(
                                ((Collection)entity).getDynamicBackgroundHref(),
                                entity,
                                width, height);
                        if (imageFile == null) {
                            if (!_networkUtils.isOnline()) {
                                callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                            } else {
                                callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                            }
                            return;
                        }
                        callbackContext.success(Uri.fromFile(imageFile).toString());
                    } catch (JSONException exception) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            return true;
        } else if (GET_SOCIAL_SHARING_IMAGE.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String entityId = args.getString(2);
                        int width = args.getInt(0);
                        int height = args.getInt(1);
                        ContentElement<?> entity = getEntity(entityId);
                        if (entity == null) {
                            callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                            return;
                        }

                        // Social sharing images are served for collections and articles; a dynamic
                        // banner id is refused.
                        if (!(entity instanceof Collection) && !(entity instanceof Article)) {
                            callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
                            return;
                        }
                        File imageFile = getImage(
                                entity.getDynamicSocialSharingImageHref(),
                                entity,
                                width, height);
                        if (imageFile == null) {
                            if (!_networkUtils.isOnline()) {
                                callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                            } else {
                                callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                            }
                            return;
                        }
                        callbackContext.success(Uri.fromFile(imageFile).toString());
                    } catch (JSONException exception) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            return true;
        } else if (GET_ENTITY.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String entityName = args.getString(0);
                        // Arguments are [name, type, checkForUpdates]; the type string is
                        // lowercased before it is parsed, so "Article" and "article" give the same
                        // type.
                        EntityType entityType = EntityType.parse(args.getString(1).toLowerCase());
                        boolean checkForUpdates = args.getBoolean(2);

                        // Only these four types are supported; VIEW is the type under which
                        // collections are fetched, and any other parsed type answers
                        // WRONG_ENTITY_TYPE_ERROR.
                        if (entityType == EntityType.ARTICLE || entityType == EntityType.BANNER ||
                                entityType == EntityType.DYNAMIC_BANNER || entityType == EntityType.VIEW) {
                            // The name check comes after the type check, so a bad type with an
                            // empty name still reports WRONG_ENTITY_TYPE_ERROR.
                            if (Strings.isNullOrEmpty(entityName)) {
                                callbackContext.error(INVALID_ARGUMENT_ERROR);
                                return;
                            }
                            // This may block on a network update or a shell refresh; null means
                            // the entity could not be found or stayed a shell.
                            ContentElement<?> entity = getEntity(entityType, entityName, checkForUpdates);
                            if (entity != null) {
                                callbackContext.success(entityToJSON(entity));

                            } else {
                                callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                            }
                        } else {
                            callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
                        }
                    } catch (JSONException exception) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            return true;
        } else if (GET_CHILDREN.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Arguments are [parentId, parentVersion, parentVisibilityHash]; the three
                        // together name one filtered collection in the database.
                        String parentId = args.getString(0);
                        String parentVersion = args.getString(1);
                        String parentVisibilityHash = args.getString(2);

                        // A JSON null hash is replaced by "NO_HASH", the same text that then goes
                        // into the filtered collection id and is echoed back in the reply.
                        if (args.isNull(2)) {
                            parentVisibilityHash = "NO_HASH";
                        }

                        FilteredCollection parentCollection
                                = getFilteredCollection(parentId, parentVersion, parentVisibilityHash);

                        UnversionedReference<FilteredCollection> parentCollectionUVR
                                = _databaseUtils.getUnversionedReference(parentId);

                        // The comparison is by object identity: the reply is served only when the
                        // filtered collection named by the requested version and hash is the same
                        // object that the unversioned reference currently points to; otherwise the
                        // script is told its page is out of date and must fetch the entity again.
                        if (parentCollectionUVR.getCurrent() != parentCollection) {
                            callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
                            return;
                        }

                        // When both lookups give null the identity check passes, so a collection
                        // that exists in neither place ends here as ENTITY_NOT_FOUND_ERROR.
                        if (parentCollection != null) {
                            IChunkList pagedChunkList = parentCollection.getChunks();
                            if (pagedChunkList != null) {
                                // The parent id, version and hash are echoed so the script can
                                // pass them back unchanged to getNextPage.
                                JSONObject obj = collectionChunksToJSON(pagedChunkList);
                                obj.put("parentId", parentId);
                                obj.put("parentVersion", parentVersion);
                                obj.put("parentVisibilityHash", parentVisibilityHash);
                                callbackContext.success(obj);
                            } else {
                                callbackContext.error(UNKNOWN_ERROR);
                            }
                        } else {
                            callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException exception) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            return true;
        } else if (GET_NEXT_PAGE.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String parentId = args.getString(0);
                        String currentVersion = args.getString(1);
                        String parentVisibilityHash = args.getString(2);

                        if (args.isNull(2)) {
                            parentVisibilityHash = "NO_HASH";
                        }


                        FilteredCollection parentCollection
                                = getFilteredCollection(parentId, currentVersion, parentVisibilityHash);

                        UnversionedReference<FilteredCollection> parentCollectionUVR
                                = _databaseUtils.getUnversionedReference(parentId);
                        // Same identity check as getChildren, so paging stops as soon as the
                        // collection has moved on to a newer version.
                        if (parentCollectionUVR.getCurrent() != parentCollection) {
                            callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
                            return;
                        }

                        if (parentCollection == null) {
                            callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                            return;
                        }

                        // Only the leading chunk is consulted; if it has not finished loading, the
                        // next page is loaded into it and this thread waits for that load before
                        // replying.
                        IChunkList pagedChunkList = parentCollection.getChunks();
                        if (pagedChunkList != null) {
                            ISignalingPagedChunk leadingChunk = pagedChunkList.getLeadingChunk();
                            if (leadingChunk != null) {
                                if (!leadingChunk.isComplete()) {
                                    parentCollection.loadMoreElements(leadingChunk, ISignalingPagedChunk.LoadMoreOption.NEXT)
                                            .waitForCompletion();
                                }
                                // The reply has the same shape as getChildren (hasNextPage and
                                // entities) but carries no parent fields.
                                JSONObject obj = collectionChunksToJSON(pagedChunkList);
                                callbackContext.success(obj);
                                return;
                            } else {
                                callbackContext.error(UNKNOWN_ERROR);
                                DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Should never happen as collection at this point should never be a shell");
                            }
                        } else {
                            callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException exception) {
                        callbackContext.error(UNKNOWN_ERROR);
                    } catch (InterruptedException e) {
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
                        callbackContext.error(UNKNOWN_ERROR);
                    } catch (OperationException e) {
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            return true;
        } else if (GET_ENTITLEMENT_INFO.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Answers whether the user is entitled to each named collection, checking
                        // the stored entitlements first and refreshing from the network only for
                        // products whose entitlement is unknown.
                        Map<String, Boolean> isUserEntitled = null;

                        // key:entity name, value: product ids
                        Map<String, List<String>> entitlementIdsMap = new HashMap<>();
                        // The set removes product ids that are shared by several collections while
                        // keeping their first-seen order for the refresh request.
                        Set<String> pidsNeedCheck = new LinkedHashSet<>();
                        JSONArray entityIds = args.getJSONArray(0);

                        // args[0] is an array of [type, name] pairs, for example
                        // [["collection","news"],["article","a1"]]; only the first pair can
                        // contribute to the result.
                        for (int i = 0; i < entityIds.length(); i++) {
                            JSONArray entityIdDetails = entityIds.getJSONArray(i);

                            String entityType = entityIdDetails.getString(0);
                            String entityName = entityIdDetails.getString(1);

                            // Only collections are handled
                            if (entityType.toLowerCase().equals("collection")) {
                                // A name with no stored collection is left out of the map, so it
                                // does not appear in the reply at all.
                                Collection latest = _databaseUtils.getLatestCollectionByName(entityName);
                                if (latest != null) {
                                    entitlementIdsMap.put(entityName, latest.getProductIds());
                                }
                            }
                        }

                        // Network Case
                        if (_networkUtils.isOnline()) {
                            // The first pass fills pidsNeedCheck with the product ids of
                            // collections whose entitlement is unknown; known answers are kept in
                            // the map it returns.
                            isUserEntitled = checkForExistingEntitlements(
                                    entitlementIdsMap, pidsNeedCheck);
                            if (!pidsNeedCheck.isEmpty()) {
                                // The limiter is consulted only when a refresh is really needed,
                                // so calls that are answered from stored entitlements are not
                                // affected by it.
                                if (_getEntitlementInfoLimiter.isLimited()) {
                                    callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                                    return;
                                }
                                // Refresh the unknown entitlements, then check again
                                _entitlementService.refreshEntitlements(new ArrayList<String>(pidsNeedCheck));
                                // The second pass is given a null set, so any entitlement still
                                // unknown after the refresh is reported as false and not collected
                                // again.
                                isUserEntitled = checkForExistingEntitlements(entitlementIdsMap, null);
                            }
                        } else {
                            // Offline Case
                            isUserEntitled = checkForExistingEntitlements(entitlementIdsMap, null);
                        }
                        callbackContext.success(entitlementInfoMapToJson(isUserEntitled));
                    } catch (JSONException exception) {
                        callbackContext.error(UNKNOWN_ERROR);
                    } catch (IOException exception) {
                        // An IOException here can only come from the entitlement refresh, so it is
                        // reported as a network error.
                        callbackContext.error(NETWORK_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, exception);
                    }
                }

            });
            return true;
        } else if (GET_CONTENT_LOCATION.equals(action)) {
            // Answers on the calling thread with the page position of this web view within its
            // article.
            JSONObject obj = new JSONObject();
            IDpsWebViewSetting.WebViewType contextType = _dpsWebViewContext.getWebViewType();
            int totalOverlaysCount = 0;
            int currentOverlaysPage = 0;
            // For an overlay the total is the number of tiles in the enclosing article and the
            // page is the lowest tile index the overlay covers; when the content context or
            // overlay is missing, both stay 0.
            if (contextType == IDpsWebViewSetting.WebViewType.OVERLAY) {
                DynamicContentContext state = _dpsWebViewContext.getContentContext();
                Overlay overlay = _dpsWebViewContext.getData();
                if (state != null && overlay != null) {
                    totalOverlaysCount = ((Article)state.getDynamicContent()).getTiles().size();
                    // Lowest tile index of the overlay
                    currentOverlaysPage = Integer.MAX_VALUE;
                    // For an overlay on tiles 3 and 5 of an article with 8 tiles, the reply is
                    // pageNumber 3 and totalPageCount 8.
                    for (Tile tile : overlay.tiles) {
                        if (tile.index < currentOverlaysPage) {
                            currentOverlaysPage = tile.index;
                        }
                    }
                } else {
                    DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "IOverlayView is not implemented on DpsWebViewContext(WebViewType.OVERLAY)");
                }
            } else if (contextType == IDpsWebViewSetting.WebViewType.ARTICLE ||
                    contextType == IDpsWebViewSetting.WebViewType.CARD) {
                // An article or card web view always counts as a single page at index 0.
                totalOverlaysCount = 1;
                currentOverlaysPage = 0;
            } else {
                // null or unknown type
                callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
                return true;
            }
            obj.put("pageNumber", currentOverlaysPage);
            obj.put("totalPageCount", totalOverlaysCount);
            callbackContext.success(obj);

            return true;
        } else if (GET_ENTITY_STATUS.equals(action)) {
            // Arguments are [name, type]; the type must be "collection", checked in
            // getCollectionReference.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String entityName = args.getString(0);
                        String entityType = args.getString(1);

                        getEntityStatus(entityName, entityType, callbackContext);
                    } catch (JSONException exception) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            return true;

        } else if (SAVE_ENTITY.equals(action)) {
            // Arguments are [name, type, checkForUpdate]; saveEntity keeps this executor thread
            // busy until the pin operation finishes, sending progress results along the way.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String entityName = args.getString(0);
                        String entityType = args.getString(1);
                        boolean checkForUpdate = args.getBoolean(2);

                        saveEntity(entityName, entityType, checkForUpdate, callbackContext);
                    } catch (JSONException exception) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            return true;

        } else if (ARCHIVE_ENTITY.equals(action)) {
            // Arguments are [name, type]; archiveEntity blocks until the unpin operation ends and
            // then replies once.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String entityName = args.getString(0);
                        String entityType = args.getString(1);

                        archiveEntity(entityName, entityType, callbackContext);
                    } catch (JSONException exception) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            return true;

        } else if (GET_SAVED_ENTITIES.equals(action)) {
            // Takes no arguments and replies with an array of the collections that the pin manager
            // reports as unpinnable.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    getSavedEntities(callbackContext);
                }
            });
            return true;
        }

        // False tells Cordova that the action is not handled by this plugin.
        return false;
    }

    /**
     * Checks the type and name arguments and returns the unversioned reference of the named
     * collection, creating the collection and its reference when the database has none.
     */
    private UnversionedReference<FilteredCollection> getCollectionReference(
            String entityName, String entityType, final CallbackContext callbackContext) {

        // A missing argument is only logged and returns null without answering the callback, so
        // each caller must decide what to send when it sees null.
        if (entityType == null || entityName == null) {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing parameter entityType=%s, entityName=%s", entityType, entityName);
            return null;
        }

        // The type comparison ignores case, so "Collection" and "COLLECTION" are both accepted.
        if (!entityType.toLowerCase().equals("collection")) {
            callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Unsupported entity type %s", entityType);
            return null;
        }

        // The reference id is built as a VIEW entity id, the same id that getEntity uses for
        // collections, so both paths resolve to one reference.
        String uvrId = _entityFactory.generateEntityId(EntityType.VIEW, entityName);
        return getUnversionedReferenceForCollection(entityName, uvrId);
    }

    /**
     * Replies with whether the collection can be saved, how much of it is downloaded and its
     * download state, using the latest version behind the unversioned reference.
     */
    private void getEntityStatus(String entityName, String entityType, final CallbackContext callbackContext) throws JSONException {

        // Handle the errors inside the method below
        UnversionedReference<FilteredCollection> uvr = getCollectionReference(entityName, entityType, callbackContext);
        if (uvr == null) {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
            return;
        }

        FilteredCollection currentFilteredCollection = uvr.getLatest();
        // A shell has no downloaded data, so the script is told to call getEntity first to fetch
        // the latest version.
        if (currentFilteredCollection.isShell()) {
            callbackContext.error(ENTITY_OUT_OF_DATE_ERROR);
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Entity out of date. Call getEntity() to fetch the latest version.");
            return;
        }

        // Savable means the collection allows pinning and the user is entitled to it; the second
        // call is given true when the device is offline.
        boolean isSavable = currentFilteredCollection.isPinnable() &&
                currentFilteredCollection.isEntitled(!_networkUtils.isOnline());
        double downloadPercent = _pinManager.getDownloadPercent(currentFilteredCollection);
        // The fraction is turned into a percentage rounded to two decimals, for example 0.12345
        // becomes 1234.5, rounds to 1235 and is divided to give 12.35.
        downloadPercent = Math.round((downloadPercent * 100 * 100)) / 100.0;

        PinProgressState state = _pinManager.getProgressState(currentFilteredCollection);
        int downloadState;

        // The script sees NONE as 0, PAUSED as 1, ACTIVE as 2 and COMPLETE as 3; any other state
        // is reported as UNKNOWN_ERROR and no status is sent.
        switch (state) {
            case DOWNLOAD_ACTIVE:
                downloadState = 2;
                break;
            case DOWNLOAD_PAUSED:
                downloadState = 1;
                break;
            case DOWNLOAD_COMPLETE:
                downloadState = 3;
                break;
            case NONE:
                downloadState = 0;
                break;
            default:
                callbackContext.error(UNKNOWN_ERROR);
                DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Unhandled download state %s", state);
                return;
        }

        JSONObject returnJson = new JSONObject();
        returnJson.put(IS_SAVABLE, isSavable);
        returnJson.put(DOWNLOAD_PERCENT, downloadPercent);
        returnJson.put(DOWNLOAD_STATE, downloadState);
        callbackContext.success(returnJson);
    }


    /**
     * Pins (downloads) the collection behind the named reference and streams its progress to the
     * script: an initial result, progress and pause results with the callback kept open, then one
     * final success, error or cancellation from the state handler.
     */
    private void saveEntity(String entityName,
                            String entityType, boolean checkForUpdate, final CallbackContext callbackContext) throws JSONException {

        final UnversionedReference<FilteredCollection> uvr = getCollectionReference(entityName, entityType, callbackContext);
        if (uvr == null) {
            callbackContext.error(UNKNOWN_ERROR);
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
            return;
        }

        PinCollectionOperationList op;
        // The first argument is null; the reference and the checkForUpdate flag decide which
        // collection version is pinned.
        op = _pinManager.checkForUpdateAndPinCollection(
                null, uvr, checkForUpdate);

        if (op == null) {
            callbackContext.error(ENTITY_SAVE_FAILURE);
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Operation not created for pinning for entity id: %s", uvr.getEntityId());
            return;
        }

        // Final copies are needed because the anonymous handlers below capture these values.
        final PinCollectionOperationList finalOp = op;
        final FilteredCollection filteredCollection = uvr.getLatest();

        // One JSON object is shared by every result of this save: rawEntity is set once here, and
        // each callback overwrites only the percent and state keys before sending it.
        final JSONObject returnJson = new JSONObject();
        returnJson.put(RAW_ENTITY, entityToJSON(filteredCollection));

        // Reports download progress through the operation's progress signal; its runnables are
        // posted to the background executor and not to the thread that raised the signal.
        final OperationProgressHandler handler = new OperationProgressHandler() {
            @Override
            protected Operation<OperationProgress> getOperation() {
                return finalOp;
            }

            @Override
            protected void postRunnable(Runnable runnable) {
                _executor.execute(runnable);
            }

            @Override
            protected void setProgress(float progress) {
                try {
                    // Progress arrives as a fraction and is sent as a percentage with two
                    // decimals, so 0.5 is sent as 50.0; here the state is the progress state's
                    // ordinal.
                    returnJson.put(DOWNLOAD_PERCENT, Math.round(progress * 100.0 * 100.0) / 100.0);
                    returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());

                    PluginResult res = new PluginResult(PluginResult.Status.OK, returnJson);
                    // Keeping the callback open lets further progress and state results reach the
                    // same script callback.
                    res.setKeepCallback(true);
                    callbackContext.sendPluginResult(res);
                } catch (JSONException e) {
                    callbackContext.error(UNKNOWN_ERROR);
                    DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() progress callback");
                }
            }
        };

        // Turns operation state changes into results for the script; only PAUSED keeps the
        // callback open, while COMPLETED, FAILED and CANCELLED each send a final reply.
        final Signal.Handler<Operation<OperationProgress>> stateHandler = new Signal.Handler<Operation<OperationProgress>>() {
            @Override
            public void onDispatch(Operation<OperationProgress> operation) {
                // The handler removes itself once the operation is done, so the signal stops
                // calling it after the final state.
                if (finalOp.isDone()) {
                    finalOp.getStateChangeSignal().remove(this);
                }

                OperationState state = finalOp.getState();
                DpsLog.v(DpsLogCategory.PLUGIN_CONTEXT, "Pin Operation state changed to %s", state);

                switch (state) {
                    case PAUSED:
                        try {
                            returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
                            PluginResult res = new PluginResult(PluginResult.Status.OK, returnJson);
                            res.setKeepCallback(true);
                            callbackContext.sendPluginResult(res);
                        } catch (JSONException e) {
                            callbackContext.error(UNKNOWN_ERROR);
                            DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() success callback");
                        }
                        break;
                    case FAILED:
                        // A DistributionException behind the failure is reported as NETWORK_ERROR;
                        // any other failure is reported as ENTITY_SAVE_FAILURE.
                        if (finalOp.getThrowable() instanceof DistributionException) {
                            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "SaveEntity received FAILED (%s) for entity id: %s",
                                    Integer.toString(NETWORK_ERROR), uvr.getEntityId());
                            callbackContext.error(NETWORK_ERROR);
                        } else {
                            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "SaveEntity received FAILED (%s) for entity id: %s",
                                    Integer.toString(ENTITY_SAVE_FAILURE), uvr.getEntityId());
                            callbackContext.error(ENTITY_SAVE_FAILURE);
                        }
                        break;
                    case COMPLETED:
                        try {
                            // On completion the percent is set to exactly 100, whatever the last
                            // progress value was.
                            returnJson.put(DOWNLOAD_PERCENT, 100);
                            returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
                            callbackContext.success(returnJson);
                        } catch (JSONException e) {
                            callbackContext.error(UNKNOWN_ERROR);
                            DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() success callback");
                        }
                        break;
                    case CANCELLED:
                        callbackContext.error(ENTITY_SAVE_CANCELLED);
                        break;
                    default:
                        break;
                }
            }
        };

        // The first result, sent before any listener is registered, tells the script the save has
        // started at 0 percent with the current progress state.
        returnJson.put(DOWNLOAD_PERCENT, 0);
        returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
        PluginResult res = new PluginResult(PluginResult.Status.OK, returnJson);
        res.setKeepCallback(true);
        callbackContext.sendPluginResult(res);

        // The handler is called once by hand right after it is added, so a state the operation has
        // already reached is reported even though no change signal will follow for it.
        finalOp.getStateChangeSignal().add(stateHandler);
        stateHandler.onDispatch(finalOp);

        // setNeedsProgressUpdate asks the handler for a progress report now, without waiting for
        // the next progress signal.
        finalOp.getProgressSignal().add(handler);
        handler.setNeedsProgressUpdate();
        try {
            // Blocks this background thread until the pin operation ends; a failure is ignored
            // here because the state handler has already reported it to the script.
            finalOp.waitForCompletion();
        } catch (Exception e) {
            // Handled it in the handler above. Just catching the exception.
        }
    }

    /**
     * Unpins every version of the collection behind the named reference, waits for the unpin to
     * end, and replies with the latest entity on success.
     */
    private void archiveEntity(String entityName, String entityType, final CallbackContext callbackContext) throws JSONException {

        UnversionedReference<FilteredCollection> uvr = getCollectionReference(entityName, entityType, callbackContext);
        if (uvr == null) {
            callbackContext.error(UNKNOWN_ERROR);
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
            return;
        }

        // The unpin starts from the version the reference currently points to.
        Operation unpinOp = _pinManager.unpinAllCollectionVersions(
                uvr.getCurrent(), false);

        // Any exception from the wait is swallowed; the operation's final state alone decides the
        // reply.
        try {
            unpinOp.waitForCompletion();
        } catch (Exception e) {
            // Handled the exception in the check below
        }
        OperationState state = unpinOp.getState();
        DpsLog.v(DpsLogCategory.PLUGIN_CONTEXT, "Unpin operation state %s", state);

        // Only COMPLETED gives a success; every other final state, including cancellation, gives
        // UNKNOWN_ERROR.
        switch (state) {
            case COMPLETED:
                try {
                    callbackContext.success(entityToJSON(uvr.getLatest()));
                } catch (JSONException e) {
                    callbackContext.error(UNKNOWN_ERROR);
                    DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for unsaveEntity() success callback");
                }
                break;
            default:
                callbackContext.error(UNKNOWN_ERROR);
                break;
        }

    }

    private void getSavedEntities(final CallbackContext callbackContext) {

        // A null set from the pin manager gives an empty array, not an error.
        Set<FilteredCollection> shells = _pinManager.getCollectionsThatCanBeUnpinned();
        JSONArray resultArray = new JSONArray();

        try {
            if (shells != null) {
                for (FilteredCollection collection : shells) {
                    resultArray.put(entityToJSON(collection));
                }
            }
            callbackContext.success(resultArray);
        } catch (JSONException e) {
            callbackContext.error(UNKNOWN_ERROR);
        }
    }

    /**
     * Maps each collection name to whether the user is entitled, using only entitlements already
     * stored. When pidsNeedCheck is given, collections with no stored entitlement are left out of
     * the map and their product ids are added to the set; when it is null, those collections are
     * reported as false.
     */
    private Map<String, Boolean> checkForExistingEntitlements(
            Map<String, List<String>> entitlementIdsMap, Set<String> pidsNeedCheck) {

        Map<String, Boolean> returnValue = new HashMap<>();

        for (Map.Entry<String, List<String>> entry : entitlementIdsMap.entrySet()) {

            String name = entry.getKey();
            List<String> productIds = entry.getValue();
            Entitlement entitlement = _entitlementService.getExistingEntitlement(productIds);

            // Example: a stored entitlement that grants access gives true, one that denies gives
            // false, and none at all gives either a collected product id or false, depending on
            // pidsNeedCheck.
            if (entitlement != null && entitlement.isEntitlement()) {
                returnValue.put(name, true); // user is entitled
            } else if (entitlement != null && !entitlement.isEntitlement()) {
                returnValue.put(name, false); // user is not entitled
            } else {
                if (pidsNeedCheck != null) {
                    // Remember entitlements to check user entitled or not
                    for (String pid : productIds) {
                        pidsNeedCheck.add(pid);
                    }
                } else {
                    // Do not care user entitled or not
                    returnValue.put(name, false);
                }
            }
        }
        return returnValue;
    }

    /**
     * Builds the id under which the filtered collection is stored and looks it up, for example
     * "FilteredCollection::::" + versioned href + "::::NO_HASH" when the script sent no visibility
     * hash.
     */
    private FilteredCollection getFilteredCollection(String parentId, String parentVersion, String parentVisibilityHash) {

        String parentVersionedHref = _entityFactory.generateVersionedHref(parentId, parentVersion);
        String filteredCollectionId = "FilteredCollection::::" + parentVersionedHref + "::::" + parentVisibilityHash;

        return _databaseUtils.getFilteredCollection(filteredCollectionId);
    }

    /**
     * This will retrieve the ContentElement from the _databaseUtils if it exists, or create a
     * shell if it does not. If the ContentElement is a shell it will refresh it.
     *
     * If the entity is found, but is perhaps outdated, the checkForUpdate flag can be used to explicitly
     * refresh the entity (or collection) and then get it.
     */
    private ContentElement<?> getEntity(EntityType entityType, String entityName, boolean checkForUpdate) {

        try {
            // The id is needed only for the unversioned references of the update paths; the
            // database lookups below go by name.
            String entityId = _entityFactory.generateEntityId(entityType, entityName);
            // An article not yet in the database is created as a shell, which the refresh below
            // then fills, so a name never seen before can still be fetched.
            if (entityType == EntityType.ARTICLE) {
                Article contentElem = _databaseUtils.getLatestArticleByName(entityName, false);
                // Create a shell article if absent.
                if (contentElem == null) {
                    contentElem = _entityFactory.getOrCreateArticle(entityName);
                }

                // With checkForUpdate the article's reference is checked against the server, this
                // thread waits for it, and the latest version is taken before the reference is
                // updated.
                if (checkForUpdate) {
                    UnversionedReference<Article> articleUnversionedReference = _entityFactory
                            .getOrCreateUnversionedReference(entityId, contentElem);
                    articleUnversionedReference.checkForUpdate().waitForCompletion();
                    contentElem = articleUnversionedReference.getLatest();
                    articleUnversionedReference.update(false);
                }
                if (contentElem.isShell()) {
                    // Refresh the shell to retrieve the data.
                    contentElem.refresh().waitForCompletion();
                }

                // An article that is still a shell after the refresh is treated as not found.
                return contentElem.isShell() ? null : contentElem;
            } else if (entityType == EntityType.VIEW) {
                // Collections are fetched by reference, because the filtered collection that the
                // reference points to is what the rest of this plugin works with.
                UnversionedReference<FilteredCollection> collectionReference
                    = getUnversionedReferenceForCollection(entityName, entityId);

                if (collectionReference == null) {
                    DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
                    return null;
                }

                // A shell collection is always updated, even without checkForUpdate, since a shell
                // has nothing to return.
                if (checkForUpdate || collectionReference.getLatest().isShell()) {
                    collectionReference.checkForUpdate().waitForCompletion();
                    collectionReference.update(false);
                }
                return collectionReference.getLatest().isShell() ? null : collectionReference.getLatest();

            } else if (entityType == EntityType.BANNER) {
                // Banners follow the article path but test isFunctional, not isShell, before and
                // after the refresh.
                Banner contentElem = _databaseUtils.getLatestBannerByName(entityName);
                if (contentElem == null) {
                    contentElem = _entityFactory.getOrCreateBanner(entityName);
                }
                if (checkForUpdate) {
                    UnversionedReference<Banner> bannerUnversionedReference = _entityFactory
                            .getOrCreateUnversionedReference(entityId, contentElem);
                    bannerUnversionedReference.checkForUpdate().waitForCompletion();
                    contentElem = bannerUnversionedReference.getLatest();
                    bannerUnversionedReference.update(false);
                }
                if (!contentElem.isFunctional()) {
                    contentElem.refresh().waitForCompletion();
                }
                return contentElem.isFunctional() ? contentElem : null;

            } else if (entityType == EntityType.DYNAMIC_BANNER) {
                // Dynamic banners follow the article path exactly, including the shell refresh.
                DynamicBanner contentElem = _databaseUtils.getLatestDynamicBannerByName(entityName);
                if (contentElem == null) {
                    contentElem = _entityFactory.getOrCreateDynamicBanner(entityName);
                }
                if (checkForUpdate) {
                    UnversionedReference<DynamicBanner> bannerUnversionedReference = _entityFactory
                            .getOrCreateUnversionedReference(entityId, contentElem);
                    bannerUnversionedReference.checkForUpdate().waitForCompletion();
                    contentElem = bannerUnversionedReference.getLatest();
                    bannerUnversionedReference.update(false);
                }
                if (contentElem.isShell()) {
                    contentElem.refresh().waitForCompletion();
                }
                return contentElem.isShell() ? null : contentElem;
            }

            // Reached only for a type without a branch above; callers then get null.
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Failed to get Entity: %s of Entity type: %s", entityName, entityType);
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
        } catch (OperationException e) {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
        }
        return null;
    }

    /**
     * Returns the reference for the named collection under the given id; when the database has no
     * collection of that name, a filtered collection is created first and handed to the factory
     * with the reference.
     */
    private UnversionedReference<FilteredCollection> getUnversionedReferenceForCollection(String entityName, String uvrId) {
        UnversionedReference<FilteredCollection> collectionReference;
        // The collection is not in the database.  Create a new collection.
        if (_databaseUtils.getLatestCollectionByName(entityName) == null) {
            FilteredCollection filteredCollection = _entityFactory.getOrCreateFilteredCollection(entityName);
            collectionReference = _entityFactory.getOrCreateUnversionedReference(uvrId, filteredCollection);
        } else { // The collection exists. Get it from the database.
            // Passing null leaves the factory to find the reference's existing content.
            collectionReference = _entityFactory.getOrCreateUnversionedReference(uvrId, null);
        }
        return collectionReference;
    }

    /**
     * Looks up an entity id, newest published row first, in articles, then collections, then
     * dynamic banners, and returns the first match or null.
     */
    private ContentElement<?> getEntity(String id) {
        try {
            Where<Article, String> query = Article.getDao().queryBuilder().orderBy("published", false).where();
            query.eq("entityId", id);
            Article entity = query.queryForFirst();
            if (entity != null) {
                return entity;
            } else {
                Where<Collection, String> where = Collection.getDao().queryBuilder().orderBy("published", false).where();
                where.eq("entityId", id);
                Collection collectionEntity = where.queryForFirst();
                if (collectionEntity != null) {
                    // A collection match is returned through the VIEW path of getEntity, so the
                    // caller gets the filtered collection behind the reference, refreshed if it
                    // was a shell.
                    return getEntity(EntityType.VIEW, collectionEntity.getName(), false);
                } else {
                    Where<DynamicBanner, String> dynamicBannerWhere
                            = DynamicBanner.getDao().queryBuilder().orderBy("published", false).where();
                    dynamicBannerWhere.eq("entityId", id);
                    DynamicBanner dynamicBanner = dynamicBannerWhere.queryForFirst();
                    if (dynamicBanner != null) {
                        return dynamicBanner;
                    }
                }
            }
        } catch (SQLException e) {
            // A database error is logged and gives null, the same as an unknown id.
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e, "Failed to get Entity: %s", id);
        }
        return null;
    }

    /**
     * Downloads the image for the requested size into the image cache and returns its file, or
     * null when there is no href or the download fails.
     */
    private File getImage(DynamicSizedImageHref href, ContentElement<?> elem, int width, int height) {

        if (href == null)
            return null;
        try {
            // The primary URL asks for a size-specific image scaled by the device's image size
            // percent; the backup URL points to the default image.
            String url = _settingsService.createDeliveryUrl(elem.getSelfHref(),
                    href.getHrefForSize(width, height, _deviceUtils.getImageSizePercent()));
            String backupUrl = _settingsService.createDeliveryUrl(elem.getSelfHref(),
                    href.getDefaultHref());
            // get() blocks until the download ends, which is why every caller runs on the
            // background executor.
            return Glide.with(MainApplication.getAppContext())
                    .load(new DpsGlideUrl(elem, null, url, backupUrl))
                    .downloadOnly(width, height).get();
        } catch (ExecutionException e) {
            return null;
        } catch (InterruptedException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Serialises an entity as its id, a type name and type-specific metadata; null gives null, and
     * an element of any other type gets only its id.
     */
    private JSONObject entityToJSON(ContentElement<?> elem) throws JSONException {

        if (elem == null) {
            return null;
        }

        JSONObject ret = new JSONObject();

        ret.put("id", elem.getEntityId());
        // Articles and dynamic banners also carry rootPath, a file URI of their local content
        // folder that the script can load files from.
        if (elem instanceof Article) {
            ret.put("type", "article");
            Article article = (Article) elem;
            ret.put("metadata", getArticleMetadata(article));
            ret.put("rootPath", Uri.fromFile(article.getRoot()).toString());
        } else if (elem instanceof Collection) {
            // FilteredCollection is a Collection, so filtered collections take this branch too and
            // get their visibility hash in the metadata.
            ret.put("type", "collection");
            ret.put("metadata", getCollectionMetadata((Collection) elem));
        } else if (elem instanceof Banner) {
            ret.put("type", "banner");
            ret.put("metadata", getBannerMetadata((Banner) elem));
        } else if (elem instanceof DynamicBanner) {
            ret.put("type", "dynamicBanner");
            DynamicBanner dynBanner = (DynamicBanner) elem;
            ret.put("metadata", getDynamicBannerMetadata(dynBanner));
            ret.put("rootPath", Uri.fromFile(dynBanner.getRoot()).toString());
        }
        return ret;
    }

    /**
     * Describes only the leading chunk: hasNextPage is true when that chunk has a next page, and
     * entities are its elements serialised one by one.
     */
    private JSONObject collectionChunksToJSON(IChunkList chunks) throws JSONException {
        if (chunks == null) {
            return null;
        }
        JSONObject ret = new JSONObject();
        ret.put("hasNextPage", chunks.getLeadingChunk().getNextPage() != null);
        ret.put("entities", parse(chunks.getLeadingChunk().getElements()));
        return ret;
    }

    /**
     * allowDownload reports whether the collection can be pinned, the same flag getEntityStatus
     * uses for isSavable.
     */
    private JSONObject getCollectionMetadata(Collection collection) throws JSONException {
        if (collection == null) {
            return null;
        }
        JSONObject ret = new JSONObject();
        addContentElementMetadata(ret, collection);
        ret.put("isIssue", collection.isIssue());
        ret.put("allowDownload", collection.isPinnable());
        ret.put("openTo", parse(collection.getOpenTo()));
        ret.put("readingPosition", parse(collection.getReadingPosition()));
        ret.put("lateralNavigation", collection.isHorizontalNavigationEnabled());
        ret.put("productIds", parse(collection.getProductIds()));

        if (collection instanceof FilteredCollection) {
            FilteredCollection fc = (FilteredCollection) collection;
            // A filtered collection without filter data gets an empty visibility hash instead of a
            // missing key.
            String hash = fc.getFilteredCollectionData() == null
                    ? ""
                    : fc.getFilteredCollectionData().getVisibilityHash();
            ret.put("visibilityHash", hash);
        }

        return ret;
    }

    /**
     * Articles get the shared dynamic content fields plus their text and whether they are hidden
     * from the browse page.
     */
    private JSONObject getArticleMetadata(Article article) throws JSONException {
        if (article == null) {
            return null;
        }
        JSONObject ret = new JSONObject();
        addDynamicContentMetadata(ret, article);

        ret.put("articleText", parse(article.getArticleText()));
        ret.put("hideFromBrowsePage", article.hideFromBrowsePage());

        return ret;
    }

    /**
     * Banners share only the common content element fields, plus their tap action.
     */
    private JSONObject getBannerMetadata(Banner banner) throws JSONException {
        if (banner == null) {
            return null;
        }
        JSONObject ret = new JSONObject();

        addContentElementMetadata(ret, banner);
        ret.put("tapAction", parse(banner.getTapAction()));

        return ret;
    }

    /**
     * Dynamic banners carry the shared dynamic content fields and nothing else.
     */
    private JSONObject getDynamicBannerMetadata(DynamicBanner banner) throws JSONException {
        if (banner == null) {
            return null;
        }

        JSONObject ret = new JSONObject();

        addDynamicContentMetadata(ret, banner);

        return ret;
    }

    /**
     * Adds the author and advertising fields on top of the common content element fields.
     */
    private void addDynamicContentMetadata(JSONObject destination, DynamicContent content) throws JSONException {
        addContentElementMetadata(destination, content);
        destination.put("author", parse(content.getAuthor()));
        destination.put("authorUrl", parse(content.getAuthorUrl()));
        destination.put("accessState", parse(content.getAccessState()));
        destination.put("isAd", content.isAd());
        destination.put("adType", parse(content.getAdType()));
        destination.put("adCategory", parse(content.getAdCategory()));
        destination.put("advertiser", parse(content.getAdvertiser()));
    }

    /**
     * Each value passes through parse, so a null becomes JSONObject.NULL and the key stays in the
     * output with a null value.
     */
    private void addContentElementMetadata(JSONObject destination, ContentElement<?> content) throws JSONException {
        destination.put("department", parse(content.getDepartment()));
        destination.put("importance", parse(content.getImportance()));
        destination.put("keywords", parse(content.getKeywords()));
        destination.put("title", parse(content.getTitle()));
        destination.put("shortTitle", parse(content.getShortTitle()));
        destination.put("shortAbstract", parse(content.getShortAbstract()));
        destination.put("availabilityDate", dateToJson(content.getAvailabilityDate()));
        destination.put("socialShareUrl", parse(content.getSocialSharingUrl()));
        destination.put("category", parse(content.getCategory()));
        destination.put("abstract", parse(content.getAbstract()));
        destination.put("published", dateToJson(content.getPublished()));
        destination.put("modified", dateToJson(content.getModified()));
        destination.put("created", dateToJson(content.getCreated()));
        destination.put("version", parse(content.getVersion()));
        destination.put("entityName", parse(content.getName()));
        destination.put("url", parse(content.getUrl()));
    }

    /**
     * Returns the Date unchanged, or JSONObject.NULL for null; how the Date is written out is left
     * to the JSON library.
     */
    private Object dateToJson(Date date) throws JSONException {
        return parse(date);
    }

    /**
     * Turns the name-to-entitlement map into an array of {entityName, isEntitled} objects, in the
     * map's iteration order.
     */
    private JSONArray entitlementInfoMapToJson(Map<String, Boolean> isUserEntitled) throws JSONException {

        JSONArray entitlementInfoArray = new JSONArray();
        for (Map.Entry<String, Boolean> entitlementInfo: isUserEntitled.entrySet()) {
            JSONObject entitlementInfoObject = new JSONObject();
            entitlementInfoObject.put("entityName", entitlementInfo.getKey());
            entitlementInfoObject.put("isEntitled", entitlementInfo.getValue().booleanValue());
            entitlementInfoArray.put(entitlementInfoObject);
        }
        return entitlementInfoArray;
    }

    /**
     * Converts a model value into something JSONObject accepts: null becomes JSONObject.NULL, an
     * enum becomes its toString text, a list is converted item by item (recursively), and a
     * collection element becomes the JSON of its content element.
     */
    private Object parse(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof Enum) {
            return value.toString();
        } else if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(parse(item));
            }
            return array;
        } else if (value instanceof CollectionElement) {
            return entityToJSON(((CollectionElement) value).getContentElement());
        } else {
            return value;
        }
    }
}
