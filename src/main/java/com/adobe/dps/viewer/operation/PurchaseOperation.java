/*
 * Runs a store purchase for one product ID and records the result with the entitlement service.
 * doWork asks the purchasing service to buy, turns each failing response code into an
 * EntitlementException with a matching ViewerExceptionCode, and for an already-owned item searches
 * the service's receipts for this product. The receipt is then passed to addReceipt; on success
 * cached non-entitlements are cleared and entitlements are refreshed for this product only.
 * Several failure paths first post a dialog on the activity's UI thread and then throw.
 */
package com.adobe.dps.viewer.operation;

import android.app.AlertDialog;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementException;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.purchasing.PurchasingService;
import com.adobe.dps.viewer.purchasing.Receipt;
import com.adobe.dps.viewer.utils.DpsActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * Operation for purchasing a product from the store.
 */
public class PurchaseOperation extends Operation<Void>{

    /**
     * Set by Dagger through PurchaseOperation$$InjectAdapter rather than by the constructor, which
     * is why doWork checks it for null.
     */
    @Inject
    PurchasingService _purchasingService;

    @Inject
    EntitlementService _entitlementService;

    private final String _productId;
    private final DpsActivity _activity;

    protected PurchaseOperation(String productId,
                                DpsActivity activity){
        super(true);
        _productId = productId;
        _activity = activity;
    }

    @Override
    protected void doWork() throws Throwable {

        // Stops a purchase from being attempted before member injection has filled the service in.
        if (_purchasingService == null) {
            throw new IllegalStateException("Attempting to purchase without a purchasing service");
        }
        PurchasingService.PurchaseResponse response = _purchasingService.doPurchase(_activity, _productId);
        if (response == null) {
            throw new EntitlementException(ViewerExceptionCode.STORE_ERROR, "Null purchase response");
        }

        ViewerExceptionCode exceptionCode;
        // OK and ITEM_ALREADY_OWNED fall through to the receipt handling below; every other
        // response ends the operation with an EntitlementException whose message is the response
        // name.
        switch (response.response) {
            case ITEM_ALREADY_OWNED:
            case OK:
                break;

            case ITEM_UNAVAILABLE:
                exceptionCode = ViewerExceptionCode.PRODUCT_NOT_AVAILABLE;
                EntitlementException purchaseException = new EntitlementException(exceptionCode, response.response.toString());
                throw purchaseException;

            case USER_CANCELLED:
                exceptionCode = ViewerExceptionCode.PAYMENT_CANCELLED;
                purchaseException = new EntitlementException(exceptionCode, response.response.toString());
                throw purchaseException;

            case BILLING_UNAVAILABLE:
                exceptionCode = ViewerExceptionCode.STORE_ERROR;
                // Only this response case shows a dialog before throwing; the other failing
                // responses throw without one.
                alert(MainApplication.getResourceString(R.string.alert_billing_unavailable));
                purchaseException = new EntitlementException(exceptionCode, response.response.toString());
                throw purchaseException;

            case SERVICE_UNAVAILABLE:
                exceptionCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                purchaseException = new EntitlementException(exceptionCode, response.response.toString());
                throw purchaseException;

            // Any response not listed above maps to STORE_ERROR.
            default:
                exceptionCode = ViewerExceptionCode.STORE_ERROR;
                purchaseException = new EntitlementException(exceptionCode, response.response.toString());
                throw purchaseException;
        }

        // For an already-owned item the receipts list is scanned, and the first entry whose
        // productId equals this product replaces response.receipt; a null list skips the scan.
        if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Calling getReceipts()...");
            List<Receipt> receipts = _purchasingService.getReceipts();
            if (receipts != null) {
                for (Receipt r: receipts) {
                    if (_productId.equals(r.productId)) {
                        response.receipt = r;
                        DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", _productId);
                        break;
                    }
                }
            }

            // If neither the scan nor the original response supplied a receipt, the user sees a
            // dialog and the operation fails with STORE_ERROR.
            if (response.receipt == null) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", _productId);
                alert(MainApplication.getResourceString(R.string.alert_no_receipt));
                EntitlementException purchaseException = new EntitlementException(ViewerExceptionCode.STORE_ERROR, response.response.toString());
                throw purchaseException;
            }
        }

        try {
            _entitlementService.addReceipt(response.receipt);
        } catch (EntitlementException e) {
            // INVALID_PURCHASE and PROJECT_CONFIGURATION errors carry their own user-facing
            // message, while other codes show the generic invalid-purchase alert; either way the
            // same exception is rethrown, so entitlements are not cleared or refreshed.
            switch(e.getErrorCode()) {
                case INVALID_PURCHASE:
                case PROJECT_CONFIGURATION:
                    alert(e.getUserFacingErrorMessage());
                    break;
                default:
                    alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
                    break;
            }
            throw e;
        } catch (IOException e) {
            alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
            throw e;
        }

        // Purchase was successful. Clear any cached non-entitlements
        _entitlementService.clearNonEntitlements();

        // Now refresh entitlements from the entitlement service
        _entitlementService.refreshEntitlements(Arrays.asList(_productId));
    }

    @Override
    protected String getThreadDescription() {
        // Labels the work by product, so product ID "issue1" gives "product#issue1".
        return "product#" + _productId;
    }

    /**
     * A null message is dropped, which covers a null user-facing message or resource string;
     * posting through runOnUiThread lets doWork call this from any thread, and doWork does not
     * wait for the dialog.
     */
    private void alert(final String message) {
        if (message == null) {
            return;
        }
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The OK button has a null listener, so tapping it only dismisses the dialog.
                new AlertDialog.Builder(_activity)
                        .setMessage(message)
                        .setPositiveButton(R.string.alert_ok, null)
                        .show();
            }
        });
    }
}
