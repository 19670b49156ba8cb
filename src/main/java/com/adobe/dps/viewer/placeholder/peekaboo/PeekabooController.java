/*
 * Lays out up to five PeekabooView slots in one row, each a fifth of the given width, while the
 * group itself takes a fifth of the offered height. onMeasure measures each non-null slot to an
 * exact size, and onLayout then places them left to right as far-left, near-left, in, near-right
 * and far-right, with a 1-pixel gap at each edge. setMaxSize passes one Dimension to every slot
 * that is set.
 */
package com.adobe.dps.viewer.placeholder.peekaboo;

import android.view.View;
import android.view.ViewGroup;

import com.adobe.dps.viewer.articlemodel.Dimension;

/**
 * Glue-code for the Peek-a-boo Cache Window feature, to show what cache
 * contents and current state is. Lays out five views side by side.
 *
 */
public class PeekabooController extends ViewGroup { 
	
	private PeekabooView _inView;
	private PeekabooView _nearRight;
	private PeekabooView _nearLeft;
	private PeekabooView _farRight;
	private PeekabooView _farLeft;

	protected PeekabooController() {
		super(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// The row is one fifth as tall as offered; for example, 1000 pixels offered gives a
		// measured height of 200.
		height = height/5;
		setMeasuredDimension(width, height);
		
		// The 2 pixels taken off match the 1-pixel inset on each side in onLayout; for a width of
		// 1000 each slot is 198 wide, which is exactly the 401 to 599 span given to the centre
		// slot.
		int horizontalSpec = MeasureSpec.makeMeasureSpec(width/5 - 2, MeasureSpec.EXACTLY);
		int verticalSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

		if(_inView != null)
			_inView.measure(horizontalSpec, verticalSpec);
		if(_nearLeft != null)
			_nearLeft.measure(horizontalSpec, verticalSpec);
		if(_nearRight != null)
			_nearRight.measure(horizontalSpec, verticalSpec);
		if(_farLeft != null)
			_farLeft.measure(horizontalSpec, verticalSpec);
		if(_farRight != null)
			_farRight.measure(horizontalSpec, verticalSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Slot k (0 = far-left to 4 = far-right) spans from 1 + k*w/5 to (k+1)*w/5 - 1, so the
		// in-view slot sits in the middle fifth.
		if(_inView != null)
			_inView.layout(1+2*getMeasuredWidth()/5, 0, 3*getMeasuredWidth()/5-1, getMeasuredHeight());
		if(_nearRight != null)
			_nearRight.layout(1+3*getMeasuredWidth()/5, 0, 4*getMeasuredWidth()/5-1, getMeasuredHeight());
		if(_nearLeft != null)
			_nearLeft.layout(1+getMeasuredWidth()/5, 0, 2*getMeasuredWidth()/5-1, getMeasuredHeight());
		if(_farLeft != null)
			_farLeft.layout(1, 0, getMeasuredWidth()/5-1, getMeasuredHeight());
		if(_farRight != null)
			_farRight.layout(1+4*getMeasuredWidth()/5, 0, getMeasuredWidth()-1, getMeasuredHeight());		
	}
	
	/**
	 * Slots that are null are skipped.
	 */
	public void setMaxSize(Dimension maxSize){
		if(_inView != null) _inView.setMaxSize(maxSize);
		if(_nearRight != null) _nearRight.setMaxSize(maxSize);
		if(_nearLeft != null) _nearLeft.setMaxSize(maxSize);
		if(_farRight != null) _farRight.setMaxSize(maxSize);
		if(_farLeft != null) _farLeft.setMaxSize(maxSize);
	} 
	
}
