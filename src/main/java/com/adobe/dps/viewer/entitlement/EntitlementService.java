/*
 * Keeps a device's entitlement state for one project against a remote entitlement service: device
 * registration and tickets, per-product entitlements, offers, receipts, article preview metering
 * and integrator authentication. Most durable state lives in the EntitlementPrefs2 shared
 * preferences. In-memory caches hold entitlements, offers, previewed and queued article ids, and
 * the project access ticket. Most network methods build a blocking OkHttp request whose URL and
 * Authorization header come from getDeviceId and getDeviceTicket, which register the device on
 * demand. They then parse the body and pass the result to updateFromEntitlementResponse, which
 * refreshes the ticket and integrator association. Four signals report changes in authentication,
 * preview depletion, offers and entitlements.
 */
package com.adobe.dps.viewer.entitlement;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;

import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.auth.AuthenticationProvider;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.enums.AccessState;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.persistence.PersistenceManager;
import com.adobe.dps.viewer.purchasing.Product;
import com.adobe.dps.viewer.purchasing.PurchasingService;
import com.adobe.dps.viewer.purchasing.Receipt;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.NameValuePair;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.SharedPreferencesFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A single instance is shared through the injection graph. It also acts as the
 * AuthenticationProvider, and its authentication state is derived from stored preferences rather
 * than held in fields.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider
{
    // region [ Static Fields ]
    public static String TICKET_HEADER = "x-es-ticket";
    /**
     * Header names whose values refreshEntitlements and refreshProjectInfo hand to the parser
     * together with the raw response body.
     */
    public static String SIGNATURE_HEADER = "x-es-signature";
    public static String SIGNING_KEY_ID_HEADER = "x-es-signing-key-id";
    // endregion

    // region [ Dependencies ]
    private final SettingsService _settingsService;
    private final NetworkUtils _networkUtils;

    /**
     * A static field, filled by static injection separately from the instance.
     * clearAllEntitlements needs it set before a project switch happens.
     */
    @Inject static PersistenceManager _persistenceManager;
    @Inject HttpUtils _httpUtils;
    @Inject EntitlementParser _entitlementParser;
    @Inject DeviceUtils _deviceUtils;
    @Inject DirectEntitlementService _directEntitlementService;
    @Inject BackgroundExecutor _backgroundExecutor;
    @Inject EntityFactory _entityFactory;
    @Inject PurchasingService _purchasingService;
    @Inject AnalyticsTracker _analyticsTracker;
    // endregion

    // region [ Locking ]
    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    /**
     * _readLock guards reading and lazy loading of the project access ticket in
     * getProjectAccessTicket; _writeLock guards replacing it in setProjectAccessTicket.
     */
    private final Lock _readLock = _lock.readLock();
    private final Lock _writeLock = _lock.writeLock();
    /**
     * Serialises device registration across getDeviceId, getDeviceTicket and logout. Java monitors
     * are reentrant, so getDeviceTicket can call logout, which takes this lock again, without
     * deadlocking.
     */
    private final Object _registerDeviceLock = new Object();
    // endregion

    // region [ Private Fields ]
    private ProjectAccessTicket _projectAccessTicket;

    /**
     * The authentication state that was last announced. triggerAuthenticatedSignalIfChanged
     * compares it with the derived value to decide whether to dispatch.
     */
    private boolean _isAuthenticated = false;

    /**
     * Maps each product id to an entitlement or to a non-entitlement marker. getEntitlements fills
     * it lazily from the database, so read it through that method rather than directly.
     */
    private final Map<String, Entitlement> _entitlements = new ConcurrentHashMap<>();
    /**
     * Lazy caches of the stored article id sets; null means not loaded yet. setProjectId resets
     * both to null so they are reloaded from the emptied preferences.
     */
    private Set<String> _previewedArticles = null;
    private Set<String> _queuedArticles = null;
    /**
     * Offers are cached under the exact immutable set of product ids an element carries. Elements
     * with the same ids share one entry, whatever order the ids came in.
     */
    private final Map<ImmutableSet<String>, List<Offer>> _offers = new ConcurrentHashMap<>();
    /**
     * Also used as the monitor in getEntitlements, so concurrent first callers wait for one
     * database load.
     */
    private final AtomicBoolean _haveLoadedEntitlements = new AtomicBoolean(false);

    /**
     * _sharedPreferences holds all current state. _classicPreferences is read only in
     * registerDevice, to migrate an older ticket, and is cleared after a successful migration.
     */
    private SharedPreferences _sharedPreferences = null;
    private SharedPreferences _classicPreferences = null;
    // endregion

    // region [ Signals ]
    private final SignalFactory.SignalImpl<PropertyChange<AuthenticationProvider>> _authenticationChangedSignal;
    /**
     * Created in the constructor; handlers attach through the public getters, and dispatch happens
     * from setters and refresh methods.
     */
    private final SignalFactory.SignalImpl<Boolean> _previewsDepletedSignal;
    private final SignalFactory.SignalImpl<Set<String>> _offersChangedSignal;
    private final SignalFactory.SignalImpl<List<String>> _entitlementsChangedSignal;
    // endregion

    @Inject
    public EntitlementService(SignalFactory signalFactory, SharedPreferencesFactory sharedPreferencesFactory, NetworkUtils networkUtils, SettingsService settingsService)
    {
        _networkUtils = networkUtils;
        _settingsService = settingsService;

        _authenticationChangedSignal = signalFactory.createSignal();
        _previewsDepletedSignal = signalFactory.createSignal();
        _offersChangedSignal = signalFactory.createSignal();
        _entitlementsChangedSignal = signalFactory.createSignal();
        _sharedPreferences = sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE);
        _classicPreferences = sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
        // The handler is a field initialiser, so it already exists when this line runs.
        // Registering it here lets queued article previews be posted when connectivity returns.
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        // Adopts the configured project id only when none is stored. A stored id survives
        // restarts, and a different configured id is not applied here.
        if (getProjectId() == null) {
            setProjectId(_settingsService.getProjectId());
        }

        // Seeds the announced state from stored preferences, so the first
        // triggerAuthenticatedSignalIfChanged dispatches only on a real change.
        _isAuthenticated = isAuthenticated();
    }

    // region [ Low-Level Session Methods ]
    public void setProjectId(String projectId)
    {
        // Does nothing when the id is unchanged. Switching from one project to another wipes every
        // stored preference, cached article set, access ticket, entitlement row and cached offer
        // before writing the new id. The first assignment, from null, keeps existing state.
        if (!Objects.equal(this.getProjectId(), projectId))
        {
            if (this.getProjectId() != null)
            {
                // clear shared preferences
                _sharedPreferences.edit().clear().apply();
                // null ivars since they need to be freshly reloaded.
                _previewedArticles = null;
                _queuedArticles = null;
                _projectAccessTicket = null;

                // Removes the persisted entitlement rows as well as the in-memory map.
                clearAllEntitlements();
                _offers.clear();

                // Call out that our authentication state needs to be reevaluated.
                _isAuthenticated = isAuthenticated();
            }

            // Written after the clear, so the new id lands in the emptied store rather than being
            // wiped by it.
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("projectId", projectId);
            editor.apply();
        }
    }

    /**
     * Gets an authenticated device ticket. Will call to Adobe entitlement services off the bat, if needed.
     */
    public String getDeviceTicket() throws IOException
    {
        // Registers when a reregistration is queued, when the analytics client id has changed, or
        // when no ticket is stored. A queued logout is retried under the same lock, so a pending
        // logout goes out before the ticket is next handed to a caller.
        synchronized (_registerDeviceLock)
        {
            if (this.isReregisterNeeded() || this._getDeviceTicket() == null)
            {
                this.registerDevice();
            }

            if (isLogoutQueued())
            {
                this.logout();
            }

            // Re-read after registration and logout, because both can store a new ticket, through
            // setDeviceTicket or updateFromEntitlementResponse.
            return this._getDeviceTicket();
        }
    }
    // endregion

    // region [ Entitlements Methods ]
   public Map<String, Entitlement> getEntitlements() {
        // getAndSet flips the flag before loading, so the load runs at most once per instance even
        // if it fails. After an SQLException the map keeps whatever rows were read before the
        // error, and the load is not retried.
        synchronized (_haveLoadedEntitlements) {
            if (!_haveLoadedEntitlements.getAndSet(true)) {
                try {
                    // Iterates the DAO directly and keys each stored row by its product id.
                    for (Entitlement entitlement : Entitlement.getDao()) {
                        _entitlements.put(entitlement.getProductId(), entitlement);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                }
            }
        }

        // Returns the live concurrent map. Callers in this class put into it and remove from it
        // directly, and those changes reach the database only when they also call persist or
        // unpersist.
        return _entitlements;
    }

    /**
     * Get existing entitlement for specified product ids.
     */
    public Entitlement getExistingEntitlement(List<String> productIds, boolean allowExpired) {
        // Null or empty input returns null. The set copy drops duplicates but keeps list order, so
        // the first matching id in list order wins within each pass.
        if (productIds != null && !productIds.isEmpty()) {
            ImmutableSet<String> productIdSet = ImmutableSet.copyOf(productIds);

            // First pass: a real entitlement that is not expired, or any real one when expired ones
            // are allowed.
            for (String productId : productIdSet) {
                Entitlement entitlement = getEntitlements().get(productId);
                if (entitlement != null && entitlement.isEntitlement() && (allowExpired || !entitlement.isExpired())) {
                    return entitlement;
                }
            }

            // Second pass: falls back to a cached non-entitlement marker, which
            // refreshEntitlements stores for ids the server did not return. Example: ids [a, b], a
            // is expired, allowExpired is false, and b is a marker; the first pass skips a and the
            // second returns b. If b were absent the result would be null.
            for (String productId : productIdSet) {
                Entitlement entitlement = getEntitlements().get(productId);
                if (entitlement != null && !entitlement.isEntitlement()) {
                    return entitlement;
                }
            }
        }

        return null;
    }

    /**
     * Expired entitlements are accepted only while offline. Content stays reachable without a
     * network, but an online check ignores expired ones.
     */
    public Entitlement getExistingEntitlement(List<String> productIds) {
        return this.getExistingEntitlement(productIds, !_networkUtils.isOnline());
    }

    /**
     * This will do a network refresh on any product ids that are found within the specified array.
     */
    public void refreshEntitlements(List<String> productIds) throws IOException {
        // A null or empty list sends nothing. The ids go out as repeated productId form fields.
        if (productIds != null && !productIds.isEmpty()) {
            FormBody.Builder body = new FormBody.Builder();
            for (String productId : productIds) {
                body.add("productId", productId);
            }

            // Building the URL calls getDeviceId and then getDeviceTicket. Either may register the
            // device first and throw IOException before this request is sent.
            Request request = _httpUtils.createRequestBuilder()
                    .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + getProjectId() + "/entitlements")
                    .post(body.build())
                    .addHeader("Authorization", "Bearer " + getDeviceTicket())
                    .build();

            // A synchronous call that blocks the calling thread until the response arrives.
            Response response = _httpUtils.getHttpClient().newCall(request).execute();

            ResponseBody responseBody = response.body();
            try {
                if (response.isSuccessful()) {
                    // this handles relevant data in the response, not the entire entitlement response.
                    EntitlementDetailsResponse entitlementDetails = _entitlementParser.parseEntitlementDetailsResponse(responseBody.string(),
                            response.header(SIGNATURE_HEADER), response.header(SIGNING_KEY_ID_HEADER));

                    // Updates the ticket and integrator association before touching entitlements;
                    // this step can itself dispatch authentication and entitlement signals.
                    this.updateFromEntitlementResponse(entitlementDetails);

                    List<String> updatedIdentifiers = new ArrayList<>();
                    // Each returned entitlement replaces its cache entry, is written to the
                    // database, and is counted as updated.
                    for (EntitlementDescriptor entitlement : entitlementDetails.entitlements) {
                        Entitlement entity = _entityFactory.createEntitlement(entitlement);
                        getEntitlements().put(entitlement.productId, entity);
                        entity.persist();
                        updatedIdentifiers.add(entitlement.productId);
                    }

                    // Requested ids the server did not return are treated as not entitled.
                    // Example: request [a, b, c], response has only a. b and c get non-entitlement
                    // markers; if b was a real entitlement, its row is deleted and b is reported
                    // as changed.
                    List<String> missingEntitlements = new ArrayList<>(productIds);
                    missingEntitlements.removeAll(updatedIdentifiers);

                    for (String productId : missingEntitlements) {
                        Entitlement entitlement = getEntitlements().get(productId);
                        if (entitlement != null && entitlement.isEntitlement()) {
                            entitlement.unpersist();
                            getEntitlements().remove(productId);
                            updatedIdentifiers.add(productId);
                        }

                        // This put runs even when nothing was removed. An unknown id therefore
                        // also gets a marker, which stops prefetchEntitlements from asking about
                        // it again.
                        getEntitlements().put(productId, _entityFactory.createNonEntitlement());
                    }

                    // Only real changes are announced; a new marker for a previously unknown id is
                    // not.
                    if (!updatedIdentifiers.isEmpty()) {
                        _entitlementsChangedSignal.dispatch(updatedIdentifiers);
                    }
                } else {
                    // The server's body text becomes the exception message.
                    throw new IOException(responseBody.string());
                }
            } finally {
                // Closes the body after success, after a parse failure and after the thrown
                // IOException alike.
                if (responseBody != null) {
                    responseBody.close();
                }
            }
        }
    }

    /**
     * Intelligently update existing entitlements, according to their
     *  persistence state.
     */
    public void prefetchEntitlements(List<String> productIds) throws IOException {
      if (productIds != null && !productIds.isEmpty()) {
            /*
             * Subset our list of ids down to the ones that have neither a
             *  cached non-entitlement nor a non-expired entitlement.
             */
          HashSet<String> deduplicatedProductIds = new HashSet<>(productIds);
          Iterator<String> i = deduplicatedProductIds.iterator();
          while (i.hasNext()) {
              String productId = i.next();

              Entitlement entitlement = getEntitlements().get(productId);
              if (entitlement != null) {
                  // Keeps ids with no cache entry and ids with an expired real entitlement.
                  // Example: a is absent, b valid, c expired, d a non-entitlement marker, so only
                  // a and c are refreshed. If every id is filtered out, refreshEntitlements
                  // receives an empty list and sends nothing.
                  if (!entitlement.isEntitlement() || !entitlement.isExpired()) {
                      i.remove();
                  }
              }
          }

            /*
             * Finally, send our subsetted list of product ids to Adobe
             *  entitlement services.
             */
          refreshEntitlements(new ArrayList<>(deduplicatedProductIds));
      }
    }

    /**
     * Drops only in-memory non-entitlement markers, so the next prefetch asks the server about
     * those ids again. Nothing is deleted from the database.
     */
    public void clearNonEntitlements() {
        Iterator<Map.Entry<String, Entitlement>> i = getEntitlements().entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Entitlement> entry = i.next();

            if (!entry.getValue().isEntitlement()) {
                i.remove();
            }
        }
    }

    public Signal<List<String>> getEntitlementsChangedSignal() {
        return _entitlementsChangedSignal;
    }
    // endregion

    // region [ Authentication Methods ]
    /**
     * The current Resource Access Token (RAT).  A call to refresh the auth token should be issued to make sure it has not expired.
     */
    public String getAssociatedToken() {
        return _sharedPreferences.getString("associatedToken", null);
    }
    /**
     * The URL and version getters read values written by refreshProjectInfo when an integrator is
     * recommended. They return null before the first refresh or after clearIntegratorInformation.
     */
    public String getCreateAccountUrl() {
        return _sharedPreferences.getString("createAccountUrl", null);
    }
    public String getForgotPasswordUrl() {
        return _sharedPreferences.getString("forgotPasswordUrl", null);
    }
    public String getWebAuthenticationBaseURL() {
        return _sharedPreferences.getString("webAuthenticationBaseUrl", null);
    }
    public String getAuthVersion() {
        return _sharedPreferences.getString("authenticationVersion", null);
    }
    // endregion

    // region [ Metering Methods ]
    public boolean isMeteringEnabled() {
        // Defaults to false, so metering stays off until a project info response enables it.
        return _sharedPreferences.getBoolean("meteringEnabled", false);
    }

    /**
     * Consumes a preview for a metered, not entitled article that hasn't been previewed or queued yet,
     *  and posts the queued views.
     */
    public void registerArticleViewed(Article article) {
        // All six conditions must hold, so an article already previewed or queued costs nothing a
        // second time. The count drops locally before the server hears of the view. Example: with
        // 1 remaining, the count becomes 0, the depleted signal fires with true, then the id is
        // queued and posted.
        if (isMeteringEnabled()
                && article.getAccessState() == AccessState.METERED
                && !article.isEntitled()
                && getRemainingPreviews() != 0
                && !getPreviewedArticles().contains(article.getId())
                && !getQueuedArticles().contains(article.getId())) {
            DpsLog.d(DpsLogCategory.METERING, "Registering metered article as viewed %s", article.getId());
            setRemainingPreviews(getRemainingPreviews() - 1);
            addQueuedArticle(article.getId());

            try {
                // A failed post is only logged. The id stays queued for a later
                // registerQueuedArticles call, such as the one the network handler starts on
                // reconnect.
                registerQueuedArticles();
            } catch (IOException ex) {
                DpsLog.w(DpsLogCategory.METERING, ex, "Register article views failed");
            }
        }
    }

    /**
     * Already previewed or queued articles stay readable even with zero previews left; a new
     * article needs a positive count. Unlike registerArticleViewed, this does not check whether
     * the article is entitled.
     */
    public boolean canPreview(Article article) {
        return isMeteringEnabled()
                && article.getAccessState() == AccessState.METERED
                && (getPreviewedArticles().contains(article.getId())
                    || getQueuedArticles().contains(article.getId())
                    || getRemainingPreviews() > 0);
    }

    public Signal<Boolean> getPreviewsDepletedSignal() {
        return _previewsDepletedSignal;
    }

    public String getMeteringPeriod() {
        return _sharedPreferences.getString("meteringPeriod", null);
    }

    /**
     * Returns true only once after the metering toast was flagged to be shown.
     */
    public boolean shouldShowMeteringToast() {
        // The stored flag defaults to true, so on a fresh store the first call returns true once
        // and then stores false.
        if (_shouldShowMeteringToast()) {
            setShouldShowMeteringToast(false);
            return true;
        }

        return false;
    }
    // endregion

    // region [ Offers Methods ]
    public void refreshOffers(ContentElement<?> element) throws IOException, EntitlementException {
        // Without a purchasing service, offers are not fetched at all; getExistingOffers then
        // returns an empty list.
        if (_purchasingService == null) {
            return;
        }

        // The set both removes duplicate ids and serves as the cache key in _offers.
        ImmutableSet<String> productIds = ImmutableSet.copyOf(element.getProductIds());
        if (productIds.isEmpty()) {
            return;
        }

        DpsLog.d(DpsLogCategory.OFFERS, "Refreshing offers for element %s", element.getId());

        FormBody.Builder body = new FormBody.Builder();
        for (String productId : productIds) {
            body.add("productId", productId);
        }

        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + getProjectId() + "/offers/products")
                .post(body.build())
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();

        Response response = _httpUtils.getHttpClient().newCall(request).execute();

        ResponseBody responseBody = response.body();
        try {
            if (response.isSuccessful()) {
                // The parsed offer list is changed in place below and then cached as it stands.
                OffersResponse offersResponse = _entitlementParser.parseOffersResponse(responseBody.byteStream());
                this.updateFromEntitlementResponse(offersResponse);

                if (!offersResponse.offers.isEmpty()) {
                    // Collect the store products and drop paid offers without a type.
                    List<String> storeProductIds = new ArrayList<>();
                    Iterator<Offer> i = offersResponse.offers.iterator();
                    while (i.hasNext()) {
                        Offer offer = i.next();

                        // Only offers of type product are priced from the store.
                        if ("product".equals(offer.type)) {
                            storeProductIds.add(offer.id);
                        }

                        // A paid offer with no type is removed here, before and regardless of the
                        // pricing pass.
                        if (!offer.isFree && offer.type == null) {
                            i.remove();
                        }
                    }

                    // When no offer has the type product, the pricing pass is skipped, and paid
                    // offers of other types keep whatever price they arrived with.
                    if (!storeProductIds.isEmpty()) {
                        List<Product> products = _purchasingService.getProducts(storeProductIds);
                        // A null product list from the store aborts the refresh with STORE_ERROR
                        // and leaves the cached offers unchanged.
                        if (products == null) {
                            throw new EntitlementException(ViewerExceptionCode.STORE_ERROR, "Null products response");
                        }

                        // Fill in the store prices and drop offers without one.
                        Iterator<Offer> j = offersResponse.offers.iterator();
                        // Every remaining paid offer, not only the store products, is removed here
                        // when its price is still unset.
                        while (j.hasNext()) {
                            Offer offer = j.next();

                            // Matches by id, and the first product with the same id supplies the
                            // price. Example: a paid offer p1, a free offer f1 and store products
                            // [p1] give p1 its price and leave f1 free. A paid p2 missing from the
                            // store result keeps a null price and is removed.
                            for (Product product : products) {
                                if (offer.id.equals(product.id)) {
                                    offer.price = product.price;
                                    break;
                                }
                            }

                            if (!offer.isFree && offer.price == null) {
                                j.remove();
                            }
                        }
                    }
                }

                // Compares with List.equals, so the signal fires only when the contents differ.
                // The first result for a set of ids never equals the missing entry, so it is
                // cached and signalled even when empty.
                List<Offer> existingOffers = _offers.get(productIds);
                if (!offersResponse.offers.equals(existingOffers)) {
                    if (!offersResponse.offers.isEmpty()) {
                        DpsLog.d(DpsLogCategory.OFFERS, "New offers for %s:", Arrays.toString(productIds.toArray()));
                        for (Offer offer : offersResponse.offers) {
                            DpsLog.d(DpsLogCategory.OFFERS, "  %s", offer.toString());
                        }
                    } else {
                        DpsLog.d(DpsLogCategory.OFFERS, "No offers for %s", Arrays.toString(productIds.toArray()));
                    }

                    _offers.put(productIds, offersResponse.offers);
                    _offersChangedSignal.dispatch(productIds);
                }
            } else {
                throw new IOException(responseBody.string());
            }
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    /**
     * Empties the cache without dispatching any signal.
     */
    public void clearOffers() {
        _offers.clear();
    }

    public List<Offer> getExistingOffers(ContentElement<?> element) {
        if (_purchasingService == null) {
            return new ArrayList<>();
        }

        ImmutableSet<String> productIds = ImmutableSet.copyOf(element.getProductIds());
        if (productIds.isEmpty()) {
            return new ArrayList<>();
        }

        // Returns null when no refresh has cached this exact set of ids.
        return _offers.get(productIds);
    }

    public Signal<Set<String>> getOffersChangedSignal() {
        return _offersChangedSignal;
    }
    // endregion

    // region [ Purchasing Methods ]
    public void addReceipt(Receipt receipt) throws IOException, EntitlementException {
        // Returns without doing anything when there is no purchasing service. Otherwise it posts
        // the product id and the receipt's string form.
        if (_purchasingService == null) {
            return;
        }

        FormBody.Builder body = new FormBody.Builder();
        body.add("productId", receipt.productId);
        body.add("receipt", receipt.toString());

        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + getProjectId() + "/receipts")
                .post(body.build())
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();

        Response response = _httpUtils.getHttpClient().newCall(request).execute();

        ResponseBody responseBody = response.body();
        try {
            if (response.isSuccessful()) {
                // A success only refreshes the ticket and association; entitlements are refreshed
                // separately, as restorePurchases does in batches.
                this.updateFromEntitlementResponse(_entitlementParser.parseEntitlementResponse(responseBody.byteStream()));
            } else if (response.code() == 400) {
                ErrorResponse errorResponse = _entitlementParser.parseErrorResponse(responseBody.byteStream());

                if (ErrorResponse.INVALID_PURCHASE.equals(errorResponse.errorCode)) {
                    throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, errorResponse.errorMessage);
                } else if (ErrorResponse.PROJECT_CONFIGURATION.equals(errorResponse.errorCode)) {
                    throw new EntitlementException(ViewerExceptionCode.PROJECT_CONFIGURATION, errorResponse.errorMessage);
                } else {
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR,
                            errorResponse.errorCode + ": " + errorResponse.errorMessage);
                }
            } else {
                throw new IOException(responseBody.string());
            }
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    public void restorePurchases() throws IOException, EntitlementException {
        // Copies the field to a local, so the null check and the calls after it use the same
        // reference.
        PurchasingService purchasingService = _purchasingService;
        if (purchasingService == null) {
            return;
        }

        List<Receipt> receipts = purchasingService.getReceipts();
        // A null receipt list means nothing is done, not even clearing markers.
        if (receipts != null) {
            // Clears non-entitlement markers first, so restored products are not answered from
            // markers left over from before the purchase.
            clearNonEntitlements();

            List<String> restoredProductIds = new ArrayList<>();
            for (Receipt receipt : receipts) {
                // Skip receipts that already back an existing entitlement.
                Entitlement entitlement = getEntitlements().get(receipt.productId);
                // Skips a product that already has a real entitlement listing receipt among its
                // sources, so known purchases are not posted again.
                if (entitlement != null && entitlement.isEntitlement() && entitlement.getSources().contains("receipt")) {
                    continue;
                }

                // The first failing receipt logs, rethrows and ends the method. Receipts posted
                // before it are not refreshed, because the batch loop below is never reached.
                try {
                    addReceipt(receipt);
                    restoredProductIds.add(receipt.productId);
                } catch (IOException ex) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't restore receipt for '%s'", receipt.productId, ex);
                    throw ex;
                } catch (EntitlementException ex) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't restore receipt for '%s': %s", receipt.productId,
                            ex.getErrorCode().name(), ex);
                    throw ex;
                }
            }

            // Refresh the restored product ids in batches of 100.
            for (List<String> batch : Lists.partition(restoredProductIds, 100)) {
                try {
                    refreshEntitlements(batch);
                } catch (IOException ex) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't refresh entitlements on restored receipt ids");
                    throw ex;
                }
            }
        }
    }
    // endregion

    // region [ Authentication Provider Methods ]
    @Override
    public boolean isAuthenticationUsingWebView() {
        // Version 3 selects the web view; any other stored version, including none, does not.
        return "3".equals(getAuthVersion());
    }
    @Override
    public boolean isAuthenticationEnabled() {
        // A missing version is treated like version 2, which needs a recommended integrator and an
        // integrator endpoint. Version 3 needs the web authentication base URL instead. Any other
        // version disables authentication.
        if (getAuthVersion() == null || getAuthVersion().equals("2")) {
            return getRecommendedIntegrator() != null && getIntegratorEndpoint() != null;
        } else if (getAuthVersion().equals("3")) {
            return getRecommendedIntegrator() != null
                    && getWebAuthenticationBaseURL() != null;
        } else {
            return false;
        }
    }
    @Override
    public boolean isAuthenticated() {
        // Needs a stored integrator association and no pending logout. A queued logout therefore
        // reads as logged out before the server confirms it.
        return getAssociatedIntegrator() != null && !isLogoutQueued();
    }
    @Override
    public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal() {
        return _authenticationChangedSignal;
    }

    /**
     * Prepares, performs a RAT to an integrator endpoint, and associates a device with the ticket returned if successful
     * @throws com.adobe.dps.viewer.entitlement.EntitlementException
     * @throws IOException
     */
    @Override
    public boolean authenticate(String username, String password, String token) throws IOException, EntitlementException {
        // A non-empty token is enough on its own; otherwise both username and password must be
        // non-empty. Example: null token, a username and an empty password throw
        // INVALID_CREDENTIALS before any network call.
        if (Strings.isNullOrEmpty(token) && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password))) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false);
        }

        if (Strings.isNullOrEmpty(token)) {
            // Exchanges the credentials for a token at the stored integrator endpoint, passing the
            // bundle id.
            DirectEntitlementResponse response = _directEntitlementService.getToken(getIntegratorEndpoint(), username, password, getBundleId());

            // Needs both a 2xx code and a non-empty token; anything else is reported as invalid
            // credentials.
            if (HttpUtils.isHttpSuccessful(response.httpResponseCode) && !Strings.isNullOrEmpty(response.token)) {
                token = response.token;
            } else {
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
            }
        }

        authenticateWithToken(token);
        // The result comes from stored state after the association update. It can be false without
        // an exception, for example when the response lists no association for the recommended
        // integrator.
        return isAuthenticated();
    }

    public void authenticateWithToken(String token) throws IOException, EntitlementException {
        // Stores the token, and signals the change, before the server call, so the token stays
        // stored even if the authentication that follows fails.
        setAssociatedToken(token);
        authenticate(token);
    }
    public void queueReregisterDevice() {
        // Only sets the flag; the next getDeviceId or getDeviceTicket call performs the
        // registration.
        setReregisterQueued(true);
    }

    /**
     * Removes relationship between a device and an associated integrator.
     */
    @Override
    public void logout()
    {
        // Runs when authenticated or when an earlier logout is still queued. Any IOException,
        // including one from registration, queues the logout instead of propagating, and
        // getDeviceTicket retries it later.
        if (isAuthenticated() || isLogoutQueued()) {
            try {
                synchronized (_registerDeviceLock) {
                    // Registers only when no ticket exists; this path does not check
                    // isReregisterNeeded.
                    if (this._getDeviceTicket() == null) {
                        this.registerDevice();
                    }
                }

                String endpoint = _settingsService.getEntitlementEndpoint() + "/devices/"
                        + getDeviceId()
                        + "/applications/"
                        + getProjectId()
                        + "/integrators/"
                        + getAssociatedIntegrator()
                        + "/associations";

                Request request = _httpUtils.createRequestBuilder()
                        .url(endpoint)
                        .delete()
                        .addHeader("Authorization", "Bearer " + this._getDeviceTicket())
                        .build();

                Response response = _httpUtils.getHttpClient().newCall(request).execute();

                ResponseBody responseBody = response.body();
                try {
                    if (response.isSuccessful()) {
                        // When the response lists no association for the recommended integrator,
                        // updateFromEntitlementResponse clears the token and integrator and marks
                        // the queued logout as done.
                        this.updateFromEntitlementResponse(this._entitlementParser.parseEntitlementResponse(responseBody.byteStream()));
                    } else {
                        throw new IOException(responseBody.string());
                    }
                } finally {
                    if (responseBody != null) {
                        responseBody.close();
                    }
                }
            } catch (IOException e) {
                // setLogoutQueued(true) also strips integrator-sourced entitlements and may
                // dispatch the authentication signal, so the device appears logged out locally.
                setLogoutQueued(true);
                DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Logout failed");
            }
        }
    }
    // endregion

    // region [ Content Visibility Methods ]
    public ContentVisibilityResponse getContentVisibility(Map<String, String> metadataMap) throws IOException {
        // Returns null without a network call when there is no metadata or the settings are in
        // preview mode.
        if (null == metadataMap || metadataMap.isEmpty() || _settingsService.isPreview()) {
            return null;
        }

        // Builds JSON of the form {"content": {key: {"metadata": value}}}. For the map {a: x} the
        // body is {"content":{"a":{"metadata":"x"}}}.
        ObjectNode creation = new ObjectMapper().createObjectNode();

        ObjectNode content = creation.putObject("content");
        for (Map.Entry<String, String> metadata : metadataMap.entrySet()) {
            content.putObject(metadata.getKey()).put("metadata", metadata.getValue());
        }

        RequestBody visibilityBody = RequestBody.create(MediaType.parse("application/json"), creation.toString());
        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + getProjectId() + "/visibility")
                .post(visibilityBody)
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();

        Response response = _httpUtils.getHttpClient().newCall(request).execute();

        ResponseBody responseBody = response.body();
        try {
            if (response.isSuccessful()) {
                ContentVisibilityResponse contentVisibility = _entitlementParser.parseContentVisibility(responseBody.byteStream());

                this.updateFromEntitlementResponse(contentVisibility);

                return contentVisibility;
            } else {
                throw new IOException(responseBody.string());
            }
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }
    // endregion

    // region [ Low-level Service Requests ]
    public void refreshProjectInfo() throws IOException
    {
        // Fetches and stores the secure content level, project access ticket, metering state,
        // recommended integrator details and entitlement association, then signals if
        // isAuthenticationEnabled flipped.
        DpsLog.d(DpsLogCategory.ENTITLEMENT, "Refreshing project info.");

        List<NameValuePair> parameters = new ArrayList<>();
        // authVersion is sent twice as a repeated query parameter, listing versions 2 and 3 in one
        // request.
        parameters.add(new NameValuePair("authVersion", "2"));
        parameters.add(new NameValuePair("authVersion", "3"));

        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + getProjectId() + "?" + _httpUtils.encodeUrlParameters(parameters))
                .get()
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();

        Response response = _httpUtils.getHttpClient().newCall(request).execute();

        ResponseBody responseBody = response.body();
        try {
            if (response.isSuccessful()) {
                ProjectInfoResponse projectInfoResponse = this._entitlementParser.parseProjectInfoResponse(responseBody.string(),
                        response.header(SIGNATURE_HEADER), response.header(SIGNING_KEY_ID_HEADER));

                setSecureContentLevel(projectInfoResponse.secureContentLevel);
                setProjectAccessTicket(new ProjectAccessTicket(projectInfoResponse.accessTicket, projectInfoResponse.signature, projectInfoResponse.signingKeyId,
                        projectInfoResponse.timeStamp, projectInfoResponse.duration));

                // Metering is applied before integrator handling; this step can update remaining
                // previews and clear queued ids.
                this.updateFromPreviewResponse(projectInfoResponse.metering);

                // Captured before any integrator setter runs, so the check at the end compares
                // against the state from before this response.
                boolean isAuthEnabled = isAuthenticationEnabled();

                // Looks up the recommended integrator's details by id in the returned map. A
                // missing entry, id or version clears all integrator fields.
                Integrator integrator = projectInfoResponse.integrators.get(projectInfoResponse.recommendedIntegrator);

                if (integrator != null
                        && !Strings.isNullOrEmpty(integrator.id)
                        && !Strings.isNullOrEmpty(integrator.version)) {
                    // Version 2 needs a service auth URL and version 3 a base URL. A version
                    // without its URL clears the integrator information, and the id, bundle id and
                    // version below are then written again. Example: version 3 with an empty
                    // baseUrl is cleared, then recommendedIntegrator, bundleId and authVersion are
                    // set from the integrator.
                    if ((integrator.version.equals("2") && !Strings.isNullOrEmpty(integrator.serviceAuthUrl))) {
                        setIntegratorEndpoint(integrator.serviceAuthUrl);
                        setCreateAccountUrl(integrator.createAccountUrl);
                        setForgotPasswordUrl(integrator.forgotPasswordUrl);
                    } else if (integrator.version.equals("3") && !Strings.isNullOrEmpty(integrator.baseUrl)) {
                        setWebAuthenticationBaseURL(integrator.baseUrl);
                    } else {
                        clearIntegratorInformation();
                    }

                    setRecommendedIntegrator(integrator.id);
                    // setBundleId compares against getBundleId, which falls back to the
                    // application id, so a bundle id equal to the application id is not written.
                    setBundleId(integrator.bundleId);
                    setAuthVersion(integrator.version);
                } else {
                    clearIntegratorInformation();
                }

                // Runs after the recommended integrator is updated, so the association match in
                // updateFromEntitlementResponse uses the new id.
                this.updateFromEntitlementResponse(projectInfoResponse);

                // Dispatches the old and new values only when the enabled state actually flipped.
                if (isAuthEnabled != isAuthenticationEnabled()) {
                    _authenticationChangedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this,
                            "isAuthenticationEnabled", isAuthEnabled, isAuthenticationEnabled(), this));
                }
            } else {
                throw new IOException(responseBody.string());
            }
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    public boolean isAuthenticationRequired() {
        // Only the exact stored value CREDENTIALS_REQ requires authentication; null or any other
        // level does not.
        return "CREDENTIALS_REQ".equals(getSecureContentLevel());
    }

    public String getSubscriptionInfo() throws IOException, EntitlementException {
        DpsLog.d(DpsLogCategory.ENTITLEMENT, "Fetching subscription info");
        // A GET request, because no method is set on the builder.
        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + _settingsService.getProjectId() + "/offers/subscriptions")
                .addHeader("Authorization", "Bearer " + this.getDeviceTicket())
                .build();
        Response response = _httpUtils.getHttpClient().newCall(request).execute();

        ResponseBody responseBody = response.body();
        try {
            if (response.isSuccessful()) {
                SubscriptionsResponse subscriptionsResponse = _entitlementParser.parseSubscriptionsResponse(responseBody.byteStream());
                updateFromEntitlementResponse(subscriptionsResponse);
                return subscriptionsResponse.subscriptionState;
            } else {
                throw new IOException(responseBody.string());
            }
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    /**
     * The application identifier for the application.
     */
    private String getProjectId() {
        return _sharedPreferences.getString("projectId", null);
    }

    /**
     * Applies the same registration rule as getDeviceTicket under the same lock, but does not
     * retry a queued logout.
     */
    private String getDeviceId() throws IOException {
        synchronized (_registerDeviceLock)
        {
            if (this.isReregisterNeeded() || this._getDeviceId() == null)
            {
                this.registerDevice();
            }

            return this._getDeviceId();
        }
    }

    /**
     * Raw stored values with no registration side effect; the setters, registerDevice and logout
     * use these so they do not trigger registration.
     */
    private String _getDeviceId() {
        return _sharedPreferences.getString("deviceId", null);
    }

    private String _getDeviceTicket() {
        return _sharedPreferences.getString("deviceTicket", null);
    }

    private String getAssociatedIntegrator() {
        return _sharedPreferences.getString("associatedIntegrator", null);
    }

    private String getIntegratorEndpoint() {
        return _sharedPreferences.getString("integratorEndpoint", null);
    }

    private String getRecommendedIntegrator() {
        return _sharedPreferences.getString("recommendedIntegrator", null);
    }
    public String getBundleId() {
        // Falls back to the application id when no bundle id is stored. Storing null through an
        // Android editor removes the key, so clearing the bundle id brings the fallback back.
        return _sharedPreferences.getString("bundleId", _deviceUtils.getApplicationId());
    }

    /**
     * The timestamp which indicates the next metering period start date
     */
    private long getNextMeteringPeriodStart() {
        // Reads 0 when never set, so the first nonzero start from the server counts as a change
        // and flags the toast.
        return _sharedPreferences.getLong("nextMeteringPeriodStart", 0);
    }

    /**
     * Whether the metering toast should be shown to the user.
     */
    private boolean _shouldShowMeteringToast() {
        return _sharedPreferences.getBoolean("shouldShowMeteringToast", true);
    }

    /**
     * The number of previews remaining in the current reset period.  This is only accurate after a call to the entitlement
     *   server.
     */
    private int getRemainingPreviews() {
        // Defaults to 0. Before any server response, registerArticleViewed does nothing and
        // canPreview allows only already previewed or queued ids.
        return _sharedPreferences.getInt("remainingPreviews", 0);
    }
    private Set<String> getPreviewedArticles() {
        if (_previewedArticles == null) {
            Set<String> previewedArticleIds = _sharedPreferences.getStringSet("previewedArticles", null);

            if (previewedArticleIds != null) {
                // Copies the result, because Android does not allow changing the set returned by
                // getStringSet; setPreviewedArticles replaces the whole set instead.
                _previewedArticles = ImmutableSet.copyOf(previewedArticleIds);
            } else {
                _previewedArticles = ImmutableSet.of();
            }
        }

        return _previewedArticles;
    }

    private Set<String> getQueuedArticles() {
        if (_queuedArticles == null) {
            Set<String> queuedArticleIds = _sharedPreferences.getStringSet("queuedArticles", null);

            if (queuedArticleIds != null) {
                // A concurrent mutable set, so addQueuedArticle and removeQueuedArticles can edit
                // it in place while the network handler's background task reads it.
                _queuedArticles = Sets.newConcurrentHashSet(queuedArticleIds);
            } else {
                _queuedArticles = Sets.newConcurrentHashSet();
            }
        }

        return _queuedArticles;
    }

    private String getSecureContentLevel() {
        return _sharedPreferences.getString("secureContentLevel", null);
    }
    // endregion

    // region [ Setters ]
    private void setDeviceTicket(String deviceTicket) {
        // Unchanged values return first, so null passes only when no ticket is stored. A different
        // null or empty value throws IllegalArgumentException, which aborts the response handling
        // that called it.
        if (!Objects.equal(this._getDeviceTicket(), deviceTicket))
        {
            if (Strings.isNullOrEmpty(deviceTicket)) {
                throw new IllegalArgumentException("Ticket must be non-null and non-empty");
            }

            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("deviceTicket", deviceTicket);
            editor.apply();
        }
    }

    private void setDeviceId(String deviceId) {
        if (!Objects.equal(this._getDeviceId(), deviceId))
        {
            if (Strings.isNullOrEmpty(deviceId)) {
                throw new IllegalArgumentException("Device id must be non-null and non-empty");
            }

            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("deviceId", deviceId);
            editor.apply();
        }
    }

    private void setAssociatedIntegrator(String integrator)
    {
        // On a change it stores the id, drops the project access ticket, may dispatch the
        // authentication signal and schedules a project info refresh. Clearing to null also strips
        // integrator-sourced entitlements.
        if (!Objects.equal(this.getAssociatedIntegrator(), integrator))
        {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("associatedIntegrator", integrator);
            editor.apply();

            if (integrator == null) {
                clearIntegratorEntitlements();
                setProjectAccessTicket(null);
            }

            setProjectAccessTicket(null);
            triggerAuthenticatedSignalIfChanged();
            // The refresh runs on the background executor and only logs its IOException. It passes
            // through updateFromEntitlementResponse again, which stops scheduling once the stored
            // integrator matches the response.
            _backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshProjectInfo();
                    } catch (IOException ex) {
                        DpsLog.i(DpsLogCategory.ENTITLEMENT, "Could not refresh project info after integrator change.");
                    }
                }
            });
        }
    }

    private void setAssociatedToken(String token) {
        // Dispatches before storing. Handlers that read getAssociatedToken during the dispatch
        // still see the old value; the new one is carried in the event.
        if (!Objects.equal(this.getAssociatedToken(), token)) {
            _authenticationChangedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "authTokenChanged",
                    getAssociatedToken(), token,  this));
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("associatedToken", token);
            editor.apply();
        }
    }

    /**
     * Like the setters that follow, writes only when the value differs, and a null value removes
     * the key.
     */
    private void setRecommendedIntegrator(String integratorId) {
        if (!Objects.equal(this.getRecommendedIntegrator(), integratorId)) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("recommendedIntegrator", integratorId);
            editor.apply();
        }
    }

    private void setIntegratorEndpoint(String endpoint) {
        if (!Objects.equal(this.getIntegratorEndpoint(), endpoint)) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("integratorEndpoint", endpoint);
            editor.apply();
        }
    }

    private void setBundleId(String bundleId) {
        if (!Objects.equal(this.getBundleId(), bundleId)) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("bundleId", bundleId);
            editor.apply();
        }
    }

    private void setCreateAccountUrl(String url) {
        if (!Objects.equal(this.getCreateAccountUrl(), url)) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("createAccountUrl", url);
            editor.apply();
        }
    }

    private void setForgotPasswordUrl(String url) {
        if (!Objects.equal(this.getForgotPasswordUrl(), url)) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("forgotPasswordUrl", url);
            editor.apply();
        }
    }

    private void setWebAuthenticationBaseURL(String url) {
        if (!Objects.equal(this.getWebAuthenticationBaseURL(), url)) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("webAuthenticationBaseUrl", url);
            editor.apply();
        }
    }

    private void setAuthVersion(String version) {
        if (!Objects.equal(this.getAuthVersion(), version)) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("authenticationVersion", version);
            editor.apply();
        }
    }

    private void setMeteringEnabled(boolean meteringEnabled) {
        if (meteringEnabled != this.isMeteringEnabled()) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putBoolean("meteringEnabled", meteringEnabled);
            editor.apply();
        }
    }

    private void setMeteringPeriod(String period) {
        if (!Objects.equal(this.getMeteringPeriod(), period)) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("meteringPeriod", period);
            editor.apply();
        }
    }

    /**
     * Stores the new timestamp; a changed value flags the metering toast to be shown.
     */
    private void setNextMeteringPeriodStart(long nextMeteringPeriodStart) {
        // Any change, forward or backward, flags the metering toast to be shown again.
        if(nextMeteringPeriodStart != getNextMeteringPeriodStart()) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putLong("nextMeteringPeriodStart", nextMeteringPeriodStart);

            editor.apply();
            setShouldShowMeteringToast(true);
        }
    }

    private void setShouldShowMeteringToast(boolean shouldShow) {
        if(shouldShow != _shouldShowMeteringToast()) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putBoolean("shouldShowMeteringToast", shouldShow);
            editor.apply();
        }
    }

    private void setRemainingPreviews(int remainingPreviews) {
        // Equal values return before validation, and negative values throw. The depleted signal
        // fires only when the count reaches or leaves zero: 3 to 0 sends true, 0 to 5 sends false,
        // 5 to 4 sends nothing.
        if (remainingPreviews != getRemainingPreviews())
        {
            if (remainingPreviews < 0) {
                throw new IllegalArgumentException("Remaining previews must be non-negative");
            }

            boolean shouldDispatch = 0 == getRemainingPreviews() || 0 == remainingPreviews;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putInt("remainingPreviews", remainingPreviews);
            editor.apply();

            if (shouldDispatch)
            {
                _previewsDepletedSignal.dispatch(0 == remainingPreviews);
            }
        }
    }

    private void setPreviewedArticles(Set<String> articleIds) {
        // A null argument throws, because the stored set is never null and never equals null.
        if (!getPreviewedArticles().equals(articleIds)) {
            if (articleIds == null) {
                throw new IllegalArgumentException("articleIds must be non-null");
            }

            _previewedArticles = articleIds;

            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putStringSet("previewedArticles", _previewedArticles);
            editor.apply();
        }
    }

    private void setSecureContentLevel(String secureContentLevel) {
        if (!Objects.equal(getSecureContentLevel(), secureContentLevel)) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putString("secureContentLevel", secureContentLevel);
            editor.apply();
        }
    }

    private void setProjectAccessTicket(ProjectAccessTicket projectAccessTicket) {
        // The write lock keeps getProjectAccessTicket readers out. The comparison calls
        // getProjectAccessTicket, which may take the read lock because ReentrantReadWriteLock lets
        // the writing thread do so. An expired ticket reads as null there, so passing null then
        // compares equal and changes nothing.
        _writeLock.lock();
        try {
            if (!Objects.equal(getProjectAccessTicket(), projectAccessTicket)) {
                _projectAccessTicket = projectAccessTicket;
                String token = null;
                String signature = null;
                String keyId = null;
                long timestamp = 0;
                long duration = 0;

                // A null ticket stores null strings, which removes those keys, and zero times.
                if (_projectAccessTicket != null) {
                    token = _projectAccessTicket.ticket;
                    signature = _projectAccessTicket.signature;
                    keyId = _projectAccessTicket.signingKeyId;
                    timestamp = _projectAccessTicket.timestamp;
                    duration = _projectAccessTicket.duration;
                }

                SharedPreferences.Editor editor = _sharedPreferences.edit();
                editor.putString("projectAccessTicket", token);
                editor.putString("projectSignature", signature);
                editor.putString("projectSigningKeyId", keyId);
                editor.putLong("projectAccessTicketTimestamp", timestamp);
                editor.putLong("projectAccessTicketDuration", duration);
                editor.apply();
            }
        } finally {
            _writeLock.unlock();
        }
    }

    private void addQueuedArticle(String articleId) {
        // We can do this mutably because the underlying get was initialized with a mutable set.
        if (getQueuedArticles().add(articleId)) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putStringSet("queuedArticles", _queuedArticles);
            editor.apply();
        }
    }

    private void clearQueuedArticles() {
        if (!getQueuedArticles().isEmpty())
        {
            getQueuedArticles().clear();

            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putStringSet("queuedArticles", _queuedArticles);
            editor.apply();
        }
    }

    private void removeQueuedArticles(Set<String> articleIds) {
        // removeAll reports true only when something was removed, so ids queued during the request
        // stay queued and the store is written only on a change.
        if (getQueuedArticles().removeAll(articleIds))
        {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putStringSet("queuedArticles", _queuedArticles);
            editor.apply();
        }
    }

    /**
     * Returns the stored project access ticket, or null if there is none or it has expired.
     */
    public ProjectAccessTicket getProjectAccessTicket() {
        // Lazily rebuilds the ticket from preferences under the read lock. Expiry compares the
        // time since the stored timestamp, in System.currentTimeMillis units, with the duration.
        // Example: timestamp 1000, duration 500 and now 1600 give 600 > 500, so null is returned.
        _readLock.lock();

        try {
            String ticket = _sharedPreferences.getString("projectAccessTicket", null);
            if (_projectAccessTicket == null && ticket != null) {
                _projectAccessTicket = new ProjectAccessTicket(ticket,
                        _sharedPreferences.getString("projectSignature", null),
                        _sharedPreferences.getString("projectSigningKeyId", null),
                        _sharedPreferences.getLong("projectAccessTicketTimestamp", 0),
                        _sharedPreferences.getLong("projectAccessTicketDuration", 0));
            }

            if (_projectAccessTicket == null || System.currentTimeMillis() - _projectAccessTicket.timestamp > _projectAccessTicket.duration) {
                return null;
            }

            return _projectAccessTicket;
        } finally {
            _readLock.unlock();
        }
    }
    // endregion

    // region [ Private ]
    private void registerDevice() throws IOException
    {
        // The analytics device id is sent as userClientId and stored after success, which lets
        // userClientIdHasChanged force another registration when that id changes.
        String userClientId = _analyticsTracker.getDeviceId();

        /*
         * The current device ticket, passed in the authorization header
         *  of the registration request.
         */
        String ticket = this._getDeviceTicket();

        /*
         * Without a current ticket, fall back to the ticket stored in
         *  the classic entitlement preferences, if there is one.
         */
        String classicTicket = null;
        if (ticket == null)
        {
            classicTicket = _classicPreferences.getString("entitlementTicket", null);

            ticket = classicTicket;
        }

        FormBody.Builder body = new FormBody.Builder();
        // Posts the store, segment name and client id, plus projectId when a classic ticket is
        // being migrated.
        body.add("store", "android");
        body.add("deviceSegment", _settingsService.getSegmentName());
        body.add("userClientId", userClientId);

        if (classicTicket != null)
        {
            // The project id is only posted when a classic ticket is migrated.
            body.add("projectId", this.getProjectId());
        }

        Request.Builder requestBuilder = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + "/devices")
                .post(body.build());

        // With no ticket at all, the registration goes out without an Authorization header.
        if (!Strings.isNullOrEmpty(ticket))
        {
            requestBuilder.addHeader("Authorization", "Bearer " + ticket);
        }

        Request request = requestBuilder.build();

        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody responseBody = response.body();
        try {
            if (response.isSuccessful()) {
                RegisterDeviceResponse registerDeviceResponse = this._entitlementParser.parseRegisterDeviceResponse(responseBody.byteStream());

                // The ticket is stored before the id. A response without a ticket throws here when
                // one is already stored, leaving the stored id and client id unchanged.
                this.setDeviceTicket(registerDeviceResponse.deviceTicket);
                this.setDeviceId(registerDeviceResponse.deviceId);
                this.setUserClientId(userClientId);

                if (this.isReregisterQueued())
                {
                    this.setReregisterQueued(false);
                }

                if (classicTicket != null)
                {
                    // The classic ticket was migrated, so the old preferences can be cleared.
                    this.clearOldEntitlementPreferences();
                }
            } else {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "Device registration failed with a %s", response.code());
                throw new IOException(responseBody.string());
            }
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    /**
     * Finds the association for the recommended integrator; on a match it stores that token and id
     * and returns, leaving a queued logout flag untouched. With no match, and always when no
     * integrator is recommended, the token and integrator are cleared and a queued logout counts
     * as done. Example: associations [x, y] with recommended y store y's token.
     */
    private void updateFromEntitlementResponse(EntitlementResponse entitlementResponse) {
        setDeviceTicket(entitlementResponse.deviceTicket);

        String recommendedIntegrator = getRecommendedIntegrator();

        for (EntitlementResponse.AssociatedDevice associatedDevice : entitlementResponse.associatedDevices) {
            if (associatedDevice.id.equals(recommendedIntegrator)) {
                setAssociatedToken(associatedDevice.authToken);
                setAssociatedIntegrator(associatedDevice.id);
                return;
            }
        }

        setAssociatedToken(null);
        setAssociatedIntegrator(null);
        setLogoutQueued(false);
    }

    private void updateFromPreviewResponse(ArticlePreviewResponse articlePreviewResponse) {
        // Stores metering enabled first, so the check at the end of this method sees the new
        // value.
        setMeteringEnabled(articlePreviewResponse.enabled);
        setMeteringPeriod(articlePreviewResponse.period);
        setPreviewedArticles(articlePreviewResponse.consumedPreviews);
        setNextMeteringPeriodStart(articlePreviewResponse.nextPeriodStart);

        /*
         * While article views are still queued, the server's remaining
         *  preview count lags behind the local one, so it is only taken
         *  over when nothing is queued.
         */
        if (getQueuedArticles().isEmpty()) {
            setRemainingPreviews(articlePreviewResponse.remainingPreviews);
        }

        /*
         * Clear the queued article previews if metering has been
         *  disabled.
         */
        if (!isMeteringEnabled()) {
            clearQueuedArticles();
        }
    }

    private boolean isReregisterQueued() {
        return _sharedPreferences.getBoolean("reregisterQueued", false);
    }

    private void setReregisterQueued(boolean reregisterQueued)
    {
        if (reregisterQueued != isReregisterQueued())
        {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putBoolean("reregisterQueued", reregisterQueued);
            editor.apply();
        }
    }

    private boolean isReregisterNeeded()
    {
        // Are we waiting to be reregister, or has the user client id changed?
        return isReregisterQueued() || userClientIdHasChanged();
    }

    private boolean userClientIdHasChanged()
    {
        // Two nulls count as unchanged. After the first registration stores the id, only a
        // different analytics id triggers another registration.
        String storedUserClientId = _sharedPreferences.getString("userClientId", null);
        String userClientId = _analyticsTracker.getDeviceId();

        return !Objects.equal(userClientId, storedUserClientId);
    }

    private void setUserClientId(String userClientId)
    {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putString("userClientId", userClientId);
        editor.apply();
    }

    private void clearOldEntitlementPreferences()
    {
        this._classicPreferences.edit().clear().apply();
    }

    /**
     * Removes every integrator field but leaves the associated integrator and token alone;
     * getBundleId then falls back to the application id.
     */
    private void clearIntegratorInformation() {
        setRecommendedIntegrator(null);
        setIntegratorEndpoint(null);
        setBundleId(null);
        setCreateAccountUrl(null);
        setForgotPasswordUrl(null);
        setAuthVersion(null);
        setWebAuthenticationBaseURL(null);
    }

    /**
     * Does nothing without an association. Otherwise it posts an empty JSON body to the
     * integrator's errors path and applies the returned association, which can replace the stored
     * token or clear the association.
     */
    public void refreshAuthToken() throws IOException {
        if (getAssociatedIntegrator() == null) {
            return;
        }

        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint()
                        + "/devices/"
                        + getDeviceId()
                        + "/applications/"
                        + getProjectId()
                        + "/integrators/"
                        + getAssociatedIntegrator()
                        + "/errors")
                .post(RequestBody.create(MediaType.parse("application/json"), ""))
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();

        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody responseBody = response.body();
        try {
            if (response.isSuccessful()) {
                EntitlementResponse entitlementResponse = _entitlementParser.parseEntitlementResponse(responseBody.byteStream());
                this.updateFromEntitlementResponse(entitlementResponse);
            } else {
                throw new IOException(responseBody.string());
            }
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    /**
     * Requires a token and a recommended integrator before any network call. Non-entitlement
     * markers are cleared only on success, before the response is applied, so those products are
     * checked again under the new association.
     */
    private void authenticate(String authToken) throws IOException, EntitlementException {
        if (Strings.isNullOrEmpty(authToken)) {
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "authToken was null or empty");
        }

        if (getRecommendedIntegrator() == null) {
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "recommended integrator is null");
        }

        FormBody.Builder body = new FormBody.Builder();
        body.add("authToken", authToken);
        body.add("bundleId", getBundleId());
        body.add("bundleVersion", _deviceUtils.getMarketingVersion());

        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint()
                        + "/devices/" + getDeviceId()
                        + "/applications/" + getProjectId()
                        + "/integrators/" + getRecommendedIntegrator()
                        + "/authTokens")
                .post(body.build())
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();

        Response response = _httpUtils.getHttpClient().newCall(request).execute();

        ResponseBody responseBody = response.body();

        // Maps 401 to UNAUTHORIZED, 400 to BAD_RESPONSE, 502 to 504 to NETWORK_UNAVAILABLE, and
        // other codes above 500 to UNKNOWN_ERROR. Anything else becomes an IOException. Example:
        // 500 fails the > 500 test and ends up as an IOException.
        int responseCode = response.code();

        try {
            if (response.isSuccessful()) {
                clearNonEntitlements();
                EntitlementResponse entitlementResponse = this._entitlementParser.parseEntitlementResponse(responseBody.byteStream());
                this.updateFromEntitlementResponse(entitlementResponse);
            } else {
                if (responseCode == 401) {
                    throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, responseBody.string(), false);
                } else if (responseCode == 400) {
                    throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, responseBody.string(), false);
                } else if (responseCode == 502 || responseCode == 503 || responseCode == 504) {
                    throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, responseBody.string(), false);
                } else if (responseCode > 500) {
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, responseBody.string(), false);
                } else {
                    throw new IOException(responseBody.string());
                }
            }
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }

    }

    /**
     * Casts the change values to NetworkInfo; a null old value counts as having been offline.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change) {
            NetworkInfo oldValue = (NetworkInfo) change.getOldValue();
            NetworkInfo newValue = (NetworkInfo) change.getNewValue();

            // Only send our queued articles if we were offline and just came back online.
            if (!getQueuedArticles().isEmpty() && (oldValue == null || !oldValue.isConnected())
                    && newValue != null && newValue.isConnected()) {
                // Posting runs on the background executor because the request blocks until the
                // server replies.
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            registerQueuedArticles();
                        } catch (IOException ex) {
                            DpsLog.w(DpsLogCategory.ENTITLEMENT, ex, "Register article views failed");
                        }
                    }
                });
            }
        }
    };

    private void registerQueuedArticles() throws IOException {
        if (getQueuedArticles().isEmpty())
        {
            return;
        }

        // Snapshots the queue, so ids added while the request is in flight are neither sent nor
        // removed afterwards.
        Set<String> queuedArticleIds = ImmutableSet.copyOf(getQueuedArticles());

        FormBody.Builder body = new FormBody.Builder();
        for (String articleId : queuedArticleIds)
        {
            body.add("contentId", articleId);
        }

        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + getProjectId() + "/previews")
                .post(body.build())
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();

        Response response = _httpUtils.getHttpClient().newCall(request).execute();

        ResponseBody responseBody = response.body();
        try {
            if (response.isSuccessful()) {
                ArticlePreviewResponse articlePreviewResponse = this._entitlementParser.parseArticlePreviewResponse(responseBody.byteStream());
                // Applies the association, then removes the sent ids, then applies the preview
                // data. Because of this order, the server's remaining count is taken over only
                // when the queue is empty after removal.
                this.updateFromEntitlementResponse(articlePreviewResponse);
                this.removeQueuedArticles(queuedArticleIds);
                this.updateFromPreviewResponse(articlePreviewResponse);
            } else {
                throw new IOException(responseBody.string());
            }
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    private boolean isLogoutQueued() {
        return _sharedPreferences.getBoolean("logoutQueued", false);
    }

    private void setLogoutQueued(boolean logoutQueued) {
        // Queuing a logout strips integrator-sourced entitlements at once. Either change re-checks
        // the announced authentication state, because isAuthenticated depends on this flag.
        if (logoutQueued != isLogoutQueued()) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putBoolean("logoutQueued", logoutQueued);
            editor.apply();

            if (logoutQueued) {
                clearIntegratorEntitlements();
            }

            triggerAuthenticatedSignalIfChanged();
        }
    }

    /**
     * An entitlement whose only source is integrator is deleted; one with more sources loses the
     * integrator entry and is saved again. Example: [integrator] is removed, [receipt, integrator]
     * becomes [receipt] and is persisted, and [receipt] is left as it is.
     */
    private void clearIntegratorEntitlements() {
        List<String> removedProductIds = new ArrayList<>();
        Iterator<Map.Entry<String, Entitlement>> i = getEntitlements().entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Entitlement> entry = i.next();
            Entitlement entitlement = entry.getValue();

            if (entitlement.isEntitlement()) {
                List<String> sources = entitlement.getSources();

                if (sources.size() == 1 && "integrator".equals(sources.get(0))) {
                    entitlement.unpersist();
                    i.remove();
                    removedProductIds.add(entitlement.getProductId());
                } else if (sources.remove("integrator")) {
                    entitlement.setSources(sources);
                    entitlement.persist();
                    removedProductIds.add(entitlement.getProductId());
                }
            }
        }

        if (!removedProductIds.isEmpty()) {
            _entitlementsChangedSignal.dispatch(removedProductIds);
        }
    }

    /**
     * Clears the table only if it exists. An SQL error is logged, and the in-memory map is still
     * cleared.
     */
    private void clearAllEntitlements() {
        try {
            if (Entitlement.getDao().isTableExists()) {
                _persistenceManager.clearTable(Entitlement.class);
            }
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Error clearing Entitlement table");
        }

        _entitlements.clear();
    }

    /**
     * Dispatches only when the derived state differs from the last announced one. The old value
     * sent is the negation of the new one, which equals the previous _isAuthenticated.
     */
    private void triggerAuthenticatedSignalIfChanged() {
        if (_isAuthenticated != isAuthenticated()) {
            _isAuthenticated = isAuthenticated();
            _authenticationChangedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this,
                    "isAuthenticated", !isAuthenticated(), isAuthenticated(), this));
        }
    }
    // endregion
}
