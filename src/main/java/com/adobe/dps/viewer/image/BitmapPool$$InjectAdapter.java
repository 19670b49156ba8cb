package com.adobe.dps.viewer.image;

import com.adobe.dps.viewer.utils.BitmapUtils;
import com.adobe.dps.viewer.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link BitmapPool}s constructor and members.
 */
public final class BitmapPool$$InjectAdapter extends Binding<BitmapPool>
        implements Provider<BitmapPool>, MembersInjector<BitmapPool> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<BitmapUtils> _bitmapUtils;

    public BitmapPool$$InjectAdapter() {
        // true marks the binding as a singleton, matching @Singleton on BitmapPool.
        super("com.adobe.dps.viewer.image.BitmapPool", "members/com.adobe.dps.viewer.image.BitmapPool", true, BitmapPool.class);
    }

    /**
     * Used internally to link bindings/providers together at run time according to
     * their dependencies (use the @Inject annotation to notate a dependency on a constructor's parameter).
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", BitmapPool.class, BitmapPool$$InjectAdapter.class.getClassLoader());
        _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.BitmapUtils", BitmapPool.class, BitmapPool$$InjectAdapter.class.getClassLoader());
    }

    /**
     * Used internally get the dependencies of a container.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // BitmapPool receives these through injected fields rather than its constructor, so they
        // are listed as members bindings.
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_bitmapUtils);
    }

    /**
     * Returns a fully-injected instance of this binding.
     */
    @Override
    public BitmapPool get() {
        // The constructor already injects itself through the application graph because it reads
        // _deviceUtils before returning. injectMembers then sets both fields again.
        BitmapPool result = new BitmapPool();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@literal @}{@link javax.inject.Inject} annotated fields in the given instance,
     * recursively.
     */
    @Override
    public void injectMembers(BitmapPool object) {
        object._deviceUtils = _deviceUtils.get();
        object._bitmapUtils = _bitmapUtils.get();
    }

}
