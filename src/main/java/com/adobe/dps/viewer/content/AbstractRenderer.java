/*
 * Wraps a subclass's render() in one future task at a time and runs it through a prioritized
 * scheduler. renderAsync requires a LoadPriority to be set first. While a task is pending,
 * repeated calls return the same future, and a completed task clears itself so the next call
 * renders again. Changing the priority reschedules the pending task, and cancel interrupts it. The
 * layout setters here do nothing and the viewport getters return fixed defaults, so subclasses can
 * override only what they use.
 */
package com.adobe.dps.viewer.content;

import android.graphics.Rect;

import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.HorizontalJustification;
import com.adobe.dps.viewer.articlemodel.ScalingBehavior;
import com.adobe.dps.viewer.articlemodel.VerticalJustification;
import com.adobe.dps.viewer.image.RefCountedBitmap;
import com.adobe.dps.viewer.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public abstract class AbstractRenderer {
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _taskScheduler;
    private LoadPriority _loadPriority = null;
    /**
     * Non-null only while a task is scheduled or running; all access goes through synchronized
     * methods.
     */
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;

    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler) {
        this._taskScheduler = taskScheduler;
    }

    /**
     * When a task is already pending, the callback argument is ignored and the existing future is
     * returned, so that caller receives no notification through it.
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(final FutureCallback<RefCountedBitmap> callback) {
        if (_loadPriority == null) {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }

        if (_renderTask != null) {
            return _renderTask;
        }

        final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
            @Override
            public RefCountedBitmap call() throws Exception {
                return AbstractRenderer.this.render();
            }
        });

        // Runs inline on the completing thread and fires on success, failure or cancellation, so
        // the slot is always freed once the task ends.
        Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(RefCountedBitmap result) {
                AbstractRenderer.this.clearRenderTask(task);
            }

            @Override
            public void onFailure(Throwable t) {
                AbstractRenderer.this.clearRenderTask(task);
            }

        }, new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });

        // directExecutor runs the caller's callback on whichever thread completes or cancels the
        // task.
        if (callback != null) {
            Futures.addCallback(task, callback, MoreExecutors.directExecutor());
        }

        _taskScheduler.schedule(task, _loadPriority);
        _renderTask = task;
        return task;
    }

    public synchronized void setLoadPriority(LoadPriority loadPriority) {
        // Setting the same priority again skips a redundant reschedule.
        if (loadPriority == this._loadPriority) {
            return;
        }

        if (_renderTask != null) {
            // Hands the same pending task to the scheduler again, now with the new priority.
            _taskScheduler.schedule(_renderTask, loadPriority);
        }

        _loadPriority = loadPriority;
    }

    public synchronized void cancel() {
        if (_renderTask != null) {
            // cancel(true) may interrupt a running render; the cancellation reaches registered
            // callbacks through onFailure.
            this._renderTask.cancel(true);
        }
        _renderTask = null;
    }

    private synchronized void clearRenderTask() {
        _renderTask = null;
    }

    private synchronized void clearRenderTask(ListenableFutureTask<?> task) {
        // Identity check, so a late-finishing old task cannot clear a newer one started after a
        // cancel.
        if (_renderTask == task) {
            _renderTask = null;
        }
    }

    public Rect getViewport() {
        // The default is no viewport; subclasses that support one override both viewport methods.
        return null;
    }

    public boolean isViewportScalable() {
        return false;
    }

    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {

    }

    public void setVerticalJustification(VerticalJustification verticalJustification) {

    }

    public void setWindowSize(Dimension windowSize) {

    }

    public void setContentDeclaredSize(Dimension contentDeclaredSize) {

    }

    public void setScalingBehavior(ScalingBehavior scalingBehavior) {

    }

    public void setViewport(Rect viewport) {

    }

    public void setScalingFactor(float factor, float scalingFactorY) {

    }

    public void unload() {

    }

    /**
     * Called on whatever thread the scheduler uses to run the task; its result or exception
     * completes the future from renderAsync.
     */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;
}
