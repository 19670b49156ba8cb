package com.adobe.dps.viewer.content.overlays.binding;

import com.adobe.dps.viewer.articlemodel.OnEventOverlayBinding;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Schedules overlay actions on an executor, running at most a fixed number of them at the same time and queuing
 * the rest. Tasks can be cancelled by id, by id and event type, or all at once.
 */
class OverlayActionTaskScheduler {

    private final Executor _executor;
    private final int _maxSimultaneousTasks;

    // all scheduled tasks are put in here till they can be executed by the executor
    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();

    // Tracking only relevant for improving cancellation
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
    /**
     * Keyed by the caller's Runnable instance, so one instance scheduled twice while still running
     * shares a single entry and a single slot.
     */
    private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();

    /**
     * Whether new tasks should immediately start running, or should they queue.
     */
    private boolean _isPaused;

    /**
     * Just information about the task to be run while it waits in the queue.
     */
    private static final class QueuedRunnable {
        final Runnable runnable;
        final String id;
        final OnEventOverlayBinding.Type event;

        QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
            this.runnable = runnable;
            this.id = id;
            this.event = event;
        }
    }

    /**
     * A running task together with its id and event type, so that it can be found and cancelled.
     */
    private static final class Wrapper {
        final ListenableFutureTask<Void> task;
        final String id;
        final OnEventOverlayBinding.Type event;

        Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
            this.task = task;
            this.id = id;
            this.event = event;
        }
        void cancel() {
            // With true, a started task's thread is interrupted. The future counts as done at
            // once, so its slot is freed even if the runnable ignores the interrupt and keeps
            // going.
            task.cancel(true);
        }
    }

    public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        // With a limit of 0 no task could ever start and every schedule call would only queue.
        if (maxSimultaneousTasks < 1) throw new IllegalArgumentException("Must be able to run at least 1 task!");
        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    /**
     * Every task is associated with an id, so that a certain group of tasks can later be cancelled.
     *
     * @param id id by which this task may later be cancelled.
     */
    public synchronized void schedule(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
        if (hasCapacityToRun() && !_isPaused) {
            Wrapper wrapper = wrap(runnable, id, event);
            // Tracking is recorded before execute because the executor may run the task inline,
            // and its completion listener must find it here to free the slot.
            _runnableToWrapper.put(runnable, wrapper);
            _runningTasks.add(runnable);
            // Synchronized methods are reentrant, so an inline executor can complete the task and
            // start the next queued one before this call returns.
            _executor.execute(wrapper.task);
        } else {
            // offer fails only if the queue is bounded and full
            if (!_queue.offer(new QueuedRunnable(runnable, id, event)))
                DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
        }
    }

    /**
     * @param id id for which tasks must be cancelled. If null is passed in, the processing makes no change.
     */
    public synchronized void cancelTasksById(String id) {
        // Queued matches are removed first: cancelling a running task frees a slot and promotes
        // the next queued task, which must not be one of those being cancelled.
        Iterator<QueuedRunnable> iterator = _queue.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().id.equals(id)) iterator.remove();
        }
        Iterator<Runnable> runningIterator = new ArrayList<Runnable>(_runningTasks).iterator();
        while (runningIterator.hasNext()) {
            Runnable toCancel = runningIterator.next();
            Wrapper wrapper = _runnableToWrapper.get(toCancel);
            if (wrapper != null && wrapper.id.equals(id)) {
                // Tracking is dropped before cancel, because cancelling runs the completion
                // listener on this thread right away.
                _runnableToWrapper.remove(toCancel);
                _runningTasks.remove(toCancel);
                wrapper.cancel();
            }
        }
    }

    /**
     * @param id id for which tasks must be cancelled. If null is passed in, the processing makes no change.
     */
    public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event) {
        Iterator<QueuedRunnable> iterator = _queue.iterator();
        while (iterator.hasNext()) {
            QueuedRunnable next = iterator.next();
            if (next.id.equals(id) && next.event == event) iterator.remove();
        }
        Iterator<Runnable> runningIterator = new ArrayList<Runnable>(_runningTasks).iterator();
        while (runningIterator.hasNext()) {
            Runnable toCancel = runningIterator.next();
            Wrapper wrapper = _runnableToWrapper.get(toCancel);
            if (wrapper != null && wrapper.id.equals(id) && wrapper.event == event) {
                _runnableToWrapper.remove(toCancel);
                _runningTasks.remove(toCancel);
                wrapper.cancel();
            }
        }
    }

    /**
     * Every Runnable scheduled gets wrapped in a ListenableFutureTask, whose listener runs whether the task
     * completed normally or was cancelled.
     */
    private synchronized Wrapper wrap(final Runnable task, final String id, OnEventOverlayBinding.Type event) {

        // create a ListenableFutureTask (which unlike FutureTask can have callbacks)
        ListenableFutureTask<Void> listenableTask = ListenableFutureTask.<Void>create(task, null);

        // add completion task so that next task gets scheduled once this one is completed
        listenableTask.addListener(new Runnable() {
            @Override public void run() {
                onTaskComplete(task, id);
            }
        }, MoreExecutors.directExecutor());

        return new Wrapper(listenableTask, id, event);
    }

    /**
     * Cancels all queued and running tasks.
     */
    public synchronized void cancelAll() {
        // The queue is cleared first so each cancel's completion listener finds nothing to start.
        _queue.clear();

        Iterator<Runnable> iterator = _runningTasks.iterator();
        while (iterator.hasNext()) {
            final Wrapper wrapper = _runnableToWrapper.get(iterator.next());
            iterator.remove();
            if (wrapper != null) wrapper.cancel();
        }
        _runnableToWrapper.clear();
    }

    private synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    private synchronized void onTaskComplete(Runnable completedTask, String id) {
        // Stop tracking the finished task to free its slot
        _runnableToWrapper.remove(completedTask);
        // After cancelTasksById or cancelTasksByIdAndEventType both entries are already gone, and
        // these removes do nothing.
        _runningTasks.remove(completedTask);

        // Run the next task in the queue
        runNextTask();
    }

    /**
     * Runs next task, if available
     */
    private synchronized void runNextTask() {
        if (_isPaused) return;

        QueuedRunnable next = _queue.poll();
        // schedule rechecks capacity and pause, so a polled task that cannot start is re-offered
        // at the tail of the queue.
        if (next != null) schedule(next.runnable, next.id, next.event);
    }
}
