/*
 * Drives a ProgressWheel from an Operation and applies chrome style colours. Progress dispatches
 * go to an OperationProgressHandler subclass that reads the current operation, posts work to the
 * UI thread through ThreadUtils, and calls back setProgress. State changes that finish the
 * operation ask the same handler for another update. setOperation rebinds both handlers and arms a
 * one-shot flag, so the first progress applied for a new operation jumps straight to its value and
 * later values animate.
 */
package com.adobe.dps.viewer.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeView;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.OperationProgressHandler;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressWheel extends ProgressWheel implements ChromeView {
    @Inject
    ThreadUtils _threadUtils;

    private Operation<OperationProgress> _operation;
    /**
     * One-shot flag that is set by setOperation and consumed by the next progress callback.
     */
    private AtomicBoolean _needsImmediateProgressUpdate = new AtomicBoolean(false);

    private final OperationProgressHandler _progressChangeHandler
        = new OperationProgressHandler()
    {
        @Override
        protected Operation<OperationProgress> getOperation() {
            return _operation;
        }

        @Override
        protected void setProgress(float progress) {
            // getAndSet(false) lets only the first callback after setOperation use
            // setImmediateProgress. Every later callback animates toward its target.
            if (_needsImmediateProgressUpdate.getAndSet(false)) {
                OperationProgressWheel.this.setImmediateProgress(progress);
            } else {
                OperationProgressWheel.this.setProgress(progress);
            }
        }

        @Override
        protected void postRunnable(Runnable runnable) {
            _threadUtils.postOnUiThread(runnable, 0, false);
        }

        @Override
        protected boolean isDeterminate() {
            // Reports true once any determinate progress above zero has been reached on the wheel.
            return OperationProgressWheel.this.isDeterminate();
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            // A finished operation may not send a final progress signal, so this requests one last
            // update to reach the end value.
            if (operation.isDone()) {
                _progressChangeHandler.setNeedsProgressUpdate();
            }
        }
    };

    public OperationProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Set the operation that this progress view will listen to for progress updates.
     * The first update after a new operation is applied immediately, without animation.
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

            // The flag must be set before the update request, so the first callback that results
            // from it sees the flag.
            _needsImmediateProgressUpdate.set(true);
            // Unlike the bar, a null operation triggers no refresh, so the wheel keeps its last
            // drawing.
            _progressChangeHandler.setNeedsProgressUpdate();
        }
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor style, FontUtils fontUtils) {
        // A null style leaves every colour and the opacity unchanged.
        if (style == null) {
            return;
        }
        // Each style field is applied on its own, and a null field keeps the current value.
        Integer primaryColour = style.primaryColor;
        if (primaryColour != null) {
            super.setBarColor(primaryColour);
        }
        Integer secondaryColour = style.secondaryColor;
        if (secondaryColour != null) {
            super.setRimColor(secondaryColour);
        }
        Float primaryOpacity = style.primaryOpacity;
        if (primaryOpacity != null) {
            // This sets the alpha of the whole view, so it fades the rim as well as the bar.
            super.setAlpha(primaryOpacity);
        }
    }
}
