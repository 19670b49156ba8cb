/*
 * A FrameLayout that changes only how accessibility services collect its children; layout and
 * drawing are FrameLayout's own. Children that are not VISIBLE are skipped, and a ViewGroup not
 * marked important for accessibility is replaced by the children it reports itself.
 */
package com.adobe.dps.viewer.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class CollectionDrawerLayoutContentView extends FrameLayout {

	public CollectionDrawerLayoutContentView(Context context) {
		super(context);
	}

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
        // Pass through to the visible children, last child first
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                // A plain View is always added, even when it is not important for accessibility;
                // only a ViewGroup marked unimportant hands off to its own
                // addChildrenForAccessibility.
                if (child.isImportantForAccessibility() || !(child instanceof ViewGroup)) {
                    childrenForAccessibility.add(child);
                } else {
                    child.addChildrenForAccessibility(childrenForAccessibility);
                }
            }
        }
    }

}
