/*
 * Hosts the child overlays of one state of a multi-state overlay as a ViewGroup that is also
 * lifecycle-managed content. The children are created lazily by initializeChildOverlays on the
 * first lifecycle callback that can need them, and the anonymous ContentLifecycleDelegate passes
 * every lifecycle event on to each child. Two ContentReadyHandlers link this view's ready state,
 * and the children's visibility, to how ready the children are. Layout is done by hand: child
 * bounds from the overlay model are stored in RelativeLayout.LayoutParams and multiplied by the
 * current scaling factor in onMeasure and onLayout. setScalingFactor and addView push the scale
 * and viewport down to children that can scale.
 */
package com.adobe.dps.viewer.content.overlays;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adobe.dps.viewer.articlemodel.MultiStateOverlay;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils;
import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.content.ContentReadyHandler;
import com.adobe.dps.viewer.content.IContent;
import com.adobe.dps.viewer.content.IPlayableContent;
import com.adobe.dps.viewer.content.IScalableContent;
import com.adobe.dps.viewer.content.LoadPriority;
import com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegate;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.content.overlays.binding.OverlayBindingActionService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A container view that hosts the bindable views
 */
public class StateView extends ViewGroup implements IContent, IScalableContent
{
    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;

    /**
     * The model for this state: its id is the name, its children are the overlays to build, and
     * its parent's bounds set this view's measured size.
     */
    private final MultiStateOverlay.State _overlay;

    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Model coordinates are multiplied by _scalingFactor. The anchor factor and the viewport are
     * kept so that children added later get the same values through addView.
     */
    private float _anchorScalingFactor = 1f;
    private float _scalingFactor = 1f;
    private Rect _childViewport = null;

    final OverlayFactory _overlayFactory;
    final ThreadUtils _threadUtils;

    /**
     * Guards the one-time creation of children; once set, it is never cleared.
     */
    private boolean _isLoaded = false;

    /**
     * Holds only the children that were created successfully, in model order; the list is filled
     * once and then only read.
     */
    private final List<IContent> _children;

    public String getName()
    {
        return _overlay.id;
    }

    StateView(CollectionContext collectionContext,
            DynamicContentContext contentContext,
            MultiStateOverlay.State overlay,
            float anchorScalingFactor,
            final IOverlayDataStore store,
            OverlayFactory overlayFactory,
            ArticleViewUtils articleViewUtils,
            ThreadUtils threadUtils,
            SignalFactory signalFactory)
    {
        // The collection's activity serves as the view's Context.
        super(collectionContext.getActivity());

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _overlay = overlay;
        _anchorScalingFactor = anchorScalingFactor;

        _overlayFactory = overlayFactory;
        _threadUtils = threadUtils;

        _children = new ArrayList<>();

        // Each override calls super first and then passes the same event to every child, so the
        // children follow this state's lifecycle.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", _contentContext.getDynamicContent().getId(), _overlay.id);
                // Children are created before the event is passed on. onExitFar, onFocus and
                // onUnfocus skip this step, so if they arrive before any of the four creating
                // callbacks, they loop over an empty list.
                initializeChildOverlays(store);

                for(IContent child : _children)
                {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int aDistance, WindowLocation aDirection)
            {
                super.onNear(aDistance, aDirection);
                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", aDistance, _contentContext.getDynamicContent().getId(), _overlay.id);
                initializeChildOverlays(store);

                for(IContent child : _children)
                {
                    child.getLifecycleDelegate().onNear(aDistance, aDirection);
                }
            }

            @Override
            public void onFar(int aDistance, WindowLocation aDirection)
            {
                super.onFar(aDistance, aDirection);
                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", aDistance, _contentContext.getDynamicContent().getId(), _overlay.id);
                initializeChildOverlays(store);

                for(IContent child : _children)
                {
                    child.getLifecycleDelegate().onFar(aDistance, aDirection);
                }
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", _contentContext.getDynamicContent().getId(), _overlay.id);
                initializeChildOverlays(store);

                for(IContent child : _children)
                {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", _contentContext.getDynamicContent().getId(), _overlay.id);
                for(IContent child : _children)
                {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus()
            {
                super.onFocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _contentContext.getDynamicContent().getId(), _overlay.id);
                for(IContent child : _children)
                {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", _contentContext.getDynamicContent().getId(), _overlay.id);
                for(IContent child : _children)
                {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

            @Override
            protected void setContentVisibility(Object blocker, int visibility)
            {
                // Children are blocked or unblocked under StateView.this as the key, so a hidden
                // state keeps all of its children hidden whatever their own readiness. Any value
                // other than VISIBLE or INVISIBLE, such as GONE, throws.
                switch (visibility)
                {
                case View.VISIBLE:
                    for(IContent child : _children)
                    {
                        child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                    }
                    break;
                case View.INVISIBLE:
                    for(IContent child : _children)
                    {
                        child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                    }
                    break;
                default:
                    throw new IllegalStateException("Unhandled visibility type: " + visibility);
                }

                // The children are updated first, and then this view's own visibility is applied.
                super.setContentVisibility(blocker, visibility);
            }
        };
    }

    /**
     * Create bindable child overlay views. Runs once, on the first lifecycle callback that needs the children.
     * @param aOverlayDataStore store passed to the overlay factory for each child
     */
    private synchronized void initializeChildOverlays(IOverlayDataStore aOverlayDataStore)
    {
        if (_isLoaded)
            return;

        // The flag is set before building, so a second call, including a reentrant one from a
        // child's creation, returns at once.
        _isLoaded = true;

        if (_overlay.children != null)
        {
            for (Overlay child : _overlay.children)
            {
                // A null result is skipped, so _children can be shorter than the model's child
                // list, and binding and layout only ever see the created ones.
                IContent content = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, child, _anchorScalingFactor, aOverlayDataStore);
                if (content != null)
                {
                    _children.add(content);
                    View v = content.getView();
                    // Unscaled model bounds go into the params and are scaled at layout time. For
                    // example, bounds left 10, top 20, width 100, height 50 at scale 2 are laid
                    // out at (20,40)-(220,140).
                    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(child.bounds.width(), child.bounds.height());
                    layout.leftMargin = child.bounds.left;
                    layout.topMargin = child.bounds.top;
                    // This goes through the addView override below, which passes the current scale
                    // and viewport to scalable children before they are attached.
                    addView(v, layout);
                }
            }
        }

        if (_children.isEmpty())
        {
            // With nothing to wait for, the state is fully ready at once.
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }
        else
        {
            // keep children hidden until they are ready
            for (IContent content : _children)
                content.getLifecycleDelegate().addVisibilityBlocker(_children);

            // first is for setting READY state
            new ContentReadyHandler(StateView.this, _children, new ContentReadyHandler.ContentReadyListener()
            {
                @Override
                public void onShowContent(Object aSender)
                {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                }

                @Override
                public void onHideContent(Object aSender)
                {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
            }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);

            // second is for showing/hiding content
            new ContentReadyHandler(StateView.this, _children, new ContentReadyHandler.ContentReadyListener()
            {
                @Override
                public void onShowContent(Object aSender)
                {
                    for (IContent content : _children)
                        content.getLifecycleDelegate().removeVisibilityBlocker(_children);
                }

                @Override
                public void onHideContent(Object aSender)
                {
                    for (IContent content : _children)
                        content.getLifecycleDelegate().addVisibilityBlocker(_children);
                }
            }, IContentLifecycle.ReadyState.FULL, _threadUtils);
        }
    }

    /**
     * Every child must be an IOverlayView whose dynamic content is an Article; otherwise the casts
     * throw ClassCastException.
     */
    void registerChildrenForBinding(OverlayBindingActionService aService)
    {
        for (IOverlayView overlay : (List<IOverlayView>) (List) _children)
        {
            Article article = (Article)overlay.getContentContext().getDynamicContent();
            aService.registerOverlay(article, overlay.getData(), overlay.getView());
        }
    }

    /**
     * This mirrors registration: the same Article and data are used as keys, without the view.
     */
    void unregisterChildrenForBinding(OverlayBindingActionService aService)
    {
        for (IOverlayView overlay : (List<IOverlayView>) (List) _children)
        {
            Article article = (Article)overlay.getContentContext().getDynamicContent();
            aService.unregisterOverlay(article, overlay.getData());
        }
    }

    enum ActiveStateChange
    {
        BECOME_ACTIVE, BECOME_INACTIVE, NONE
    }

    /**
     * Becoming active focuses this view, and through it every child. Becoming inactive only pauses
     * playable children and does not unfocus anything. NONE unfocuses this view and its children.
     */
    void onStateTransitionBegin(ActiveStateChange aResult)
    {
        // notify bindables when they become active/inactive for MSOs
        switch (aResult)
        {
        case BECOME_ACTIVE:
            _lifecycleDelegate.onFocus();
            break;

        case BECOME_INACTIVE:
            for (IContent child : _children)
            {
                if (child instanceof IPlayableContent)
                    ((IPlayableContent)child).getPlayDelegate().pause();
            }
            break;

        case NONE:
            _lifecycleDelegate.onUnfocus();
        }
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    /**
     * Every child is asked, because the check does not short-circuit. The result is true if any
     * child returned true, and false when there are no children.
     */
    @Override
    public boolean setLayerType(int layerType)
    {
        boolean didEnabledHwAcceleration = false;

        for (IOverlayView child : (List<IOverlayView>) (List) _children)
        {
            // if any child has already had HW acceleration enabled, then this entire parent view
            // must also be HW accelerated.
            if (child.setLayerType(layerType))
                didEnabledHwAcceleration = true;
        }

        return didEnabledHwAcceleration;
    }

    /**
     * The sum of the children's estimates, which is 0 before the children are created.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState aState)
    {
        int total = 0;
        for (IContent child : _children)
            total += child.getMemoryEstimate(aState);
        return total;
    }

    @Override
    public void setScalingFactor(float aAnchorScalingFactor, float aCurrentScalingFactor, Rect aViewportForScaledContent, boolean aWaitForNextRender)
    {
        // When aWaitForNextRender is false and the scale is unchanged, new anchor and viewport
        // values are ignored as well.
        if (!aWaitForNextRender && aCurrentScalingFactor == _scalingFactor)
            return;

        _anchorScalingFactor = aAnchorScalingFactor;
        _childViewport = aViewportForScaledContent;
        _scalingFactor = aCurrentScalingFactor;

        // This walks the attached child views rather than _children, and updates only those that
        // implement IScalableContent.
        int numChildren = getChildCount();
        for (int i = 0; i < numChildren; i++)
        {
            View childView = getChildAt(i);
            if (childView instanceof IScalableContent)
                ((IScalableContent)childView).setScalingFactor(aAnchorScalingFactor, aCurrentScalingFactor, aViewportForScaledContent, aWaitForNextRender);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect aViewport, boolean aWaitForNextRender)
    {
        // The viewport is stored so that children added later through addView receive it too.
        _childViewport = aViewport;

        int numChildren = getChildCount();
        for (int i = 0; i < numChildren; i++)
        {
            View childView = getChildAt(i);
            if (childView instanceof IScalableContent)
                ((IScalableContent)childView).setViewportWhenScaled(_childViewport, aWaitForNextRender);
        }
    }

    /**
     * ViewGroup's shorter addView overloads end up here, so every child added gets the stored
     * anchor, scale and viewport, with wait-for-render set, before it is attached.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        // Propogate stored view parameters to ScalableViews that have already been anchored
        if (child instanceof IScalableContent)
        {
            IScalableContent scalableContent = (IScalableContent)child;
            scalableContent.setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
        }

        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Each child is measured exactly at its model size times the scale. For example, 100x50 at
        // scale 1.5 becomes 150x75.
        for (IContent content : _children)
        {
            View v = content.getView();
            LayoutParams params = v.getLayoutParams();
            int width = Math.round(params.width * _scalingFactor);
            int height = Math.round(params.height * _scalingFactor);
            v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        // The measure specs are ignored: this view's size always comes from the parent overlay's
        // bounds times the scale.
        setMeasuredDimension(Math.round(_overlay.parent.bounds.width() * _scalingFactor), Math.round(_overlay.parent.bounds.height() * _scalingFactor));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Each edge is rounded on its own, so the laid-out width can differ from the measured one.
        // For example, left 3, width 3 at scale 0.5 gives left 2 and right 3, a width of 1, while
        // onMeasure gave 2.
        for (IContent content : _children)
        {
            View child = content.getView();
            if (child.getVisibility() == GONE)
                continue;

            LayoutParams params = child.getLayoutParams();
            // children are added with RelativeLayout.LayoutParams in initializeChildOverlays()
            if (params instanceof RelativeLayout.LayoutParams)
            {
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)params;
                child.layout(Math.round(layout.leftMargin * _scalingFactor), Math.round(layout.topMargin * _scalingFactor), Math.round((layout.leftMargin + layout.width) * _scalingFactor),
                        Math.round((layout.topMargin + layout.height) * _scalingFactor));
            }
        }
    }

    /**
     * Puts alpha back to 1, because a SlideshowAnimator fade-out leaves the outgoing state at
     * alpha 0.
     */
    void resetToInitialState()
    {
        setAlpha(1.0f);
    }
}
