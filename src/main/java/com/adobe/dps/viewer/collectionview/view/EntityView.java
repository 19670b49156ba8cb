/*
 * A ViewGroup that takes the size its parent offers and gives each child sizes from its layout
 * params. When the params are FrameLayout params, margins are subtracted from MATCH_PARENT sizes.
 * Layout then places children by a few exact gravity values, and margins count in only some of
 * them. generateLayoutParams gives inflated children FrameLayout params, so their gravity and
 * margins reach both passes.
 */
package com.adobe.dps.viewer.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A ViewGroup that positions its children according to their FrameLayout gravity
 */
public class EntityView extends ViewGroup {

    public EntityView(Context context) {
        super(context);
    }

    public EntityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This overrides ViewGroup.generateLayoutParams(AttributeSet), so children from XML get the
     * FrameLayout params that measure and layout look for.
     */
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FrameLayout.LayoutParams(getContext(), attrs);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int childWidthSpec = 0;
        int childHeightSpec = 0;

        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++) {
            View b = getChildAt(i);
            ViewGroup.LayoutParams p = b.getLayoutParams();
            // MATCH_PARENT resolves to this view's own size; any other value is used as given.
            int cwidth = p.width == ViewGroup.LayoutParams.MATCH_PARENT ? width : p.width;
            int cheight = p.height == ViewGroup.LayoutParams.MATCH_PARENT ? height : p.height;

            if (p instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) p;
                if (p.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                    // Margins shrink only MATCH_PARENT sizes. Example: a width of 600 with margins
                    // of 20 and 30 gives 550.
                    cwidth -= flp.leftMargin + flp.rightMargin;
                }

                if (p.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    cheight = height - (flp.topMargin + flp.bottomMargin);
                }

                // A WRAP_CONTENT width is measured UNSPECIFIED so the child picks its own width,
                // and every other width is EXACTLY.
                childWidthSpec = MeasureSpec.makeMeasureSpec(cwidth,
                        p.width == ViewGroup.LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);
                childHeightSpec = MeasureSpec.makeMeasureSpec(cheight, MeasureSpec.EXACTLY);
            } else {
                // Same specs as the FrameLayout branch, without margin trimming.
                childWidthSpec = MeasureSpec.makeMeasureSpec(cwidth,
                        p.width == ViewGroup.LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);
                childHeightSpec = MeasureSpec.makeMeasureSpec(cheight, MeasureSpec.EXACTLY);
            }

            b.measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            ViewGroup.LayoutParams params = child.getLayoutParams();
            int childLeft = 0;
            int childTop = 0;

            int measuredWidth = child.getMeasuredWidth();
            int measuredHeight = child.getMeasuredHeight();
            // Children without FrameLayout params are centred. A FrameLayout child with no
            // layout_gravity has an unspecified gravity and falls to the default case.
            int gravity = Gravity.CENTER;
            int leftMargin = 0;
            int topMargin = 0;
            if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) params;
                leftMargin = flp.leftMargin;
                topMargin = flp.topMargin;
                gravity = flp.gravity;
            }

            // Only exact values match, so combined flags fall to the default, which centres
            // horizontally at the top margin. Example: width 600, height 400 and a 200x100 child
            // with CENTER_VERTICAL and a left margin of 16 give (16, 150). Right and bottom
            // margins are never used here.
            switch (gravity) {
            case Gravity.CENTER:
                childLeft = Math.round((width - measuredWidth) / 2);
                childTop = Math.round((height - measuredHeight) / 2);
                break;
            case Gravity.CENTER_VERTICAL:
                childLeft = leftMargin;
                childTop = Math.round((height - measuredHeight) / 2);
                break;
            case Gravity.LEFT:
                childLeft = 0;
                childTop = topMargin;
                break;
            default:
                childLeft = Math.round((width - measuredWidth) / 2);
                childTop = topMargin;
                break;
            }

            child.layout(childLeft, childTop, childLeft + measuredWidth, childTop + measuredHeight);
        }
    }
}
