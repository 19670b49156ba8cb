package com.adobe.dps.viewer.placeholder;

import androidx.fragment.app.Fragment;

import com.adobe.dps.viewer.downloadmanager.DpsDownloadManager;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency injection adapter for {@link TestDpsDownloadTaskFragment}.
 */
public final class TestDpsDownloadTaskFragment$$InjectAdapter extends Binding<TestDpsDownloadTaskFragment> implements Provider<TestDpsDownloadTaskFragment>, MembersInjector<TestDpsDownloadTaskFragment> {
    private Binding<ThreadUtils> _threadUtils;
    private Binding<DpsDownloadManager> _downloadManager;
    private Binding<Fragment> supertype;

    /**
     * Keys are fully qualified class names, and the "members/" prefix names the members-injection
     * binding. Moving or renaming the class means changing these strings.
     */
    public TestDpsDownloadTaskFragment$$InjectAdapter() {
        super("com.adobe.dps.viewer.placeholder.TestDpsDownloadTaskFragment", "members/com.adobe.dps.viewer.placeholder.TestDpsDownloadTaskFragment", false, TestDpsDownloadTaskFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", TestDpsDownloadTaskFragment.class, TestDpsDownloadTaskFragment$$InjectAdapter.class.getClassLoader());
        _downloadManager = (Binding<DpsDownloadManager>) linker.requestBinding("com.adobe.dps.viewer.downloadmanager.DpsDownloadManager", TestDpsDownloadTaskFragment.class, TestDpsDownloadTaskFragment$$InjectAdapter.class.getClassLoader());
        // The supertype binding injects any @Inject fields declared on Fragment and its own
        // supertypes.
        supertype = (Binding<Fragment>) linker.requestBinding("members/androidx.fragment.app.Fragment", TestDpsDownloadTaskFragment.class, TestDpsDownloadTaskFragment$$InjectAdapter.class.getClassLoader(), false, true);
    }

    /**
     * Used internally gather a complete list of the transitive dependencies
     * of this binding.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are member-injection dependencies. None feed the constructor, which takes no
        // arguments.
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_downloadManager);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully injected instance of this binding.
     */
    @Override
    public TestDpsDownloadTaskFragment get() {
        // The constructor already injects itself from the application graph, so injectMembers
        // below assigns these fields again.
        TestDpsDownloadTaskFragment result = new TestDpsDownloadTaskFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * and all its supertypes.
     */
    @Override
    public void injectMembers(TestDpsDownloadTaskFragment object) {
        object._threadUtils = _threadUtils.get();
        object._downloadManager = _downloadManager.get();
        // This class's fields are set first, then the supertype's.
        supertype.injectMembers(object);
    }

}
