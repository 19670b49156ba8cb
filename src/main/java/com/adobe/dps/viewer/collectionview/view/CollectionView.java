/*
 * A ViewGroup that takes the full size its parent offers and measures each child against that
 * size. It places children at the top-left corner, or centred when their FrameLayout gravity is
 * exactly CENTER. When its layout-change callback fires, it reports its measured size to one
 * optional listener, so callers can react to size changes without subclassing.
 */
package com.adobe.dps.viewer.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CollectionView extends ViewGroup {

    /**
     * Only one listener is held; setting another replaces it, and null turns reporting off.
     */
    private OnSizeChangedListener _sizeChangedListener = null;

    public interface OnSizeChangedListener
    {
        public void onSizeChanged(int w, int h);
    }

    public CollectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
        final CollectionView _this = this;
        // The callback reads the measured size, not the new bounds it is passed, so it reports
        // what onMeasure chose.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int w = v.getMeasuredWidth();
                int h = v.getMeasuredHeight();
                // A pass where either side is zero is not reported; an unchanged size is reported
                // again, since nothing compares it with the previous one.
                if (w > 0 && h > 0 && _this._sizeChangedListener != null)
                    _this._sizeChangedListener.onSizeChanged(w, h);
            }
        });
	}

    public void setOnSizeChangedListener(OnSizeChangedListener listener)
    {
        _sizeChangedListener = listener;
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The mode of each spec is ignored, so an AT_MOST 500 width still makes this view 500
		// wide.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(width, height);

		for (int i = 0; i < getChildCount(); i++) {
			View b = getChildAt(i);
			ViewGroup.LayoutParams p = b.getLayoutParams();
			// MATCH_PARENT is resolved to the parent's size and WRAP_CONTENT is bounded by it;
			// any other value is used as given.
			int cwidth = p.width == ViewGroup.LayoutParams.MATCH_PARENT ? width : p.width;
			int cheight = p.height == ViewGroup.LayoutParams.MATCH_PARENT ? height : p.height;

			// Example: for a width of 800, WRAP_CONTENT gives AT_MOST 800, a fixed 300 gives
			// EXACTLY 300 and MATCH_PARENT gives EXACTLY 800. Margins are never subtracted.
			int widthSpec = p.width == ViewGroup.LayoutParams.WRAP_CONTENT
					? MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
					: MeasureSpec.makeMeasureSpec(cwidth, MeasureSpec.EXACTLY);
			int heightSpec = p.height == ViewGroup.LayoutParams.WRAP_CONTENT
					? MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
					: MeasureSpec.makeMeasureSpec(cheight, MeasureSpec.EXACTLY);
			b.measure(widthSpec, heightSpec);
		}

	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed from the measured size, not from l, t, r and b, and their
        // coordinates are relative to this view.
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        for (int i = 0; i < this.getChildCount(); i++)
        {
            View child = this.getChildAt(i);
            if (child.getVisibility() == View.GONE)
                continue;

            ViewGroup.LayoutParams params = child.getLayoutParams();
            // Children are placed at top-left unless centered
            int gravity = Gravity.NO_GRAVITY;
            // Only FrameLayout params carry a gravity; a child with any other params stays at 0,
            // 0.
            if (params instanceof FrameLayout.LayoutParams)
            {
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)params;
                gravity = frameParams.gravity;
            }
            int childLeft = 0;
            int childTop = 0;

            int measuredWidth = child.getMeasuredWidth();
            int measuredHeight = child.getMeasuredHeight();

            switch (gravity)
            {
                // Only the exact CENTER value matches, so combined flags such as CENTER|TOP fall
                // back to top-left. Example: width 800 and child 300 give left 250; the division
                // is integer before Math.round, so a gap of 501 also gives 250.
                case Gravity.CENTER:
                    childLeft = Math.round((width - measuredWidth)/2);
                    childTop = Math.round((height - measuredHeight)/2);
                    break;
            }

            child.layout(childLeft, childTop, childLeft + measuredWidth, childTop + measuredHeight);
        }
    }
}
