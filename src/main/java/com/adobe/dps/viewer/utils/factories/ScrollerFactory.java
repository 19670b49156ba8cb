/*
 * Singleton whose one method wraps OverScroller construction for a given Context, so classes
 * obtain scrollers through injection instead of calling new.
 */
package com.adobe.dps.viewer.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory
{
    @Inject
    public ScrollerFactory() {}
    
    public OverScroller createOverScroller(final Context context) {
        return new OverScroller(context);
    }
}
