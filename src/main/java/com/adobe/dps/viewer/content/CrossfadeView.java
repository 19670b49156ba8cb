/*
 * Stacks an optional background content, a required foreground content and an optional viewport
 * content in one container, each filling its bounds, and fades the foreground in once it becomes
 * fully ready. Lifecycle transitions arrive at the container's own delegate and are passed on to
 * the children. Foreground and viewport are skipped while the foreground is disabled, except on
 * exit-far. Changes in the foreground's ready state add or remove a visibility blocker keyed on
 * the container. When the foreground reports a removal as true, the fade-in starts: at once on the
 * UI thread, posted from other threads, or put off until attach when no Handler exists yet. The
 * background is blocked after the fade ends, or when the foreground turns visible outside a fade.
 */
package com.adobe.dps.viewer.content;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.content.LoadPriority.ContentType;
import com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegate;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle.LifecycleState;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle.ReadyState;
import com.adobe.dps.viewer.signal.Signal.Handler;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.UiUtils;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener {
    @Inject
    ThreadUtils _threadUtils;

    /**
     * Created only when a background view is given; stays null otherwise.
     */
    private Handler<IContent> _backgroundReadyHandler = null;
    private final Handler<IContent> _foregroundReadyHandler;
    /**
     * Null without a background view, since its only job is to toggle the background's blocker.
     */
    private final Handler<Integer> _foregroundChangingVisibilityHandler;
    /**
     * AlphaAnimation duration in milliseconds; values of zero or less skip the animation, and a
     * negative value also cancels a fade put off until attach.
     */
    private final int _crossfadeDuration;
    /**
     * Set when a fade is requested off the UI thread while no Handler exists. It also serves as
     * the lock around the Handler check in the post and cancel paths and in onAttachedToWindow.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
    
	/**
	 * True from a fade request until the animation ends, is skipped or is cancelled; the
	 * visibility handler reads it to tell a fade-driven VISIBLE from any other.
	 */
	private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);
    
	/**
	 * One shared runnable, posted to the UI thread instead of allocating one per request.
	 */
	private final Runnable _crossfadeRunnable = new Runnable() {
    	
		@Override
		public void run() {
			crossfadeToForegroundView();
		}
	};

	protected final ContentLifecycleDelegate _lifecycleDelegate;
    protected final IContent _backgroundView;
    protected final IContent _foregroundView;
    protected final IContent _viewportView;
    
    /**
     * Last scale passed on to children. Starting at 1 means a first call with factor 1 is skipped
     * unless forceRescale is set.
     */
    private float _viewportViewScale = 1f;
    /**
     * Scratch rects reused by both scaling methods under the lock on this.
     */
    private final Rect _viewPositionRect = new Rect(0,0,0,0);
    private final Rect _viewportRect = new Rect(0,0,0,0);

	/**
	 * When false, onInView, onNear, onFar and onOutside reach only the background.
	 */
	private boolean _foregroundViewsEnabled = true;
    
    
    
		
	public CrossfadeView(
			Activity context, 
			ContentType contentType, 
			IContent backgroundView, 
			IContent foregroundView, 
			IContent viewportView, 
			SignalFactory signalFactory,
			int crossfadeDuration) {
    	super(context);
		
		// Fills _threadUtils, which every thread check below depends on.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		if (foregroundView == null) {
			throw new IllegalArgumentException("Foreground view was null");
		}
    	
		// Both scaling methods cast the viewport to IScalableContent, so this is checked up front.
		if (viewportView != null && !(viewportView instanceof IScalableContent)) {
			throw new IllegalArgumentException("Viewport view must implement IScalableContent");
		}
		
	    this._backgroundView = backgroundView;
	    this._foregroundView = foregroundView;
	    this._viewportView = viewportView;
	   
	    this._crossfadeDuration = crossfadeDuration;
	    
	    // Each transition goes to the children first and to the container's own super call last.
	    this._lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
	    	@Override
	    	public void onInView() {
		    	if (_backgroundView != null) {
		    		_backgroundView.getLifecycleDelegate().onInView();
		    	}
		    
	    		if (_foregroundViewsEnabled) {
			    	_foregroundView.getLifecycleDelegate().onInView();
			    	if (_viewportView != null) {
			    		_viewportView.getLifecycleDelegate().onInView();
			    	}    
	    		}
	    		
	    		super.onInView();
	    	}
	    	
	    	@Override
	    	public void onNear(int subPriority, WindowLocation windowLocation) {
		    	if (_backgroundView != null) {
		    		_backgroundView.getLifecycleDelegate().onNear(subPriority, windowLocation);
		    	}
		    
	    		if (_foregroundViewsEnabled) {
			    	_foregroundView.getLifecycleDelegate().onNear(subPriority, windowLocation);
			    	if (_viewportView != null) {
			    		_viewportView.getLifecycleDelegate().onNear(subPriority, windowLocation);
			    	}    
	    		}
	    		
	    		super.onNear(subPriority, windowLocation);
	    	}
	    	
	    	@Override
	    	public void onFar(int subPriority, WindowLocation windowLocation) {
		    	if (_backgroundView != null) {
		    		_backgroundView.getLifecycleDelegate().onFar(subPriority, windowLocation);
		    	}
		    	
	    		if (_foregroundViewsEnabled) {
			    	_foregroundView.getLifecycleDelegate().onFar(subPriority, windowLocation);
			    	if (_viewportView != null) {
			    		_viewportView.getLifecycleDelegate().onFar(subPriority, windowLocation);
			    	}
	    		}
	    		
	    		// Far content re-derives readiness from the children before the base far handling
	    		// runs.
	    		CrossfadeView.this.updateReadyState();
	    		super.onFar(subPriority, windowLocation);
	    	}
	    	
	    	@Override
	    	public void onOutside() {
		    	if (_backgroundView != null) {
		    		_backgroundView.getLifecycleDelegate().onOutside();
		    	}

	    		if (_foregroundViewsEnabled) {
	    	    	_foregroundView.getLifecycleDelegate().onOutside();
	    	    	if (_viewportView != null) {
	    	    		_viewportView.getLifecycleDelegate().onOutside();
	    	    	}
	    		}

	    		// Leaving the window always drops the container to NONE, whatever the children
	    		// report.
	    		setReadyState(ReadyState.NONE);
	    		super.onOutside();
	    	}
	    	
	    	@Override
	    	public void onExitFar() {
		    	if (_backgroundView != null) {
		    		_backgroundView.getLifecycleDelegate().onExitFar();
		    	}

		    	// Unlike the other transitions, this reaches foreground and viewport even while
		    	// they are disabled.
		    	_foregroundView.getLifecycleDelegate().onExitFar();
		    	if (_viewportView != null) {
		    		_viewportView.getLifecycleDelegate().onExitFar();
		    	}
		    	
	    		setReadyState(ReadyState.NONE);
	    		super.onExitFar();
	    	}
	    	
	    	@Override
	    	public boolean addVisibilityBlocker(Object visibilityBlocker) {
		    	if (_viewportView != null) {
		    		_viewportView.getLifecycleDelegate().addVisibilityBlocker(visibilityBlocker);
		    	}
		    	
		    	// Return the result of the foreground view as the source of visibility
		    	return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(visibilityBlocker);
	    	}
	    	
	    	@Override
	    	public boolean removeVisibilityBlocker(Object visibilityBlocker) {
		    	if (_viewportView != null) {
		    		_viewportView.getLifecycleDelegate().removeVisibilityBlocker(visibilityBlocker);
		    	}
		    	
		    	// Container-level blockers live on the foreground, so its removal result decides
		    	// whether to start the fade.
		    	if (_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(visibilityBlocker)) {
		    		postCrossfadeToForegroundView();
		    		return true;
		    	}
		    	
		    	return false;
	    	}
	    };
	    
	    // Example: foreground goes NONE to FULL, so the container's own blocker is removed from
	    // the foreground. If that returns true, the fade starts. Any state below FULL cancels a
	    // pending fade and re-adds the blocker.
	    this._foregroundReadyHandler = new Handler<IContent>() {
			@Override
			public void onDispatch(IContent content) {
				if (content.getLifecycleDelegate().getReadyState() != ReadyState.FULL) {
					postCancelCrossfadeToForegroundView();
					_lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
				} else {
					_lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
				}
				
				updateReadyState();
			}
		};
		
		_foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);
	
		if (_backgroundView != null) {
			// Index -1 appends; the background is added first so it draws beneath the foreground
			// and viewport.
			addView(_backgroundView.getView(), -1);
			
			this._backgroundReadyHandler = new Handler<IContent>() {
	    		@Override
				public void onDispatch(IContent content) {
	    			updateReadyState();
	    		}
	    	};
	    	
	    	_backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);
	    	
	    	this._foregroundChangingVisibilityHandler = new Handler<Integer>() {

				@Override
				public void onDispatch(Integer visibility) {
					switch (visibility) {
					case View.VISIBLE:
						/*
						 	When the foreground view is made visible outside of a crossfade,
						 	add a visibility blocker to the background view.
						 */
						if (!_crossfadeToForegroundInitiated.get()) {
							// Content made visible without a fade covers the background at once,
							// so the background is blocked straight away.
							_backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
						}
						break;
						
					case View.INVISIBLE:
						/*
							When the foreground view is made invisible, remove the crossfade
							blocker so the background view can enter view if everything else
							says it's ok to be visible.
						 */
						_backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
						break;
					}
					
				}
	    	};
	    	
	    	// Registered only when a background exists, since the handler touches nothing else.
	    	_foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);
		} else {
	    	_foregroundChangingVisibilityHandler = null;
	    	
		}
		
		// The foreground is added after the background so it draws over it; the viewport, added
		// last, draws on top.
		addView(_foregroundView.getView(), -1);
		if (_viewportView != null) {
			addView(_viewportView.getView(), -1);
		}
    }
	
	
	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}
	
	
	@Override
	public void onImmediateScreenEnter() {
		if (_backgroundView instanceof OnImmediateScreenChangeListener) {
			// The background hears the screen enter only while the foreground is not FULL, since a
			// full foreground covers it.
			if (_foregroundView.getLifecycleDelegate().getReadyState() != ReadyState.FULL) {
				((OnImmediateScreenChangeListener)_backgroundView).onImmediateScreenEnter();
			}
		}
	}


	@Override
	public void onImmediateScreenExit() {
	}

	
	

    
    /**
     * Disabling sends nothing to the children. Enabling replays the container's current state so
     * the foreground and viewport catch up on skipped transitions. Example: disabled while NEAR,
     * then enabled, gives onNear with the stored sub-priority and window location; this also
     * re-sends it to the background.
     */
    public void setForegroundEnabled(boolean foregroundEnabled) {
    	if (_foregroundViewsEnabled != foregroundEnabled) {
        	_foregroundViewsEnabled = foregroundEnabled;
        	
        	if (foregroundEnabled) {
        		switch (_lifecycleDelegate.getLifecycleState()) {
        		case IN_VIEW:
    		    	_lifecycleDelegate.onInView();
    		    	break;
    		    	
        		case NEAR:
        			_lifecycleDelegate.onNear(_lifecycleDelegate.getLoadPriority().getSubPriority(), _lifecycleDelegate.getWindowLocation());
    		    	break;
        		case FAR:
    		    	_lifecycleDelegate.onFar(_lifecycleDelegate.getLoadPriority().getSubPriority(), _lifecycleDelegate.getWindowLocation());
    		    	break;
        		case OUTSIDE:
    		    	_lifecycleDelegate.onOutside();
    		    	break;
    		    	
        		default:
        			break;
        		}
        	}            	
    	}    	
    }
    
    
    
    
    /** 
     * The container's ready state follows the foreground view. If the foreground
     * view isn't ready, a ready background view makes the container partially ready.
     */
    private void updateReadyState() {
    	// Example: foreground NONE and background PARTIAL gives the container PARTIAL; foreground
    	// PARTIAL gives PARTIAL whatever the background reports.
    	switch (_foregroundView.getLifecycleDelegate().getReadyState()) {
		case FULL:
			_lifecycleDelegate.setReadyState(ReadyState.FULL);
			break;
			
		case PARTIAL:
			_lifecycleDelegate.setReadyState(ReadyState.PARTIAL);
			break;
			
		case NONE:
	    	if (_backgroundView != null && _backgroundView.getLifecycleDelegate().getReadyState() != ReadyState.NONE) {
				_lifecycleDelegate.setReadyState(ReadyState.PARTIAL);
			} else {
				_lifecycleDelegate.setReadyState(ReadyState.NONE);
			}
	    	break;

		// Any other foreground state leaves the container's state unchanged.
		default:
			break;
    	}
    }
	
	
    
	
    
    private void postCrossfadeToForegroundView() {
    	// Set before dispatch so crossfadeToForegroundView passes its check and the visibility
    	// handler treats the next VISIBLE as part of the fade.
    	_crossfadeToForegroundInitiated.set(true);
    	
    	if (_threadUtils.isMainThread()) {
    		crossfadeToForegroundView();
    	} else {
    		synchronized (_needsCrossfadeOnAttach) {
        		// No Handler means the view is not attached, so the fade is left for
        		// onAttachedToWindow; the lock keeps this check consistent with attach.
        		if (getHandler() == null) {
        			_needsCrossfadeOnAttach.set(true);
        		} else {
            		_threadUtils.postOnUiThread(_crossfadeRunnable, 0, true);
        		}
			}
    	}
    }

    
    /**
     * Fades the foreground view in over the background view.
     * 
     * This must be run on the ui thread
     */
	private void crossfadeToForegroundView() {
		// Views may only be animated from the UI thread.
		if (!_threadUtils.isMainThread()) {
			throw new RuntimeException("Crossfading must be performed on the ui thread");
		}

		// A request cancelled or finished before this runs has cleared the flag, so nothing
		// starts.
		if (_crossfadeToForegroundInitiated.get()) {
			if (_crossfadeDuration > 0) {
				// Fades opacity from 0 to 1; fill-after keeps the foreground fully opaque when the
				// animation stops.
				AlphaAnimation anim = new AlphaAnimation(0, 1);
				anim.setDuration(_crossfadeDuration);
				anim.setFillAfter(true);
				
				anim.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						if (_backgroundView != null) {
							// The background is covered once the fade is complete. It is blocked
							// with the same key the INVISIBLE case removes.
							_backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
						}
						
						_crossfadeToForegroundInitiated.set(false);
					}
				});

				// Stamping the start with the current animation time makes the fade run from the
				// next frame the view draws.
				anim.setStartTime(AnimationUtils.currentAnimationTimeMillis());
				_foregroundView.getView().setAnimation(anim);
	    	} else {
	    		// Without an animation the flag is simply cleared, and the background gets no
	    		// blocker on this path.
	    		_crossfadeToForegroundInitiated.set(false);
	    	}
		}
	}
	
	
	
	

    private void postCancelCrossfadeToForegroundView() {
		if (_threadUtils.isMainThread()) {
    		cancelCrossfadeToForegroundView();
		} else {
			synchronized (_needsCrossfadeOnAttach) {
				if (getHandler() == null) {
					// Unattached, only the deferred request is dropped, so attach will not start a
					// fade; the initiated flag is left as it is.
					_needsCrossfadeOnAttach.set(false);
				} else {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cancelCrossfadeToForegroundView();
						}
					});
				}
			}
    	}
    }

	private void cancelCrossfadeToForegroundView() {
		if (!_threadUtils.isMainThread()) {
			throw new RuntimeException("Crossfading must be performed on the ui thread");
		}
		
		// getAndSet clears the flag and removes the animation only when a fade was actually
		// pending or running.
		if (_crossfadeToForegroundInitiated.getAndSet(false)) {
			_foregroundView.getView().clearAnimation();
		}
	}
	
	

	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		synchronized (_needsCrossfadeOnAttach) {
			// onAttachedToWindow runs on the UI thread, so a deferred request goes through
			// postCrossfadeToForegroundView directly. With duration 0 the flag is cleared without
			// animating.
			if (_needsCrossfadeOnAttach.getAndSet(false)) {
				if (_crossfadeDuration >= 0) {
					postCrossfadeToForegroundView();
				} else {
					_crossfadeToForegroundInitiated.set(false);
				}
			}
		}
	}
	
	
	
	
	
	@Override
	public void setScalingFactor(float scalingOffset,
			float scalingFactor, Rect viewportInCanvas,
			boolean forceRescale) {

		synchronized (this) {
			// Repeat calls with the same factor do nothing unless forced. Factors of zero or less
			// are ignored entirely.
			if (forceRescale || scalingFactor != _viewportViewScale) {
				if (scalingFactor > 0) {
					_viewportViewScale = scalingFactor;
					
					if (_backgroundView != null) {
						((IScalableContent)_backgroundView).setScalingFactor(scalingOffset, scalingFactor, null, forceRescale);
					}
					
					((IScalableContent)_foregroundView).setScalingFactor(scalingOffset, scalingFactor, null, forceRescale);
					
					if (_viewportView != null) {
				    	// This view's own bounds are mapped against the canvas viewport into
				    	// _viewportRect, which only the viewport child receives.
				    	_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
				    	UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect , viewportInCanvas, _viewportRect);
				    	((IScalableContent)_viewportView).setScalingFactor(scalingOffset, scalingFactor, _viewportRect, forceRescale);
					}
					
					// Children may change size after rescaling, so a new layout pass is requested.
					requestLayout();
				}		
			}
		}
	}


	
	@Override
	public void setViewportWhenScaled(Rect viewportInCanvas, boolean forceRescale) {
		synchronized (this) {
			// Only the viewport child tracks the visible region; background and foreground are
			// left unchanged here.
			if (_viewportView != null) {
		    	_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
		    	UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect , viewportInCanvas, _viewportRect);
		    	((IScalableContent)_viewportView).setViewportWhenScaled(_viewportRect, forceRescale);
			}
		}
	}
	
	
	

	@Override
	public View getView() {
		return this;
	}


	@Override
	public int getMemoryEstimate(LifecycleState state) {
		// Sums the estimates of every child present for the given state.
		int estimate = _foregroundView.getMemoryEstimate(state);
		
		if (_backgroundView != null) {
			estimate += _backgroundView.getMemoryEstimate(state);
		}

		if (_viewportView != null) {
			estimate += _viewportView.getMemoryEstimate(state);
		}
		
		return estimate;
	}



	/**
	 * Layer types aren't supported by this container.
	 * 
	 * @return always false
	 */
	@Override
	public boolean setLayerType(int mode) {
		return false;
	}
	
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Children added without layout params fill the container.
		return new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken whatever the mode, so an UNSPECIFIED spec still gives the size
        // it carries.
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int contentHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(contentWidth, contentHeight);
        
        for (int index = 0, n = getChildCount(); index < n; ++index) {
        	// Every child, including GONE ones, is measured at exactly the container's size.
        	getChildAt(index).measure(
        			MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
        			MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        }
    }
    
    
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getWidth();
		int height = getHeight();
		for (int index = 0, n = getChildCount(); index < n; ++index) {
			View currentView = getChildAt(index);
			// Each visible or invisible child is laid out over the full bounds from the origin;
			// GONE children are skipped.
			if (currentView.getVisibility() != View.GONE) {
				currentView.layout(0, 0, width, height);
			}
		}
	}
	
}
