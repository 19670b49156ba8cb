package com.adobe.dps.viewer.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.OverScroller;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityRecordCompat;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.collectionview.gesture.DpsGestureDetector;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.UiUtils;
import com.adobe.dps.viewer.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * View group capable of scrolling in the vertical and horizontal directions
 * indefinitely (within limits, of course). It first divides itself into an
 * infinite grid (chunks) then lays out child views in that grid by using
 * their margin layout params. Horizontal and vertical snapping
 * boundaries for the 2d grid content can be set using the
 * {@link ScrollView2D#setDimensionsOfScrollableContent(SnappingType, int, float, int, float, boolean)}
 * method. Overscrolling for horizontal and vertical content can also be
 * enabled.
 */
public class ScrollView2D extends ViewGroup implements OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener, IScalableContent {
	private static final int SNAPPING_THRESHOLD = Math.round(MainApplication.getAppContext().getResources().getDimension(R.dimen.snapping_threshold));
    @Inject
    DpsGestureDetector _gestureDetector;
    
    @Inject
	ScrollerFactory _scrollerFactory;
    
    @Inject
    ThreadUtils _threadUtils;
        
    /**
	 * The minimum scaling factor the ScrollView can scale to.
	 */
	private float _minScalingFactor = 1.0f;
	
	/**
	 * The maximum scaling factor the ScrollView can scale to.
	 */
	private float _maxScalingFactor = 4.0f;
	
	/**
	 * The initial scaling factor of the ScrollView. This is the scaling factor
	 * that the ScrollView will use when double tapped and rescaled back to its
	 * normal state.
	 */
	private float _initialScalingFactor = 1.0f;
	
	/**
	 * The reference point for all scaling. It is updated via
	 * {@link #setScalingFactor(float, float, Rect, boolean)} when the anchored
	 * scaling factor changes.
	 */
	private float _anchorScalingFactor = 1.0f;
	
	/**
	 * The amount that the parent view has already been scaled.
	 */
	private float _parentScale = 1.0f;
	
	/**
	 * The amount that this view has been scaled.
	 */
	private float _scale = 1.0f;
	
	/**
	 * The amount to scale this views children. This is a product of
	 * {@link #_parentScale} and {@link #_scale}.
	 */
	private float _childScale = 1.0f;
	
	/**
	 * The direction the page has moved in the x direction during this scroll
	 */
	private Direction _currentXDirection = Direction.NONE;

	/**
	 * The direction the page has moved in the y direction during this scroll
	 */
	private Direction _currentYDirection = Direction.NONE;
	
	/**
	 * Child view that is used internally by the ScrollView to measure and
	 * layout child views.
	 */
	private ScrollView2DContent _scrollContent = null;
	
	/**
	 * The snapping interval from top to bottom of this view before scaling.
	 */
	private int _verticalUnscaledSnappingInterval = 0;
	
	/**
	 * The snapping interval from left to right of this view before scaling.
	 */
	private int _horizontalUnscaledSnappingInterval = 0;
	
	/**
	 * The snapping interval from top to bottom of this view, scaled by the
	 * child scale.
	 */
	private int _verticalScaledSnappingInterval = 0;
	
	/**
	 * The snapping interval from left to right of this view, scaled by the
	 * child scale.
	 */
	private int _horizontalScaledSnappingInterval = 0;
	
	/**
	 * Custom value used for scrolling this view, w/o regard to scaling by the
	 * parent view.
	 */
	private int _horizontalChunkSize = 0;
	
	/**
	 * Custom value used for scrolling this view, w/o regard to scaling by the
	 * parent view.
	 */
	private float _horizontalChunkCount = 0;
	
	/**
	 * Custom value used for scrolling this view, w/o regard to scaling by the
	 * parent view.
	 */
	private int _verticalChunkSize = 0;
	
	/**
	 * Custom value used for scrolling this view, w/o regard to scaling by the
	 * parent view.
	 */
	private float _verticalChunkCount = 0;
	
	/**
	 * Chunking is a way for layouts to be made "infinitely" large. With
	 * chunking a page will be split into chunks and will dynamically load
	 * pieces of the "infinite canvas" as the need arises. When a container is
	 * below a certain size that must be fulfilled, tell it not to chunk
	 * instead. This will cause child views to fall into the "0,0" chunk and
	 * layout in the view hierarchy as though chunking was never used.
	 */
	private boolean _enableChunking = true;
	
	/**
	 * The overscroll type for this view in the vertical direction
	 */
	private OverscrollType _verticalOverscrollType = OverscrollType.NONE;
	
	/**
	 * The overscroll type for this view in the horizontal direction
	 */
	private OverscrollType _horizontalOverscrollType = OverscrollType.NONE;
	
	/**
	 * The list of scroll listeners for this view
	 */
	private ArrayList<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
	
	private enum ScrollerMode {
		SNAP, FLING, FINISHED
	}
	
	private ScrollerMode _scrollerMode = ScrollerMode.FINISHED;
	
	/**
	 * The scroll position just before the gesture began
	 */
	private Point _onDownScrollPosition = new Point(0, 0);
	
	/**
	 * A flag representing the current state; true if the view has scrolled
	 * since the user tapped down, false otherwise. Reset on every down event.
	 */
	private boolean _hasScrolledDuringGesture = false;

	/**
	 * The minimum allowed scroll X position
	 */
	private int _minScrollX = 0;

	/**
	 * The minimum allowed scroll Y position
	 */
	private int _minScrollY = 0;

	/**
	 * The maximum allowed scroll X position
	 */
	private int _maxScrollX = 0;

	/**
	 * The maximum maximum allowed scroll Y position
	 */
	private int _maxScrollY = 0;
	
	/**
	 * The minimum allowed scroll X position within the actual content, I.e. no
	 * snapping interval padding.
	 */
	private int _minContentScrollX = 0;

	/**
	 * The minimum allowed scroll Y position within the actual content, I.e. no
	 * snapping interval padding.
	 */
	private int _minContentScrollY = 0;

	/**
	 * The maximum allowed scroll X position within the actual content, I.e. no
	 * snapping interval padding.
	 */
	private int _maxContentScrollX = 0;

	/**
	 * The maximum maximum allowed scroll Y position within the actual content,
	 * I.e. no snapping interval padding.
	 */
	private int _maxContentScrollY = 0;
	
	private int _minContentScrollXOverride = 0;
	private int _maxContentScrollXOverride = 0;
	private int _minContentScrollYOverride = 0;
	private int _maxContentScrollYOverride = 0;

	private final OverScroller _scroller;
	
	/**
	 * The maximum content height allowed. By default this is 8M.
	 */
	private int _maxUnscaledHeight = 8 * 1024 * 1024;
	
	/**
	 * The amount of content that must be within the threshold to move the layout
	 */
	private int _maxUnscaledHeightMoveThreshold = 0;
	
	/**
	 * The amount that the layout is moved if there is less than the threshold worth of content above it
	 */
	private int _maxUnscaledHeightMoveAmount = 0;
	
	/**
	 * The amount the layout is currently offset
	 */
	private int _currentUnscaledScrollYOffset = 0;
	
	/**
	 * The value for _currentScrollOffset calculated when moving the scrollable section
	 */
	private int _nextUnscaledScrollYOffset = 0;

	/**
	 * A flag representing the gesture state. This is true from the point the
	 * user taps down to the point the gesture ends; when their finger is
	 * lifted and no fling event is generated. This flag should be set to false
	 * when programmatic scrolling is used.
	 */
	private boolean _gestureActive = false;

	private boolean _viewInMotion = false;

	private boolean _scrollBarsAllowed = false;

	private boolean _verticalScrollBarEnabled = false;

	private boolean _horizontalScrollBarEnabled = false;

	private GestureConsumption _forceConsumption = GestureConsumption.UNDECIDED;
	
	private final ExitPoint _viewExitPoint = new ExitPoint();

	private final AtomicBoolean _enforceScrollLimitsWhileScaling = new AtomicBoolean(false);	
	private final AtomicBoolean _enableDoubleTap = new AtomicBoolean(true);
	private final AtomicBoolean _enableScrolling = new AtomicBoolean(true);
	private final AtomicBoolean _enableScaling = new AtomicBoolean(true);
	
	private ScrollView2DGestureListener _gestureListener = null;
	
	private boolean _scaleTransactionStarted = false;

	private boolean _scrollToNearestBoundaryOnLayoutChange = false;
	private int _onLayoutChangeScrollX = -1;
	private int _onLayoutChangeScrollY = -1;

	private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
	private final Rect _viewportRect = new Rect(0, 0, 0, 0);
	private final Rect _parentViewportRect = new Rect(0, 0, 0, 0);
	
	private boolean _processingDoubleTap = false;
	
	/**
	 * Scroll directions.
	 */
	public enum Direction {
		NONE, UP, DOWN, LEFT, RIGHT, NEAREST_VERTICAL, NEAREST_HORIZONTAL;
	}

	/**
	 * Types of overscroll
	 */
	public enum OverscrollType {
		/** Do not allow overscrolling */
		NONE,

		/** Overscroll by half the actual requested distance */
		DISTANCE_HALF;
	}
	
	public enum SnappingType {
		NONE,
		HORIZONTAL_ONLY,
		VERTICAL_ONLY,
		HORIZONTAL_AND_VERTICAL;
	}
	
	public enum ViewportRegion {
		TOP,
		TOP_CONTENT_ONLY,
		BOTTOM,
		BOTTOM_CONTENT_ONLY,
		LEFT,
		LEFT_CONTENT_ONLY,
		RIGHT,
		RIGHT_CONTENT_ONLY,
		INNER_HORIZONTAL,
		INNER_VERTICAL;
	}

	private boolean _isHorizontalNavigationEnabled = true;
    
	/**
	 * Creates a new ScrollView2D object.
	 * 
	 * @param context A {@link Context} object
	 * @param attrs An XML attribute set
	 */
	public ScrollView2D(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// Children get focus only if none of them wants it.
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		
		// This view is not focusable.
		setFocusable(false);

        ViewCompat.setAccessibilityDelegate(this, new ScrollView2DAccessibilityDelegate());
        // Not important for accessibility until the view is in motion; scrollTo switches this.
        ViewCompat.setImportantForAccessibility(this, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		
		// ViewGroups skip their own draw pass by default. Clearing the flag lets this view draw,
		// including its scroll bars.
		setWillNotDraw(false);

		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

		// Inflate the content for this scroller
		_scrollContent = new ScrollView2DContent(context);
		// _scrollContent must be assigned first: addView routes only that exact instance to super.
		// Any other child goes into the content.
		addView(_scrollContent);
		// Depends on the injection above; the factory is null before it.
		_scroller = _scrollerFactory.createOverScroller(context);
		
		addOnLayoutChangeListener(new OnLayoutChangeListener() {
			// The last known size of the ScrollView
			int measuredWidth = 0, measuredHeight = 0;
			int measuredContentWidth = 0, measuredContentHeight = 0;

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				final int newWidth = getMeasuredWidth();
				final int newHeight = getMeasuredHeight();
				final int newContentWidth = _scrollContent.getMeasuredWidth();
				final int newContentHeight = _scrollContent.getMeasuredHeight();

				// Only update scroll limits if something has changed.
				if ((measuredHeight != newHeight) || (measuredWidth != newWidth) || (measuredContentHeight != newContentHeight) || (measuredContentWidth != newContentWidth)) {
					measuredHeight = newHeight;
					measuredWidth = newWidth;
					measuredContentHeight = newContentHeight;
					measuredContentWidth = newContentWidth;

					// Don't update the scrolling limits unless the content
					// width has been determined.
					if ((measuredWidth != 0) && (measuredHeight != 0)) {
						updateScrollLimits();

						if (_scrollToNearestBoundaryOnLayoutChange) {
							_scrollToNearestBoundaryOnLayoutChange = false;
							// -1 means keep the current position. Integer.MAX_VALUE means pin to
							// the end of the content, which scaleTo requests when zooming out from
							// the far edge. Both markers are consumed here and reset to -1.
							int newX = _onLayoutChangeScrollX == -1 ? getScrollX() : (_onLayoutChangeScrollX == Integer.MAX_VALUE ? _maxContentScrollX : _onLayoutChangeScrollX);
							int newY = _onLayoutChangeScrollY == -1 ? getScrollY() : (_onLayoutChangeScrollY == Integer.MAX_VALUE ? _maxContentScrollY : _onLayoutChangeScrollY);
							_onLayoutChangeScrollX = -1;
							_onLayoutChangeScrollY = -1;

							// Move to the target first so the snapping delta is
							// measured from it.
							if ((getScrollX() != newX) || (getScrollY() != newY)) {
								scrollToWithoutScrollBars(newX, newY, false);
							}

							// Adjust the scrolling position to land on the
							// nearest snapping boundary.
							int xDelta = isSnappingBoundaryIntersectingViewportRegions(newX, newY, ViewportRegion.INNER_HORIZONTAL) ? getDeltaToSnappingInterval(Direction.NEAREST_HORIZONTAL, newX) : 0;
							int yDelta = isSnappingBoundaryIntersectingViewportRegions(newX, newY, ViewportRegion.INNER_VERTICAL) ? getDeltaToSnappingInterval(Direction.NEAREST_VERTICAL, newY) : 0;
							
							newX += xDelta;
							newY += yDelta;

							// Maintain the limits of scrollX & scrollY given
							// the adjustment to snap to the nearest horizontal &
							// vertical snapping intervals.
							newX = Math.min(Math.max(_minContentScrollX, newX), _maxContentScrollX);
							newY = Math.min(Math.max(_minContentScrollY, newY), _maxContentScrollY);

							if ((getScrollX() != newX) || (getScrollY() != newY)) {
								scrollToWithoutScrollBars(newX, newY, false);
							}
						}
					}
				}
			}
		});

		// Disable the stock scrollbars until scroll bars are allowed
		super.setVerticalScrollBarEnabled(false);
		super.setHorizontalScrollBarEnabled(false);
	}
	
	public void resetScrollDirection() {
		_currentXDirection = Direction.NONE;
		_currentYDirection = Direction.NONE;
	}
	
	public void setVerticalOverscrollType(OverscrollType type) {
		_verticalOverscrollType = type;
	}
	
	public void setHorizontalOverscrollType(OverscrollType type) {
		_horizontalOverscrollType = type;
	}
	
	public void addScrollListener(ScrollListener listener) {
		if (null != listener) {
			_scrollListeners.add(listener);
		}
	}

	/**
	 * Set whether this view allows horizontal navigation between pages.
	 * Horizontal scrolling will still be possible. This also stops any snapping
	 * interval padding when scrolled to the left/right edge of a page.
	 * 
	 * @see #updateScrollLimits
	 * 
	 * @param allowed
	 */
	public void setHorizontalNavigationEnabled(boolean allowed) {
		this._isHorizontalNavigationEnabled = allowed;
	}

    /**
     * Set the content dimensions of this view to a multiple of the child
     * widths and heights. Content dimensions are stored in chunks of both
     * width and height. To enable infinite canvas layout, a chunk is
     * determined by viewport width and height, and can be multiplied by a
     * number up to the content chunk count. If the snapping interval for
     * horizontal and/or vertical is non-zero, it will be used instead of the
     * viewport width/height.
     * @param snappingType Parameter indicating which snapping mode this scroll
     *                     view will be in.
     * @param horizontalChunkInterval Content chunk width. If snap type is
     *                                {@link SnappingType#NONE} or
     *                                {@link SnappingType#VERTICAL_ONLY} this
     *                                value represents the content chunk width
     *                                and is used with the horizontal content
     *                                chunk count to build scrolling limits.
     *                                If snap type is {@link SnappingType#HORIZONTAL_ONLY}
     *                                or {@link SnappingType#HORIZONTAL_AND_VERTICAL}
     *                                this value represents the horizontal
     *                                snapping interval as well as the content
     *                                chunk width.
     * @param horizontalContentChunkCount The number of horizontal content width
     *                                    "chunks" in the content.
     * @param verticalChunkInterval  Content chunk height. If snap type is
     *                               {@link SnappingType#NONE} or
     *                               {@link SnappingType#HORIZONTAL_ONLY} this
     *                               value represents the content chunk height
     *                               and is used with the vertical content
     *                               chunk count to build scrolling limits.
     *                               If snap type is {@link SnappingType#VERTICAL_ONLY}
     *                               or {@link SnappingType#HORIZONTAL_AND_VERTICAL}
     *                               this value represents the vertical
     *                               snapping interval as well as the content
     *                               chunk height.
     * @param verticalContentChunkCount The number of vertical content height
     *                                  "chunks" in the content.
     * @param enableChunking Set to false if this view should behave as though
     *                       chunking is turned off. In certain cases where none
     *                       of the content currently exceeds the bounds of one
     *                       chunk size, preserving default layout behavior
     *                       will allow the view to ignore the chunk sizes, and
     *                       rely on the measure and layout to return the
     *                       width and height.
     */
	public void setDimensionsOfScrollableContent(SnappingType snappingType, int horizontalChunkInterval, float horizontalContentChunkCount, int verticalChunkInterval, float verticalContentChunkCount, boolean enableChunking) {
	    // Arguments are validated before the thread check. Intervals become snapping intervals
	    // only on the axes named by snappingType; other axes keep chunk sizes but do not snap.
	    if (horizontalChunkInterval < 0 || horizontalContentChunkCount < 0 ||
                verticalChunkInterval < 0 || verticalContentChunkCount < 0) {
	        throw new IllegalArgumentException("Chunk interval and count must be greater than or equal to 0");
	    }
	    
		if(!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("Must set dimensions on the main thread.");
		}

		// Store whether chunked layout is used
		_enableChunking = enableChunking;

		// Initialize the horizontal scrolling limits based on the child
		// width.
		if ((snappingType == SnappingType.HORIZONTAL_ONLY || snappingType == SnappingType.HORIZONTAL_AND_VERTICAL)) {
			_horizontalUnscaledSnappingInterval = horizontalChunkInterval;
			// Scaled intervals use the current child scale, so they are correct even when set
			// after zooming.
			_horizontalScaledSnappingInterval = Math.round(_horizontalUnscaledSnappingInterval * _childScale);
		} else {
			_horizontalUnscaledSnappingInterval = 0;
			_horizontalScaledSnappingInterval = 0;
		}

		// Initialize the vertical scrolling limits based on the child
		// height.
		if ((snappingType == SnappingType.VERTICAL_ONLY || snappingType == SnappingType.HORIZONTAL_AND_VERTICAL)) {
			_verticalUnscaledSnappingInterval = verticalChunkInterval;
			_verticalScaledSnappingInterval = Math.round(_verticalUnscaledSnappingInterval * _childScale);
		} else {
			_verticalUnscaledSnappingInterval = 0;
			_verticalScaledSnappingInterval = 0;
		}
		_horizontalChunkSize = horizontalChunkInterval;
		_horizontalChunkCount = horizontalContentChunkCount;
		_verticalChunkSize = verticalChunkInterval;
		_verticalChunkCount = verticalContentChunkCount;
		
		// Without a handler the view is not attached, and the next attach triggers layout anyway.
		if(getHandler() != null) {
			_threadUtils.post(_scrollContent, _requestLayoutRunnable);
		}
		updateScrollLimits();
	}
	
	/**
	 * Returns the width of the viewport after accounting for the scale
	 * factor that was used during defining the scrolling limits. 
	 * @return
	 */
	public int getScaledViewportWidth() {
		// Uses the anchor scale, not the live child scale, so the size changes only when a scale
		// ends.
		return Math.round(_horizontalChunkSize * _anchorScalingFactor);
	}
	
	/**
	 * Returns the height of the viewport after accounting for the scale
	 * factor that was used during defining the scrolling limits. 
	 * @return
	 */
	public int getScaledViewportHeight() {
		return Math.round(_verticalChunkSize * _anchorScalingFactor);
	}
	
	/**
	 * Snaps to the nearest snapping interval in the current direction. Must set
	 * horizontal and/or vertical snapping intervals during initialization for
	 * either axis to snap in that direction.
	 */
	private void snapToSnappingIntervalInCurrentDirection() {
		int xDelta = getDeltaToSnappingInterval(_currentXDirection);
		int yDelta = getDeltaToSnappingInterval(_currentYDirection);
		startSnap(getScrollX(), getScrollY(), xDelta, yDelta);
		
		resetScrollDirection();
	}
	
	/**
	 * Returns whether this scroller is positioned on any of the specified viewport regions.
	 * @param regions
	 * @return
	 */
	public boolean isSnappingBoundaryIntersectingViewportRegions(ViewportRegion... regions) {
	    // Convenience function to check intersection at the current position
	    return isSnappingBoundaryIntersectingViewportRegions(getScrollX(), getScrollY(), regions);
	}
	
	/**
     * Returns whether this scroller is positioned on any of the specified viewport regions.
     * @param viewportRegions
     * @return
     */
    private boolean isSnappingBoundaryIntersectingViewportRegions(int scrollX, int scrollY, ViewportRegion... viewportRegions) {
        // Java division and remainder truncate toward zero, so -199 / 1000 and 999 / 1000 both
        // give 0. Shifting negative edges down by one interval makes positions left of zero fall
        // into index -1. Example with an interval of 1000 and width 800: scrollX -200 becomes
        // -1200, so the left index is -1 and the right index (599 / 1000) is 0, and the viewport
        // counts as straddling. Without the shift both indices would be 0. Shifting by a whole
        // interval keeps exact multiples as multiples for the remainder tests below.
        int scrollXEnd = scrollX + getWidth();
        
        // Adjust the end X point to account for any negative scrolling X, as the below comparisons will all be relative to zero
        if (scrollX < 0) {
            scrollX -= _horizontalScaledSnappingInterval;
        }
        
        if (scrollXEnd < 0) {
            scrollXEnd -= _horizontalScaledSnappingInterval;
        }
        
        int scrollYEnd = scrollY + getHeight();
        
        // Adjust the end Y point to account for any negative scrolling Y, as the below comparisons will all be relative to zero
        if (scrollY < 0) {
            scrollY -= _verticalScaledSnappingInterval;
        }
        
        if (scrollYEnd < 0) {
            scrollYEnd -= _verticalScaledSnappingInterval;
        }
        
        for (ViewportRegion region : viewportRegions) {
            switch (region) {
                case TOP:
                    if (isPositionOnSnappingInterval(scrollY, _verticalScaledSnappingInterval, _minContentScrollY)) {
                        return true;
                    }
                    break;
                case TOP_CONTENT_ONLY:
                    if (isPositionOnSnappingInterval(scrollY, 0, _minContentScrollY)) {
                        return true;
                    }
                    break;
                case BOTTOM:
                    // The bottom and right regions compare viewport end points, so the content's
                    // end is the maximum content scroll plus the view height or width.
                    if (isPositionOnSnappingInterval(scrollYEnd, _verticalScaledSnappingInterval, _maxContentScrollY + getHeight())) {
                        return true;
                    }
                    break;
                case BOTTOM_CONTENT_ONLY:
                    if (isPositionOnSnappingInterval(scrollYEnd, 0, _maxContentScrollY + getHeight())) {
                        return true;
                    }
                    break;
                case LEFT:
                    if (isPositionOnSnappingInterval(scrollX, _horizontalScaledSnappingInterval, _minContentScrollX)) {
                        return true;
                    }
                    break;
                case LEFT_CONTENT_ONLY:
                    if (isPositionOnSnappingInterval(scrollX, 0, _minContentScrollX)) {
                        return true;
                    }
                    break;
                case RIGHT:
                    if (isPositionOnSnappingInterval(scrollXEnd, _horizontalScaledSnappingInterval, _maxContentScrollX + getWidth())) {
                        return true;
                    }
                    break;
                case RIGHT_CONTENT_ONLY:
                    if (isPositionOnSnappingInterval(scrollXEnd, 0, _maxContentScrollX + getWidth())) {
                        return true;
                    }
                    break;
                case INNER_HORIZONTAL:
                    // With no snapping interval there are three regions: before the content (-1),
                    // inside it (0), and past its end (1). This reports true only when the
                    // viewport spans a content edge.
                    if (_horizontalScaledSnappingInterval == 0) {
                        int minContentScrollX = _minContentScrollX;
                        int maxContentScrollX = _maxContentScrollX + getWidth();
                        
                        int leftChunkIndex = (scrollX < minContentScrollX ? -1 : (scrollX > maxContentScrollX ? 1 : 0));
                        int rightChunkIndex = (scrollXEnd < minContentScrollX ? -1 : (scrollXEnd > maxContentScrollX ? 1 : 0));
                        
                        if (leftChunkIndex != rightChunkIndex) {
                            return true;
                        }
                    } else {
                        // The right edge is exclusive, so 1 is subtracted to test the last visible
                        // pixel. The left edge gets one pixel of tolerance. With an interval of
                        // 1000 and width 800, scrollX 1000 gives indices 1 and 1, so it does not
                        // straddle. scrollX 999 also gives 1 and 1. scrollX 1500 gives 1 and 2, so
                        // it straddles.
                        int leftChunkIndex = (scrollX + 1) / _horizontalScaledSnappingInterval;
                        int rightChunkIndex = (scrollXEnd - 1) / _horizontalScaledSnappingInterval;
                        
                        if (leftChunkIndex != rightChunkIndex) {
                            return true;
                        }
                    }
                    break;
                case INNER_VERTICAL:
                    if (_verticalScaledSnappingInterval == 0) {
                        int minContentScrollY = _minContentScrollY;
                        int maxContentScrollY = _maxContentScrollY + getHeight();
                        
                        int topChunkIndex = (scrollY < minContentScrollY ? -1 : (scrollY > maxContentScrollY ? 1 : 0));
                        int bottomChunkIndex = (scrollYEnd < minContentScrollY ? -1 : (scrollYEnd > maxContentScrollY ? 1 : 0));
                        
                        if (topChunkIndex != bottomChunkIndex) {
                            return true;
                        }
                    } else {
                        int topChunkIndex = (scrollY + 1) / _verticalScaledSnappingInterval;
                        int bottomChunkIndex = (scrollYEnd - 1) / _verticalScaledSnappingInterval;
                        
                        if (topChunkIndex != bottomChunkIndex) {
                            return true;
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected ViewportRegion: " + region);
            }
        }
        
        return false;
    }
    
    private boolean isPositionOnSnappingInterval(int currentPosition, int snappingInterval, int contentBoundPosition) {
        // If there is no snapping interval used, the target is at the beginning of the content in the current
        // position.
        return ((snappingInterval == 0 && currentPosition == contentBoundPosition) || (snappingInterval != 0 && currentPosition % snappingInterval == 0));
    }
    
	/**
	 * Returns the delta in pixels to the nearest snapping interval.
	 * @param direction
	 * @return The delta in pixels
	 */
	public int getDeltaToSnappingInterval(Direction direction) {
	    switch (direction) {
	        case NONE:
                return 0;
            case RIGHT:
            case LEFT:
            case NEAREST_HORIZONTAL:
                return getDeltaToSnappingInterval(direction, getScrollX());
                
            case UP:
            case DOWN:
            case NEAREST_VERTICAL:
                return getDeltaToSnappingInterval(direction, getScrollY());
                
            default:
                throw new IllegalArgumentException("Unsupported direction: " + direction);
	    }
	}
	
	/**
	 * Returns the delta in pixels to the nearest snapping interval.
	 * @param direction
	 * @return The delta in pixels
	 */
	private int getDeltaToSnappingInterval(Direction direction, int currentPosition) {
		if (direction == Direction.NONE) {
			return 0;
		}
		
		// A position outside the content bounds is always pulled back into them first, whatever
		// the direction. The snapping rules below apply only inside the content.
		int delta = getDeltaToContentScrollBounds(direction);
		if (delta != 0) {
		    return delta;
		}
		
		int current = 0;
		int target = 0;
		
		switch (direction) {
		    // Calculate the modulo for horizontal movement
		    case RIGHT:
		    case LEFT:
		    case NEAREST_HORIZONTAL:
		        if (_horizontalScaledSnappingInterval == 0) {
		            return 0;
		        }
		        
		        current = currentPosition % _horizontalScaledSnappingInterval;
		        break;
		        
		    // Calculate the modulo for vertical movement
	        case UP:
	        case DOWN:
	        case NEAREST_VERTICAL:
	            if (_verticalScaledSnappingInterval == 0) {
	                return 0;
	            }
	            
	            current = currentPosition % _verticalScaledSnappingInterval;
	            break;

	        default:
	            throw new IllegalArgumentException("Unsupported direction: " + direction);
		}

		switch (direction) {
			case NEAREST_VERTICAL:
				if (current == 0) {
					return 0;
				} else {
					return getDeltaToNearestVerticalSnappingInterval();
				}

			case NEAREST_HORIZONTAL:
				if (current == 0) {
					return 0;
				} else {
					return getDeltaToNearestHorizontalSnappingInterval();
				}

			case RIGHT:
				if (currentPosition > _maxScrollX) {
					return _maxScrollX - currentPosition;
				}
				
				// Moving right or down snaps the viewport's leading edge to the next boundary.
				// With an interval of 1000, position 2300 has a remainder of 300 and gets a delta
				// of 700, ending at 3000. If the viewport does not straddle a boundary, or is
				// already at the limit, the delta is 0.
				if (isSnappingBoundaryIntersectingViewportRegions(getScrollX(), currentPosition, ViewportRegion.INNER_HORIZONTAL) && (currentPosition < _maxScrollX)) {
					target = _horizontalScaledSnappingInterval;
				} else {
					return delta;
				}
				
				break;
				
			case LEFT:
			    if (currentPosition < _minScrollX) {
                    return _minScrollX - currentPosition;
                }
                
                if (isSnappingBoundaryIntersectingViewportRegions(getScrollX(), currentPosition, ViewportRegion.INNER_HORIZONTAL) && (currentPosition > _minScrollX)) {
                    // Moving left or up aligns the viewport's far edge with the boundary it
                    // crossed. With an interval of 1000, width 800 and position 2300, the delta is
                    // 1000 - 800 - 300 = -100, ending at 2200 with the right edge on 3000.
                    target = _horizontalScaledSnappingInterval - getWidth();
				} else {
					return delta;
				}
				
				break;

			case DOWN:
                if (currentPosition > _maxScrollY) {
                    return _maxScrollY - currentPosition;
                }
                
                if (isSnappingBoundaryIntersectingViewportRegions(getScrollY(), currentPosition, ViewportRegion.INNER_VERTICAL) && (currentPosition < _maxScrollY)) {
                    target = _verticalScaledSnappingInterval;
                } else {
                    return delta;
                }
                
				break;
				
			case UP:
                if (currentPosition < _minScrollY) {
                    return _minScrollY - currentPosition;
                }
                
                if (isSnappingBoundaryIntersectingViewportRegions(getScrollY(), currentPosition, ViewportRegion.INNER_VERTICAL) && (currentPosition > _minScrollY)) {
                    target = _verticalScaledSnappingInterval - getHeight();
                } else {
                    return delta;
                }
                
                break;
			default:
				throw new IllegalArgumentException("Unsupported direction: " + direction);
		}

		return target - current;
	}
	
	private int getDeltaToContentScrollBounds(Direction direction) {
	    switch (direction) {
            case RIGHT:
            case LEFT:
            case NEAREST_HORIZONTAL:
                if (getScrollX() < _minContentScrollX) {
                    return _minContentScrollX - getScrollX();
                }
                if (getScrollX() > _maxContentScrollX) {
                    return _maxContentScrollX - getScrollX();
                }
                break;
                
            case UP:
            case DOWN:
            case NEAREST_VERTICAL:
                if (getScrollY() < _minContentScrollY) {
                    return _minContentScrollY - getScrollY();
                }
                if (getScrollY() > _maxContentScrollY) {
                    return _maxContentScrollY - getScrollY();
                }
                break;

		default:
			throw new IllegalArgumentException("Unsupported direction: " + direction);
	    }
	    
	    return 0;
	}
	
	private int getDeltaToNearestVerticalSnappingInterval() {
		int currentY = getScrollY();
		int currentRelativeY = currentY % _verticalScaledSnappingInterval;
		// The viewport centre decides which boundary is nearest. With an interval of 1000 and
		// height 800: at y 2300 the centre is 700 into the chunk, so the bottom edge snaps to 3000
		// (delta -100). At y 2700 the centre is past the chunk, so the top snaps to 3000 (delta
		// +300). At y 2050 the centre is 450 in, so the top snaps back to 2000 (delta -50).
		int currentBottomY = (getHeight() / 2) + currentRelativeY;
		int deltaY = 0;
		if (currentBottomY > _verticalScaledSnappingInterval / 2) {
			if (currentBottomY <= _verticalScaledSnappingInterval) {
				deltaY = _verticalScaledSnappingInterval - getHeight();
			} else {
				deltaY = _verticalScaledSnappingInterval;
			}

			deltaY -= currentRelativeY;
		} else {
			if (currentRelativeY <= _verticalScaledSnappingInterval / 2) {
				deltaY = -currentRelativeY;
			} else {
				deltaY = _verticalScaledSnappingInterval - currentRelativeY;
			}
		}
		
		// The snapped target is always kept inside the content scroll bounds.
		if (currentY + deltaY > _maxContentScrollY) {
		    deltaY = (_maxContentScrollY - currentY);
		} else if (currentY + deltaY < _minContentScrollY) {
		    deltaY = (_minContentScrollY - currentY);
		}
		
		return deltaY;
	}
	
	private int getDeltaToNearestHorizontalSnappingInterval() {
		int currentX = getScrollX();
		int currentRelativeX = currentX % _horizontalScaledSnappingInterval;
		// Mirrors getDeltaToNearestVerticalSnappingInterval using the width and the horizontal
		// interval.
		int currentRightX = (getWidth() / 2) + currentRelativeX;
		int deltaX = 0;
		if (currentRightX > _horizontalScaledSnappingInterval / 2) {
			if (currentRightX <= _horizontalScaledSnappingInterval) {
				deltaX = _horizontalScaledSnappingInterval - getWidth();
			} else {
				deltaX = _horizontalScaledSnappingInterval;
			}

			deltaX -= currentRelativeX;
		} else {
			if (currentRelativeX <= _horizontalScaledSnappingInterval / 2) {
				deltaX = -currentRelativeX;
			} else {
				deltaX = _horizontalScaledSnappingInterval - currentRelativeX;
			}
		}

		if (currentX + deltaX > _maxContentScrollX) {
		    deltaX = (_maxContentScrollX - currentX);
		} else if (currentX + deltaX < _minContentScrollX) {
		    deltaX = (_minContentScrollX - currentX);
		}

		return deltaX;
	}

	public int getScrollStartX() {
		return _onDownScrollPosition.x;
	}

	public int getScrollStartY() {
		return _onDownScrollPosition.y;
	}

	/**
	 * Overrides a single limit. The next updateScrollLimits, on any touch down, replaces it.
	 */
	public void setScrollLimit(Direction direction, int limit) {
		switch (direction) {
			case LEFT:
				_minScrollX = limit;
				break;

			case RIGHT:
				_maxScrollX = limit;
				break;

			case UP:
				_minScrollY = limit;
				break;

			case DOWN:
				_maxScrollY = limit;
				break;

			default:
				throw new IllegalArgumentException("Unhandled direction " + direction);
		}
	}

	/**
	 * Updates the X & Y scrolling limits. This method should be called any
	 * time the size of the ScrollView or the underlying content is modified.
	 */
	private void updateScrollLimits() {
		int currentX = getScrollX();
		int currentY = getScrollY();

		_minContentScrollX = 0;
		
		if (_horizontalScaledSnappingInterval > 0) {
			int currentRelativePosX = currentX % _horizontalScaledSnappingInterval;
			// Worked example with an interval of 1000: at scrollX 2300 the remainder is 300, so
			// the left limit is 2000, the start of the current page. At scrollX 2000 the remainder
			// is 0, so the limit is 1000, one page back, when horizontal navigation is enabled,
			// and 2000 when it is not. The result is never below _minContentScrollX.
			int snappingOffsetX = currentRelativePosX == 0 ? (_isHorizontalNavigationEnabled ? -_horizontalScaledSnappingInterval : 0) : -currentRelativePosX; // do not allow horizontal navigation if requested NOT to allow it
			_minScrollX = Math.max(currentX + snappingOffsetX, _minContentScrollX);
		} else {
			_minScrollX = _minContentScrollX;
		}
		
		int measuredWidth = getMeasuredWidth();
		_maxContentScrollX = Math.max(0, getContentWidth() - measuredWidth);

		if (_horizontalScaledSnappingInterval > 0) {
			int currentRelativePosX = (currentX + getWidth()) % _horizontalScaledSnappingInterval;
			// Same rule for the right edge, measured at scrollX + width. With an interval of 1000
			// and width 800, scrollX 2300 gives a remainder of 100 and a limit of 3200, so the
			// right edge can reach the 4000 boundary. At scrollX 2200 the right edge is already on
			// 3000, so the limit is 3200 with navigation enabled and 2200 without it. The result
			// is capped at _maxContentScrollX.
			int snappingOffsetX = currentRelativePosX == 0 ? (_isHorizontalNavigationEnabled ? _horizontalScaledSnappingInterval : 0) : _horizontalScaledSnappingInterval - currentRelativePosX; // do not allow horizontal navigation if requested NOT to allow it
			_maxScrollX = Math.min(currentX + snappingOffsetX, _maxContentScrollX);
		} else {
			_maxScrollX = _maxContentScrollX;
		}

		_minContentScrollY = 0;
		
		if (_verticalScaledSnappingInterval > 0) {
			int currentRelativePosY = currentY % _verticalScaledSnappingInterval;
			// Vertical limits follow the horizontal rule, but an aligned position always allows
			// one full interval of travel because there is no vertical navigation flag.
			int snappingOffsetY = currentRelativePosY == 0 ? -_verticalScaledSnappingInterval : -currentRelativePosY;
			_minScrollY = Math.max(currentY + snappingOffsetY, _minContentScrollY);
		} else {
			_minScrollY = _minContentScrollY;
		}
		
		int measuredHeight = getMeasuredHeight();
		_maxContentScrollY = Math.max(0, getContentHeight() - measuredHeight);
		
		if (_verticalScaledSnappingInterval > 0) {
			int currentRelativePosY = (currentY + getHeight()) % _verticalScaledSnappingInterval;
			int snappingOffsetY = currentRelativePosY == 0 ? _verticalScaledSnappingInterval : _verticalScaledSnappingInterval - currentRelativePosY;
			_maxScrollY = Math.min(currentY + snappingOffsetY, _maxContentScrollY);
		} else {
			_maxScrollY = _maxContentScrollY;
		}
		
		// The overrides lie half a view width or height beyond the content bounds. canScroll uses
		// them as the outer cap for overscroll; with a width of 800 that is -400 and
		// _maxContentScrollX + 400.
		_minContentScrollXOverride = _minContentScrollX - (getWidth() / 2);
		_maxContentScrollXOverride = _maxContentScrollX + (getWidth() / 2);
		_minContentScrollYOverride = _minContentScrollY - (getHeight() / 2);
		_maxContentScrollYOverride = _maxContentScrollY + (getHeight() / 2);
	}

	/**
	 * Returns the content view's left boundary relative to this view's scroll position.
	 * @return
	 */
	public int getContentViewLeft() {
		return _scrollContent.getLeft() - getScrollX();
	}

    /**
     * Sets the scale to it's default value
     */
    public void setScaleToDefault() {
        if (_scale == _initialScalingFactor) {
            return;
        }
        
        DpsLog.d(DpsLogCategory.SCROLL_VIEW, "Setting scroll view scaling factor back to the default value.");
        
        final float previousScale = _childScale;
        _scale = _initialScalingFactor;
        _childScale = _parentScale * _scale;
        
        _scrollContent.setCurrentScale(_childScale);
        // Re-anchors the content scale so later scale gestures start from the restored value.
        _scrollContent.onScaleEnd();   // To preserve scroll position state.
        
        // Scale each child accordingly
        for(int i = 0; i < _scrollContent.getChildCount(); i++) {
            final View child = _scrollContent.getChildAt(i);
            if(child instanceof IScalableContent) {
                ((IScalableContent)child).setViewportWhenScaled(null, false);
            }
        }
        
        _horizontalScaledSnappingInterval = Math.round(_horizontalUnscaledSnappingInterval * _childScale);
        _verticalScaledSnappingInterval = Math.round(_verticalUnscaledSnappingInterval * _childScale);
        
        // Convert the scroll position to unscaled coordinates and align it to
        // the snapping intervals.
        int unscaledScrollX = Math.round(getScrollX() / previousScale);
        int unscaledScrollY = Math.round(getScrollY() / previousScale);
        
        if(_horizontalUnscaledSnappingInterval > 0) {
            unscaledScrollX -= (unscaledScrollX % _horizontalUnscaledSnappingInterval);
        }
        
        if(_verticalUnscaledSnappingInterval > 0) {
            unscaledScrollY -= (unscaledScrollY % _verticalUnscaledSnappingInterval);
        }
        
        final int scaledScrollX = Math.round(unscaledScrollX * _childScale);
        final int scaledScrollY = Math.round(unscaledScrollY * _childScale);
        
        finishAnimation();
        
        // Scroll to the position at the new scale
        scrollToWithoutScrollBars(scaledScrollX, scaledScrollY, false);
        _scrollToNearestBoundaryOnLayoutChange = true;
    }
    
    /**
     * Sets the minimum and maximum scaling limits that the ScrollView can scale to. Also sets the initial scale
     * factor for this ScrollView.
     * @param minScalingFactor The minimum scale factor.
     * @param maxScalingFactor The maximum scale factor.
     * @param initialScalingFactor The initial scale factor.
     * @param enforceScrollLimitsWhileScaling A flag indicating whether the scroll-limits will be enforced while scaling is occurring.
     * 											This can cause pages to immediately shift due to the limits changing as the scale change.
     * 											This value should be false when the animation smoothness is more important than shifting pages.
     */
    public void setScalingLimits(float minScalingFactor, float maxScalingFactor, float initialScalingFactor, boolean enforceScrollLimitsWhileScaling) {
        if ((minScalingFactor < 0) || (maxScalingFactor < 0) || (initialScalingFactor <0 )) {
            throw new IllegalArgumentException("Scale must be greater than 0.");
        }

        if (minScalingFactor > maxScalingFactor) {
            throw new IllegalArgumentException("Min scale must be less than or equal to max scale");
        }

        if ((minScalingFactor > initialScalingFactor) || (maxScalingFactor < initialScalingFactor)) {
            throw new IllegalArgumentException("Initial scale must fall between the min and max scale");
        }

        this._minScalingFactor = minScalingFactor;
        this._maxScalingFactor = maxScalingFactor;
        this._initialScalingFactor = initialScalingFactor;
        this._enforceScrollLimitsWhileScaling.set(enforceScrollLimitsWhileScaling);
		scaleTo(initialScalingFactor, false);
    }

    /**
     * Scrolls to the specified scaled position
     * @param x The x-coordinate to scroll to (in unscaled coordinates)
     * @param y The y-coordinate to scroll to (in unscaled coordinates)
     * @param animate A weak suggestion that it may be nice to animate the scroll operation.
     * @param smoothly Indicates whether to align the position to the snapping intervals and stop any running animation
     */
    public void scrollToScaledPosition(int x, int y, boolean animate, boolean smoothly) {
    	// Scroll to an unscaled position by calculating it's scaled equivalents
    	x = _scrollContent.getScaledScrollX(x);
    	// The unscaled Y offset is removed first, since children are laid out shifted by it.
    	y = _scrollContent.getScaledScrollY(y - _currentUnscaledScrollYOffset);

    	if ((getMeasuredWidth() != 0) && (getMeasuredHeight() != 0)) {
			// Clamping is skipped while a layout-change snap is pending. If the view is
			// unmeasured, the limits are unknown, so the layout listener clamps instead.
			if (!_scrollToNearestBoundaryOnLayoutChange) {
				// Keep the position within the content bounds.
				x = Math.min(Math.max(x, _minContentScrollX), _maxContentScrollX);
				y = Math.min(Math.max(y, _minContentScrollY), _maxContentScrollY);
			}
		} else {
			_scrollToNearestBoundaryOnLayoutChange = true;
		}
    	
    	if (smoothly) {
			// Don't allow scrolling to the middle of chunks.
			x = x - (_horizontalScaledSnappingInterval > 0 ? x % _horizontalScaledSnappingInterval : 0);
			y = y - (_verticalScaledSnappingInterval > 0 ? y % _verticalScaledSnappingInterval : 0);

    		// Remove any remaining fling animation
			_scroller.abortAnimation();
    	
			// Scroll w/o the scrollbars hiding
			scrollToWithoutScrollBars(x, y, animate);
    	} else if (!_scroller.isFinished()) {
    		// The remaining animation distance is kept and replayed from the new destination.
    		// Example: final 3000 with the current position at 2800 leaves 200, so a jump to 5000
    		// snaps on to 5200.
    		int xDelta = _scroller.getFinalX() - getScrollX();
    		int yDelta = _scroller.getFinalY() - getScrollY();
    		
    		// Register a snap animation to the specified scroll destination
    		scrollToWithoutScrollBars(x, y, false);
    		_scroller.abortAnimation();
    		
    		// Conver the destination deltas to the scroller object into animation deltas
    		startSnap(x, y, xDelta, yDelta);
    	} else { // No active animation. Snap to the new destination.
    		scrollToWithoutScrollBars(x, y, animate);
    	}
    	
    }
    
    public ViewGroup getContentView() {
    	return _scrollContent;
    }
    
    public void setGestureListener(ScrollView2DGestureListener gestureListener) {
    	_gestureListener = gestureListener;
    }
    
    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    	super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
    	
    	// Listeners get the new position in unscaled coordinates, including the Y offset. The old
    	// values are passed as received, in scaled pixels.
    	scrollX = _scrollContent.getUnscaledScrollX(scrollX);
    	scrollY = _scrollContent.getUnscaledScrollY(scrollY) + _currentUnscaledScrollYOffset;
    	
    	for(ScrollListener listener : _scrollListeners) {
    		listener.onScrollChanged(this, scrollX, scrollY, oldScrollX, oldScrollY);
    	}
    }
    
    @Override
	protected int computeHorizontalScrollRange() {
		return _scrollContent.getMeasuredWidth();
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return getMeasuredWidth();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return getScrollX();
	}

	@Override
	protected int computeVerticalScrollRange() {
		return _scrollContent.getScaledContentHeight();
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return getMeasuredHeight();
	}

	@Override
	protected int computeVerticalScrollOffset() {
		// Adds the scaled layout offset so scroll bars reflect the position within the full
		// content.
		return _currentUnscaledScrollYOffset > 0 ? (getScrollY() + _scrollContent.getScaledLength(_currentUnscaledScrollYOffset)) : getScrollY();
	}
	
	/**
	 * Retrieves the current chunk index.
	 * 
	 * @param region The region to retrieve the chunk index count for (RIGHT, LEFT, TOP, etc.)
	 * @return The index of the current chunk. If the index returned is n-1 where n is the
	 * total number of chunks, the current chunk bound has reached the end of the content
	 * in that direction.
	 */
	public int getChunkIndex(ViewportRegion region) {
		if(!_enableChunking) {
			return 0;
		}
		
		int chunkSize = 0;
		int chunkIndex = 0;
		
		switch(region) {
			case LEFT:
				chunkSize = _scrollContent.getScaledChunkWidth();
				chunkIndex = getScrollX() / chunkSize;
				// The index is clamped to 0..ceil(count - 1), so a count of 2.5 allows indices 0
				// through 2. Chunking off always reports 0.
				chunkIndex = Math.max(0, Math.min((int)Math.ceil(_horizontalChunkCount - 1f), chunkIndex));
				break;
				
			case RIGHT:
				chunkSize = _scrollContent.getScaledChunkWidth();
				// RIGHT and BOTTOM test the last pixel of the viewport; the INNER regions test its
				// centre.
				chunkIndex = (chunkSize > 0 ? getScrollX() + getScaledViewportWidth() - 1 : getScrollX()) / chunkSize;
				chunkIndex = Math.max(0, Math.min((int)Math.ceil(_horizontalChunkCount - 1f), chunkIndex));
				break;
				
			case TOP:
				chunkSize = _scrollContent.getScaledChunkHeight();
				chunkIndex = getScrollY() / chunkSize;
				chunkIndex = Math.max(0, Math.min((int)Math.ceil(_verticalChunkCount - 1f), chunkIndex));
				break;
				
			case BOTTOM:
				chunkSize = _scrollContent.getScaledChunkHeight();
				chunkIndex = (chunkSize > 0 ? getScrollY() + getScaledViewportHeight() - 1 : getScrollY()) / chunkSize;
				chunkIndex = Math.max(0, Math.min((int)Math.ceil(_verticalChunkCount - 1f), chunkIndex));
				break;
				
			case INNER_HORIZONTAL:
				chunkSize = _scrollContent.getScaledChunkWidth();
				chunkIndex = (chunkSize > 0 ? getScrollX() + getScaledViewportWidth() / 2 : getScrollX()) / chunkSize;
				chunkIndex = Math.max(0, Math.min((int)Math.ceil(_horizontalChunkCount - 1f), chunkIndex));
				break;
				
			case INNER_VERTICAL:
				chunkSize = _scrollContent.getScaledChunkHeight();
				chunkIndex = (chunkSize > 0 ? getScrollY() + getScaledViewportHeight() / 2 : getScrollY()) / chunkSize;
				chunkIndex = Math.max(0, Math.min((int)Math.ceil(_verticalChunkCount - 1f), chunkIndex));
				break;
				
			default:
				throw new IllegalArgumentException("Unsupported region: " + region);
		}
		
		return chunkIndex;
	}
	
	/**
	 * Re-calculate the ScrollView's viewport rectangle, i.e. the visible
	 * portion of the full-resolution canvas.
	 */
	private void updateViewportRect() {
		// The scroll position is clamped to the content bounds before offsetting, so overscroll
		// never moves the viewport off the content.
		_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
		
		// Intersect this view's position with the parent's viewport
		UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, _parentViewportRect, _viewportRect);
		
		if(!_viewportRect.isEmpty()) {
			// Clamp the scroll position between the min/max content bounds and
			// offset the viewport rect by those values.
			int scrollX = Math.max(_minContentScrollX, Math.min(_maxContentScrollX, getScrollX()));
			int scrollY = Math.max(_minContentScrollY, Math.min(_maxContentScrollY, getScrollY()));
			_viewportRect.offset(scrollX, scrollY);
		}
	}
	
	@Override
	public void setScalingFactor(float parentAnchoredScalingFactor, float parentRelativeScalingFactor, Rect viewport, boolean isAnchoredScalingFactorUpdated) {
		final float previousScale = _childScale;
		_parentScale = parentRelativeScalingFactor;
		_childScale = _parentScale * _scale;
		_scrollContent.setCurrentScale(_childScale);
		
		// Update the view's viewport rectangle directly, if provided
		if(null != viewport) {
			_parentViewportRect.set(viewport);
		} else {
			_parentViewportRect.setEmpty();
		}
		
		if(isAnchoredScalingFactorUpdated) {
			// Set the new base scaling factor and tell the scroll content to refresh based on the change 
			_anchorScalingFactor = parentAnchoredScalingFactor;
			_scrollContent.onScaleEnd();
		}
		
		_horizontalScaledSnappingInterval = Math.round(_horizontalUnscaledSnappingInterval * _childScale);
		_verticalScaledSnappingInterval = Math.round(_verticalUnscaledSnappingInterval * _childScale);
		
		// Update the maximum unscaled content height and the thresholds used to shift the layout.
		_maxUnscaledHeight = (int)Math.round(2.0*1024*1024 / _parentScale);
		_maxUnscaledHeightMoveThreshold = _maxUnscaledHeight / 8;
		_maxUnscaledHeightMoveAmount = _maxUnscaledHeight / 2;
		
		// Scales the current scroll position to retain position in page based on the new scaling factor
		float scrollScaleDelta = _childScale / previousScale;
		int newScrollX = Math.round(getScrollX() * scrollScaleDelta);
		int newScrollY = Math.round(getScrollY() * scrollScaleDelta);
		
		// Ignore the repositioning if no change needs to be done
		if(getScrollX() != newScrollX || getScrollY() != newScrollY) {
			scrollToWithoutScrollBars(newScrollX, newScrollY, false);
		}
		
		// Snap to cleaner positioning on next layout
		_scrollToNearestBoundaryOnLayoutChange = true;
	}
	
	@Override
	public void setViewportWhenScaled(Rect viewport, boolean isGestureActive) {
		// Update the view's viewport rectangle directly, if provided
		if(null != viewport) {
			_parentViewportRect.set(viewport);
		} else {
			_parentViewportRect.setEmpty();
		}
		
		updateViewportRect();
		
		// Send the new viewport reference
		for(int i = 0; i < _scrollContent.getChildCount(); i++) {
			final View child = _scrollContent.getChildAt(i);
			if(child instanceof IScalableContent) {
				((IScalableContent)child).setViewportWhenScaled(_viewportRect, isGestureActive);
			}
		}
	}

	@Override
	public void addView(View child) {
		// Every child except the internal content goes into the content view.
		if (_scrollContent == child) {
			super.addView(child);
		} else {
			_scrollContent.addView(child);
		}
	}

	@Override
	public void addView(View child, int index) {
		if (_scrollContent == child) {
			super.addView(child, index);
		} else {
			_scrollContent.addView(child, index);
		}
	}

	@Override
	public void addView(View child, LayoutParams params) {
		if (_scrollContent == child) {
			super.addView(child, params);
		} else {
			_scrollContent.addView(child, params);
		}
	}

	@Override
	public void addView(View child, int index, LayoutParams params) {
		if (_scrollContent == child) {
			super.addView(child, index, params);
		} else {
			_scrollContent.addView(child, index, params);
		}
	}

	@Override
	public void removeView(View view) {
		// Removal always targets the content view.
		_scrollContent.removeView(view);
	}
	
	@Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
        
        final int horizontalContentSize = getContentWidth();
        final int verticalContentSize = getContentHeight();
        
        // When the unscaled Y offset changes, scrollY moves by the same scaled amount in the
        // opposite direction. Children are laid out at topMargin minus the offset, so the visible
        // content does not move. Example at child scale 1: an offset going from 0 to 1,048,576
        // lowers scrollY by 1,048,576.
        if(_nextUnscaledScrollYOffset != _currentUnscaledScrollYOffset) {
        	final int scrollDelta = _currentUnscaledScrollYOffset - _nextUnscaledScrollYOffset;
        	final int scrollDeltaInPixels = _scrollContent.getScaledLength(scrollDelta);
        	final int scrollY = getScrollY() + scrollDeltaInPixels;
        	DpsLog.d(DpsLogCategory.SCROLL_VIEW, "Scroll offset changing from %d to %d. Scrolling from %d to %d with an offset of %d. Child scale is %f", _currentUnscaledScrollYOffset, _nextUnscaledScrollYOffset, getScrollY(), scrollY, scrollDeltaInPixels, _scrollContent.getScale());
        	_currentUnscaledScrollYOffset = _nextUnscaledScrollYOffset;
        	scrollTo(getScrollX(), scrollY);
        }
        
        // Make the scroll content appropriately large to hold all it's content.
        _scrollContent.measure(MeasureSpec.makeMeasureSpec(horizontalContentSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(verticalContentSize, MeasureSpec.EXACTLY));
    }
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Make the scroll content match the size of the parent ScrollView
		int layoutWidth = getMeasuredWidth();
		int layoutHeight = getMeasuredHeight();
		
		int scrollContentMeasuredWidth = _scrollContent.getMeasuredWidth();
		int scrollContentMeasuredHeight = _scrollContent.getMeasuredHeight();
		
		// Grow to fit the content unless chunking is on and the content fits
		// within a single unscaled chunk.
		if(!(_enableChunking && _scale == 1f && _horizontalChunkCount <= 1.0f)) {
			layoutWidth = Math.max(layoutWidth, scrollContentMeasuredWidth);
		}
		
		if(!(_enableChunking && _verticalChunkCount <= 1.0f && _scale == 1f)) {
			layoutHeight = Math.max(layoutHeight, scrollContentMeasuredHeight);
		}
		
		_scrollContent.layout(0, 0, layoutWidth, layoutHeight);
	}

    /**
     * Retrieves the calculated width of the content. If the content fits in a
     * single chunk at the default scale, the view's width is returned.
     * Otherwise the larger of the view's width and the scaled content width
     * is returned.
     * 
     * @return The width of the content.
     */
	public int getContentWidth() {
		int viewWidth = getMeasuredWidth();
		int scaledContentWidth = _scrollContent.getScaledContentWidth();
		
		// Unlike getContentHeight, this check does not depend on _enableChunking.
		if(_horizontalChunkCount <= 1.0f && _scale == 1f) {
			// The content fits in one chunk, fill the view.
			return viewWidth;
		} else {
			// Otherwise, grow to fit the content
			return Math.max(viewWidth, scaledContentWidth);
		}
	}
	
	/**
	 * Retrieves the calculated height of the content. If chunking is turned on and the content
	 * fits in a single chunk at the default scale, the height of the view is returned. Otherwise
	 * the height of the content, limited to 8M, is returned.
	 * @return The height of the content
	 */
	public int getContentHeight() {
		int viewHeight = getMeasuredHeight();
		// The offset part of the content is removed, and the result is capped at 8,388,608 px.
		int scaledContentHeight = _scrollContent.getScaledContentHeight() - _scrollContent.getScaledLength(_nextUnscaledScrollYOffset);
		
		if(_enableChunking && _verticalChunkCount <= 1.0f && _scale == 1f) {
			// The content fits in one chunk, fill the view.
			return viewHeight;
		} else {
			// Otherwise, grow to fit the content
			return Math.min(8 * 1024 * 1024, Math.max(viewHeight, scaledContentHeight));
		}
	}

	/**
	 * Toggles the scroll bars off while the scrollTo call is made and turns
	 * them back on once complete. The scroll bars are turned off via
	 * {@link #setScrollBarsAllowed(boolean)}.
	 * 
	 * @param x
	 *            The X position to scroll to
	 * @param y
	 *            The Y position to scroll to
	 * @param animate A weak suggestion that it may be nice to animate the scroll operation.
	 */
	@SuppressLint("NewApi")
	private void scrollToWithoutScrollBars(int x, int y, boolean animate) {
		// setScrollBarsAllowed does nothing while the view has no handler, so before attachment
		// the scroll bar state stays unchanged.
		setScrollBarsAllowed(false);
		scrollTo(x, y);
		setScrollBarsAllowed(true);
	}

	/**
	 * Toggles whether scroll bars are allowed to be drawn.
	 * 
	 * <p>
	 * This method is provided for the purpose of managing the drawing of
	 * scrollbars during programmatic scroll events and prevents scrollbars
	 * from drawing as a result of generic View scrolling.
	 * </p>
	 * 
	 * @param allowed
	 *            A flag indicating whether scrollbars are allowed.
	 */
	private void setScrollBarsAllowed(boolean allowed) {
		// Changes apply only when the value differs and the view is attached. The caller's
		// preferences are stored separately and restored when bars are allowed again.
		if ((_scrollBarsAllowed != allowed) && (null != getHandler())) {
			_scrollBarsAllowed = allowed;

			if (_scrollBarsAllowed) {
				super.setVerticalScrollBarEnabled(_verticalScrollBarEnabled);
				super.setHorizontalScrollBarEnabled(_horizontalScrollBarEnabled);
			} else {
				super.setVerticalScrollBarEnabled(false);
				super.setHorizontalScrollBarEnabled(false);
			}
		}
	}

	@Override
	public void setVerticalScrollBarEnabled(boolean enabled) {
		// The preference is stored always, but applied only while scroll bars are allowed.
		_verticalScrollBarEnabled = enabled;

		if (_scrollBarsAllowed) {
			super.setVerticalScrollBarEnabled(_verticalScrollBarEnabled);
		}
	}

	@Override
	public void setHorizontalScrollBarEnabled(boolean enabled) {
		_horizontalScrollBarEnabled = enabled;

		if (_scrollBarsAllowed) {
			super.setHorizontalScrollBarEnabled(_horizontalScrollBarEnabled);
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);

		// Maintain internal state of the scroll animation if one was not
		// maintained internally.
		if (_scroller.isFinished()) {
			_scrollerMode = ScrollerMode.FINISHED;
			DpsLog.v(DpsLogCategory.SCROLL_VIEW, "scrollTo %d, %d", y, x);
		}

		// Register or unregister this view as being in motion based on the
		// current scroll and gesture state.
        if (!_scroller.isFinished() || _gestureActive) {
            if (!_viewInMotion) {
                _viewInMotion = true;
                _gestureDetector.addViewInMotion(this);
                ViewCompat.setImportantForAccessibility(this, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        } else {
            _viewInMotion = false;
            _gestureDetector.removeViewInMotion(this);
            ViewCompat.setImportantForAccessibility(this, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        
		// Children get the viewport only while the current scale differs from the anchored one,
		// that is, during a scale.
		if (_childScale != _anchorScalingFactor) {
			setViewportWhenScaled(_parentViewportRect, _viewInMotion);
		}
	}

	@Override
	public void computeScroll() {
		if (_scroller.isFinished()) {
			return;
		}

		// awakenScrollBars keeps frames coming while the scroll bars fade.
		boolean shouldInvalidate = _scroller.computeScrollOffset() || awakenScrollBars();
		scrollTo(_scroller.getCurrX(), _scroller.getCurrY());

		if (shouldInvalidate) {
			UiUtils.postInvalidateWithCompatibility(this);
		}
	}
	
	private void startSnap(int scrollX, int scrollY, int deltaScrollX, int deltaScrollY) {
		if ((deltaScrollX != 0) || (deltaScrollY != 0)) {
			_scrollerMode = ScrollerMode.SNAP;
			// Snaps are fixed 200 ms animations from the given start.
			_scroller.startScroll(scrollX, scrollY, deltaScrollX, deltaScrollY, 200);
			UiUtils.postInvalidateWithCompatibility(this);
		}
	}

	private void startFling(int scrollX, int scrollY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
		// A fling starts only if some velocity points toward remaining room. Any running animation
		// is stopped first.
		if (((velocityY < 0) && (scrollY > minY)) || ((velocityY > 0) && (scrollY < maxY)) || ((velocityX < 0) && (scrollX > minX)) || ((velocityX > 0) && (scrollX < maxX))) {
			_scroller.forceFinished(true);
			_scrollerMode = ScrollerMode.FLING;
			_scroller.fling(scrollX, scrollY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
			UiUtils.postInvalidateWithCompatibility(this);
		}
	}

	@Override
	public boolean onUp(MotionEvent e) {
		_processingDoubleTap = false;
		onGestureEnd();
		return true;
	}
	
	/**
	 * Registers an inactive gesture
	 */
	private void onGestureEnd() {
		if (!_gestureActive) {
			return;
		}
		
		for(ScrollListener listener : _scrollListeners) {
			listener.onScrollEnd(_currentXDirection, _currentYDirection);
		}
		
		_gestureActive = false;
		_forceConsumption = GestureConsumption.UNDECIDED;
		_viewExitPoint.clear();
		
		// A pending layout-change snap takes precedence, so no release snap is started here.
		if(_scrollToNearestBoundaryOnLayoutChange) {
			return;
		}

		// Determine what snapping boundary conditions exist for this release
		boolean verticalSnap = isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.INNER_VERTICAL);
		boolean horizontalSnap = isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.INNER_HORIZONTAL);
		
		// Determine the total distance scrolled during the gesture window
		final int distance = Math.abs(_onDownScrollPosition.x - getScrollX()) + Math.abs(_onDownScrollPosition.y - getScrollY());

		// Snap to the appropriate boundaries
		if (!verticalSnap) {
			_currentYDirection = Direction.NONE;
		} else if ((_currentYDirection == Direction.NONE) || (distance < SNAPPING_THRESHOLD)) {
			_currentYDirection = Direction.NEAREST_VERTICAL;
		}

		if (!horizontalSnap) {
			_currentXDirection = Direction.NONE;
		} else if ((_currentXDirection == Direction.NONE) || (distance < SNAPPING_THRESHOLD)) {
			_currentXDirection = Direction.NEAREST_HORIZONTAL;
		}

		if (verticalSnap || horizontalSnap) {
			// Begin a snapping motion towards the nearest vertical or
			// horizontal snap boundary
			snapToSnappingIntervalInCurrentDirection();
		}
	}

	public void setScrollingEnabled(boolean enabled) {
	    _enableScrolling.set(enabled);
	}
	
	@Override
	public ScrollDescriptor canScroll(Vector2D vector) {
	    if (!_enableScrolling.get()) {
	        // Scrolling is currently disabled
	        return null;
	    }
	    
	    // Store the current scroll position for computation
		int scrollX = getScrollX();
		int scrollY = getScrollY();

		// Check if the scroll point is in the render tree for a position delta
		int[] screenCoordinates = new int[2];
		getLocationOnScreen(screenCoordinates);

		// Determine if the view exit point has changed positions, and mark it
		// as cleared it has.
		boolean xExitChange = false;
		boolean yExitChange = false;
		// The exit point is this view's on-screen position at the moment it hit a scroll limit. If
		// the view has since moved on screen, the parent is handling that axis, so this view
		// neither scrolls nor consumes it.
		if (_viewExitPoint.isActive()) {
			if (null != _viewExitPoint.x) {
				if (_viewExitPoint.x != screenCoordinates[0]) {
					xExitChange = true;
				} else if (((_viewExitPoint.xDirection == Direction.LEFT) && (vector.x < 0)) || ((_viewExitPoint.xDirection == Direction.RIGHT) && (vector.x > 0))) {
					// invalidate the exit point if the gesture has fully
					// moved to the opposing direction scrolling-wise.
					_viewExitPoint.x = null;
					// Once the exit point has cleared in the -X/+X
					// direction, force scrolling in both axis. This prevents
					// the user from getting "stuck".
					_forceConsumption = GestureConsumption.UNBOUNDED;
				}
			}

			if (null != _viewExitPoint.y) {
				if (_viewExitPoint.y != screenCoordinates[1]) {
					yExitChange = true;
				} else if (((_viewExitPoint.yDirection == Direction.DOWN) && (vector.y < 0)) || ((_viewExitPoint.yDirection == Direction.UP) && (vector.y > 0))) {
					// invalidate the exit point if the gesture has fully
					// moved to the opposing direction scrolling-wise.
					_viewExitPoint.y = null;
					// Once the exit point has cleared in the -Y/+Y
					// direction, force scrolling in both axis. This prevents
					// the user from getting "stuck".
					_forceConsumption = GestureConsumption.UNBOUNDED;
				}
			}
		}

		// Determine the allowable scroll distance to inform the parent views
		// of how much this view is permitted to scroll.
		int adjustedScrollX = scrollX;
		int adjustedScrollY = scrollY;

		ScrollDescriptor descriptor = new ScrollDescriptor();

		// An axis with a changed exit point keeps its adjusted position equal to the current one
		// and consumes nothing.
		if (!xExitChange) {
			int newScrollX = scrollX + vector.x;
			if (newScrollX > _maxScrollX) {
				// Overscroll if the new X position is out of bounds
				if (_isHorizontalNavigationEnabled && ((_horizontalOverscrollType == OverscrollType.DISTANCE_HALF) || (newScrollX < _maxContentScrollX))) {
					// Overscroll moves at half speed. If already past the limit, the position
					// moves by half the vector; otherwise only the part beyond the limit is
					// halved. Example: limit 3000, position 2900, vector 300 gives 3100. The full
					// vector still counts as consumed. Half-speed movement also applies past a
					// page limit that is inside the content, even when the overscroll type is
					// NONE.
					adjustedScrollX = (scrollX > _maxScrollX) ? newScrollX - (vector.x / 2) : ((newScrollX - _maxScrollX) / 2) + _maxScrollX;
					// Overscroll never goes further than the override bound, half a view beyond
					// the content.
					adjustedScrollX = Math.min(adjustedScrollX, _maxContentScrollXOverride);
					descriptor.consumed.x = vector.x;
				} else {
					// Otherwise, scroll to the limit
					adjustedScrollX = _maxScrollX;
					descriptor.consumed.x = adjustedScrollX - scrollX;
				}
			} else if (newScrollX < _minScrollX) {
				if (_isHorizontalNavigationEnabled && (_horizontalOverscrollType == OverscrollType.DISTANCE_HALF || newScrollX > _minContentScrollX)) {
					adjustedScrollX = (scrollX < _minScrollX) ? newScrollX - (vector.x / 2) : ((newScrollX - _minScrollX) / 2) + _minScrollX;
					adjustedScrollX = Math.max(adjustedScrollX, _minContentScrollXOverride);
					descriptor.consumed.x = vector.x;
				} else {
					// Otherwise, scroll to the limit
					adjustedScrollX = _minScrollX;
					descriptor.consumed.x = adjustedScrollX - scrollX;
				}
			} else {
				adjustedScrollX = newScrollX;
				descriptor.consumed.x = vector.x;
			}
		}

		if (!yExitChange) {
			int newScrollY = scrollY + vector.y;

			// The vertical axis follows the horizontal rules, except that it does not depend on
			// horizontal navigation being enabled.
			if (newScrollY > _maxScrollY) {
				// Overscroll if the new Y position is out of bounds
				if ((_verticalOverscrollType == OverscrollType.DISTANCE_HALF) || (newScrollY < _maxContentScrollY)) {
					adjustedScrollY = (scrollY > _maxScrollY) ? newScrollY - (vector.y / 2) : ((newScrollY - _maxScrollY) / 2) + _maxScrollY;
					adjustedScrollY = Math.min(adjustedScrollY, _maxContentScrollYOverride);
					descriptor.consumed.y = vector.y;
				} else {
					adjustedScrollY = _maxScrollY;
					descriptor.consumed.y = adjustedScrollY - scrollY;
				}
			} else if (newScrollY < _minScrollY) {
				if ((_verticalOverscrollType == OverscrollType.DISTANCE_HALF) || (newScrollY > _minContentScrollY)) {
					adjustedScrollY = (scrollY < _minScrollY) ? newScrollY - (vector.y / 2) : ((newScrollY - _minScrollY) / 2) + _minScrollY;
					adjustedScrollY = Math.max(adjustedScrollY, _minContentScrollYOverride);
					descriptor.consumed.y = vector.y;
				} else {
					adjustedScrollY = _minScrollY;
					descriptor.consumed.y = adjustedScrollY - scrollY;
				}
			} else {
				adjustedScrollY = newScrollY;
				descriptor.consumed.y = vector.y;
			}
		}

		// Store the delta
		descriptor.delta.x = adjustedScrollX - scrollX;
		descriptor.delta.y = adjustedScrollY - scrollY;

		// Once decided, SELF consumes every gesture vector and PARENT rejects all of them, until
		// onGestureEnd or onCancel resets the state to UNDECIDED.
		if (_forceConsumption == GestureConsumption.SELF) {
			// If consumption is forced, always consume the gesture
			descriptor.consumed.x = vector.x;
			descriptor.consumed.y = vector.y;
		} else if (_forceConsumption == GestureConsumption.PARENT) {
			// If consumption is forced, always reject the gesture
			return null;
		}

		// We always allow this view to scroll for a bounded range of motion. Determine if
		// this is necessary to prevent the ExitPoint gestures from forever locking up the
		// UI for a single touch.
		if ((_forceConsumption == GestureConsumption.UNDECIDED || _forceConsumption == GestureConsumption.UNBOUNDED)
				&& !descriptor.consumed.equals(vector)) {
			// Partly consumed gestures lock to their dominant axis. The cross axis is marked
			// consumed with no movement. If this view moves along the dominant axis it keeps the
			// gesture; otherwise the gesture goes to the parent.
			final Direction direction = getPrimaryScrollDirection(vector);
			DpsLog.d(DpsLogCategory.SCROLL_VIEW, "ScrollView2D primaryScrollDirection = %s", direction.toString());
			switch(direction) {
				case UP:
				case DOWN:
					descriptor.consumed.x = vector.x;
					descriptor.delta.x = 0;
					if(descriptor.delta.y != 0) {
						_forceConsumption = GestureConsumption.SELF;
					} else {
						_forceConsumption = GestureConsumption.PARENT;
					}
					break;
					
				case LEFT:
				case RIGHT:
					descriptor.consumed.y = vector.y;
					descriptor.delta.y = 0;
					if(descriptor.delta.x != 0) {
						_forceConsumption = GestureConsumption.SELF;
					} else {
						_forceConsumption = GestureConsumption.PARENT;
					}
					break;
			}
		} else if (_forceConsumption == GestureConsumption.UNDECIDED) {
			// The whole gesture is consumed by this view
			_forceConsumption = GestureConsumption.SELF;
		}
		
		// Nothing moved and nothing was consumed. The exit point is recorded so the parent can
		// take over, and null rejects the gesture.
		if(0 == descriptor.consumed.x && 0 == descriptor.consumed.y && 0 == descriptor.delta.x && 0 == descriptor.delta.y) {
			updateExitPoint(scrollX, scrollY, screenCoordinates[0], screenCoordinates[1], vector);
			return null;
		}

		return descriptor;
	}
	
	private void updateExitPoint(int scrollX, int scrollY, int screenPositionX, int screenPositionY, Vector2D vector) {
		// An exit point is set only for an axis without overscroll, with distinct limits, sitting
		// exactly on one of them, and not already recorded. A positive vector is recorded as LEFT
		// or DOWN; canScroll and allowScroll test against that mapping.
		if ((vector.x != 0) && (_minScrollX != _maxScrollX) && (null == _viewExitPoint.x) && (_horizontalOverscrollType == OverscrollType.NONE) && ((scrollX == _maxScrollX) || (scrollX == _minScrollX))) {
			_viewExitPoint.x = screenPositionX;

			if (vector.x > 0) {
				_viewExitPoint.xDirection = Direction.LEFT;
			} else {
				_viewExitPoint.xDirection = Direction.RIGHT;
			}
		}

		if ((vector.y != 0) && (_minScrollY != _maxScrollY) && (null == _viewExitPoint.y) && (_verticalOverscrollType == OverscrollType.NONE) && ((scrollY == _maxScrollY) || (scrollY == _minScrollY))) {
			_viewExitPoint.y = screenPositionY;

			if (vector.y > 0) {
				_viewExitPoint.yDirection = Direction.DOWN;
			} else {
				_viewExitPoint.yDirection = Direction.UP;
			}
		}
	}

	@Override
	public Vector2D allowScroll(Vector2D vector) {
		// recalculate the allowed scroll result based on the available
		// view exit point
		if (!_viewExitPoint.isActive()) {
			return vector;
		}

		int deltaX = vector.x;
		int deltaY = vector.y;

		// Check if the scroll point is in the render tree for a position delta
		int[] screenCoordinates = new int[2];
		getLocationOnScreen(screenCoordinates);

		// Create a working copy of the gesture output modifiable through
		// doScroll.
		Vector2D allowedScrollResult = new Vector2D(vector);

		// Look for collisions with exit points on both the x and y axis.
		if (null != _viewExitPoint.x) {
			if (deltaX < 0) {
				// While an exit point is active, the allowed scroll on that axis becomes the
				// view's on-screen offset from the exit point. Otherwise the vector is returned
				// unchanged.
				if (((screenCoordinates[0] - deltaX) > _viewExitPoint.x) && (_viewExitPoint.xDirection == Direction.LEFT)) {
					allowedScrollResult.x = screenCoordinates[0] - _viewExitPoint.x;
				}
			} else if ((deltaX > 0) && ((screenCoordinates[0] - deltaX) < _viewExitPoint.x) && (_viewExitPoint.xDirection == Direction.RIGHT)) {
				allowedScrollResult.x = screenCoordinates[0] - _viewExitPoint.x;
			}
		}

		if (null != _viewExitPoint.y) {
			if (deltaY < 0) {
				if (((screenCoordinates[1] - deltaY) > _viewExitPoint.y) && (_viewExitPoint.yDirection == Direction.DOWN)) {
					allowedScrollResult.y = screenCoordinates[1] - _viewExitPoint.y;
				}
			} else if ((deltaY > 0) && ((screenCoordinates[1] - deltaY) < _viewExitPoint.y) && (_viewExitPoint.yDirection == Direction.UP)) {
				allowedScrollResult.y = screenCoordinates[1] - _viewExitPoint.y;
			}
		}

		// The original vector is returned when nothing changed, so callers can compare by
		// identity.
		return vector.equals(allowedScrollResult) ? vector : allowedScrollResult;
	}

	@Override
	public Vector2D doScroll(Vector2D vector, Vector2D allowedScroll, ScrollDescriptor descriptor) {
		Vector2D delta = new Vector2D(vector.x, vector.y);

		// snap to verticle/horizontal motion if the delta is largest in
		// that direction
		if (Math.abs(vector.x) < Math.abs(vector.y)) {
			if ((vector.x > 0) && isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.RIGHT)) {
				delta.x = 0;
			} else if ((vector.x < 0) && isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.LEFT)) {
				delta.x = 0;
			}
		} else {
			if ((vector.y > 0) && isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.BOTTOM)) {
				delta.y = 0;
			} else if ((vector.y < 0) && isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.TOP)) {
				delta.y = 0;
			}
		}

		int scrollX = getScrollX();
		int scrollY = getScrollY();
		int newScrollX = scrollX + delta.x;
		int newScrollY = scrollY + delta.y;

		if (newScrollX > _maxScrollX) {
			// Overscroll the elastic limit
			if (_horizontalOverscrollType == OverscrollType.DISTANCE_HALF || newScrollX < _maxContentScrollX) {
				// The returned delta is doubled beyond the limit, mirroring the half-speed
				// overscroll in canScroll. Example: limit 3000, position 2950, delta 100 gives 50
				// + 100 = 150. newScrollX was computed earlier, so the doubling affects only the
				// returned value.
				if (scrollX < _maxScrollX) {
					// Start an elastic pull even if the start position is outside the elastic threshold
					int outOfBounds = _maxScrollX - scrollX;
					int halfSpring = (delta.x - outOfBounds) * 2;
					delta.x = outOfBounds + halfSpring;
				} else {
					// Normally elastic-pull the position.
					delta.x *= 2;
				}
			}
		} else if (newScrollX < _minScrollX) {
			if (_horizontalOverscrollType == OverscrollType.DISTANCE_HALF || newScrollX > _minContentScrollX) {
				if (scrollX > _minScrollX) {
					int outOfBounds = _minScrollX - scrollX;
					int halfSpring = (delta.x - outOfBounds) * 2;
					// Start an elastic pull even if the start position is outside the elastic threshold
					delta.x = outOfBounds + halfSpring;
				} else {
					// Normal operation
					delta.x *= 2;
				}
			}
		}

		if (newScrollY > _maxScrollY) {
			// Overscroll the elastic limit
			if ((_verticalOverscrollType == OverscrollType.DISTANCE_HALF) || (newScrollY < _maxContentScrollY)) {
				if (scrollY < _maxScrollY) {
					int outOfBounds = _maxScrollY - scrollY;
					int halfSpring = (delta.y - outOfBounds) * 2;
					delta.y = outOfBounds + halfSpring;
				} else {
					delta.y *= 2;
				}
			}
		} else if (newScrollY < _minScrollY) {
			if ((_verticalOverscrollType == OverscrollType.DISTANCE_HALF) || (newScrollY > _minContentScrollY)) {
				if(scrollY > _minScrollY) {
					int outOfBounds = _minScrollY - scrollY;
					int halfSpring = (delta.y - outOfBounds) * 2;
					delta.y = outOfBounds + halfSpring;
				} else {
					delta.y *= 2;
				}
			}
		}

		// Restore the delta from the scroll descriptor if such an option is
		// provided.
		if (vector.equals(descriptor.delta)) {
			delta.x = descriptor.consumed.x;
			delta.y = descriptor.consumed.y;
		}

		// Maintain internal state for the scroll direction.
		if (newScrollX > scrollX) {
			_currentXDirection = Direction.RIGHT;
		} else if (newScrollX < scrollX) {
			_currentXDirection = Direction.LEFT;
		}

		if (newScrollY > scrollY) {
			_currentYDirection = Direction.DOWN;
		} else if (newScrollY < scrollY) {
			_currentYDirection = Direction.UP;
		}

		// clear view exit point states
		if ((allowedScroll.x != 0) && (allowedScroll.x == delta.x)) {
			_viewExitPoint.x = null;
		}

		if ((allowedScroll.y != 0) && (allowedScroll.y == delta.y)) {
			_viewExitPoint.y = null;
		}

		if (_forceConsumption == GestureConsumption.SELF) {
			delta.x = allowedScroll.x;
			delta.y = allowedScroll.y;
		}

		// Kill and active animation and perform the scroll operation.
		_scroller.abortAnimation();
		int[] screenCoordinates = new int[2];
		getLocationOnScreen(screenCoordinates);

		if((scrollX != newScrollX) || (scrollY != newScrollY)) {
			_hasScrolledDuringGesture = true;
			scrollTo(newScrollX, newScrollY);
		}
		updateExitPoint(newScrollX, newScrollY, screenCoordinates[0], screenCoordinates[1], allowedScroll);

		return delta;
	}
	
	private Direction getPrimaryScrollDirection(Vector2D scrollVector) {
		if (Math.abs(scrollVector.x) >= Math.abs(scrollVector.y)) {
			return scrollVector.x > 0 ? Direction.RIGHT : scrollVector.x < 0 ? Direction.LEFT : Direction.NONE;
		} else {
			return scrollVector.y > 0 ? Direction.DOWN : scrollVector.y < 0 ? Direction.UP : Direction.NONE; 
		}
	}
	
	@Override
	public boolean onFling(MotionEvent initialTouch, MotionEvent finalTouch, float velocityX, float velocityY) {
	    if (!_enableScrolling.get()) {
	        // Scrolling is currently disabled
	        return false;
	    }
	    
		if (!_hasScrolledDuringGesture) {
			// Ignore flings when nothing has scrolled during this gesture.
			return false;
		}
		
		// The gesture counts as consumed if this view owned it or a fling is now running.
		boolean consumed = (_forceConsumption == GestureConsumption.SELF) ? true : false;

	    // Mark the current gesture as having ended.
		onGestureEnd();

		if (_scroller.isFinished()) {
			int minX = _minScrollX;
			int maxX = _maxScrollX;
			int minY = _minScrollY;
			int maxY = _maxScrollY;
			
			int originX = _onDownScrollPosition.x;
			int originY = _onDownScrollPosition.y;
			
			// If the gesture started on a page edge, the fling cannot pass the starting position
			// in that direction, so one fling never travels past the page it came from.
			if(isSnappingBoundaryIntersectingViewportRegions(originX, originY, ViewportRegion.LEFT)) {
				minX = originX;
			}
			
			if(isSnappingBoundaryIntersectingViewportRegions(originX, originY, ViewportRegion.RIGHT)) {
				maxX = originX;
			}
			
			if(isSnappingBoundaryIntersectingViewportRegions(originX, originY, ViewportRegion.TOP)) {
				minY = originY;
			}
			
			if(isSnappingBoundaryIntersectingViewportRegions(originX, originY, ViewportRegion.BOTTOM)) {
				maxY = originY;
			}
			
			// Scroll offsets move opposite to the finger, so the velocities are negated.
			startFling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY, minX, maxX, minY, maxY);
		}

		consumed = consumed || !_scroller.isFinished() ? true : false;
		return consumed;
	}
	
	public void finishAnimation() {
		_scroller.forceFinished(true);
		_scrollerMode = ScrollerMode.FINISHED;
	}

	@Override
	public boolean onDown(MotionEvent ev) {		
		// Force the gesture to be active until the motion events are restarted.
		// If a double tap caused the gesture to begin a new gesture should not
		// be started.
		if(!_processingDoubleTap) {
			_gestureActive = true;
		    
			_scrollToNearestBoundaryOnLayoutChange = false;
			
			setScrollBarsAllowed(true);		
			
			// Jump to the end of a running snap animation
			if (!_scroller.isFinished() && (_scrollerMode == ScrollerMode.SNAP)) {
				scrollTo(_scroller.getFinalX(), _scroller.getFinalY());
			}
			
			_scroller.forceFinished(true);
			_scrollerMode = ScrollerMode.FINISHED;
			
			if(!_enableChunking && _scrollContent.getChildCount() > 0) {
				// Determine the unscaled bounds of this scroll view
				int top = Integer.MAX_VALUE;
				int bottom = Integer.MIN_VALUE;
				
				for(int i = 0; i < _scrollContent.getChildCount(); i++) {
					final MarginLayoutParams params = (MarginLayoutParams) _scrollContent.getChildAt(i).getLayoutParams();
					top = Math.min(params.topMargin, top);
					bottom = Math.max(params.topMargin + params.height, bottom);
				}
				
				int unscaledTopBoundary = top - _currentUnscaledScrollYOffset;
				int unscaledBottomBoundary = bottom - _currentUnscaledScrollYOffset;
				
				DpsLog.v(DpsLogCategory.SCROLL_VIEW, "Unscaled content boundaries fall between top=%d and bottom=%d.", unscaledTopBoundary, unscaledBottomBoundary);
				
				_nextUnscaledScrollYOffset = _currentUnscaledScrollYOffset;
				
				// Only when chunking is off, and only on touch down, so the layout never shifts
				// mid-gesture. At parent scale 1, _maxUnscaledHeight is 2,097,152, the threshold
				// is 262,144 and the move amount is 1,048,576. Content whose top comes within the
				// threshold of the current offset moves the offset back by the move amount, but
				// not below 0. Content whose bottom comes within the threshold of the height cap
				// moves the offset forward.
				if(unscaledTopBoundary < _maxUnscaledHeightMoveThreshold) {
					// Scroll up.
					_nextUnscaledScrollYOffset = Math.max(0, _nextUnscaledScrollYOffset - _maxUnscaledHeightMoveAmount);
				} else if(unscaledBottomBoundary > _maxUnscaledHeight - _maxUnscaledHeightMoveThreshold) {
					// Scroll down.
					_nextUnscaledScrollYOffset += _maxUnscaledHeightMoveAmount;
				}
				
				// The offset is applied in the next onMeasure, which also corrects scrollY.
				if(_nextUnscaledScrollYOffset != _currentUnscaledScrollYOffset) {
					_scrollContent.requestLayout();
				}
			}
			
			updateGestureStartVariables();
		}
		
		return true;
	}
	
	private void updateGestureStartVariables() {
		// Set the scroll position at the start of the gesture and reset the
		// scroll state.
		_onDownScrollPosition.set(getScrollX(), getScrollY());
		// Limits are recomputed from the gesture's starting position, which fixes the page limits
		// for the whole gesture.
		_hasScrolledDuringGesture = false;
		
		updateScrollLimits();
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent ev) {}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return null == _gestureListener ? false : _gestureListener.onSingleTapConfirmed(event);
	}

	@Override
	public void onShowPress(MotionEvent ev) {}
	
	public void setDoubletapEnabled(boolean enable) {
		_enableDoubleTap.set(enable);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if(null != _gestureListener) {
			if(_gestureListener.onDoubleTap(e)) {
				return true;
			}
		}
		
		if(!_enableDoubleTap.get()) {
			return false;
		}
		
		// Cleared in onUp.
		_processingDoubleTap = true; // leave this UNTIL onUp is called
		
        // Double tap toggles between the initial scale and twice the initial scale; scaleTo still
        // clamps to the maximum.
        if(_scale == _initialScalingFactor) {
            // Scale up to 200%
            _scrollContent.setOnScaleBeginFocus(e.getRawX(), e.getRawY(), getScrollX(), getScrollY());
            scaleTo(2f * _initialScalingFactor, false);
            updateGestureStartVariables();
            _scrollContent.onScaleEnd();
        } else {
            _scrollContent.setOnScaleBeginFocus(e.getRawX(), e.getRawY(), getScrollX(), getScrollY());
            scaleTo(_initialScalingFactor, false);
            updateGestureStartVariables();
            _scrollContent.onScaleEnd();
        }
        
        // Scale and immediately adopt the new snappable frame
        _scrollToNearestBoundaryOnLayoutChange = true;
        
        return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	
	public void setScalingEnabled(boolean enable) {
	    _enableScaling.set(enable);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
	    if(!_enableScaling.get()) {
	        // Ignore this gesture because scaling isn't currently enabled
	        _scaleTransactionStarted = true;
            return false;
        }

	    resetScrollDirection();
        
		DpsLog.d(DpsLogCategory.SCROLL_VIEW, "SCROLLVIEW2D starting Scale: Focus [%f, %f]; scroll: [%d, %d].", detector.getFocusX(), detector.getFocusY(), getScrollX(), getScrollY());
		_scrollContent.setOnScaleBeginFocus(detector.getFocusX(), detector.getFocusY(), getScrollX(), getScrollY());
		_forceConsumption = GestureConsumption.SELF;
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
	    if(_scaleTransactionStarted) {
	        // Ignore this gesture because scaling isn't currently enabled
            return false;
        }
	    
		// The detector gives an incremental factor, so it multiplies the current scale.
		final float scale = _scale * detector.getScaleFactor();
		scaleTo(scale, _enforceScrollLimitsWhileScaling.get());
		_forceConsumption = GestureConsumption.SELF;
		return true;
	}
	
	private void scaleTo(float scale, boolean enforceScrollLimitsWhileScaling) {
        final boolean isZoomingOut = scale < _scale;
        
        // Update scale factors
        _scale = Math.min(Math.max(_minScalingFactor, scale), _maxScalingFactor);
        _childScale = _parentScale * _scale;
        
        _scrollContent.setCurrentScale(_childScale);
        
        if (enforceScrollLimitsWhileScaling) {
            _scrollToNearestBoundaryOnLayoutChange = true;
            
            // If zooming out and beyond the bottom of the page, scroll relative to the bottom instead of the top.
            _onLayoutChangeScrollX = isZoomingOut && getScrollX() >= _maxContentScrollX ? Integer.MAX_VALUE : _scrollContent.getOnScaleScrollX();
            _onLayoutChangeScrollY = isZoomingOut && getScrollY() >= _maxContentScrollY ? Integer.MAX_VALUE : _scrollContent.getOnScaleScrollY();
        } else {
            // Without enforced limits, the focus point stays under the fingers immediately and the
            // position may lie outside the limits until the scale ends.
            scrollTo(_scrollContent.getOnScaleScrollX(), _scrollContent.getOnScaleScrollY());
        }

        _horizontalScaledSnappingInterval = Math.round(_horizontalUnscaledSnappingInterval * _childScale);
        _verticalScaledSnappingInterval = Math.round(_verticalUnscaledSnappingInterval * _childScale);
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	    if(_scaleTransactionStarted) {
	        _scaleTransactionStarted = false;
	        // Ignore this gesture because scaling isn't currently enabled
            return;
        }
	    
	    updateGestureStartVariables();
		_scrollContent.onScaleEnd();
	}
	
	@Override
	public void onCancel() {
		if (_gestureActive) {
			// A cancelled gesture returns to where it started.
			scrollTo(_onDownScrollPosition.x, _onDownScrollPosition.y);
			_forceConsumption = GestureConsumption.UNDECIDED;
		}
	}
	
    public View getView() {
        return this;
    }
	
	class ScrollView2DContent extends ViewGroup {
		/**
		 * The current scale of this view
		 */
		private float _contentCurrentScale = 1.0f;
		
		/**
		 * The scale of this view when the last scale cycle ended.
		 */
		private float _contentAnchorScale = 1.0f;
		
		/**
		 * The scroll position of the ScrollView that was used in the setOnScaleBeginFocus
		 */
		private float _onScaleBeginScrollX = 0.0f;
		
		/**
		 * The scroll position of the ScrollView that was used in the setOnScaleBeginFocus
		 */
		private float _onScaleBeginScrollY = 0.0f;
		
		/**
		 * The location on the page where the gesture focus was, e.g. where the gesture centered when scaling began.
		 */
		private float _onScaleBeginPivotX = 0.0f;
		
		/**
		 * The location on the page where the gesture focus was, e.g. where the gesture centered when scaling began.
		 */
		private float _onScaleBeginPivotY = 0.0f;
		
		/**
		 * Set when a scale cycle ends so the children are rescaled on the next layout change.
		 */
		private final AtomicBoolean _scaleEnded = new AtomicBoolean(false);
		
		public ScrollView2DContent(Context context) {
			super(context);
			
			addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// getAndSet makes the final rescale run once per finished scale, on the first
					// layout after it.
					if(_scaleEnded.getAndSet(false)) {
						DpsLog.d(DpsLogCategory.SCROLL_VIEW, "onLayoutChange: scaleViews(true)");
						updateViewportRect();
						ScrollView2DContent.this.scaleViews(true);
					}
				}
			});
		}
		
		/**
		 * Convenience method to get this view's scaled content width
		 * @return
		 */
		public int getScaledContentWidth() {
			return Math.round(getScaledChunkWidth() * _horizontalChunkCount);
		}
		
		/**
		 * Retrieves the scaled width of 1 horizontal chunk.
		 * @return The width of a chunk scaled with _contentCurrentScale.
		 */
		public int getScaledChunkWidth() {
			return Math.round(_horizontalChunkSize * _contentCurrentScale);
		}
		
		/**
		 * Convenience method to get this view's scaled content height
		 * @return
		 */
		public int getScaledContentHeight() {
			return getScaledContentHeight(_contentCurrentScale);
		}
		
		/**
         * Convenience method to get this view's scaled content height scaled with the provided value
         * @return
         */
        public int getScaledContentHeight(float scaleFactor) {
            return Math.round(getScaledChunkHeight(scaleFactor) * _verticalChunkCount);
        }
		
        /**
         * Retrieves the scaled height of 1 vertical chunk.
         * @return The height of a chunk scaled with _contentCurrentScale.
         */
        private int getScaledChunkHeight() {
            return getScaledChunkHeight(_contentCurrentScale);
        }
        
        /**
         * Retrieves the scaled height of 1 vertical chunk scaled with the specified value
         * @return
         */
        private int getScaledChunkHeight(float scaleFactor) {
            return Math.round(_verticalChunkSize * scaleFactor);
        }
        
		/**
		 * Scales the passed pixel length with the current scaling factor.
		 * @param length
		 * @return The scaled pixel length
		 */
		public int getScaledLength(int length) {
			return Math.round(length * _childScale);
		}
		
		/**
		 * Returns the given unscaled Y value adjusted for the current scale factor
		 * @param y The unscaled Y value to adjust.
		 * @return The given unscaled Y value adjusted for the current scale factor
		 */
		public int getScaledScrollY(int y) {
			return getScaledScrollPosition(_verticalChunkSize, y);
		}
		
		/**
		 * Returns the given unscaled X value adjusted for the current scale factor
		 * @param x The unscaled X value to adjust.
		 * @return The given unscaled X value adjusted for the current scale factor
		 */
		public int getScaledScrollX(int x) {
			return getScaledScrollPosition(_horizontalChunkSize, x);
		}
		
		/**
		 * Scales an unscaled scroll position chunk by chunk.
		 * @param chunkSize Snapping size used to determine the location of the devisions.
		 * @param unscaledScrollPos The unscaled scroll position to adjust.
		 * @return The scaled scroll position
		 */
		private int getScaledScrollPosition(int chunkSize, int unscaledScrollPos) {
			// Scaling whole chunks with a rounded chunk size matches onLayout, which places
			// children in multiples of the rounded scaled chunk. Example: chunk 1000 at scale
			// 1.333 maps 2500 to 2 * 1333 + 667 = 3333.
			if(chunkSize == 0) {
				return Math.round(unscaledScrollPos * _childScale);
			} else {
				final int index = unscaledScrollPos / chunkSize;
				final int deltaPos = unscaledScrollPos % chunkSize;
				return index * Math.round(chunkSize * _childScale) + Math.round(deltaPos * _childScale);
			}
		}
		
		/**
		 * Return the unscaled scroll Y position of the given y value.
		 * @param y The value to convert to unscaled.
		 * @return The unscaled Y value.
		 */
		public int getUnscaledScrollY(int y) {
			float percoScroll = y / (float) getScaledChunkHeight();
			return Math.round(_verticalChunkSize * percoScroll);
		}
		
		/**
		 * Return the unscaled scroll X position of the given x value.
		 * @param x The value to convert to unscaled.
		 * @return The unscaled X value.
		 */
		public int getUnscaledScrollX(int x) {
			float percoScroll = x / (float) getScaledChunkWidth();
			return Math.round(_horizontalChunkSize * percoScroll);
		}
		
		@Override
		public void addView(View child, int index, LayoutParams params) {
			// Scalable children get the current scale before being attached. The other addView
			// overloads reach this one through ViewGroup.
			if(child instanceof IScalableContent) {
				((IScalableContent)child).setScalingFactor(_anchorScalingFactor, _contentCurrentScale, _viewportRect, true);
			}
			
			super.addView(child, index, params);
		}
		
		public void scaleViews(boolean isFinal) {
			// Now force all children to update their scales.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if(child instanceof IScalableContent) {
					((IScalableContent)child).setScalingFactor(_anchorScalingFactor, _contentCurrentScale, _viewportRect, isFinal);
				}
			}
			
			_threadUtils.post(this, _requestLayoutRunnable);
		}
		
		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
			
			// Store the size of this view.
			setMeasuredDimension(measuredWidth, measuredHeight);

			// Allow children to take up their own size.
			for (int i = 0; i < getChildCount(); i++) {
				View currentView = getChildAt(i);
				// Allow child view to take up their own size
				if (null != currentView) {
					LayoutParams layoutParams = currentView.getLayoutParams();
					// Children are measured at their layout param size times the current scale, so
					// children need explicit pixel sizes.
					int width = Math.round(_contentCurrentScale * layoutParams.width);
					int height = Math.round(_contentCurrentScale * layoutParams.height);
					currentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			if(_currentUnscaledScrollYOffset != 0) {
				DpsLog.v(DpsLogCategory.SCROLL_VIEW, "Laying out child views with an unscaled offset of %d.", _currentUnscaledScrollYOffset);
			}
			
			// Layout all child views on a particular chunk
			final int scaledChunkWidth = Math.round(_contentCurrentScale * _horizontalChunkSize);
			final int scaledChunkHeight = Math.round(_contentCurrentScale * _verticalChunkSize);
			for (int i = 0; i < getChildCount(); i++) {
				final View child = getChildAt(i);
				
				if (child.getVisibility() != View.GONE) {
					final MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
					final int leftPos = params.leftMargin;
					// Children are shifted up by the current unscaled offset, which keeps very
					// tall content within the capped content height.
					final int topPos = params.topMargin - _currentUnscaledScrollYOffset;

					// Layout of any visible child requires both chunk sizes to be positive, so
					// setDimensionsOfScrollableContent must run before children are laid out.
					if (_horizontalChunkSize <= 0 || _verticalChunkSize <= 0) {
						throw new IllegalStateException("Chunk dimensions must be set prior to layout");
					}

					// Update the location of the widget.
					final float x = leftPos / (float) _horizontalChunkSize;
					final float y = topPos / (float) _verticalChunkSize;
					
					final float width = params.width / (float) _horizontalChunkSize + x;
					final float height = params.height / (float) _verticalChunkSize + y;
					
					child.layout(Math.round(x * scaledChunkWidth), Math.round(y * scaledChunkHeight), Math.round(width * scaledChunkWidth), Math.round(height * scaledChunkHeight));
				}
			}
		}
		
		/**
		 * Use this method to anchor the scroll position relative to the given X and Y location.
		 * 
		 * @param anchorScreenPositionX
		 * @param anchorScreenPositionY
		 * @param scrollPositionX
		 * @param scrollPositionY
		 */
		public synchronized void setOnScaleBeginFocus(float anchorScreenPositionX, float anchorScreenPositionY, float scrollPositionX, float scrollPositionY) {
			_onScaleBeginScrollX = scrollPositionX;
			_onScaleBeginScrollY = scrollPositionY;
			
			// Convert the screen position into a position relative to this view.
			int[] location = new int[2];
			getLocationOnScreen(location);
			_onScaleBeginPivotX = anchorScreenPositionX - location[0];
			_onScaleBeginPivotY = anchorScreenPositionY - location[1];
		}
		
		/**
		 * Notify the view that the given scaling factor has been set.
		 * @param scale
		 */
		public synchronized void setCurrentScale(float scale) {
			// An unchanged scale does not trigger a rescale or a relayout.
			if(scale == _contentCurrentScale) {
				return;
			}
			
			// Set the view's child scales.
			_contentCurrentScale = scale;
			
			scaleViews(false); // will force all views to be layed out again as a result
		}
		
		/**
		 * @return The current scale factor for views within the ScrollView, e.g. the scale
		 * of the ScrollViews parent times the scale of the ScrollView.
		 */
		public float getScale() {
			return _contentCurrentScale;
		}
		
		/**
		 * Anchors the current scale and rescales the children after the scale cycle ends.
		 */
		public void onScaleEnd() {
			_contentAnchorScale = _contentCurrentScale;
			
			// The final rescale is done now only if no layout is pending. Otherwise the layout
			// listener does it.
			scaleViews(!isLayoutRequested());
			
			_scaleEnded.set(true);
		}
		
		public int getOnScaleScrollX() {
			float relativeX = _onScaleBeginPivotX - _onScaleBeginScrollX;
			// Keeps the content point under the focus fixed on screen. Pivot is in content
			// coordinates and relativeX is its offset within the viewport. Example: scroll 1000
			// with the finger 400 px in gives pivot 1400. At twice the anchor scale that point is
			// at 2800, so the new scroll is 2400.
			float onScaleDeltaX = _onScaleBeginPivotX * (_contentCurrentScale / _contentAnchorScale);
			return Math.round(onScaleDeltaX - relativeX);
		}
		
		public int getOnScaleScrollY() {
			float relativeY = _onScaleBeginPivotY - _onScaleBeginScrollY;
			float onScaleDeltaY = _onScaleBeginPivotY * (_contentCurrentScale / _contentAnchorScale);
			return Math.round(onScaleDeltaY - relativeY);
		}
	}

	class ScrollView2DAccessibilityDelegate extends AccessibilityDelegateCompat {
		@Override
		public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
			super.onInitializeAccessibilityEvent(host, event);

			event.setClassName(ScrollView2DContent.class.getName());

			AccessibilityRecordCompat record = new AccessibilityRecordCompat(event);
            record.setScrollable(canScroll(Direction.LEFT, Direction.RIGHT, Direction.UP, Direction.DOWN));

			// Report the visible chunk range for scroll events.
			if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
				if ((_currentXDirection == Direction.LEFT) || (_currentXDirection == Direction.RIGHT)) {
					record.setItemCount((int) _horizontalChunkCount);
					record.setFromIndex(getChunkIndex(ViewportRegion.LEFT));
					record.setToIndex(getChunkIndex(ViewportRegion.RIGHT));
				} else if ((_currentYDirection == Direction.UP) || (_currentYDirection == Direction.DOWN)) {
					record.setItemCount((int) _verticalChunkCount);
					record.setFromIndex(getChunkIndex(ViewportRegion.TOP));
					record.setToIndex(getChunkIndex(ViewportRegion.BOTTOM));
				}
			}
		}

		@Override
		public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
			super.onInitializeAccessibilityNodeInfo(host, info);

			info.setClassName(ScrollView2DContent.class.getName());
            info.setScrollable(canScroll(Direction.LEFT, Direction.RIGHT, Direction.UP, Direction.DOWN));

			if (canScroll(Direction.RIGHT, Direction.DOWN)) {
				info.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD);
			}

			if (canScroll(Direction.LEFT, Direction.UP)) {
				info.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD);
			}
		}

		@Override
		public boolean performAccessibilityAction(View host, int action, Bundle args) {
			if (super.performAccessibilityAction(host, action, args)) {
				return true;
			}

			switch (action) {
				case AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD:
					if (!canScroll(Direction.DOWN)) {
						canScroll(Direction.RIGHT);
					}

					return false;

				case AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD:
					if (!canScroll(Direction.UP)) {
						canScroll(Direction.LEFT);
					}

					return false;
			}

			return false;
		}

		private boolean canScroll(Direction... directions) {
			boolean canScroll = true;

			for (Direction direction : directions) {
				switch (direction) {
					case LEFT:
						if (getScrollX() < _minContentScrollX) {
							canScroll = false;
						}
						break;

					case RIGHT:
						if (getScrollX() > _maxContentScrollX) {
							canScroll = false;
						}
						break;

					case UP:
						if (getScrollY() < _minContentScrollY) {
							canScroll = false;
						}
						break;

					case DOWN:
						if (getScrollY() > _maxContentScrollY) {
							canScroll = false;
						}
						break;

					default:
						throw new IllegalArgumentException("Unhandled direction " + direction);
				}
			}

			return canScroll;
		}
	}
	
	public interface ScrollListener {
		public void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
		public void onScrollEnd(Direction xDirection, Direction yDirection);
	}
	
	public static class ExitPoint {
		public Integer x = null, y = null;
		public Direction xDirection = Direction.NONE, yDirection = Direction.NONE;
		
		/**
		 * Each axis is independent; null means there is no exit point on that axis.
		 */
		public boolean isActive() {
			return ((null != x) || (null != y));
		}
		
		public void clear() {
			x = null;
			y = null;
		}
	}

	/**
	 * Allows a listener to intercept double tap and single tap handling of
	 * {@link ScrollView2D}.
	 */
	public interface ScrollView2DGestureListener {
		/**
		 * See {@link GestureDetector.OnDoubleTapListener#onSingleTapConfirmed(MotionEvent)}
		 */
		public boolean onSingleTapConfirmed(MotionEvent e);
		
		/**
		 * See {@link GestureDetector.OnDoubleTapListener#onDoubleTap(MotionEvent)}
		 */
		public boolean onDoubleTap(MotionEvent e);
	}
	
	/**
	 * UNDECIDED until canScroll chooses. UNBOUNDED follows clearing an exit point, and lets the
	 * next step choose again.
	 */
	private enum GestureConsumption {
		UNDECIDED, SELF, PARENT, UNBOUNDED;
	}
	
	private final Runnable _requestLayoutRunnable = new Runnable() {
		@Override
		public void run() {
	        ScrollView2D.this.requestLayout();
		}
	};
}
