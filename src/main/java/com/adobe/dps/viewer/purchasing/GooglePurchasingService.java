/*
 * Implements product lookup, purchase and receipt listing against the Google Play in-app billing
 * service, version 3, which is reached through a bound AIDL interface. Each query method binds on
 * demand under _bindLock and then calls the service while still holding that lock; the service
 * connection callback fills in _billingService and wakes the waiting binder. doPurchase starts the
 * Play purchase UI and then blocks on _purchaseLock until handleActivityResult or cancelPurchases
 * wakes it. Both of those methods pass their result through the shared request code, result code
 * and data fields. Failures are logged, and the methods return null rather than throwing.
 */
package com.adobe.dps.viewer.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.android.vending.billing.IInAppBillingService;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Purchasing service implementation using Google Play.
 */
public class GooglePurchasingService extends PurchasingService {

    /**
     * Application context, used both for the package name sent with every billing call and for
     * binding the service.
     */
    Context _appContext = MainApplication.getAppContext();

    /**
     * Guards _billingService. bindIfNotBound waits on this lock and onServiceConnected notifies
     * it.
     */
    private final Object _bindLock = new Object();

    /**
     * Monitor that doPurchase waits on. handleActivityResult notifies it with a result, and
     * cancelPurchases notifies it with cleared fields.
     */
    private final Object _purchaseLock = new Object();

    private IInAppBillingService _billingService = null;

    /**
     * Request code of the purchase in flight. -1 means none is pending, and the random codes are
     * never negative, so a real code can't match it.
     */
    private int _pendingRequestCode = -1;

    /**
     * Activity result code delivered for the pending request; -1 when reset.
     */
    private int _activityResultCode = -1;

    /**
     * Result intent for the pending request. It stays null after a cancel, and doPurchase treats
     * null as an aborted purchase.
     */
    private Intent _activityData = null;

    /**
     * Runs on whatever thread delivers service callbacks, so it must take _bindLock to publish the
     * binder to threads blocked in bindIfNotBound.
     */
    private final ServiceConnection _serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service connected.");
            synchronized (_bindLock) {
                _billingService = getInAppBillingService(service);

                // The support checks only log their outcome and never stop the binding. A
                // RemoteException is caught here so that notifyAll below still runs.
                try {
                    Response r;
                    // Check for supported operations
                    r = Response.fromInt(
                            _billingService.isBillingSupported(
                                    3,
                                    _appContext.getPackageName(),
                                    Product.Type.SINGLE.toString()));
                    if (r != Response.OK) {
                        DpsLog.e(DpsLogCategory.PURCHASING, "v3 in-app billing not supported. Response: %s", r);
                    } else {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 in-app billing supported.");
                    }

                    r = Response.fromInt(
                            _billingService.isBillingSupported(
                                    3,
                                    _appContext.getPackageName(),
                                    Product.Type.SUBSCRIPTION.toString()));
                    if (r != Response.OK) {
                        DpsLog.e(DpsLogCategory.PURCHASING, "v3 subscriptions not supported. Response: %s", r);
                    } else {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 subscriptions supported.");
                    }
                } catch (RemoteException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Error while checking for billing support.");
                }

                // Wakes bindIfNotBound. Without this call, callers would sit out the whole
                // BIND_WAIT_TIMEOUT even after a successful connection.
                _bindLock.notifyAll();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service disconnected.");
            synchronized (_bindLock) {
                // Clearing the reference makes the next bindIfNotBound call bind again.
                _billingService = null;
            }
        }
    };

    /**
     * Time in milliseconds that bindIfNotBound waits for onServiceConnected before failing.
     */
    static int BIND_WAIT_TIMEOUT = 5000;

    /**
     * Not private, so a subclass can supply a different IInAppBillingService for a given binder.
     */
    IInAppBillingService getInAppBillingService(IBinder service) {
        return IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public List<Product> getProducts(List<String> productIds) {
        try {
            final int BATCH_SIZE = 20;
            // Ceiling division for the number of batches. For example, 45 IDs give 45/20 = 2 full
            // batches plus 1 for the remainder of 5, so 3 batches. An empty list gives 0 batches
            // and an empty result.
            int numBatches = productIds.size() / BATCH_SIZE + (productIds.size() % BATCH_SIZE > 0 ? 1 : 0);
            List<Product> allProducts = new ArrayList<>();

            for (int batch = 0; batch < numBatches; ++batch) {
                Bundle querySkus = new Bundle();
                int startIndex = batch * BATCH_SIZE;
                // The last batch is clipped to the list size, so for 45 IDs the batches cover
                // 0–20, 20–40 and 40–45.
                int endIndex = Math.min(startIndex + BATCH_SIZE, productIds.size());
                querySkus.putStringArrayList("ITEM_ID_LIST",
                        new ArrayList<String>(productIds.subList(startIndex, endIndex)));

                Bundle productsBundle;
                // Binding and the service call share one lock, so a disconnect can't null
                // _billingService between the bind check and its use.
                synchronized (_bindLock) {
                    bindIfNotBound();
                    productsBundle = _billingService.getSkuDetails(
                            3, _appContext.getPackageName(), Product.Type.SINGLE.toString(), querySkus);
                }
                Response r = getResponseCodeFromIntentOrBundle(productsBundle);
                if (r != Response.OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getSkuDetails() failed with response %s", r);
                    // A failure in any batch discards the products already gathered from earlier
                    // batches.
                    return null;
                }
                if (!productsBundle.containsKey("DETAILS_LIST")) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Invalid getSkuDetails() response");
                    return null;
                }

                ArrayList<String> productsJsonArr
                        = productsBundle.getStringArrayList("DETAILS_LIST");
                if (productsJsonArr.isEmpty()) {
                    DpsLog.d(DpsLogCategory.PURCHASING, "getSkuDetails() returned empty list.");
                }

                for (String productJson : productsJsonArr) {
                    try {
                        // A product whose JSON fails to parse is logged and skipped, so the result
                        // can be shorter than the list of IDs.
                        Product product = new Product(productJson);
                        DpsLog.d(DpsLogCategory.PURCHASING, "Got sku details: %s", product);
                        allProducts.add(product);
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing product from getSkuDetails JSON: %s", productJson);
                    }
                }
            }
            return allProducts;

        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
        }
        return null;
    }

    private static final Random _random = new Random();

    @Override
    public PurchaseResponse doPurchase(DpsActivity activity, String productId) {
        // Abort any in-progress purchases
        cancelPurchases();

        PurchaseResponse response = new PurchaseResponse();
        try {
            Bundle buyIntentBundle;
            synchronized (_bindLock) {
                bindIfNotBound();
                DpsLog.d(DpsLogCategory.PURCHASING, "Constructing buy intent for %s", productId);
                buyIntentBundle = _billingService.getBuyIntent(
                        3, _appContext.getPackageName(), productId,
                        Product.Type.SINGLE.toString(), "");
            }
            response.response = getResponseCodeFromIntentOrBundle(buyIntentBundle);
            if (response.response != Response.OK) {
                DpsLog.e(DpsLogCategory.PURCHASING,
                        "getBuyIntent() for %s failed with response %s", productId, response.response);
                return response;
            }

            PendingIntent billingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            // A random code in the range 0 to 65535. Because it is never -1, handleActivityResult
            // can tell a real pending purchase from no purchase.
            _pendingRequestCode = _random.nextInt(1 << 16);
            synchronized (_purchaseLock) {
                DpsLog.d(DpsLogCategory.PURCHASING,
                        "Starting buy intent for %s. Request code: %s", productId, _pendingRequestCode);
                // The purchase UI is launched while _purchaseLock is held, and wait() then
                // releases that lock. A result delivered after the launch therefore can't notify
                // before this thread is waiting.
                activity.startIntentSenderForResult(
                        billingIntent.getIntentSender(), _pendingRequestCode,
                        new Intent(), 0, 0, 0);
                try {
                    // Blocks this thread until another thread calls handleActivityResult or
                    // cancelPurchases. The caller must not be the thread that delivers activity
                    // results, or it would never wake.
                    _purchaseLock.wait();
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Purchase wait interrupted");
                    return null;
                }
            }

            // If we're here, we got our result
            if (_activityData == null) {
                DpsLog.e(DpsLogCategory.PURCHASING,
                        "Null data in purchase activity result for %s", productId);
                return null;
            }
            response.response = getResponseCodeFromIntentOrBundle(_activityData);
            String purchaseData = _activityData.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = _activityData.getStringExtra("INAPP_DATA_SIGNATURE");
            // A receipt is built only when both the activity result and the billing response code
            // report success. Every other branch returns the response with a null receipt.
            if (_activityResultCode == Activity.RESULT_OK
                    && response.response == Response.OK) {
                DpsLog.d(DpsLogCategory.PURCHASING,
                        "Got successful purchase response for %s", productId);
                DpsLog.d(DpsLogCategory.PURCHASING,
                        "Purchase data: %s", purchaseData);
                DpsLog.d(DpsLogCategory.PURCHASING,
                        "Signature: %s", signature);
                if (purchaseData == null || signature == null) {
                    DpsLog.e(DpsLogCategory.PURCHASING,
                            "Null purchase data or signature for %s", productId);
                    return null;
                }
                try {
                    response.receipt = new Receipt(purchaseData, signature);
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING,
                            e, "Error parsing purchase data JSON: %s", purchaseData);
                    return null;
                }
            } else if (_activityResultCode == Activity.RESULT_OK) {
                DpsLog.e(DpsLogCategory.PURCHASING,
                        "Purchase result not OK. Response: %s", response.response);
            } else if (_activityResultCode == Activity.RESULT_CANCELED) {
                DpsLog.d(DpsLogCategory.PURCHASING,
                        "Purchase cancelled. Response: %s", response.response);
            } else {
                DpsLog.e(DpsLogCategory.PURCHASING,
                        "Unknown purchase activity result: %s, response: %s", _activityResultCode, response.response);
            }
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            return null;
        } catch (IntentSender.SendIntentException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service intent error");
            return null;
        }

        return response;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes belong to other callers. Returning false lets them be
        // handled elsewhere, and the log is skipped when no purchase is pending at all.
        if (requestCode != _pendingRequestCode) {
            if (_pendingRequestCode != -1) {
                DpsLog.d(DpsLogCategory.PURCHASING,
                        "Disregarding activity result %s: expected %s", requestCode, _pendingRequestCode);
            }
            return false;
        }
        DpsLog.d(DpsLogCategory.PURCHASING,
                "Waking pending purchase with result %s", requestCode);
        // These fields are written before notifying, and the woken doPurchase reads them once it
        // holds _purchaseLock again.
        _activityResultCode = resultCode;
        _activityData = data;
        synchronized (_purchaseLock) {
            _purchaseLock.notifyAll();
        }
        return true;
    }

    @Override
    public void cancelPurchases() {
        synchronized (_purchaseLock) {
            // Resetting to -1 makes a late result for the cancelled request fail the match in
            // handleActivityResult.
            _pendingRequestCode = -1;
            _activityResultCode = -1;
            _activityData = null;
            _purchaseLock.notifyAll();
        }
    }

    @Override
    public List<Receipt> getReceipts() {
        List<Receipt> allReceipts = new ArrayList<>();
        // A null token asks the service for the first page. Each response may carry a token for
        // the next page.
        String continuationToken = null;
        try {
            do {
                Bundle purchasesResponse;
                synchronized (_bindLock) {
                    bindIfNotBound();
                    purchasesResponse = _billingService.getPurchases(
                            3, _appContext.getPackageName(),
                            Product.Type.SINGLE.toString(), continuationToken);
                }

                Response r = getResponseCodeFromIntentOrBundle(purchasesResponse);
                if (r != Response.OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() failed with response %s", r);
                    return null;
                }
                // All three lists are needed because the purchase data and signature lists are
                // read in parallel below.
                if (!purchasesResponse.containsKey("INAPP_PURCHASE_ITEM_LIST")
                        || !purchasesResponse.containsKey("INAPP_PURCHASE_DATA_LIST")
                        || !purchasesResponse.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() response doesn't contain required fields.");
                    return null;
                }

                ArrayList<String> ownedProductIds =
                        purchasesResponse.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataArr =
                        purchasesResponse.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signaturesArr =
                        purchasesResponse.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                continuationToken =
                        purchasesResponse.getString("INAPP_CONTINUATION_TOKEN");

                DpsLog.d(DpsLogCategory.PURCHASING, "Got purchases with ids: %s", ownedProductIds);
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data list: %s", purchaseDataArr);
                DpsLog.d(DpsLogCategory.PURCHASING, "Signature list: %s", signaturesArr);
                DpsLog.d(DpsLogCategory.PURCHASING, "Continuation token: %s", continuationToken);

                for (int i = 0; i < purchaseDataArr.size(); ++i) {
                    String purchaseJson = purchaseDataArr.get(i);
                    // The signature at index i belongs to the purchase data at the same index.
                    String signature = signaturesArr.get(i);
                    try {
                        allReceipts.add(new Receipt(purchaseJson, signature));
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing purchase data JSON: %s", purchaseJson);
                    }
                }
            } while (!Strings.isNullOrEmpty(continuationToken));

            return allReceipts;
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
        }
        return null;
    }

    private void bindIfNotBound() throws RemoteException {
        // Callers already hold _bindLock. Java monitors are reentrant, and wait() releases every
        // hold, so onServiceConnected can still take the lock and notify.
        synchronized (_bindLock) {
            if (_billingService == null) {
                Intent isbillingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                isbillingIntent.setPackage("com.android.vending");
                _appContext.bindService(isbillingIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
                try {
                    // Returns either when notified by onServiceConnected or after the timeout, and
                    // the check below tells the two cases apart.
                    _bindLock.wait(BIND_WAIT_TIMEOUT);
                } catch (InterruptedException e) {
                    throw new RemoteException("_billingService bind interrupted");
                }
                if (_billingService == null) {
                    // Both bind failures become RemoteException, so each caller's existing
                    // RemoteException handler logs the failure and returns null.
                    throw new RemoteException("_billingService bind timed out");
                }
            }
        }
    }

    /**
     * Accepts either a Bundle from a service call or an Intent from an activity result. Any other
     * type throws IllegalArgumentException.
     */
    private Response getResponseCodeFromIntentOrBundle(Object intentOrBundle) {
        Object response;
        String type = null;
        if (intentOrBundle instanceof Intent) {
            type = "Intent";
            response = ((Intent)intentOrBundle).getExtras().get("RESPONSE_CODE");
        } else if (intentOrBundle instanceof Bundle) {
            type = "Bundle";
            response = ((Bundle) intentOrBundle).get("RESPONSE_CODE");
        } else {
            throw new IllegalArgumentException("data must be an Intent or a Bundle.");
        }

        if (response == null) {
            DpsLog.w(DpsLogCategory.PURCHASING, "%s with no response code, assuming OK (known issue)", type);
            // A missing code is treated as success rather than failure.
            return Response.OK; // Known issue
        } else if (response instanceof Integer) {
            // The code may arrive as an Integer or a Long. Both map through Response.fromInt,
            // which throws on an unknown value.
            return Response.fromInt((Integer) response);
        } else if (response instanceof Long) {
            return Response.fromInt(((Long) response).intValue());
        } else {
            DpsLog.e(DpsLogCategory.PURCHASING, "Unexpected type for %s response code: %s", type, response.getClass().getName());
            throw new RuntimeException("Unexpected type for " + type + " response code: " + response.getClass().getName());
        }
    }
}
