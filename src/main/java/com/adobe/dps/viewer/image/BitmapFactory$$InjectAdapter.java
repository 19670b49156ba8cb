package com.adobe.dps.viewer.image;

import com.adobe.dps.viewer.content.MemoryManager;
import com.adobe.dps.viewer.utils.BitmapUtils;
import com.adobe.dps.viewer.utils.FileUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link BitmapFactory}s constructor and members.
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory>
        implements Provider<BitmapFactory> {
    /**
     * Resolved in attach before get runs. They are passed to the constructor in this order.
     */
    private Binding<FileUtils> fileUtils;
    private Binding<BitmapUtils> bitmapUtils;
    private Binding<BitmapPool> bitmapPool;
    private Binding<MemoryManager> memoryManager;

    public BitmapFactory$$InjectAdapter() {
        // The keys must match BitmapFactory's fully qualified name. true marks the binding as a
        // singleton, matching @Singleton.
        super("com.adobe.dps.viewer.image.BitmapFactory", "members/com.adobe.dps.viewer.image.BitmapFactory", true, BitmapFactory.class);
    }

    /**
     * Used internally to link bindings/providers together at run time according to
     * their dependencies (use the @Inject annotation to notate a dependency on a constructor's parameter).
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each dependency is requested by fully qualified class name, so renaming any of these
        // classes must be mirrored here.
        fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils", BitmapFactory.class, BitmapFactory$$InjectAdapter.class.getClassLoader());
        bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.BitmapUtils", BitmapFactory.class, BitmapFactory$$InjectAdapter.class.getClassLoader());
        bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.adobe.dps.viewer.image.BitmapPool", BitmapFactory.class, BitmapFactory$$InjectAdapter.class.getClassLoader());
        memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.adobe.dps.viewer.content.MemoryManager", BitmapFactory.class, BitmapFactory$$InjectAdapter.class.getClassLoader());
    }

    /**
     * Used internally get the dependencies of a container.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go to getBindings rather than injectMembersBindings, because BitmapFactory
        // takes them through its constructor and has no injected fields.
        getBindings.add(fileUtils);
        getBindings.add(bitmapUtils);
        getBindings.add(bitmapPool);
        getBindings.add(memoryManager);
    }

    /**
     * Returns a fully-injected instance of this binding.
     */
    @Override
    public BitmapFactory get() {
        BitmapFactory result = new BitmapFactory(fileUtils.get(), bitmapUtils.get(), bitmapPool.get(), memoryManager.get());
        return result;
    }

}
