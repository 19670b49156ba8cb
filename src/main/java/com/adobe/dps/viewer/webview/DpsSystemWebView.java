package com.adobe.dps.viewer.webview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.gesture.DpsGestureDetector;
import com.adobe.dps.viewer.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.VisibilityOverrider;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.web.WebViewUtils;
import com.adobe.dps.viewer.webview.DpsAbstractWebView.Direction;
import com.adobe.dps.viewer.webview.DpsAbstractWebView.ScrollListener;
import com.adobe.dps.viewer.webview.IDpsWebViewSetting.WebViewType;

import java.util.ArrayList;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebView;

public class DpsSystemWebView extends SystemWebView implements
		VisibilityOverrider, HasOnGestureListener, HasOnDoubleTapListener {
	// //////////////
	// MEMBER VARS //
	// //////////////
	@Inject
	protected SignalFactory _signalFactory;

	@Inject
	protected DpsGestureDetector _centralGestureDetector;

	@Inject
	protected BackgroundExecutor _backgroundExecutor;

	@Inject
	protected NetworkUtils _networkUtils;

	@Inject
	protected ThreadUtils _threadUtils;

	@Inject
	protected WebViewUtils _webViewUtils;

	@Inject
	protected ChromeCustomization _chromeCustomization;

	protected IContentLifecycle _lifecycleDelegate;

	protected CollectionContext _collectionContext;

	protected DynamicContentContext _contentContext;

	private DpsWebViewContext _dpsWebViewContext;

	private DpsSystemWebViewEngine _engine;

	/**
	 * The web view id taken from the web view context.
	 */
	private String _id;

	/**
	 * True if running on a migrated object; false if running on a legacy Jupiter content.
	 */
	protected boolean _isMigrated;

	private IHtmlContract _contract = null;

	protected DpsSystemWebViewClient _webViewClient = null;

	/**
	 * The Uri of the currently loaded content.
	 */
	protected Uri _uri = null;

	/**
	 * Whether the load operation has been completed.
	 */
	protected boolean _loadCompleted = false;

	/**
	 * Returns the last known gesture target for a given drag.
	 */
	private GestureTarget _gestureTarget = GestureTarget.UNKNOWN;

	/**
	 * The last "DOWN" MotionEvent.
	 */
	private MotionEvent _latestDownEvent = null;

	/**
	 * The last event resultant to an "UP" MotionEvent.
	 */
	private MotionEvent _latestUpEvent = null;

	/**
	 * Whether the one-time view configuration has been applied.
	 */
	private boolean _hasInitializedViews = false;

	/**
	 * Tracks positions and directions of the current gesture.
	 */
	private final GestureMotionState _gestureMotionState = new GestureMotionState();

	/**
	 * Non-allocating array during touch events for getting the (<webview>) location in screen coordinates.
	 */
	private final int[] _viewLocation = new int[2];

	/**
	 * Holds the current script driven navigation cancellation value.
	 */
	protected boolean _webViewNavigationCancelled = false;

	/**
	 * Whether the latest DOWN event has already been sent to central.
	 */
	private boolean _hasSentDownToCentral = false;

	protected boolean _scaleContentToFit;

	protected boolean _useTransparentBackground;

	protected boolean _userInteractionEnabled;

	private ArrayList<ScrollListener> _scrollListeners = new ArrayList<DpsAbstractWebView.ScrollListener>();

	private class GestureMotionState {
		public int offsetXPos = 0;
		public int prevXPos = 0;
		public float offsetYPos;
		public float prevYPos = 0.0f;
		public Direction xDirection = Direction.NONE;
		public Direction yDirection = Direction.NONE;

		public void reset(MotionEvent event) {
			DpsSystemWebView.this.getLocationOnScreen(_viewLocation);
			_gestureMotionState.offsetXPos = _viewLocation[0];
			_gestureMotionState.prevXPos = _viewLocation[0];

			_gestureMotionState.offsetYPos = event.getRawY();
			_gestureMotionState.prevYPos = event.getRawY();

			xDirection = Direction.NONE;
			yDirection = Direction.NONE;
		}
	}

	// //////////////
	// CONSTRUCTORS
	// //////////////

	public DpsSystemWebView(Context context) {
		super(context, null);
		DpsLog.d(DpsLogCategory.PERFORMANCE, "DpsSystemWebView Init");
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	void setContext(DpsWebViewContext dpsWebViewContext) {
		_dpsWebViewContext = dpsWebViewContext;
		_collectionContext = _dpsWebViewContext.getCollectionContext();
		_contentContext = _dpsWebViewContext.getContentContext();

		_id = _dpsWebViewContext.getWebViewId();
		_isMigrated = _dpsWebViewContext.isMigrated();
		_lifecycleDelegate = _dpsWebViewContext.getLifecycleDelegate();
		_scaleContentToFit = _dpsWebViewContext.scaleContentToFit();
		_useTransparentBackground = _dpsWebViewContext.useTransparentBackground();
		_userInteractionEnabled = _dpsWebViewContext.userInteractionEnabled();
	}

	public void initEngine(DpsSystemWebViewEngine engine) {
		_engine = engine;
		_webViewClient = new DpsSystemWebViewClient(
			engine,
			_collectionContext,
			_contentContext,
			_isMigrated
		);

		initViews(_id);

		// Pick the HTML contract matching the content type
		if (_isMigrated) {
			_contract = new MigratedHtmlContract(this);
		} else {
			_contract = new JupiterHtmlContract(this, _collectionContext);
		}
	}

	public DpsWebViewContext getDpsWebViewContext() {
		return _dpsWebViewContext;
	}

	public WebViewType getWebViewType() {
		return _dpsWebViewContext.getWebViewType();
	}

	@Override
	public boolean actingVisible() {
		return _dpsWebViewContext.actingVisible();
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _dpsWebViewContext.getOnGestureListener();
	}

	@Override
	public OnDoubleTapListener getOnDoubleTapListener() {
		return _dpsWebViewContext.getOnDoubleTapListener();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.webkit.WebView#onCreateInputConnection(android.view.inputmethod. EditorInfo)
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		if (_lifecycleDelegate != null
				&& IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				if (imm.isAcceptingText()) {
					DpsLog.w(DpsLogCategory.WEBVIEW,
						"Now toggling hardware acceleration in webview with URI: %s.", _uri);
					// toggle hardware acceleration for text entry scenarios (input, textarea)
					setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					setLayerType(View.LAYER_TYPE_HARDWARE, null);
				}
			}
		}

		return super.onCreateInputConnection(outAttrs);
	}

	@Override
	public void scrollBy(int x, int y) {
		if (!_centralGestureDetector.isScaling()) {
			super.scrollBy(x, y);
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		if (!_centralGestureDetector.isScaling()) {
			super.scrollTo(x, y);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		if (_dpsWebViewContext.rejectOnTouchEvent(event)) {
			return false;
		}

		if (!_userInteractionEnabled || !_loadCompleted) {
			DpsLog.d(
				DpsLogCategory.WEBVIEW,
				"Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s",
				_userInteractionEnabled,
				_loadCompleted
			);
			return false;
		}

		final int action = event.getActionMasked();
		final boolean dpsHandlingPointer = _centralGestureDetector.isDpsHandlingPointer();

		// Ignore down events if we believe DPS is already handling multitouch action.
		if (dpsHandlingPointer && action == 0) {
			return false;
		}

		/* Determine the view location on screen. */
		final int[] location = new int[2];
		getLocationOnScreen(location);

		// Attempt to force webview gesture target for agile scenarios.
		if (action == MotionEvent.ACTION_POINTER_DOWN && location[0] == 0) {
			this.setGestureTarget(GestureTarget.WEBVIEW);
		}

		if (action == MotionEvent.ACTION_DOWN) {
			_centralGestureDetector.setDpsHandlingPointer(true);
			resetGestureState(event, location);
		} else if (action == MotionEvent.ACTION_UP) {
			_centralGestureDetector.setDpsHandlingPointer(false);
			this.setLatestUpEvent(MotionEvent.obtain(event));

			if ((_gestureTarget == GestureTarget.WEBVIEW)
				&& (_gestureMotionState.yDirection != Direction.NONE)) {
				for (ScrollListener sl : _scrollListeners) {
					sl.onScrollEnd(_gestureMotionState.yDirection);
				}
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			_centralGestureDetector.setDpsHandlingPointer(false);
		}

		_latestX = event.getRawX();
		_latestY = event.getRawY();

		DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action,
			event.getRawX(), event.getRawY(), _gestureTarget);

		// If JupiterWebView has the gesturetarget and _webViewNavigationCancelled has NOT been evaluated
		if (_contract.isViewerNavigationEnabled() && !_webViewNavigationCancelled) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "Found navigation enabled && web view nav has not been relinquished.");
			routeEvent(event);
			result = true;
		} else if (!_webViewNavigationCancelled) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav NOT canceled, so sending to web view");
			result = super.onTouchEvent(event);
		} else { // JupiterWebView has the gesturetarget but called _webViewNavigationCancelled
			DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav canceled, so sending to central");
			if (!_hasSentDownToCentral) {
				_hasSentDownToCentral = true;
				sendToCentral(_latestDownEvent);
			}
			sendToCentral(event);
			result = true;
		}

		return result;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		_dpsWebViewContext.onScrollChanged(l, t, oldl, oldt);
	}

	public MotionEvent retrieveLatestDownEventForConsumption() {
		final MotionEvent result = this.getLatestDownEvent();
		this.setLatestDownEvent(null);
		return result;
	}

	public MotionEvent retrieveLatestUpEventForConsumption() {
		if (Build.VERSION.SDK_INT < 21) {
			// On older devices, hold back UP events while a support action mode is active.
			final Activity activity = _collectionContext.getActivity();
			if (activity instanceof CollectionActivity) {
				final CollectionActivity ca = (CollectionActivity) activity;
				if (ca.isSupportActionModeActive()) {
					return null;
				}
			}
		}

		final MotionEvent result = this.getLatestUpEvent();
		this.setLatestUpEvent(null);
		return result;
	}

	// ///////////////////////////
	// ACCESSOR & MUTATOR METHODS
	// ///////////////////////////

	private float _latestX;

	public float getLatestX() {
		return _latestX;
	}

	private float _latestY;

	public float getLatestY() {
		return _latestY;
	}

	public void consumeTouchEvent(MotionEvent eventToConsume) {
		if (eventToConsume != null) {
			super.onTouchEvent(eventToConsume);
		} else {
			DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
		}
	}

	/**
	 * Returns a value indicating whether or not the X scroller is "moved over."
	 *
	 * @return
	 */
	public boolean isOffsetX() {
		return (getScrollX() > 0) ? true : false;
	}

	/**
	 * Returns a value indicating whether or not the Y scroller is "moved down."
	 *
	 * @return
	 */
	public boolean isOffsetY() {
		return (getScrollY() > 0) ? true : false;
	}

	/**
	 * Retrieves a reference to the currently set webview client.
	 *
	 * @return
	 */
	@Override
	public DpsSystemWebViewClient getWebViewClient() {
		return _webViewClient;
	}

	/**
	 * Retrieves the last set gesture target.
	 *
	 * @return
	 */
	public GestureTarget getGestureTarget() {
		return _gestureTarget;
	}

	/**
	 * Sets the gesture target value, notifying the state machine that the state has changed.
	 *
	 * @param gestureTarget the target of the gesture
	 */
	public void setGestureTarget(final GestureTarget gestureTarget) {
		if (_gestureTarget != gestureTarget) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "setGestureTarget = %s",
				gestureTarget.toString());
			_gestureTarget = gestureTarget;
		}
	}

	/**
	 * Applies zoom, viewport and background settings before content is loaded.
	 */
	public void preLoadContent() {
		final boolean zoomEnabled = _dpsWebViewContext.getData() != null
			|| _chromeCustomization.shouldEnablePinchZoom(ChromeCustomization.PinchZoomArticleType.HTML);
		getSettings().setSupportZoom(zoomEnabled);
		getSettings().setBuiltInZoomControls(zoomEnabled);
		getSettings().setDisplayZoomControls(false);

		if (_scaleContentToFit) {
			getSettings().setLoadWithOverviewMode(true);
			getSettings().setUseWideViewPort(true);
		}

		if (_useTransparentBackground) {
			setBackgroundColor(0x00000000);
		}
	}

	/**
	 * Loads the specified URL, using a software layer during the call when the background is transparent.
	 *
	 * @param url the url to load
	 * @return always true
	 */
	public boolean loadContent(final String url) {
		boolean result = false;
		_uri = Uri.parse(url);
		final int currentLayerType = this.getLayerType();
		DpsLog.d(
			DpsLogCategory.PERFORMANCE,
			"WebView loadContent: %s",
			_contentContext == null ? _uri : DpsLog.getName(_contentContext.getDynamicContent())
		);
		if (_useTransparentBackground) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);
		super.loadUrl(url);
		setLayerType(currentLayerType, null);

		result = true;

		return result;
	}

	/**
	 * Unloads the content by loading a blank page.
	 */
	public void unloadContent() {
		this.loadUrl("about:blank");
	}

	/**
	 * Marks the load as completed and notifies the web view context.
	 */
	public void onPageFinished() {
		DpsLog.d(
			DpsLogCategory.PERFORMANCE,
			"WebView Load Complete: %s",
			_contentContext == null ? _uri : DpsLog.getName(_contentContext.getDynamicContent())
		);
		_loadCompleted = true;
		_dpsWebViewContext.onPageFinished();
	}

	public void addScrollListener(ScrollListener listener) {
		if (listener != null) {
			_scrollListeners.add(listener);
		}
	}

	public void removeScrollListener(ScrollListener listener) {
		if (listener != null) {
			_scrollListeners.remove(listener);
		}
	}

	// /////////
	// METHODS
	// /////////

	/**
	 * Initializes views; the viewer config is applied only once.
	 */
	void initViews(String webViewId) {
		if (!_hasInitializedViews) {
			_hasInitializedViews = true;
			_webViewUtils.applyViewerConfig(this);
			getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");

		DpsWebViewJavascriptInterface jsInterface = new DpsWebViewJavascriptInterface(
			_collectionContext, _contentContext, new JavascriptEventToViewerGesture(this), webViewId
		);
		addJavascriptInterface(jsInterface, "_adobedps_native_overlay");
		setWebViewClient(_webViewClient);
		setWebChromeClient(new DpsSystemWebChromeClient(_engine));
	}

	public boolean isViewerNavigationEnabled() {
		return _contract.isViewerNavigationEnabled();
	}

	/**
	 * Used for script driven navigation cancellation.
	 */
	public void cancelCurrentGestureForWebView() {
		_webViewNavigationCancelled = true;
		// send cancel to stop any actions executing now
		MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
		cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancelEvent);
	}

	// /////////////////////
	// HELPER FUNCTIONS
	// /////////////////////

	public MotionEvent getLatestDownEvent() {
		return this._latestDownEvent;
	}

	public void setLatestDownEvent(MotionEvent value) {
		this._latestDownEvent = value;
	}

	public MotionEvent getLatestUpEvent() {
		return _latestUpEvent;
	}

	public void setLatestUpEvent(MotionEvent _latestUpEvent) {
		this._latestUpEvent = _latestUpEvent;
	}

	private void routeEvent(MotionEvent event) {
		DpsLog.d(DpsLogCategory.WEBVIEW, "routeEvent");

		if (_gestureTarget == GestureTarget.CENTRAL) {
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				this.getLocationOnScreen(_viewLocation);
				if (_viewLocation[0] < _gestureMotionState.prevXPos) {
					_gestureMotionState.xDirection = Direction.LEFT;
					DpsLog.d(DpsLogCategory.WEBVIEW, "xDirection = LEFT");
				} else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
					_gestureMotionState.xDirection = Direction.RIGHT;
					DpsLog.d(DpsLogCategory.WEBVIEW, "xDirection = RIGHT");
				}

				if (
					((_gestureMotionState.xDirection == Direction.LEFT)
						&& (_gestureMotionState.prevXPos > _gestureMotionState.offsetXPos)
						&& (_viewLocation[0] <= _gestureMotionState.offsetXPos)
						&& willWebViewScroll(_gestureMotionState))
						||
						((_gestureMotionState.xDirection == Direction.RIGHT)
							&& (_gestureMotionState.prevXPos < _gestureMotionState.offsetXPos)
							&& (_viewLocation[0] >= _gestureMotionState.offsetXPos)
							&& willWebViewScroll(_gestureMotionState))
					) {
					setGestureTarget(GestureTarget.WEBVIEW);
				}
				_gestureMotionState.prevXPos = _viewLocation[0];
			}

			if (_gestureTarget == GestureTarget.CENTRAL) {
				// Pass event to central and, for UP and CANCEL, also to the super class.
				sendToCentral(event);
				if ((event.getActionMasked() == MotionEvent.ACTION_UP)
					|| (event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
					super.onTouchEvent(event);
				}
			} else {
				super.onTouchEvent(event);
			}
		} else {
			if (event.getRawY() < _gestureMotionState.prevYPos) {
				_gestureMotionState.yDirection = Direction.UP;
				DpsLog.d(DpsLogCategory.WEBVIEW, "yDirection = UP");
			} else if (event.getRawY() > _gestureMotionState.prevYPos) {
				_gestureMotionState.yDirection = Direction.DOWN;
				DpsLog.d(DpsLogCategory.WEBVIEW, "yDirection = DOWN");
			}
			_gestureMotionState.prevYPos = event.getRawY();

			super.onTouchEvent(event);
		}
	}

	/**
	 * Sends the given motion event to the central gesture detector.
	 */
	private void sendToCentral(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		event.setLocation(event.getRawX(), event.getRawY());
		_centralGestureDetector.onTouchEvent(event);
		event.setLocation(x, y);
	}

	/**
	 * Triggers an internal reset of gesture state fields for accurate calculations.
	 *
	 * @param event
	 * @param location
	 */
	private void resetGestureState(MotionEvent event, int[] location) {
		final MotionEvent lastUpEvent = this.getLatestUpEvent();
		this.setLatestUpEvent(null);//event retrieved and null'd for consumption

		if (lastUpEvent != null) {
			lastUpEvent.recycle();
		}

		resetDownEvent(event);
		this.setGestureTarget(GestureTarget.UNKNOWN);
		_webViewNavigationCancelled = false;
		_hasSentDownToCentral = false;
		_gestureMotionState.reset(event);
	}

	/**
	 * Returns a value indicating whether the WebView, flagged to scroll in the "currentDirection", is able to actually
	 * scroll. This is calculated by determining whether the "current scroll" positions are against the boundaries of
	 * the content.
	 *
	 * @param state
	 * @return
	 */
	private boolean willWebViewScroll(GestureMotionState state) {
		boolean result = false;
		int scrollRange = this.computeHorizontalScrollRange();
		int pageLen = this.getWidth();
		int scrollOffset = this.getScrollX();

		if (state.xDirection == Direction.LEFT) {
			result = ((scrollOffset + pageLen) == scrollRange) ? false : true;
		} else if (state.xDirection == Direction.RIGHT) {
			result = (scrollOffset == 0) ? false : true;
		}

		return result;
	}

	private void resetDownEvent(MotionEvent newEvent) {
		final MotionEvent oldLatest = this.getLatestDownEvent();
		this.setLatestDownEvent(MotionEvent.obtain(newEvent));

		if (oldLatest != null) {
			oldLatest.recycle();
		}
	}

	// ////////
	// @Override
	// /////////
	@Override
	public boolean canGoBack() {
		return false;
	}
}
