/*
 * Fills the three injected fields of an OpenLinkActionTask that already exists. attach asks the
 * linker for the FileUtils, ThreadUtils and SharedResourceUtils bindings. getDependencies reports
 * them as members-injection dependencies. injectMembers then copies one instance from each binding
 * into the task, which only works after attach has set the binding fields.
 */
package com.adobe.dps.viewer.content.overlays.binding;

import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for dependency injection for {@link com.adobe.dps.viewer.content.overlays.binding.OverlayActionTasks.OpenLinkActionTask}.
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask>
        implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {

    /**
     * Each field holds the linker's binding for the task field of the same name and stays null
     * until attach runs.
     */
    private Binding<FileUtils> _fileUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
        // No provide key, only a members key, so this binding fills fields of a task constructed
        // elsewhere instead of creating one; false marks it as not a singleton.
        super(null, "members/com.adobe.dps.viewer.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false,
                OverlayActionTasks.OpenLinkActionTask.class);
    }

    /**
     * Requests the bindings for the injected fields.
     */
    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified type name, with the task class recorded as the requirer.
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils",
                OverlayActionTasks.OpenLinkActionTask.class, OverlayActionTasks$OpenLinkActionTask$$InjectAdapter.class.getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils",
                OverlayActionTasks.OpenLinkActionTask.class, OverlayActionTasks$OpenLinkActionTask$$InjectAdapter.class.getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.SharedResourceUtils",
                OverlayActionTasks.OpenLinkActionTask.class, OverlayActionTasks$OpenLinkActionTask$$InjectAdapter.class.getClassLoader());
    }

    /**
     * Adds the bindings of the injected fields to the members-injection set.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // getBindings is left empty because only fields are injected, not constructor arguments.
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_sharedResourceUtils);
    }

    /**
     * Injects all annotated fields.
     */
    @Override
    public void injectMembers(OverlayActionTasks.OpenLinkActionTask task) {
        // Whether get() returns a shared or a new instance depends on the bound type's own
        // binding.
        task._fileUtils = _fileUtils.get();
        task._threadUtils = _threadUtils.get();
        task._sharedResourceUtils = _sharedResourceUtils.get();
    }
}
