/*
 * Gives the web side offer lookup, purchasing and subscription state over Cordova. getOffers,
 * purchaseOffer and getSubscriptionInfo each hand their work to the injected background executor
 * and return true at once, so the JavaScript callback is answered later from that thread. This
 * lets getOffers and purchaseOffer block on operations with waitForCompletion. Failures reach
 * JavaScript as one of the integer codes declared below, and offerToJSON shapes each offer. Two
 * rate limiters are kept per plugin instance: one for store refreshes of offers, and one for
 * subscription queries.
 */
package com.adobe.dps.viewer.extensibility.entitlement;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementException;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.entitlement.Offer;
import com.adobe.dps.viewer.extensibility.CQMCordovaPlugin;
import com.adobe.dps.viewer.extensibility.RateLimiter;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.exceptions.OperationException;
import com.adobe.dps.viewer.purchasing.PurchasingService;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CQMEntitlement Java Plugin
 */
public class CQMEntitlement extends CQMCordovaPlugin {

    /**
     * Filled from the application graph in initialize; every action except restorePurchases uses
     * at least one of these.
     */
    @Inject
    EntitlementService _entitlementService;
    @Inject
    PurchasingService _purchasingService;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DatabaseUtils _databaseUtils;

    /**
     * Each allows 60 passing checks per 60 seconds. Once 60 are recorded, a check made within 60
     * seconds of the oldest one fails and is not recorded. For example, a 61st call 30 s after the
     * first is refused, while one 61 s after it drops the oldest record and passes.
     */
    private RateLimiter _getOffersLimiter = new RateLimiter(60, 60);
    private RateLimiter _getSubscriptionInfoLimiter = new RateLimiter(60, 60);

    /**
     * Action names sent from JavaScript; execute matches them exactly and case-sensitively.
     */
    private static final String GET_OFFERS = "getOffers";
    private static final String PURCHASE_OFFER = "purchaseOffer";
    private static final String GET_SUBSCRIPTION_INFO = "getSubscriptionInfo";
    private static final String RESTORE_PURCHASES = "restorePurchases";

    // Error codes reported to the JavaScript side
    private static final int UNKNOWN_ERROR = 0;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int NOT_SUPPORTED_ERROR = 1;
    private static final int NETWORK_ERROR = 41;
    private static final int NETWORK_RATE_LIMIT_EXCEEDED = 42;
    private static final int STORE_ERROR = 70;
    private static final int STORE_PAYMENT_CANCELLED_ERROR = 71;
    private static final int STORE_PRODUCT_NOT_AVAILABLE_ERROR = 72;
    private static final int ENTITY_NOT_FOUND_ERROR = 61;
    private static final int PROJECT_CONFIGURATION_ERROR = 81;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Base initialization runs first so _dpsWebViewContext is set. Injection then fills the
        // service fields the runnables read later.
        super.initialize(cordova, webView);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Dispatches on the action name. For the three background actions, returning true only means
     * the request was accepted; the result arrives later through callbackContext.
     */
    @Override
    public boolean execute(String method, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (GET_OFFERS.equals(method)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A missing first argument throws JSONException, which the catch below
                        // reports as UNKNOWN_ERROR.
                        final String collectionName = args.getString(0);
                        // Looks up the newest stored collection with this name. A null result
                        // means the name is not in the database and is answered with
                        // ENTITY_NOT_FOUND_ERROR.
                        ContentElement collection = _databaseUtils.getLatestCollectionByName(collectionName);
                        if (collection != null) {
                            // Offers already held are returned without contacting the store or
                            // checking the rate limiter; null sends the flow to a refresh.
                            List<Offer> offers = _entitlementService.getExistingOffers(collection);
                            if (offers == null) {
                                // Nothing fresh, need to call store
                                if (_getOffersLimiter.isLimited()) {
                                    callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                                    return;
                                }

                                Operation refreshOffers = collection.refreshOffers();
                                // Blocks this executor thread until the refresh ends, which is why
                                // the work runs through _executor.
                                refreshOffers.waitForCompletion();

                                // Any end state other than COMPLETED counts as failure. An
                                // IOException cause maps to NETWORK_ERROR; any other cause,
                                // including none, maps to UNKNOWN_ERROR.
                                if (refreshOffers.getState() != OperationState.COMPLETED) {
                                    if (refreshOffers.getThrowable() instanceof IOException) {
                                        callbackContext.error(NETWORK_ERROR);
                                    } else {
                                        callbackContext.error(UNKNOWN_ERROR);
                                    }
                                    return;
                                }

                                // Reads the offers again after the refresh; a second null is
                                // reported as UNKNOWN_ERROR and logged.
                                offers = _entitlementService.getExistingOffers(collection);
                                if (offers == null) {
                                    // Refresh succeeded but still no offers
                                    callbackContext.error(UNKNOWN_ERROR);

                                    DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Successful refresh but no offers?");
                                    return;
                                }
                            }


                            // Each offer becomes one JSON object, in list order, through
                            // offerToJSON.
                            JSONArray result = new JSONArray();
                            for (Offer offer : offers) {
                                JSONObject jsonOffer = offerToJSON(offer);
                                result.put(jsonOffer);
                            }
                            callbackContext.success(result);
                        } else {
                            callbackContext.error(ENTITY_NOT_FOUND_ERROR);

                            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Collection '%s' not found in database", collectionName);
                        }
                    } catch (JSONException | InterruptedException | OperationException e) {
                        // Covers a bad argument, an interrupted wait and operation failures; all
                        // of them reach JavaScript as UNKNOWN_ERROR.
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
                    }
                }
            });
            return true;
        } else if (PURCHASE_OFFER.equals(method)) {
            // Run on the background thread since the purchase operation is waited for
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // These checks run before the argument is read, so a missing service or
                        // context is reported even when no productId was passed.
                        if (_purchasingService == null) {
                            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "No purchasing configured");
                            callbackContext.error(STORE_ERROR);
                        } else if (_dpsWebViewContext == null) {
                            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "_dpsWebViewContext is NULL");
                            callbackContext.error(UNKNOWN_ERROR);
                        } else {
                            String productId = args.getString(0);
                            // A null or empty product ID is refused with INVALID_ARGUMENT_ERROR
                            // before any purchase starts.
                            if (Strings.isNullOrEmpty(productId)) {
                                callbackContext.error(INVALID_ARGUMENT_ERROR);
                            } else {
                                // Starts the purchase against the viewer activity from the web
                                // view context, then blocks this thread until it finishes.
                                Operation operation = _purchasingService.purchase(_dpsWebViewContext.getDpsActivity(), productId);
                                operation.waitForCompletion();

                                if (operation.getState() == OperationState.COMPLETED) {
                                    callbackContext.success();
                                } else {
                                    Throwable throwable = operation.getThrowable();
                                    // Failure mapping: an IOException gives NETWORK_ERROR, an
                                    // EntitlementException is mapped by its viewer error code, and
                                    // any other cause gives UNKNOWN_ERROR.
                                    if (throwable instanceof IOException) {
                                        callbackContext.error(NETWORK_ERROR);
                                    } else if (throwable instanceof EntitlementException) {
                                        EntitlementException entitlementException = (EntitlementException) throwable;
                                        if (entitlementException.getErrorCode() == ViewerExceptionCode.PAYMENT_CANCELLED) {
                                            callbackContext.error(STORE_PAYMENT_CANCELLED_ERROR);
                                        } else if (entitlementException.getErrorCode() == ViewerExceptionCode.PRODUCT_NOT_AVAILABLE) {
                                            callbackContext.error(STORE_PRODUCT_NOT_AVAILABLE_ERROR);
                                        } else if (entitlementException.getErrorCode() == ViewerExceptionCode.STORE_ERROR) {
                                            callbackContext.error(STORE_ERROR);
                                        } else if (entitlementException.getErrorCode() == ViewerExceptionCode.PROJECT_CONFIGURATION) {
                                            callbackContext.error(PROJECT_CONFIGURATION_ERROR);
                                        } else if (entitlementException.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                                            callbackContext.error(NETWORK_ERROR);
                                        } else {
                                            callbackContext.error(UNKNOWN_ERROR);
                                        }
                                    } else {
                                        callbackContext.error(UNKNOWN_ERROR);
                                    }
                                }
                            }
                        }
                    } catch (JSONException | InterruptedException | OperationException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
                    }
                }
            });
            return true;
        } else if (GET_SUBSCRIPTION_INFO.equals(method)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Every call that passes counts against this limiter, including calls
                        // whose query later fails, because the check records its timestamp before
                        // the query runs.
                        if (_getSubscriptionInfoLimiter.isLimited()) {
                            callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                            return;
                        }

                        String subscriptionStateString = _entitlementService.getSubscriptionInfo();
                        JSONObject result = new JSONObject();
                        // A null string becomes JSON null in the reply. Otherwise the string is
                        // parsed as a JSON object, and text that is not one throws JSONException,
                        // answered with UNKNOWN_ERROR.
                        Object subscriptionState = subscriptionStateString != null ? new JSONObject(subscriptionStateString) : JSONObject.NULL;

                        // subscriptionOffers are always reported empty
                        JSONArray subscriptionOffers = new JSONArray();
                        result.put("subscriptionOffers", subscriptionOffers);
                        result.put("subscriptionState", subscriptionState);
                        callbackContext.success(result);
                    } catch (JSONException | EntitlementException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
                    } catch (IOException e) {
                        callbackContext.error(NETWORK_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
                    }
                }
            });
            return true;
        } else if (RESTORE_PURCHASES.equals(method)) {
            // Answered at once with NOT_SUPPORTED_ERROR. Returning true marks the action as
            // handled even though it always fails.
            callbackContext.error(NOT_SUPPORTED_ERROR);
            return true;
        }

        // Unknown actions return false without using the callback, which leaves the reply to
        // Cordova.
        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Unsupported method: %s", method);
        return false;
    }

    /**
     * Converts Offer model object to the JSON value that it is expected by the
     * Web javascript side.
     */
    private JSONObject offerToJSON(Offer offer) throws JSONException {
        // A null offer yields null instead of a JSON object.
        if (offer == null) {
            return null;
        }

        JSONObject result = new JSONObject();
        result.put("productId", offer.id);
        // Missing optional fields are written as JSON null, so each of these keys is still present
        // in the reply.
        result.put("label", offer.label != null ? offer.label : JSONObject.NULL);
        result.put("description", offer.description != null ? offer.description : JSONObject.NULL);
        result.put("price", offer.price != null ? offer.price : JSONObject.NULL);
        result.put("offerType", offer.type != null ? offer.type : JSONObject.NULL);
        // Subscription type is always null.
        result.put("subscriptionType", JSONObject.NULL);
        result.put("isFree", offer.isFree);

        return result;
    }

}
