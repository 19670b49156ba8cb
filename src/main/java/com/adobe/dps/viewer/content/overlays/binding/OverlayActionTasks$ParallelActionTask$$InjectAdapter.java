/*
 * Gives a ParallelActionTask its BackgroundExecutor: attach resolves the binding, getDependencies
 * lists it for members injection, and injectMembers sets the task's field from it once attach has
 * run.
 */
package com.adobe.dps.viewer.content.overlays.binding;

import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for dependency injection for {@link com.adobe.dps.viewer.content.overlays.binding.OverlayActionTasks.ParallelActionTask}.
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask>
        implements MembersInjector<OverlayActionTasks.ParallelActionTask> {

    /**
     * Null until attach; injectMembers reads it.
     */
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
        // A members-only, non-singleton binding: it fills the field of a task built elsewhere
        // instead of providing one.
        super(null, "members/com.adobe.dps.viewer.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false,
                OverlayActionTasks.ParallelActionTask.class);
    }

    /**
     * Requests the binding for the injected field.
     */
    @Override
    public void attach(Linker linker) {
        // Looked up by the executor's fully qualified class name.
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor",
                OverlayActionTasks.ParallelActionTask.class, OverlayActionTasks$ParallelActionTask$$InjectAdapter.class.getClassLoader());
    }

    /**
     * Adds the binding of the injected field to the members-injection set.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // getBindings stays empty since nothing is injected through a constructor.
        injectMembersBindings.add(_backgroundExecutor);
    }

    /**
     * Injects all annotated fields.
     */
    @Override
    public void injectMembers(OverlayActionTasks.ParallelActionTask task) {
        // The task hands its subtasks to this executor, so the field must be set before run.
        task._backgroundExecutor = _backgroundExecutor.get();
    }
}
