/*
 * Tracks whether every item in a fixed content list has reached at least a target ready state. It
 * tells a listener to show content when the last item gets there and to hide it when any item
 * falls back. Items are sorted into ready and pending sets by comparing ready-state ordinals, and
 * the handler registers itself with each item's lifecycle delegate so that each dispatch re-sorts
 * that item. Dispatches arriving on other threads are re-posted to the UI thread, so the sets and
 * the shown flag are changed only there. Disabling unregisters the handler and clears both sets;
 * re-enabling re-registers it and recomputes.
 */
package com.adobe.dps.viewer.content;

import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.content.overlays.IOverlayView;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keep a collection of content views, and notify a listener when all of them have reached a certain ready-to-display level.
 *
 */
public class ContentReadyHandler implements Signal.Handler<IContent> {

    public interface ContentReadyListener {
        void onShowContent(Object key);
        void onHideContent(Object key);
    }

    private final Object _key;

    private final List<IContent> _contentList;

    private final ContentReadyListener _listener;

    private final IContentLifecycle.ReadyState _readyState;

    /**
     * An item counts as ready when its state's ordinal is greater than or equal to this one, so
     * the enum's declaration order defines readiness.
     */
    private final int _readyStateOrdinal;

    private final Set<IContent> _pendingContent = new HashSet<IContent>();

    private final Set<IContent> _readyContent = new HashSet<IContent>();

    private final ThreadUtils _threadUtils;

    private boolean _enabled = true;

    /**
     * Holds the last state reported to the listener, so onShowContent or onHideContent never fires
     * twice in a row.
     */
    private boolean _contentShown = false;

    public ContentReadyHandler(Object key, List<IContent> contentList, ContentReadyListener listener, IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils) {
        _threadUtils = threadUtils;
        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();
        for (IContent content : contentList) {
            if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                _readyContent.add(content);
            } else {
                _pendingContent.add(content);
            }
            content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }
        // An empty list, or one that is already fully ready, fires onShowContent inside the
        // constructor before it returns.
        updateContentShown();
    }

    /**
     * Setting the current value again does nothing. Disabling does not call onHideContent, so
     * _contentShown keeps its value and re-enabling notifies the listener only if the recomputed
     * state differs from it.
     */
    public void setEnabled(boolean b) {
        if (_enabled == b) {
            return;
        }
        _enabled = b;
        for (IContent content : _contentList) {
            if (_enabled) {
                if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                    _readyContent.add(content);
                    _pendingContent.remove(content);
                } else {
                    _pendingContent.add(content);
                    _readyContent.remove(content);
                }
                content.getLifecycleDelegate().addReadyToDisplayHandler(this);
            } else {
                content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                _pendingContent.clear();
                _readyContent.clear();
            }
        }
        if (_enabled) {
            updateContentShown();
        }
    }

    @Override
    public void onDispatch(final IContent data) {
        // The re-posted call reads the item's ready state when it runs on the UI thread, not at
        // the moment of dispatch.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDispatch(data);
                }
            });
            return;
        }
        // A dispatch that was queued before setEnabled(false) is dropped here.
        if (!_enabled) {
            return;
        }
        final IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
        if (readyState.ordinal() >= _readyStateOrdinal) {
            _readyContent.add(data);
            _pendingContent.remove(data);
        } else {
            _pendingContent.add(data);
            _readyContent.remove(data);
        }
        DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, "
                        + "pendingCount=%d, readyCount=%d, %s %s",
                _key, readyState, _readyState,
                _pendingContent.size(), _readyContent.size(),
                data.getClass().getSimpleName(),
                data instanceof IOverlayView ? ((IOverlayView)data).getData().id : null);
        updateContentShown();
    }

    private void updateContentShown() {
        // For example, with three items, the third one reaching the target empties the pending set
        // and fires show; if one then drops back, hide fires.
        if (_pendingContent.isEmpty()) {
            if (!_contentShown) {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        } else {
            if (_contentShown) {
                _contentShown = false;
                _listener.onHideContent(_key);
            }
        }
    }

}
