package com.adobe.dps.viewer.content.overlays;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.ImageSequenceOverlay;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.content.MemoryManager;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.BitmapUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Overlay view for image sequences.
 *
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, HasOnGestureListener, HasOnDoubleTapListener{
	
	/*
	 * Each overlay has its own small buffer of decoded frames. A prerendering thread fills the buffer
	 * while a drawing thread swaps the buffered frames into the displayed bitmap.
	 */
		
	private final ImageSequenceOverlay _overlay;
	private final CollectionContext _collectionContext;
	private final DynamicContentContext _contentContext;
	private final OverlayLifecycleDelegate _lifecycleDelegate;

	private final OnGestureListener.SimpleOnGestureListener _gestureListener;

	@Inject BackgroundExecutor _executor;
	@Inject SignalFactory _signalFactory;
	@Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
	
	
	private final int _inViewMemoryEstimate;
	
	String[] _sequencePaths;
	
	// Image buffer/cache related
	private int _bufferSize = 2; //Buffer size
	
	private BitmapFactory.Options _bitmapBuffer[]; //The buffer that holds the bitmaps
	BitmapFactory.Options _currBitmap = null; //The currently displayed bitmap
	private final Object _drawLock = new Object(); //Used to coordinate between drawing thread and prerendering thread
	private final Object _sleepLock = new Object(); //Lock used for sleeping between sequential frames
	private final Object _setImageBitmapLock = new Object(); //Lock used for control swapping between currentBitmap and in drawingThread
	private final AtomicBoolean _hasUIDrawBitmap = new AtomicBoolean(true); //Initialize hasUIDrawBitmap to true
	
	private int _currentBufferIndex = -1; //The index within the buffer that holds the currently displayed bitmap
	private int _availableBufferIndex; //The index within the buffer that holds the next renderable bitmap
	private int _numberOfAliveBitmaps = 0; //The number of bitmaps currently available (renderable)
	
	int _currentRenderIndex = -1; //The index within the sequence for which to renderable frame
	private int _loopEndIndex; //The index, at which the image sequence loop has ended 
	private int _currentDrawIndex = -1; //The index within the sequence of the currently drawn frame

	private int _remainingLoopCount; //loopCount decrements every time we hit _loopEndIndex
	private long _previousDrawTimeStamp = 0; //Time when the previous image finished being displayed
	private long _timeDiffFromLastFrame = 0; // Time between previous and current frame
	private int _timeBetweenEachDraw = 0; //Time between each drawn frame in milli seconds
	
	private int _inSampleSize; //bitmap sampling rate
	private int _maxBitmapSize; //max allocated bitmap size on the device
	private Rect _viewRect = new Rect(0,0,0,0); //Destination rectangle used in onDraw
	
	
	// Threads
	ImageSequencePrerenderingThread _prerenderingThread;
	ImageSequenceDrawingThread _drawingThread;
	ImageSequenceScrollingThread _scrollingThread;
	
	// Scrolling
	OverScroller _scroller;
	float _framePerPixel = 0.0f;
	
	// Used to pause/resume overlay
	final AtomicBoolean _drawOnAttach = new AtomicBoolean(false); //Used to start drawing thread when the view is reattached (i.e. screen rotation)

	// Stops drawing when the fragment is stopped, unless the activity is only changing configuration
	private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void object) {
			// During a configuration change such as rotation, playback keeps going. Otherwise the
			// drawing thread stops with the fragment.
			if(!_collectionContext.getActivity().isChangingConfigurations()){
				stopDrawingThread();
			}
		}
	};
	
	// Gesture
	private boolean _wasFlingingWhenTapHappened = false;
	
	public ImageSequenceOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, ImageSequenceOverlay overlay, BitmapUtils bitmapUtils) {
		super(collectionContext.getActivity());
		// Injection must run before the lifecycle delegate is built, because that delegate is
		// given _executor and _signalFactory.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		if (overlay == null) throw new IllegalArgumentException("Overlay is null");
		_collectionContext = collectionContext;
		_contentContext = contentContext;
		_overlay = overlay;
		
		if (_overlay.contentDescriptionForAutomation != null)
			setContentDescription(_overlay.contentDescriptionForAutomation);
		
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, _overlay.autoStart, _overlay.autoStartDelay, _collectionContext, _executor, _signalFactory) {
			@Override
			public void onInView() {
				super.onInView();
				DpsLog.d(DpsLogCategory.OVERLAYS,"[%s] ImageSequence InView Current:[%s/%s], reverseImageOrder[%s], framePerSecond [%s], autoPlayStopAtLast [%s], loopCount [%s]", 
						_overlay.id, ImageSequenceOverlayView.this._currentDrawIndex, ImageSequenceOverlayView.this._sequencePaths.length, _overlay.reverseImageOrder, _overlay.framesPerSecond, _overlay.autoPlayStopAtLast, _overlay.loopCount);

				//Auto-start the image sequence loop if required
				if (_overlay.autoStart) {
					startPrerenderingThread();
				}
			}
			@Override
			public void onNear(int newIndex, WindowLocation windowLocation) {
				super.onNear(newIndex, windowLocation);
				unloadBitmapBuffers();
				stopScrollingThread();
			}
			@Override
			public void onFar(int newIndex, WindowLocation windowLocation) {
				super.onFar(newIndex, windowLocation);
				resetToInitialState();
			}
			@Override
			public void onOutside() {
				super.onOutside();
				resetToInitialState();
				stopScrollingThread();
			}
			@Override
			public void onExitFar() {
				super.onExitFar();
				resetToInitialState();
				stopScrollingThread();
			}
			@Override
			public void onAutoStart() {
				initLoop();
		    	startPrerenderingThread();
		    	// getHandler() is null until the view is attached to a window. In that case the
		    	// start is deferred to onAttachedToWindow.
		    	if (ImageSequenceOverlayView.this.getHandler() != null) {
		    		// View has already been added to the ViewGroup, ready to draw the bitmap
		    		startDrawingThread();
		    	} else {
		    		// Signal the ViewGroup to reattach the View, the callback to onAttachedToWindow will have a valid Handler then
		    		_drawOnAttach.set(true);
		    	}
			}
			@Override
			public void onUnfocus() {
				super.onUnfocus();
				resetToInitialState();
				stopScrollingThread();
			}
			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				return IContentLifecycle.ReadyState.FULL;
			}
		};
		
		_maxBitmapSize = getMaxBitmapSize();
		
		setPadding(0,0,0,0);
		
		//Prepare the smart buffered image
		if (_overlay.assets != null) {
			_sequencePaths = new String[_overlay.assets.size()];
			
			// Convert the asset URIs into file paths
			if (_overlay.reverseImageOrder) {
				// Reverses the paths once here, so every index below is a display position. For
				// example, assets a, b, c become c, b, a.
				for (int i=0; i < _sequencePaths.length; i++) {
					_sequencePaths[i] = _overlay.assets.get(_sequencePaths.length - 1 - i).uri.getPath();
				}
			} else {
				for (int i=0; i < _sequencePaths.length; i++) {
					_sequencePaths[i] = _overlay.assets.get(i).uri.getPath();
				}
			}
			
			// A sequence shorter than the buffer shrinks the buffer. For example, one asset gives
			// a buffer size of 1.
			if (_bufferSize > _overlay.assets.size()) {
				_bufferSize = _overlay.assets.size();
			}
			
			_availableBufferIndex = 0;

			// Integer milliseconds, truncated. For example, 24 fps gives 41 ms between frames.
			_timeBetweenEachDraw = (int)(1000.0f / _overlay.framesPerSecond); //calculating time between each frame
			
			// The sample size comes from the first asset and is applied to every frame. An empty
			// asset list throws IndexOutOfBoundsException here.
			Dimension size = _overlay.assets.get(0).size;
			_inSampleSize = getMinimumInSampleSize(size, _maxBitmapSize);
			_inViewMemoryEstimate = (Math.min(_sequencePaths.length, 3) *
					bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height)) / (_inSampleSize * _inSampleSize);
		} else {
			_inViewMemoryEstimate = 0;
		}

		
		
		// Setup the scroller
		// ~~~~~~~~~~~~~~~~~~
		if (_overlay.swipeEnabled) {
			_scroller = new OverScroller(collectionContext.getActivity());
		} else {
			_scroller = null;
		}
		
		// Create the gesture listener
		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~
		_gestureListener = initializeGestureDetector();
		
		_collectionContext.getFragment().getStoppedSignal().add(_fragmentPausedHandler);
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		switch (state) {
		// Only the in-view state reports memory. Every other state counts as 0.
		case IN_VIEW:
			return _inViewMemoryEstimate;
		}
		
		return 0;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (_currBitmap != null) {
			// Lock order here is _setImageBitmapLock, then _currBitmap. The drawing thread takes
			// _bitmapBuffer, then _currBitmap, and never holds _setImageBitmapLock at the same
			// time.
			synchronized (_setImageBitmapLock) {
				synchronized (_currBitmap) {
					if(isUsableBitmap(_currBitmap)){							
						int width = getWidth();
						int height = getHeight();
						
						_viewRect.set(0,0, width, height);
						canvas.drawBitmap(_currBitmap.inBitmap, null, _viewRect, null);
					}
				}
				
				//Notify _drawingThread that it is safe to continue updating bitmap and it can continue looping through the frames.
				_hasUIDrawBitmap.set(true);
				_setImageBitmapLock.notify();
			}
		}
	}
	
	// *****************************************************************************************************
	// ** - Collection of convenience methods
	// *****************************************************************************************************

	/**
	 * Initialise remaining _loopCount and _loopEndIndex
	 */
	private void initLoop() {
		_remainingLoopCount = _overlay.loopCount;
		if (_overlay.autoPlayStopAtLast) {
			_loopEndIndex = _sequencePaths.length - 1; //We want to stop at the last image in the sequence
		} else {
			if (_currentDrawIndex < 0) {
				//We've just been initialised for the first time, so this simply plays loopCount times from start.
				_loopEndIndex = 0;
				// Increase the loop count because 1st pass of the animation to reach _loopEndIndex does not
				// decrement the loop count. After a complete loop, the loop count is decremented.
				if (_remainingLoopCount > 0) {
					_remainingLoopCount++;
				}
			} else {
				//When the stop index is not set to last index, we look at the currently drawn frame, and continue from there once loopCount goes to 0
				_loopEndIndex = _currentDrawIndex;	
			}
		}
	}
	
	private synchronized int getNumberOfAliveBitmaps(){
		return _numberOfAliveBitmaps;
	}
	
	private synchronized void incrementAliveBitmaps(){
		_numberOfAliveBitmaps++;
	}

	private synchronized void decrementAliveBitmaps(){
		_numberOfAliveBitmaps--;
	}
	
	private synchronized void resetNumberOfAliveBitmaps(){
		_numberOfAliveBitmaps = 0;
	}
	
	private OnGestureListener.SimpleOnGestureListener initializeGestureDetector(){
		return new OnGestureListener.SimpleOnGestureListener() {
			
			//Scroll and fling related variables
			// ~~~~~~~~~~~~~~
			private static final float MAX_PIXEL_VELOCITY = 2500; //Maximum fling velocity
						
			private int frameToDraw = 0;
			private int totalPixelsScrolled = 0;
			private int frameIndexWhenSwipeStarted = -1;
			
			@Override
			public boolean onDown(MotionEvent e) {
				// Avoid interactions with the sequence when it is not being displayed
				if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
					return false;
				}
				
				if (_overlay.swipeEnabled) {
					// Set the conversion factor between scrolling and displayed frames
					_framePerPixel = _sequencePaths.length * 1.25f / getWidth();

					totalPixelsScrolled = 0;
					frameIndexWhenSwipeStarted = _currentDrawIndex;
					_lifecycleDelegate.manuallyStart();
					startScrollingThread();
					
					// Stop the fling if currently on a fling
					_wasFlingingWhenTapHappened = _scroller.computeScrollOffset();
					_scroller.forceFinished(true);
				}
				
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				handleTap();
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return (_overlay.tapEnabled || _wasFlingingWhenTapHappened);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (_overlay.tapEnabled) {		
					resetToInitialState();
				}
				return _overlay.tapEnabled;
			}

			@Override
			public ScrollDescriptor canScroll(Vector2D velocity){
				// Scroll prevented
				if (!_overlay.swipeEnabled) {
					return null;
				}
				
				ScrollDescriptor descriptor = new ScrollDescriptor();
				descriptor.delta.x = 0;
				descriptor.delta.y = 0;
				// Claims the whole velocity as consumed and reports no content movement. The frame
				// change itself happens in doScroll.
				descriptor.consumed.x = velocity.x;
				descriptor.consumed.y = velocity.y;

				return descriptor;
			}

			@Override
			public Vector2D doScroll(Vector2D currentVelocity, Vector2D delta, ScrollDescriptor scrollDescriptor){
				// A swipe during playback stops both playback threads. It then measures the swipe
				// from the frame shown at that moment.
				if (_drawingThread != null && _drawingThread.isAlive()){
					stopDrawingThread();
					stopPrerenderingThread();
					frameIndexWhenSwipeStarted = _currentDrawIndex;
				}
				
				totalPixelsScrolled -= delta.x; //The pixel in the coordinate system of the view
				// Example: start frame 5, 0.0625 frames per pixel and 80 px scrolled give frame
				// 10, before wrapping or clamping.
				frameToDraw = frameIndexWhenSwipeStarted + (int)(_framePerPixel * totalPixelsScrolled); //Frame to draw as if infinite scrolling was activated

				// Bound the draw frame index to the list of images
				if(_overlay.circularViewEnabled){
					// Goes modulo wise through sequenceOverlay
					frameToDraw = (frameToDraw + _sequencePaths.length) % _sequencePaths.length;
				} else {					
					if(frameToDraw < 0){
						frameToDraw = 0;
					}else if(frameToDraw > _sequencePaths.length-1){
						frameToDraw = _sequencePaths.length-1;
					}
				}
				
				_scrollingThread.requestFrame(frameToDraw);
				return delta;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (_overlay.swipeEnabled) {
					// Velocity is clamped to plus or minus 2500 px/s, so a fast fling cannot spin
					// through many frames.
					int limitedVelocityX = (int)((velocityX>0)? Math.min(MAX_PIXEL_VELOCITY, velocityX): Math.max(-MAX_PIXEL_VELOCITY, velocityX)); //Set a velocity limit
					_scroller.setFriction(0.01f);
					
					DpsLog.i(DpsLogCategory.OVERLAYS,"[M][%s] ImageSequence onFling velocityX[%s], velocityY[%s], MAX_PIXEL_VELOCITY[%s] fling(%s) _framePerPixel[%s]",
							_overlay.id, velocityX, velocityY, MAX_PIXEL_VELOCITY, limitedVelocityX, _framePerPixel);
				
					// Stop the current fling
					_scroller.forceFinished(true);
					// The fling starts at x = 0, so getCurrX() in the scrolling thread is the
					// offset from the frame shown when the fling began.
					_scroller.fling(0, 0, limitedVelocityX, (int)velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 1, 1);
					_scrollingThread.requestFling();
					return true;
				} else {
					return false;
				}
			}
			
			@Override
			public boolean onUp(MotionEvent e) {
				return false;
			}
		};
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}
	
	
	// *****************************************************************************************************
	// ** - Image sequence resetting functions
	// *****************************************************************************************************
	
	public void resetToInitialState(){
		DpsLog.d(DpsLogCategory.OVERLAYS,"[M][%s] ImageSequence resetToInitialState [%s]", _overlay.id, _currentDrawIndex);
		unloadBitmapBuffers();
		BitmapFactory.Options currBitmap = _currBitmap;
		if (currBitmap != null) {
			synchronized (currBitmap) {
				if(isUsableBitmap(_currBitmap)){
					_currBitmap.inBitmap.recycle();
					_currBitmap.inBitmap = null;
				}
			}
		}
		_currentDrawIndex = -1;
		
		invalidate();
	}
	
	/*
	 ***	bitmap Related functions
	 */
	private BitmapFactory.Options decodeFile(BitmapFactory.Options options, String path){
		if (options == null) {
			options = new BitmapFactory.Options();
			// Fresh options use the overlay's sample size and are mutable, so the decoded bitmap
			// can later serve as a reuse target.
			options.inSampleSize = _inSampleSize;
			options.inMutable = true;
		} else if (options.inBitmap != null && options.inSampleSize != 1) {
			// Drawing assumes no sizing conversion (_viewRect behaviour in onDraw(Canvas)).
			// Should reuse the bitmap if the no in-sample should be done, otherwise
			// recreate it.
			options.inBitmap.recycle();
			options.inBitmap = null;
		}
		
		// Decode the image
		Bitmap b = null;
		try {
			b = BitmapFactory.decodeFile(path, options);
			
		} catch(OutOfMemoryError e) {
			DpsLog.d(DpsLogCategory.MEMORY, "[P][%s] ImageSequence decodeFile(%s) Out of memory encountered, reporting to memory manager", _overlay.id, path);
			_memoryManager.onOutOfMemory(_overlay, _lifecycleDelegate.getLifecycleState());
		}
				
		if(b != null) {
			options.inBitmap = b;
		} else {
			DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence decodeFile(%s) BitmapFactory.decodeFile returned null", _overlay.id, path);
			return null;
		}
		
		return options;
	}

	private boolean handleTap(){
		if (!_wasFlingingWhenTapHappened && _overlay.tapEnabled){
			if (_drawingThread != null && _drawingThread.isAlive()){
				stopDrawingThread();
				stopPrerenderingThread();
			} else {
				initLoop();
				_previousDrawTimeStamp = new Date().getTime();	
				_lifecycleDelegate.manuallyStart();
				startPrerenderingThread();
				startDrawingThread();
			}
			return true;
		}
		return false;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}
	
	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}
	
	private void unloadBitmapBuffers() {
		stopDrawingThread();
		stopPrerenderingThread();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// If drawing was requested before the view was attached
		if (_drawOnAttach.compareAndSet(true, false)) {
			startDrawingThread();
		}
	}
	
	void startPrerenderingThread() {
		if (_prerenderingThread == null) {
			_prerenderingThread = new ImageSequencePrerenderingThread();
			
			try {
				_prerenderingThread.start();
			} catch(IllegalThreadStateException e) {
				e.printStackTrace();
			}
		} else { 
			synchronized(_prerenderingThread){
				if(_prerenderingThread.isAlive()){
					// A thread that was asked to exit but is still running is waited for. It calls
					// notifyAll on itself once its cleanup is done, so the new thread never
					// overlaps the old one's buffer recycling. A live thread that is not exiting
					// is kept as is.
					if(_prerenderingThread.isDone.get()){
						try {
							_prerenderingThread.wait();
						} catch (InterruptedException e) {}
					}
					else{
						return;
					}
				}
			}
			_prerenderingThread = new ImageSequencePrerenderingThread();
			_prerenderingThread.start();
		}
	}
	
	void stopPrerenderingThread(){
		synchronized (_drawLock) {
			if (_prerenderingThread != null) {
				if (_prerenderingThread.isAlive()) {
					_prerenderingThread.requestExit();
				}
			}
		}
	}
	
	void startDrawingThread(){
		if (_drawingThread == null) {
			_drawingThread = new ImageSequenceDrawingThread();
			_drawingThread.start();
		} else {
			synchronized(_drawingThread) {
				if(_drawingThread.isAlive()){
					if(_drawingThread.isDone.get()){
						try {
							_drawingThread.wait();
						} catch (InterruptedException e) {}
					}
					else{
						return;
					}
				}
			}
			_drawingThread = new ImageSequenceDrawingThread();
			_drawingThread.start();
		} 
	}

	void stopDrawingThread() {
		synchronized (_drawLock) {
			if (_drawingThread != null) {
				if (_drawingThread.isAlive()) {
					_drawingThread.requestExit();
				}
			}
		}
		
		//notify the _drawingThread to continue --> This will unlock in the case where the UI swaps the bitmap		
		synchronized (_setImageBitmapLock) {
			_setImageBitmapLock.notifyAll();
		}
		
		//Force unlock _drawingThread when it is sleeping
		synchronized(_sleepLock){
			_sleepLock.notifyAll();
		}
		
		//Ensure that _drawingThread is not stuck in the wait()
		_hasUIDrawBitmap.set(true);
	}
	
	void startScrollingThread() {
		if (_scrollingThread == null) {
			_scrollingThread = new ImageSequenceScrollingThread();
			_scrollingThread.start();
		}
	}
	
	void stopScrollingThread() {
		if (_scrollingThread != null && _scrollingThread.isAlive()) {
			_scrollingThread.requestExit();
			// Cleared at once, so the next touch creates a new scrolling thread even while the old
			// one is still finishing.
			_scrollingThread = null;
		}
	}
	/*
	 * Estimates the maximum bitmap size from the largest screen dimension.
	 */
	private static int getMaxBitmapSize(){
		
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		int maxScreenSize = Math.max(metrics.widthPixels, metrics.heightPixels);
		int maxBitmapSize;
		
		// The longest screen side is rounded up to 1024, 2048 or 4096. For example, 1920 gives
		// 2048. Anything larger is logged and capped at 4096.
		if(maxScreenSize <= 1024){
			maxBitmapSize = 1024;
		}else if(maxScreenSize > 1024 && maxScreenSize <= 2048){
			maxBitmapSize	= 2048;
		}else if(maxScreenSize > 2048 && maxScreenSize <= 4096){
			maxBitmapSize = 4096;
		}else{
			DpsLog.e(DpsLogCategory.OVERLAYS, "ImageSequence getMaxBitmapSize NOT SUPPORTED(%d)", maxScreenSize);
			maxBitmapSize = 4096;
		}  
		
		DpsLog.v(DpsLogCategory.OVERLAYS, "ImageSequence getMaxBitmapSize = %d", maxBitmapSize);
		
		return maxBitmapSize;
	}
	
	private int getMinimumInSampleSize(Dimension inSize, int outSize){
		int inSampleSize = 1;
		
		if (inSize.width > outSize || inSize.height > outSize) {
			
			int inLargestDim = inSize.width > inSize.height ? inSize.width : inSize.height;
			// Example: a 5000 px largest side with outSize 2048 gives ceil(2.44) = 3. That rounds
			// up to the power of two 4, so the decode is 1250 px.
			int sampleSize = inLargestDim > outSize ? (int)Math.ceil((double)inLargestDim/outSize) : (int)Math.ceil((double)inLargestDim);

			// Use power of 2 for the sample size
			inSampleSize = (int)Math.ceil(Math.log(sampleSize)/Math.log(2));
			inSampleSize = (int)Math.pow(2, inSampleSize);
		}
		
		return inSampleSize;
	}
	
	private boolean isUsableBitmap(BitmapFactory.Options options) {
		return options != null && options.inBitmap != null && !options.inBitmap.isRecycled();
	}
	
	public int getCurrentDrawnFrame() {
		return _currentDrawIndex;
	}
	
	public int getNumberOfFrames() {
		return _sequencePaths.length;
	}

	@Override
	public View getView() {
		return this;
	}
	
	@Override
	public boolean setLayerType(int layerType) {
		return false;
	}

	
	// *****************************************************************************************************
	// ** - Threads
	// *****************************************************************************************************
	
	private Runnable invalidateViewRunnable = new Runnable() {
		@Override
		public void run() {
			//Minor optimisation to prevent unecessary invalidations on views
			BitmapFactory.Options currBitmap = _currBitmap;
			if (currBitmap != null) {
				synchronized(currBitmap){
					if (isUsableBitmap(_currBitmap)) {
						invalidate();
						
						// Stores the time between the last two invalidations. For example, a
						// previous stamp of 1000 and a current time of 1042 give 42 ms.
						_timeDiffFromLastFrame = _previousDrawTimeStamp;
						_previousDrawTimeStamp = new Date().getTime();
						_timeDiffFromLastFrame = _previousDrawTimeStamp - _timeDiffFromLastFrame;
					}
				}
			}
		}
	};
	
	
	/**
	 * Drawing thread class
	 */
	class ImageSequenceDrawingThread extends Thread{
		
		private final AtomicBoolean isDone = new AtomicBoolean(false);
		private final long firstLoopTimeStamp = new Date().getTime();
		
		ImageSequenceDrawingThread(){
			// Playback starts from now, so the first frame is drawn immediately instead of trying
			// to catch up on elapsed frames.
			_previousDrawTimeStamp = firstLoopTimeStamp; //Minor optimisation to prevent a "catching up" exercise. Will get a bit of stuttering in the beginning instead...
			_hasUIDrawBitmap.set(true);
		}
		
		@Override
		public void run() {
			
			DpsLog.d(DpsLogCategory.OVERLAYS, "[D][%s] ImageSequence drawingThread started", _overlay.id);			
			
			while (!isDone.get()) {
				// A loop count of zero ends the thread before anything is drawn. A negative count
				// is only decremented away from zero, so it plays until stopped.
				if (_remainingLoopCount == 0) {
					isDone.set(true);
					break;
				}

				// If there is no bitmap to draw
				while (!isDone.get() && getNumberOfAliveBitmaps()==0) {
					try {
						synchronized (_drawLock) {
							// Force synchronisation with prerendering thread
							if (!isDone.get() && getNumberOfAliveBitmaps()==0) {
								_drawLock.notifyAll();
								_drawLock.wait();
							}
						}
					} catch (InterruptedException e) {
						break;
					}
				}

				if (isDone.get()) {
					break;
				}
				
				//Hit the REQUIRED frame-rate of drawing given the FRAMES PER SECONDS REQUESTED.
				// _previousDrawTimeStamp is just initialised with the time when the thread started execution and is constantly being updated every time we draw a new image i.e. the first image will be drawn very quickly
				long waitTime = _previousDrawTimeStamp + _timeBetweenEachDraw - new Date().getTime();
				
				//sleep (waitTime) between frames
				if (waitTime > 0) { 
					synchronized(_sleepLock){
						try {
							_sleepLock.wait(waitTime);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				
				if(isDone.get()){
					break;
				}
				
				//Wait until the UIDrawBitmap is available to be swapped with _currBitmap
				synchronized (_setImageBitmapLock) {
					if (!_hasUIDrawBitmap.get()) {
						try {
							_setImageBitmapLock.wait(3000); //time out as there is a very rare chance that the UI has deadlocked this process
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				
				if(isDone.get()){
					break;
				}
				
				//Swap Bitmaps
				synchronized (_bitmapBuffer) {
					// Avoid locking during exit process (prevents deadlock)
					if(isDone.get()){
						break;
					}
					
					// Increment the bitmap buffer for the drawing
					_currentBufferIndex = ++_currentBufferIndex % _bufferSize;
					
					if (_currBitmap != null) {
						synchronized(_currBitmap){	
							if(!isDone.get()){
								//Swap
								BitmapFactory.Options temp = _currBitmap;
								_currBitmap = _bitmapBuffer[_currentBufferIndex];
								_bitmapBuffer[_currentBufferIndex] = temp;
							}
							else{
								break;
							}
						}
					} else {
						// First time drawing
						_currBitmap = new BitmapFactory.Options();
						synchronized(_currBitmap){
							_currBitmap.inSampleSize = _inSampleSize;
							_currBitmap.inMutable = true;
							_currBitmap.inBitmap = _bitmapBuffer[_currentBufferIndex].inBitmap.copy(Bitmap.Config.ARGB_8888, true);
						}
					}
					
						updateIndicesAndLoopCount();
						
						//Wait for the UI to draw the new bitmap before swapping again
						_hasUIDrawBitmap.set(false);
				
				}
				
				//Notify prerenderingThread to continue
				synchronized (_drawLock) {
					_drawLock.notifyAll();
				}

				//Refresh the UI Bitmap
				_threadUtils.runOnUiThread(invalidateViewRunnable);
			}
			
			DpsLog.d(DpsLogCategory.OVERLAYS, "[D][%s] ImageSequence drawingThread thread ending.", _overlay.id);

			// Release threads waiting on this thread
			synchronized(_drawingThread){
				_drawingThread.notifyAll();
				_drawingThread = null;
			}
			
			// The prerendered frames are only consumed by this thread, so rendering stops with it.
			stopPrerenderingThread();
		}
		
		private void updateIndicesAndLoopCount(){

			//Increment the index to the next frame
			_currentDrawIndex = ++_currentDrawIndex % _sequencePaths.length;
			
			if (_currentDrawIndex == _loopEndIndex) {
				_remainingLoopCount--;
			}
			
			//One less bitmap after the draw
			decrementAliveBitmaps();
		}
		
		/**
		 * Must be called while holding _drawLock, because notifyAll() needs that monitor.
		 * stopPrerenderingThread and stopDrawingThread take it first; any other caller gets
		 * IllegalMonitorStateException.
		 */
		public void requestExit(){
			isDone.set(true);
			_drawLock.notifyAll();
		}
	}
	
	
	/**
	 * Prerendering thread class.
	 *
	 */
	class ImageSequencePrerenderingThread extends Thread{
		
		private final AtomicBoolean isDone = new AtomicBoolean(false);
		
		ImageSequencePrerenderingThread(){
			
			if(_bitmapBuffer == null){
				_bitmapBuffer = new BitmapFactory.Options[_bufferSize];
			}
			
			// Rendering resumes after the displayed frame, because run() pre-increments the index.
			// From -1 it starts at frame 0.
			_currentRenderIndex = _currentDrawIndex;
			
		}
		
		@Override
		public void run() {
			DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence _prerenderingThread started", _overlay.id);
		
			while (!isDone.get()) {

				// Decodes only while fewer than _bufferSize-1 frames (at least one) are waiting. With the default
				// size of 2, that means one frame ahead. The other slot takes the bitmap the
				// drawing thread swapped out, and that bitmap is reused as the next decode target.
				if (getNumberOfAliveBitmaps() < Math.max(_bufferSize-1, 1)) {

					synchronized (_bitmapBuffer) {
						if (isDone.get()) {
							break;
						}
						
						_currentRenderIndex = ++_currentRenderIndex % _sequencePaths.length;
						
						// Decode the next frame into the buffer
						_bitmapBuffer[_availableBufferIndex] = decodeFile(_bitmapBuffer[_availableBufferIndex], _sequencePaths[_currentRenderIndex]);
						
						if (isDone.get()) {
							break;
						}
																				
						if (_bitmapBuffer[_availableBufferIndex] == null) {
							DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence decodeFile(%s) failed", _overlay.id, _sequencePaths[_currentRenderIndex]);
							// Step back so the same frame is decoded again
							_currentRenderIndex = (_currentRenderIndex-1 + _sequencePaths.length) % _sequencePaths.length;
						} else {
							
							//Got a new bitmap, so one more alive
							incrementAliveBitmaps();
							
							//Increment the index to the next buffer frame
							_availableBufferIndex = ++_availableBufferIndex % _bufferSize;
							
						}
					}
					
					//Notify _drawingThread that a bitmap is available
					synchronized (_drawLock) {
						_drawLock.notifyAll();
					}

				} else {
					try {
						synchronized (_drawLock) {
							if(!isDone.get()){
								if (getNumberOfAliveBitmaps() >= Math.max(_bufferSize-1, 1)) {
									_drawLock.notifyAll();
									_drawLock.wait(); //Only for the time a recycle is made
								}
							} else{
								break;
							}
						}
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			
			// Recycles every buffered bitmap and resets the buffer indices under the buffer lock.
			// A later prerendering thread then starts from an empty buffer.
			if(_bitmapBuffer != null){
				//Recycle remaining bitmap first
				synchronized (_bitmapBuffer) {
					for (int i=0; i<_bufferSize; i++) {
						
						if (_bitmapBuffer[i] != null) {
							
							if(isUsableBitmap(_bitmapBuffer[i])) {
								_bitmapBuffer[i].inBitmap.recycle();
							}
							_bitmapBuffer[i] = null;
						}
						
						
					}
					resetNumberOfAliveBitmaps();
					_currentBufferIndex = -1;
					_availableBufferIndex = 0;
				}
			}
			
			//Releases threads waiting on this thread
			synchronized (this) {
				notifyAll();
			}
			
			// Cleared under _drawLock, the lock stopPrerenderingThread checks the field under.
			synchronized (_drawLock) {
				if (_prerenderingThread == this) {
					_prerenderingThread = null;
				}
			}

			DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence prerendering thread ending. [A:%s] [C:%s]", _overlay.id, _availableBufferIndex, _currentBufferIndex);
		}
		
		/**
		 * Same rule as the drawing thread: the caller must hold _drawLock for notifyAll() to be
		 * legal.
		 */
		public void requestExit(){
			isDone.set(true);
			_drawLock.notifyAll();
		}
	}
	
	
	class ImageSequenceScrollingThread extends Thread {
		private final AtomicBoolean _isDone = new AtomicBoolean(false);
		private final AtomicBoolean _isPendingDecode = new AtomicBoolean(false);
		private final AtomicBoolean _isFling = new AtomicBoolean(false);
		private int _newFrameRequested = -1;
		private BitmapFactory.Options _decodingBitmap = new BitmapFactory.Options();

		ImageSequenceScrollingThread() {
			_decodingBitmap.inSampleSize = _inSampleSize;
			_decodingBitmap.inMutable = true;
		}

		@Override
		public void run() {
			DpsLog.d(DpsLogCategory.OVERLAYS, "[S][%s] ImageSequence scrollingThread started", _overlay.id);				
			
			while (!_isDone.get()) {
				// Wait to perform an operation
				while(!_isPendingDecode.compareAndSet(true, false)) {
					synchronized(_isPendingDecode) {
						try {
							_isPendingDecode.wait();
						} catch (InterruptedException e) {}
					}
					if (_isDone.get()) {
						break;
					}
				}
								
				try{
					if (_isFling.get()) {
						fling();						
					} else {
						decodeAndDraw(_newFrameRequested);
					}					
				}catch(InterruptedException ie){
					break;
				}
			}
			
			// Release resources
			if (_decodingBitmap != null) {
				if (isUsableBitmap(_decodingBitmap)) {
					_decodingBitmap.inBitmap.recycle();
					_decodingBitmap.inBitmap = null;
				}
			}
			
			DpsLog.d(DpsLogCategory.OVERLAYS, "[S][%s] ImageSequence scrollingThread ended", _overlay.id);
		}
		
		public void requestExit(){
			_isDone.set(true);
			synchronized(_isPendingDecode){
				_isPendingDecode.notifyAll();
			}
		}
		
		public void requestFrame(int frame){
			// A repeated request for the same frame does not wake the thread.
			if(frame != _newFrameRequested){
				_newFrameRequested = frame;
				synchronized(_isPendingDecode) {
					_isPendingDecode.set(true);
					_isPendingDecode.notifyAll();
				}
			}
		}
		
		public void requestFling() {
			synchronized(_isPendingDecode) {
				_isFling.set(true);
				_isPendingDecode.set(true);
				_isPendingDecode.notifyAll();
			}
		}
		
		private void fling() throws InterruptedException {
			// Backup the frame index position before starting the fling
			int frameIndexBeforeFling = _currentDrawIndex;
			
			// Fling start
			while (_scroller.computeScrollOffset()) {
				int frame = frameIndexBeforeFling + (int)(_framePerPixel * _scroller.getCurrX());				
				if (_overlay.circularViewEnabled) {
					// Goes modulo wise through sequenceOverlay
					frame %= _sequencePaths.length;
					if (frame < 0) {
						frame += _sequencePaths.length;
					}
				} else {		
					if (frame < 0) {
						frame = 0;
					} else if (frame > _sequencePaths.length - 1) {
						frame = _sequencePaths.length - 1;
					}
				}
								
				decodeAndDraw(frame);
			}
			
			_isFling.set(false);
		}
		
		private void decodeAndDraw(int frame) throws InterruptedException {			
			// Skips the frame already shown, and the -1 used before any frame is drawn.
			if (frame != _currentDrawIndex && frame >= 0) {
				// Decode the requested frame
				_decodingBitmap = decodeFile(_decodingBitmap, _sequencePaths[frame]);
				if(isUsableBitmap(_decodingBitmap)){
					if (_currBitmap == null) {
						_currBitmap = new BitmapFactory.Options();
						synchronized(_currBitmap) {
							// Stop if the thread has been asked to exit
							if(_isDone.get()) {
								// Thrown so run() leaves its loop and recycles _decodingBitmap.
								throw new InterruptedException();
							}								
							_currBitmap.inSampleSize = _inSampleSize;
							_currBitmap.inMutable = true;
							_currBitmap.inBitmap = _decodingBitmap.inBitmap.copy(Bitmap.Config.ARGB_8888, true);
						}
					}
					else {
						synchronized (_currBitmap) {
							// Stop if the thread has been asked to exit
							if(_isDone.get()) {
								throw new InterruptedException();
							}
								
							// Swap the destination bitmaps the next loop uses the new source
							BitmapFactory.Options temp = _currBitmap;
							_currBitmap = _decodingBitmap;
							_decodingBitmap = temp;
						}
					}
					_threadUtils.runOnUiThread(invalidateViewRunnable);
					_currentDrawIndex = frame;
				}
			}			
		}
	}
	
}
