/*
 * Base for a piece of collection content shown in a Cordova-based web view; it tracks the load,
 * appear and saved-state flags for that view. The constructor fills the injected dependencies.
 * postConstructInitialize creates the view through the factory and requires _lifecycleDelegate to
 * be set beforehand. loadContent loads the URI once until unloadContent or forceNextReload resets
 * the flags, and subscribes to the fragment's start and stop signals so the view is resumed and
 * paused with it. Fragment destruction releases the view. A saved state is applied either at load
 * time or, after restoreState, once the page has finished.
 */
package com.adobe.dps.viewer.webview;

import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.VisibilityOverrider;
import com.adobe.dps.viewer.content.IContent;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.content.delegates.IHtmlLifecycle;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.UriUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.apache.cordova.CordovaWebView;

public abstract class DpsAbstractWebView implements VisibilityOverrider,
		HasOnGestureListener, HasOnDoubleTapListener, IContent,
		IDpsWebViewSetting, IDpsWebViewCallback {
	public static enum Direction {
		NONE, LEFT, RIGHT, UP, DOWN
	}

	public interface ScrollListener {
		void onScrollEnd(Direction direction);
	}

	/**
	 * Filled by the application graph's inject call at the top of the constructor, so they can be
	 * used in the rest of the constructor and in every later method.
	 */
	@Inject protected SignalFactory _signalFactory;
	@Inject protected BackgroundExecutor _backgroundExecutor;
	@Inject protected NetworkUtils _networkUtils;
	@Inject protected ThreadUtils _threadUtils;
	@Inject protected DpsCordovaWebViewFactory _dpsCordovaWebViewFactory;

	protected final WebViewType _webViewType;
	protected final CollectionContext _collectionContext;
	protected final DynamicContentContext _contentContext;
	protected DpsWebViewGestureListener _localGestureListener = null;
	protected final String _id;
	protected final boolean _isMigrated;
	protected IContentLifecycle _lifecycleDelegate = null;
	protected boolean _scaleContentToFit = true;
	protected boolean _useTransparentBackground = false;
	protected boolean _userInteractionEnabled = true;
	protected Uri _uri = null;
	/**
	 * Fragment to append to _uri on the next load. loadContent takes it and clears it in one
	 * atomic step, so each anchor is used for only one load.
	 */
	protected AtomicReference<String> _namedAnchor = new AtomicReference<>(null);
	/**
	 * WebView state bundle waiting to be applied. It is cleared once restored, and also on unload
	 * or forced reload.
	 */
	private Bundle _savedState = null;
	/**
	 * True once a URL load has been accepted or a saved state has been restored instead. It stops
	 * loadContent from loading again until a reset.
	 */
	protected boolean _hasLoadRequested = false;
	/**
	 * Set by onPageFinished. It is volatile so that reads made on other threads see the update.
	 */
	protected volatile boolean _hasLoadCompleted = false;
	/**
	 * True while the content is treated as not shown. dispatchOnAppear flips it to false and
	 * dispatchOnDisappear flips it back, so the two events alternate and repeated calls are
	 * ignored.
	 */
	protected AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);
	protected DpsCordovaWebView _dpsCordovaWebView = null;

	/**
	 * Resumes the view when the fragment starts, unless the activity is going through a
	 * configuration change. The field is copied to a local so the null check and the call use the
	 * same reference even if releaseWebView clears the field in between.
	 */
	private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void val) {
			if(!_collectionContext.getActivity().isChangingConfigurations()) {
				DpsCordovaWebView view = _dpsCordovaWebView;
				if(view != null) {
                    view.onResume();
                }
			}
		}
	};
	/**
	 * Pauses the view when the fragment stops, under the same configuration-change and null rules
	 * as the start handler.
	 */
	private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void val) {
			if(!_collectionContext.getActivity().isChangingConfigurations()) {
				DpsCordovaWebView view = _dpsCordovaWebView;
				if(view != null) {
                    view.onPause();
                }
			}
		}
	};

	/**
	 * Registered in postConstructInitialize, so destroying the fragment releases the Cordova view.
	 */
	private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void val) {
			releaseWebView();
		}
	};

	public DpsAbstractWebView(WebViewType webViewType,
			CollectionContext collectionContext,
			DynamicContentContext contentContext, String id, boolean isMigrated) {
		// Injection runs first. The content name is used only for the performance log line and
		// stays null when there is no content context.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		String name = null;
		if(contentContext != null){
			name = DpsLog.getName(contentContext.getDynamicContent());
		}
		DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Initialized: %s", name);

		_webViewType = webViewType;
		_collectionContext = collectionContext;
		_contentContext = contentContext;
		_id = id;
		_isMigrated = isMigrated;
	}

	/**
	 * Destroys the Cordova view and returns it to the factory. Nulling the field makes a second
	 * call a no-op, and afterwards the view-dependent methods return null or false or do nothing.
	 */
	public void releaseWebView() {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.handleDestroy();
            _dpsCordovaWebViewFactory.releaseWebView(_dpsCordovaWebView);
            _dpsCordovaWebView = null;
        }
    }

    protected void postConstructInitialize() {
		DpsWebViewContext dpsWebViewContext = new DpsWebViewContext(_collectionContext.getActivity(), this);
		// The same object is passed for all five arguments, relying on the interfaces this class
		// implements.
		dpsWebViewContext.config(
								this,
								this,
								this,
								this,
								this);
		_dpsCordovaWebView = _dpsCordovaWebViewFactory.createDpsCordovaWebView(dpsWebViewContext);
		RelativeLayout.LayoutParams relLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		_dpsCordovaWebView.setLayoutParams(relLayoutParam);
		// Created only here, so both gesture getters return null until postConstructInitialize has
		// run.
		_localGestureListener = new DpsWebViewGestureListener(this);
		_collectionContext.getFragment().getDestroyedSignal().add(_fragmentDestroyedHandler);
		// Keeps the content hidden until loadContent calls makeVisible. This line throws if a
		// subclass has not assigned _lifecycleDelegate first.
		_lifecycleDelegate.addVisibilityBlocker(this);
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _localGestureListener;
	}

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

	@Override
	public View getView() {
		if(_dpsCordovaWebView != null) {
			return _dpsCordovaWebView.getView();
		}
		return null;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		return 0;
	}

	@Override
	public boolean actingVisible() {
		return true;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
	}

	@Override
	public boolean setLayerType(int layerType) {
		// Applies only the hardware or software layer types. LAYER_TYPE_NONE, any other value, or
		// a missing view returns false and changes nothing.
		if (_dpsCordovaWebView != null
				&& ((layerType == View.LAYER_TYPE_HARDWARE)
						|| (layerType == View.LAYER_TYPE_SOFTWARE))) {
			_dpsCordovaWebView.getView().setLayerType(layerType, null);
			return true;
		}
		return false;
	}

	public int getVisibility() {
		CordovaWebView view = _dpsCordovaWebView;
		if(view != null) {
            return view.getView().getVisibility();
        }
		// With no view, reports INVISIBLE.
		return View.INVISIBLE;
	}

	public boolean isUserInteractionEnabled() {
		return _userInteractionEnabled;
	}

	public DpsSystemWebViewClient getWebViewClient() {
		if(_dpsCordovaWebView != null) {
			return _dpsCordovaWebView.getWebViewClient();
		}
		return null;
	}

	public void dispatchOnAppear() {
		// The compare-and-set claims the appear transition atomically, so only one of several
		// racing callers dispatches it. The cast assumes the view is a DpsSystemWebView.
		if (_canDispatchOnAppear.compareAndSet(true, false)) {
			DpsSystemWebView view = (DpsSystemWebView) getView();
			if (view != null) {
				getWebViewClient().dispatchOnAppear(view);
			} else {
				DpsLog.w(DpsLogCategory.CONTENT_LIFECYCLE, "getView() return null in dispatchOnAppear()");
			}
		}
	}

	public void dispatchOnDisappear() {
		// Runs only after an appear has been dispatched, and re-arms _canDispatchOnAppear for the
		// next one.
		if (_canDispatchOnAppear.compareAndSet(false, true)) {
			DpsSystemWebView view = (DpsSystemWebView) getView();
			if (view != null) {
				getWebViewClient().dispatchOnDisappear(view);
			} else {
				DpsLog.w(DpsLogCategory.CONTENT_LIFECYCLE, "getView() return null in dispatchOnDisappear()");
			}
		}
	}

	public void loadUrl(String url) {
		if(_dpsCordovaWebView != null) {
			_dpsCordovaWebView.loadUrl(url);
		}
	}

	public boolean loadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
		// Returns false without a view, and leaves the flags and the visibility blocker untouched.
		if(_dpsCordovaWebView == null) {
			return false;
		}
		// Only the first call after creation or a reset does any loading. Later calls only make
		// the content visible again and return the earlier result.
		if (!_hasLoadRequested) {
			_dpsCordovaWebView.preLoadContent();
			// A pending saved state replaces the URL load. The flag is set here directly because
			// the restore does not report success.
			if(_savedState != null) {
				_hasLoadRequested = true;
				internalRestoreState();
			} else {
				Uri uri = _uri;
				if(UriUtils.isResolvableUri(uri, _networkUtils)) {
					Uri.Builder ub = uri.buildUpon();
					String encodedFragment = _namedAnchor.getAndSet(null);
					ub.encodedFragment(encodedFragment);
					uri = ub.build();
					String url = uri.toString();
					DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);
					_hasLoadRequested = _dpsCordovaWebView.loadContent(url);
				}
			}
			// Subscribes to the fragment's stop and start signals; unloadContent removes both.
			_collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
			_collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
		}
		// Runs on every call that has a view, even when the URI could not be loaded.
		makeVisible();
		return _hasLoadRequested;
	}

	public void reloadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "reloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
		// Clears the flags first so the following loadContent takes the full loading path again.
		forceNextReload();
		loadContent();
	}

	/**
	 * Unlike unloadContent, leaves the current page and the signal subscriptions in place and does
	 * not add a visibility blocker.
	 */
	public void forceNextReload() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
		_hasLoadRequested = false;
		_hasLoadCompleted = false;
		_savedState = null;
		_canDispatchOnAppear.set(true);
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
	}

	public void unloadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
		if(_dpsCordovaWebView != null) {
			// Hides the content before the page is unloaded; the blocker stays until the next
			// loadContent.
			_lifecycleDelegate.addVisibilityBlocker(this);
			_dpsCordovaWebView.unloadContent();
		}
		// These resets run even without a view, so a later loadContent starts from scratch.
		_hasLoadRequested = false;
		_hasLoadCompleted = false;
		_savedState = null;
		_canDispatchOnAppear.set(true);
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
		_collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
		_collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
	}

	public void addScrollListener(ScrollListener scrollListener) {
		if(_dpsCordovaWebView != null) {
			_dpsCordovaWebView.addScrollListener(scrollListener);
		}
	}

	public void removeScrollListener(ScrollListener scrollListener) {
		if(_dpsCordovaWebView != null) {
			_dpsCordovaWebView.removeScrollListener(scrollListener);
		}
	}

	@Override
	public void onPageFinished() {
		// Marks the content fully ready, notifies an HTML lifecycle delegate, and then applies any
		// state stored by restoreState. Setting the completed flag first means a later
		// restoreState call applies its bundle at once.
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
		if (_lifecycleDelegate instanceof IHtmlLifecycle) {
			((IHtmlLifecycle) _lifecycleDelegate).onPageFinished();
		}
		_hasLoadCompleted = true;
		internalRestoreState();
	}

	public boolean hasLoadCompleted() {
		return _hasLoadCompleted;
	}

	@Override
	public boolean rejectOnTouchEvent(MotionEvent event) {
		return false;
	}

	public void scrollTo(int x, int y) {
		if(_dpsCordovaWebView != null) {
			_dpsCordovaWebView.getView().scrollTo(x, y);
		}
	}

	@Override
	public CollectionContext getCollectionContext() {
		return _collectionContext;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}

	@Override
	public ContentElement getContentElement() {
		return _contentContext == null ? null : _contentContext.getDynamicContent();
	}

	@Override
	public String getWebViewId() {
		return _id;
	}

	@Override
	public WebViewType getWebViewType() {
		return _webViewType;
	}

	@Override
	public boolean isMigrated() {
		return _isMigrated;
	}

	@Override
	public boolean scaleContentToFit() {
		return _scaleContentToFit;
	}

	@Override
	public boolean useTransparentBackground() {
		return _useTransparentBackground;
	}

	@Override
	public boolean userInteractionEnabled() {
		return _userInteractionEnabled;
	}


	void makeVisible() {
		_lifecycleDelegate.removeVisibilityBlocker(this);
	}

	public void saveState(Bundle outBundle) {
		// The cast assumes the Cordova view is a WebView. Without a view, the bundle is left
		// unchanged.
		WebView view = (WebView) getView();
		if (view != null) {
            view.saveState(outBundle);
        }
	}

	public void restoreState(Bundle inBundle) {
		// Before the page has finished, the bundle is only stored; onPageFinished or the next
		// loadContent applies it.
		_savedState = inBundle;
		if(_hasLoadCompleted) {
			internalRestoreState();
		}
	}

	private void internalRestoreState() {
		Bundle b = _savedState;
		if(b != null) {
			WebView view = (WebView) getView();
			// Without a view the bundle is kept so a later call can still apply it. Clearing it
			// after use means it is applied only once.
			if(view != null) {
				view.restoreState(b);
				_savedState = null;
			}
		}
	}


}
