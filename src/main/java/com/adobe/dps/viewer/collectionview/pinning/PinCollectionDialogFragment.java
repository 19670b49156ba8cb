/*
 * Asks the user, through an alert dialog, whether to unpin a collection that is pinned or still
 * pinning, or whether to retry a pin that failed, and carries out the choice through the pin
 * manager. showDialog passes the collection element id and the collection id as arguments.
 * onCreateDialog reloads both, picks a message and a repin flag from the collection's pin state
 * and the state of its pin operation, and wires the two buttons to that flag. Unpinning runs on
 * the background executor, while a repin is started directly from the click.
 */
package com.adobe.dps.viewer.collectionview.pinning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Allows a user to cancel a Collection in the process of being pinned, or unpin a Collection
 * that has been pinned.
 */
public class PinCollectionDialogFragment extends DialogFragment {
    @Inject
    PinManager _pinManager;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    DatabaseUtils _databaseUtils;

    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;

    /**
     * Injecting in the constructor sets the three fields for every instance, including one that
     * the system recreates through this no-argument constructor.
     */
    public PinCollectionDialogFragment()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Shows a pin/unpin Dialog.
     *
     * @param activity activity to associate this control with.
     * @param collectionElement Collection Element which should be unpinned.
     * @param collection the pinned Collection.
     */
    public static void showDialog(Activity activity, CollectionElement collectionElement, FilteredCollection collection)
    {
        FragmentManager fragmentManager = activity == null ? null : activity.getFragmentManager();

        // The tag check keeps a second pin dialog from being added. Running the pending
        // transactions right after show makes the tag visible at once. Both objects must be
        // non-null, because their ids are read.
        if(fragmentManager != null && fragmentManager.findFragmentByTag("PinCollectionDialog") == null) {
            PinCollectionDialogFragment pinCollectionDialogFragment = new PinCollectionDialogFragment();

            Bundle args = new Bundle();
            args.putInt("collectionElementId", collectionElement.getId());
            args.putString("collectionId", collection.getId());
            pinCollectionDialogFragment.setArguments(args);

            // Show the dialog.
            pinCollectionDialogFragment.show(fragmentManager, "PinCollectionDialog");

            // Force it to show now.
            fragmentManager.executePendingTransactions();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();

        if(args == null) {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }

        // getInt returns -1 when the key is absent, so -1 serves as the missing marker; a stored
        // id of -1 is rejected the same way.
        Integer collectionElementId = args.getInt("collectionElementId", -1);

        if(collectionElementId == -1) {
            throw new IllegalStateException("Bundle should contain a CollectionElement Id");
        }

        // If the query throws SQLException, _collectionElement stays null and a repin is not
        // started; unpinning needs only the collection.
        synchronized(CollectionElement.DATABASE_LOCK) {
            try {
                // The read holds CollectionElement.DATABASE_LOCK, so it cannot overlap other code
                // that synchronizes on that lock.
                _collectionElement = CollectionElement.getDao().queryForId(collectionElementId);
            }
            catch(SQLException sqlException) {
                DpsLog.e(DpsLogCategory.PINNING, sqlException, "Unable to load CollectionElement %d", collectionElementId);
            }
        }
        
        String collectionId = args.getString("collectionId");

        if(collectionId == null) {
            throw new IllegalStateException("Bundle should contain a Collection Id");
        }

        _collection = _databaseUtils.getFilteredCollection(collectionId);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        String message;
        Boolean resumeDownload;
        int positiveText;
        int negativeText;

        // The pin states are checked in order. PINNED asks to unpin, PINNED_WITH_ERROR offers a
        // repin, and otherwise the pin operation decides. If isPinStateSet is true for both
        // states, the PINNED branch wins.
        if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
            resumeDownload = false;
            // The unpin prompt substitutes the collection title into the string resource.
            message = String.format(getResources().getString(R.string.unpin_pinned_collection), _collection.getTitle());
            positiveText = R.string.yes;
            negativeText = R.string.no;
        } else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
            message = getResources().getString(R.string.repin_failed_collection_content_not_found);
            resumeDownload = true;
            positiveText = R.string.yes;
            negativeText = R.string.no;
        } else {
            Operation pinOperation = _pinManager.getPinOperation(_collection);

            // Only a failed operation offers a repin. A null operation, or one in any other state,
            // is treated as a pin still in progress, and the dialog offers to cancel it by
            // unpinning.
            if (pinOperation != null && OperationState.FAILED == pinOperation.getState()) {
                Throwable throwable = pinOperation.getThrowable();

                DistributionException distributionException = throwable instanceof DistributionException ? (DistributionException)throwable : null;
                ViewerExceptionCode errorCode = distributionException != null ? distributionException.getErrorCode() : null;

                // Only a DistributionException carrying NETWORK_UNAVAILABLE selects the
                // no-internet text. Any other throwable, including null, falls back to the
                // content-not-found text.
                if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                    message = getResources().getString(R.string.repin_failed_collection_no_internet);
                } else {
                    message = getResources().getString(R.string.repin_failed_collection_content_not_found);
                }
                DpsLog.d(DpsLogCategory.PINNING, "Pin dialog showing message %s due to throwable %s and error code %s", message, throwable, errorCode);
                resumeDownload = true;
                positiveText = R.string.yes;
                negativeText = R.string.no;
            } else {
                resumeDownload = false;
                message = getResources().getString(R.string.unpin_inprogress_collection);
                positiveText = R.string.yes;
                negativeText = R.string.no;
            }
        }

        // Html.fromHtml lets the string resources carry markup.
        alertDialogBuilder.setMessage(Html.fromHtml(message));

        // The flag is copied into a final local so the anonymous listeners can capture it.
        final Boolean repin = resumeDownload;
        alertDialogBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Yes with repin restarts the pin for the loaded element, passing false as the
                // last argument, and is skipped when the element could not be loaded. Yes without
                // repin unpins every version, passing true, on the background executor.
                if (repin) {
                    if (_collectionElement != null) {
                        _pinManager.pinCollection(_collectionElement, _collection, false);
                    }
                } else {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run()
                        {
                            _pinManager.unpinAllCollectionVersions(_collection, true);
                        }
                    });
                }
                dialogInterface.dismiss();
            }
        });

        alertDialogBuilder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // No after a failure offer still unpins every version, passing false. No on an
                // unpin prompt only closes the dialog.
                if (repin) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run()
                        {
                            _pinManager.unpinAllCollectionVersions(_collection, false);
                        }
                    });
                }
                dialogInterface.dismiss();
            }
        });

        AlertDialog pinCollectionDialog = alertDialogBuilder.create();
        // Showing the dialog here creates its views, so findViewById can return the message
        // TextView and center its text. The dialog, already showing, is then handed back to the
        // fragment.
        pinCollectionDialog.show();
        ((TextView)pinCollectionDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        
        return pinCollectionDialog;
    }
}
