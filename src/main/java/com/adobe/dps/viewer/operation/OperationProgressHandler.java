/*
 * Coalesces progress signals so at most one update runnable is pending, posted through
 * postRunnable. The runnable reads the operation and forwards a percent to setProgress. A
 * completed determinate operation reports 1.0, an active one its progress percent, and any other
 * state nothing.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.signal.Signal;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OperationProgressHandler implements Signal.Handler<Operation<OperationProgress>> {

    /**
     * True while an update is pending.
     */
    private final AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);
    private final Runnable _updateProgressRunnable = new Runnable() {
        public synchronized void run(){
            // The flag is cleared first, so a signal arriving during this run posts a fresh
            // runnable.
            if (_needsProgressUpdate.getAndSet(false)) {
                final Operation<OperationProgress> operation = getOperation();
                if (operation == null)
                    return;
                final float percent;
                if (operation.getState() == OperationState.COMPLETED && isDeterminate()) {
                    percent = 1.0f;
                } else if (operation.isActive()) {
                    final OperationProgress op = operation.getProgress();
                    percent = op == null ? -1 : (float) op.getProgressPercent();
                } else {
                    percent = -1;
                }
                // A negative value means unknown, so setProgress is skipped and the previously
                // shown value stays.
                if (percent >= 0) {
                    setProgress(percent);
                }
            }
        }
    };

    @Override
    public void onDispatch(final Operation<OperationProgress> operation) {
        // Only the false-to-true change posts, so a burst of signals yields one runnable.
        if (!_needsProgressUpdate.getAndSet(true))
            postRunnable(_updateProgressRunnable);
    }

    /**
     * Posts even when an update is already pending; the extra run then finds the flag cleared and
     * does nothing.
     */
    public void setNeedsProgressUpdate() {
        _needsProgressUpdate.set(true);
        postRunnable(_updateProgressRunnable);
    }

    protected abstract Operation<OperationProgress> getOperation();

    protected abstract void setProgress(float pct);

    protected abstract void postRunnable(final Runnable runnable);

    protected boolean isDeterminate() {
        return true;
    }
}
