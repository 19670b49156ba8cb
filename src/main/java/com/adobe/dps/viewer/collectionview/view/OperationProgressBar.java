/*
 * Shows an Operation's progress on a standard ProgressBar. setOperation moves two signal handlers
 * from the old operation to the new one and forces a refresh. Dispatches may arrive on any thread,
 * so each one sets an AtomicBoolean and posts the update runnable through ThreadUtils only when
 * the flag was clear; a burst of dispatches therefore becomes one UI update. The runnable clears
 * the flag, then reads the current operation to choose indeterminate mode, visibility and the
 * 0–100 value.
 */
package com.adobe.dps.viewer.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A progressbar which shows the progress of the linked {@link Operation} object.
 */
public class OperationProgressBar extends ProgressBar {

    @Inject
    ThreadUtils _threadUtils;

    private Operation<OperationProgress> _operation;
    /**
     * True while an update runnable is posted but has not started yet; it keeps at most one
     * runnable queued.
     */
    private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);

    private final Runnable _updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before the operation is read, so a dispatch that arrives during
            // this run posts a new runnable instead of being dropped.
            if (_needsProgressUpdate.getAndSet(false)) {
                // The field is read once into a local so a concurrent setOperation cannot change
                // it between the null check and getProgress.
                Operation<OperationProgress> operation = _operation;
                if (operation == null || operation.isDone()) {
                    setVisibility(View.INVISIBLE);
                    return;
                }

                OperationProgress progress = operation.getProgress();
                int intProgress;
                if (progress == null) {
                    intProgress = 0;
                } else {
                    double floatProgress = progress.getProgressPercent();
                    // A progress value of 0.456 becomes 45.6, which rounds to 46.
                    intProgress = (int)Math.round(floatProgress*100.0);
                }
                // A value of 0 shows the indeterminate animation, and a value of 100 or more hides
                // the bar. For example, 0.999 rounds to 100 and hides the bar.
                setIndeterminate(intProgress == 0);
                setVisibility(intProgress >= 100 ? View.INVISIBLE : View.VISIBLE);
                setProgress(intProgress);
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            if (!_needsProgressUpdate.getAndSet(true)) {
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            // Only the transition to done queues an update, so the bar hides when the operation
            // finishes even if no final progress signal is sent.
            if (operation.isDone() && !_needsProgressUpdate.getAndSet(true)) {
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
            }
        }
    };

    public OperationProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection in the constructor fills _threadUtils before any handler can post work.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Set the operation that this progress view will listen to for progress updates.
     * Automatically call setIndeterminate based on whether progress value is zero or non-zero.
     * @param operation the operation to follow, or null to stop following
     */
    public synchronized void setOperation(Operation<OperationProgress> operation) {
        if (_operation != null) {
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }
        _operation = operation;
        if (_operation != null) {
            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);
        }
        // The handler ignores its argument, so a null operation is fine here. The forced refresh
        // hides the bar when no operation is set.
        _progressChangeHandler.onDispatch(_operation);
    }
}
