package com.adobe.dps.viewer.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} for {@code TimeUtils} instances.
 *
 * Note: do not use the constructor directly to instantiate this class.
 */
public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {

    public TimeUtils$$InjectAdapter() {
        super("com.adobe.dps.viewer.utils.TimeUtils", "members/com.adobe.dps.viewer.utils.TimeUtils", true, TimeUtils.class);
    }

    @Override
    public TimeUtils get() {
        // There are no dependencies, so nothing needs attaching or injecting; the flag passed in
        // the constructor marks the binding as a singleton.
        TimeUtils result = new TimeUtils();
        return result;
    }
}
