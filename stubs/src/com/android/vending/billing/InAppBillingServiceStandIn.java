/*
 * Stand-in for the Play Store's in-app billing service (the implementation behind
 * IInAppBillingService, which only the Play Store has). It answers unpaid: billing is supported for
 * API version 3 and the types "inapp" and "subs"; product details come from the data file
 * stubs/data/billing_products.json (the folder can be moved with the system property
 * "stubs.data.dir"; relative paths resolve against the working directory); nothing is owned; a buy
 * intent, once answered, comes back cancelled. Only a test's own call to recordPurchase makes a
 * purchase: the product is owned from then on (getPurchases lists it, a new buy of it is refused as
 * already owned), and a buy intent of that product still waiting for its answer comes back paid.
 *
 * Nothing binds it by itself. Under Robolectric a test binds it for the billing intent, as the Play
 * Store would be bound:
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 *       new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
 *       new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName()),
 *       new InAppBillingServiceStandIn(application));
 * and answers the purchase screen the app starts (the PendingIntent's saved intent) with
 * answerBuyIntent, feeding the result back to the activity (ShadowActivity.receiveResult).
 *
 * Purchase signatures: Base64 of the SHA-256 digest of the purchase data (the stand-in has no Play
 * signing key), so that a stand-in server can check that the data came unaltered.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /** Action of the purchase screen's intent inside a BUY_INTENT. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    /** Extra of the purchase screen's intent: the buy request it answers. */
    public static final String EXTRA_BUY_REQUEST = "buyRequest";

    private static final int MAX_SKUS_PER_REQUEST = 20;
    private static final int PURCHASES_PER_PAGE = 100;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The answer a purchase screen gives its caller: a result code and the result data. */
    public static final class BuyResult {
        public final int resultCode;
        public final Intent data;

        BuyResult(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private static final class Purchase {
        final String data;
        final String signature;

        Purchase(String data, String signature) {
            this.data = data;
            this.signature = signature;
        }
    }

    private static final class BuyRequest {
        final String packageName;
        final String sku;
        final String developerPayload;
        Purchase purchase = null;

        BuyRequest(String packageName, String sku, String developerPayload) {
            this.packageName = packageName;
            this.sku = sku;
            this.developerPayload = developerPayload;
        }
    }

    private final Context _context;
    private final Map<String, JSONObject> _products = new LinkedHashMap<>();
    /** Type to product id to purchase, in purchase order. */
    private final Map<String, LinkedHashMap<String, Purchase>> _owned = new HashMap<>();
    private final Map<Integer, BuyRequest> _buyRequests = new HashMap<>();
    private int _lastBuyRequest = 0;

    public InAppBillingServiceStandIn(Context context) throws IOException {
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File file = new File(new File(System.getProperty("stubs.data.dir", "stubs/data")), "billing_products.json");
        try {
            JSONArray products = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                _products.put(product.getString("productId"), product);
            }
        } catch (JSONException e) {
            throw new IOException("Invalid products in " + file.getAbsolutePath(), e);
        }
        _owned.put("inapp", new LinkedHashMap<String, Purchase>());
        _owned.put("subs", new LinkedHashMap<String, Purchase>());
    }

    private boolean isSupported(int apiVersion, String type) {
        return apiVersion >= 3 && _owned.containsKey(type);
    }

    private static Bundle response(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return isSupported(apiVersion, type) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * The details of the requested products of the given type that the data file knows; unknown
     * ones are left out.
     */
    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        if (!isSupported(apiVersion, type)) {
            return response(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        }
        ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (skus == null || skus.size() > MAX_SKUS_PER_REQUEST) {
            return response(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject product = _products.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle bundle = response(BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /**
     * A PendingIntent for the purchase screen of the product, unless it is unknown or already owned.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!isSupported(apiVersion, type)) {
            return response(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        }
        JSONObject product = _products.get(sku);
        if (product == null || !type.equals(product.optString("type"))) {
            return response(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        }
        if (_owned.get(type).containsKey(sku)) {
            return response(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
        }
        int id = ++_lastBuyRequest;
        _buyRequests.put(id, new BuyRequest(packageName, sku, developerPayload));
        Intent purchaseScreen = new Intent(ACTION_PURCHASE)
                .setPackage("com.android.vending")
                .putExtra(EXTRA_BUY_REQUEST, id)
                .putExtra("packageName", packageName)
                .putExtra("productId", sku)
                .putExtra("type", type);
        Bundle bundle = response(BILLING_RESPONSE_RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, id, purchaseScreen,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * The products owned of the given type, in pages of 100 with a continuation token.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (!isSupported(apiVersion, type)) {
            return response(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        }
        List<Map.Entry<String, Purchase>> owned = new ArrayList<>(_owned.get(type).entrySet());
        int start;
        try {
            start = continuationToken == null || continuationToken.isEmpty() ? 0 : Integer.parseInt(continuationToken);
        } catch (NumberFormatException e) {
            return response(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
        }
        if (start < 0 || start > owned.size()) {
            return response(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
        }
        int end = Math.min(owned.size(), start + PURCHASES_PER_PAGE);
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, Purchase> entry : owned.subList(start, end)) {
            items.add(entry.getKey());
            data.add(entry.getValue().data);
            signatures.add(entry.getValue().signature);
        }
        Bundle bundle = response(BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        if (end < owned.size()) {
            bundle.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(end));
        }
        return bundle;
    }

    /**
     * A test's purchase of the product (the buyer's confirmation in the purchase screen, or a
     * purchase made elsewhere): owned from now on; a buy intent of it still waiting for its answer
     * is answered paid. Returns the purchase data (JSON).
     */
    public synchronized String recordPurchase(String sku) {
        JSONObject product = _products.get(sku);
        if (product == null) {
            throw new IllegalArgumentException("Unknown product: " + sku);
        }
        LinkedHashMap<String, Purchase> owned = _owned.get(product.optString("type"));
        if (owned == null) {
            throw new IllegalArgumentException("Product of unknown type: " + sku);
        }
        Purchase purchase = owned.get(sku);
        if (purchase != null) {
            return purchase.data;
        }
        BuyRequest request = null;
        for (BuyRequest waiting : _buyRequests.values()) {
            if (waiting.sku.equals(sku)) {
                request = waiting;
            }
        }
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", RANDOM.nextInt(10000),
                            RANDOM.nextInt(10000), RANDOM.nextInt(10000), RANDOM.nextInt(100000)))
                    .put("packageName", request != null ? request.packageName : _context.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", request != null ? request.developerPayload : "")
                    .put("purchaseToken", randomToken())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        purchase = new Purchase(data, sign(data));
        owned.put(sku, purchase);
        if (request != null) {
            request.purchase = purchase;
        }
        return data;
    }

    /**
     * The purchase screen's answer to its intent (the saved intent of a BUY_INTENT): RESULT_OK with
     * RESPONSE_CODE 0, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE when recordPurchase bought the
     * product meanwhile, else RESULT_CANCELED with RESPONSE_CODE 1 (user cancelled). Each buy intent
     * is answered once.
     */
    public synchronized BuyResult answerBuyIntent(Intent purchaseScreen) {
        BuyRequest request = _buyRequests.remove(purchaseScreen.getIntExtra(EXTRA_BUY_REQUEST, -1));
        if (request == null) {
            throw new IllegalArgumentException("Not a buy intent waiting for its answer: " + purchaseScreen);
        }
        Intent data = new Intent();
        if (request.purchase == null) {
            data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
            return new BuyResult(Activity.RESULT_CANCELED, data);
        }
        data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", request.purchase.data);
        data.putExtra("INAPP_DATA_SIGNATURE", request.purchase.signature);
        return new BuyResult(Activity.RESULT_OK, data);
    }

    private static String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
