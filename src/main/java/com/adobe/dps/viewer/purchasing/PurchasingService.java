package com.adobe.dps.viewer.purchasing;

import android.content.Intent;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationOwner;
import com.adobe.dps.viewer.operation.OperationOwnerDelegate;
import com.adobe.dps.viewer.operation.PurchaseOperation;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.utils.ModificationKey;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

/**
 * Abstract purchasing service.
 */
public abstract class PurchasingService implements OperationOwner {

    @Inject
    BackgroundExecutor _executor;

    @Inject
    OperationFactory _operationFactory;

    /**
     * Response codes from IInAppBillingService
     */
    public enum Response {

        /** Success */
        OK(0),

        /** User pressed back or canceled a dialog */
        USER_CANCELLED(1),

        SERVICE_UNAVAILABLE(2),

        /** Requested billing API version is not supported for type requested */
        BILLING_UNAVAILABLE(3),

        /** Requested product is not available for purchase */
        ITEM_UNAVAILABLE(4),

        /** Invalid arguments provided to the API. */
        DEVELOPER_ERROR(5),

        /** Fatal error during the API action */
        ERROR(6),

        /** Failure to purchase since item is already owned */
        ITEM_ALREADY_OWNED(7),

        /** Failure to consume since item is not owned */
        ITEM_NOT_OWNED(8);

        private final int _response;

        Response(int response) {
            _response = response;
        }

        public int toInt() {
            return _response;
        }

        public static Response fromInt(int response) {
            for (Response r : Response.values()) {
                if (r.toInt() == response) {
                    return r;
                }
            }
            throw new IllegalArgumentException("Unknown response");
        }
    }

    /**
     * Result of a purchase.
     */
    public static class PurchaseResponse {
        // Receipt for the new product. Non-null if the purchase completed successfully.
        public Receipt receipt = null;

        // Reason for any failures. Non-null if the purchase didn't complete
        // successfully. Receipt will be non-null if response is OK.
        public Response response = null;
    }

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    private final Object _purchaseLock = new Object();

    /**
     * Gets information about products. Synchronous.
     *
     * @param productIds IDs of the products to get information about.
     * @return  A list of the product. Some products may be missing from the
     * return list if the requested productIds include IDs of non-existent
     * products.
     */
    public abstract List<Product> getProducts(List<String> productIds);

    /**
     * Returns a list of all purchase receipts for the current user.
     *
     * @return A list of all current purchase receipts.
     */
    public abstract List<Receipt> getReceipts();

    /**
     * Begins the purchase of a non-subscription product. Blocks waiting for the
     * user to complete the purchase.
     *
     * @param activity The calling activity.
     * @param productId ID of the product to purchase.
     * @return Returns the purchase response. PurchaseResponse.receipt will be
     * null if the purchase did not complete successfully. In this case,
     * PurchaseResponse.response will specify the reason.
     */
    public abstract PurchaseResponse doPurchase(DpsActivity activity, String productId);

    /**
     * Handles an activityResult for the purchase calling activity.
     *
     * @param requestCode see Activity.onActivityResult()
     * @param resultCode see Activity.onActivityResult()
     * @param data see Activity.onActivityResult()
     * @return true if this was the activity result we were waiting on, false otherwise.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    /**
     * Cancels an in-progress purchase (if any). This will cause any doPurchase()
     * call to return with a null PurchaseResponse.
     */
    public abstract void cancelPurchases();

    public PurchaseOperation purchase(DpsActivity activity, String productId) {
        synchronized (_purchaseLock) {
            Operation<?> currentOp = getCurrentStateChangingOperation();
            if (currentOp instanceof PurchaseOperation) {
                return (PurchaseOperation) currentOp;
            }
            PurchaseOperation newOp =
                    _operationFactory.createPurchaseOperation(this, productId, activity);
            try {
                newOp.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            return newOp;
        }
    }

    public PurchasingService() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

}
