/*
 * Shows a pin button for one collection: a tinted icon, a circular progress wheel and
 * accessibility text that reflect whether the collection is unpinned, downloading, pinned or
 * failed. postConstruct must run before setCollection, because it stores the dependencies,
 * subscribes to the pin manager's operation-added signal and looks up the child views.
 * setCollection binds a collection and subscribes to its change signal, and updateOperation then
 * either attaches to a live pin operation or works out the display from the collection's pin-state
 * flags. The handlers for added operations, operation state changes and pinState changes all post
 * to the UI thread, where one of the four set* methods runs under this view's lock. A click either
 * starts pinning or opens a dialog.
 */
package com.adobe.dps.viewer.collectionview.pinning;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.collectionview.view.OperationProgressWheel;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.pinning.PinCollectionOperationList;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * Displays the pin icon with a download gauge encircling it that indicates the current status
 * of the pinning operation.
 **/
public class PinView extends FrameLayout {
    /**
     * The click listener casts this to Activity, so the view has to be inflated with an Activity
     * context.
     */
    private Context _context = null;
    private PinManager _pinManager = null;
    private ThreadUtils _threadUtils = null;
    private CollectionEvents _collectionEvents;
    private ChromeStyleDescriptor _styleDescriptor = null;

    private CollectionElement _collectionElement = null; // this is needed for creating the alert dialog
    /**
     * The bound collection, or null when none is bound, which shows as unpinned. The accessibility
     * delegate and the posted handlers read it under this view's monitor.
     */
    private FilteredCollection _collection = null;
    private CircleButton _circleButton = null;
    private OperationProgressWheel _progressWheel = null;
    private ImageView _imageView = null;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        // Hide the pin view itself from accessibility, but not its descendants: the child views
        // are announced when they are active and focused. Hiding the descendants would prevent
        // those children from performing accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Sets the PinView dependencies.
     **/
    public void postConstruct(PinManager pinManager,
                              ThreadUtils threadUtils,
                              CollectionEvents collectionEvents,
                              ChromeStyleDescriptor styleDescriptor) {
        this._pinManager = pinManager;
        this._threadUtils = threadUtils;
        this._collectionEvents = collectionEvents;
        this._styleDescriptor = styleDescriptor;

        // onAttachedToWindow removes the handler before adding it again, so a view that is
        // attached after this call still ends with one registration.
        this._pinManager.getOperationAddedSignal().add(_collectionAddedHandler);

        // The layout inflated into this frame must contain these three ids with these types.
        // findViewById returns null for a missing id, and the calls below would then throw.
        this._circleButton = (CircleButton) dpsFindViewById(R.id.pin_circle_button);
        this._circleButton.setOnClickListener(_pinButtonClickListener);
        this._progressWheel = (OperationProgressWheel) dpsFindViewById(R.id.pin_progress_wheel);
        // The wheel starts empty until updateOperation settles the real state.
        this._progressWheel.setImmediateProgress(0.0f);
        this._imageView = (ImageView) dpsFindViewById(R.id.pin_icon);

        // Each color is optional, and a null one keeps the layout's default: the primary color
        // tints the button, the background color tints the icon and the secondary color tints the
        // wheel's bar.
        if (this._styleDescriptor != null) {
            if (this._styleDescriptor.primaryColor != null)
                this._circleButton.setColor(this._styleDescriptor.primaryColor);
            if (this._styleDescriptor.backgroundColor != null)
                this._imageView.setColorFilter(this._styleDescriptor.backgroundColor);
            if (this._styleDescriptor.secondaryColor != null)
                this._progressWheel.setBarColor(this._styleDescriptor.secondaryColor);
        }

        // The spoken text is built each time an accessibility service queries the button, so it
        // reflects the state at query time and not the last set* call.
        ViewCompat.setAccessibilityDelegate(_circleButton, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                final FilteredCollection collection;
                // Only the reference read is locked. The pin manager query below runs outside this
                // view's lock.
                synchronized (PinView.this) {
                    collection = _collection;
                }
                // A hidden view, or one with no bound collection, gets no text beyond the default
                // node info.
                final boolean isShowing = PinView.this.getVisibility() == View.VISIBLE;
                if (isShowing && collection != null) {
                    final Operation<OperationProgress> operation = _pinManager.getPinOperation(collection);
                    String accessibilityText = null;
                    final Context context = MainApplication.getAppContext();
                    // With no live operation, the text comes from the pin-state flags, checked in
                    // order: PINNED, PINNED_WITH_ERROR, either in-progress flag, then NONE. An
                    // in-progress flag without an operation reads as 0 percent.
                    if (operation == null) {
                        if (collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
                            accessibilityText = (context.getString(R.string.pin_button_finished_downloading));
                        } else if (collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
                            accessibilityText = context.getString(R.string.pin_button_error_downloading_retry);
                        } else if (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) ||
                                collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT)) {
                            accessibilityText = context.getString(R.string.pin_button_percent_downloaded, 0);
                        } else if (collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                            accessibilityText = context.getString(R.string.pin_button_download);
                        } else {
                            // When no flag matches, the error is only logged and the node keeps
                            // whatever the default delegate set.
                            DpsLog.e(DpsLogCategory.PINNING, "Unable to determine pin state of collection for accessibility");
                        }
                    } else {
                        switch (operation.getState()) {
                            case COMPLETED:
                                accessibilityText = context.getString(R.string.pin_button_finished_downloading);
                                break;
                            case FAILED:
                                accessibilityText = context.getString(R.string.pin_button_error_downloading_retry);
                                break;
                            default:
                                OperationProgress progress = operation.getProgress();
                                // The progress value is scaled to a whole percent and truncated.
                                // For example, 0.375 becomes 37.5 and then 37. A null progress
                                // reads as 0.
                                int percent = progress == null ? 0 : (int) (progress.getProgressPercent() * 100.0);
                                accessibilityText = context.getString(R.string.pin_button_percent_downloaded, percent);
                        }
                    }
                    // A null or empty text leaves the node's text untouched.
                    if (!TextUtils.isEmpty(accessibilityText)) {
                        info.setText(accessibilityText);
                    }
                }
            }
        });
    }

    /**
     * postConstruct looks up its child views only through this package-visible wrapper.
     */
    View dpsFindViewById(int viewId) {
        return findViewById(viewId);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // _pinManager is null until postConstruct, so an attach before that skips subscribing and
        // postConstruct subscribes later. Removing first keeps a re-attach from adding a second
        // registration.
        if (this._pinManager != null) {
            this._pinManager.getOperationAddedSignal().remove(_collectionAddedHandler);
            this._pinManager.getOperationAddedSignal().add(_collectionAddedHandler);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unsubscribing on detach stops the pin manager's signal from reaching a view that is no
        // longer in a window.
        if (this._pinManager != null)
            this._pinManager.getOperationAddedSignal().remove(_collectionAddedHandler);
        super.onDetachedFromWindow();
    }

    /**
     * Must run on the main thread after postConstruct, because updateOperation throws on any other
     * thread. The lock keeps the swap of _collection and its subscription consistent with the
     * handlers that read it.
     */
    public synchronized void setCollection(CollectionElement collectionElement, FilteredCollection collection) {
        this._collectionElement = collectionElement;
        // Leaving the old collection's change signal first stops its pinState changes from
        // repainting this view once another collection is bound.
        if (this._collection != null)
            this._collection.getChangedSignal().remove(_collectionChangedHandler);
        this._collection = collection;
        if (this._collection != null) {
            DpsLog.d(DpsLogCategory.PINNING, "Setting collection to PinView %s", this._collection.getName());
            this._collection.getChangedSignal().add(_collectionChangedHandler);
            // A collection already flagged as in progress is passed to pinCollection again before
            // updateOperation looks up its pin operation.
            if (this._collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) ||
                    this._collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT)) {
                this._pinManager.pinCollection(collectionElement, collection, false);
            }
        }
        // With a null collection this resets the view to unpinned.
        updateOperation();
    }

    /**
     * Picks the display for the bound collection: a live operation takes precedence over the
     * stored pin-state flags.
     */
    private synchronized void updateOperation() {
        if (!this._threadUtils.isMainThread())
            throw new CalledFromWrongThreadException("Must be called from main thread.");

        DpsLog.v(DpsLogCategory.PINNING, "PinView updateOperation");
        if (this._collection == null) {
            setUnpinned();
        } else {
            final Operation<OperationProgress> operation = this._pinManager.getPinOperation(this._collection);
            if (operation != null) {
                // The handler removes itself once the operation is done, so a finished operation
                // stops calling into this view.
                operation.getStateChangeSignal().add(_operationStateChangeHandler);
                _operationStateChangeHandler.onDispatch(operation); // Apply the current state right away.
            } else {
                // With no live operation, PINNED takes precedence over PINNED_WITH_ERROR. Any
                // other state, including an in-progress flag, shows as unpinned.
                if (this._collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
                    setPinned();
                } else if (this._collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
                    setFailed();
                } else {
                    setUnpinned();
                }
            }
        }
    }

    /**
     * Each set* method sets the icon, the wheel and the content description together. The unpinned
     * state detaches the wheel from any operation and empties it.
     */
    private void setUnpinned() {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to unpinned.");
        this._imageView.setImageResource(R.drawable.toolbar_download_normal);
        this._progressWheel.setOperation(null);
        this._progressWheel.setImmediateProgress(0.0f);
        setContentDescription("unpinned");
    }

    /**
     * Only this state gives the wheel an operation. The progress is left to the wheel instead of
     * being set immediately.
     */
    private void setPinInProgress(Operation operation) {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to pin in progress.");
        this._imageView.setImageResource(R.drawable.toolbar_download_downloading);
        this._progressWheel.setOperation(operation);
        setContentDescription("pin in progress");
    }

    private void setPinned() {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to pinned.");
        this._imageView.setImageResource(R.drawable.toolbar_download_downloaded);
        this._progressWheel.setOperation(null);
        // The pinned state shows a full wheel.
        this._progressWheel.setImmediateProgress(1.0f);
        setContentDescription("pinned");
    }

    private void setFailed() {
        DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to failed.");
        this._imageView.setImageResource(R.drawable.toolbar_download_error);
        this._progressWheel.setOperation(null);
        // The failed state shows an empty wheel, told apart from unpinned only by the error icon
        // and the description.
        this._progressWheel.setImmediateProgress(0.0f);
        setContentDescription("error pinning");
    }

    private final Signal.Handler<FilteredCollection> _collectionAddedHandler = new Signal.Handler<FilteredCollection>() {
        @Override
        public void onDispatch(FilteredCollection collection) {
            // Only operations added for the bound collection matter. The update is posted to
            // the UI thread because updateOperation rejects any other thread. No lock is taken
            // here: the pin manager dispatches while holding its own lock, and updateOperation
            // takes this view's lock before the pin manager's.
            if (collection == PinView.this._collection)
                PinView.this._threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateOperation();
                    }
                });
        }
    };

    /**
     * updateOperation attaches this handler to each live operation and also calls it directly
     * once, so the current state is painted without waiting for a change.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationStateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            // The handler unsubscribes before posting, and the final state is still painted by the
            // posted runnable below.
            if (operation.isDone())
                operation.getStateChangeSignal().remove(this);

            // The cast assumes every operation dispatched here is a PinCollectionOperationList,
            // which is needed for getCollection.
            final PinCollectionOperationList pinOperation = (PinCollectionOperationList) operation;
            PinView.this._threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (PinView.this) {
                        // By the time the post runs, another collection may have been bound, and
                        // updates for an operation of any other collection are dropped.
                        if (pinOperation.getCollection() != PinView.this._collection)
                            return;

                        // The state is read when the runnable runs, not when it was dispatched, so
                        // a later post paints the latest state.
                        final OperationState state = pinOperation.getState();
                        DpsLog.v(DpsLogCategory.PINNING, "PinView Operation state changed to %s", state);
                        switch (state) {
                            case FAILED:
                                setFailed();
                                // Only failure and completion are announced. Cancellation and
                                // progress changes stay silent.
                                PinView.this._circleButton.announceForAccessibility(MainApplication.getAppContext().getString(R.string.pin_button_error_downloading));
                                break;
                            case COMPLETED:
                                setPinned();
                                PinView.this._circleButton.announceForAccessibility(MainApplication.getAppContext().getString(R.string.pin_button_finished_downloading));
                                break;
                            case CANCELLED:
                                setUnpinned();
                                break;
                            default:
                                // Every state other than the three above shows the download icon
                                // with the wheel following this operation.
                                setPinInProgress(pinOperation);
                        }
                    }
                }
            });
        }
    };

    /**
     * Listens to the bound collection's property changes. Each "pinState" entry in a batch posts
     * its own runnable, and every other property is ignored.
     */
    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangedHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> changes) {
            for (PropertyChange<Collection> change : changes) {
                if ("pinState".equals(change.getPropertyName())) {
                    PinView.this._threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The FilteredCollection has changed state - check if 'pinned' state is set.
                            synchronized (PinView.this) {
                                // A null check is needed because the collection may have been
                                // cleared between the dispatch and this runnable.
                                if (PinView.this._collection != null) {
                                    DpsLog.v(DpsLogCategory.PINNING, "PinView PIN_STATE changed");
                                    if (PinView.this._collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
                                        setPinned();
                                    } else if (PinView.this._collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
                                        setFailed();
                                    } else if (!PinView.this._collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) &&
                                            !PinView.this._collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT)) {
                                        setUnpinned();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * With pin state NONE, a click starts pinning and tracks the download start. Any other state
     * opens the pin dialog for the bound element and collection.
     */
    private final View.OnClickListener _pinButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A click before setCollection, or after it was cleared, is only logged.
            if (PinView.this._collection == null) {
                DpsLog.e(DpsLogCategory.PINNING, "Collection was null when pin icon was clicked.");
                return;
            }

            if (!PinView.this._collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                Activity activity = (Activity) PinView.this._context;
                PinCollectionDialogFragment.showDialog(activity, PinView.this._collectionElement, PinView.this._collection);
            } else {
                // No set* call happens here, so the display is left to the signal handlers above.
                PinView.this._pinManager.pinCollection(PinView.this._collectionElement, PinView.this._collection, false);
                _collectionEvents.trackDownloadStart(_collection);
            }
        }
    };
}
