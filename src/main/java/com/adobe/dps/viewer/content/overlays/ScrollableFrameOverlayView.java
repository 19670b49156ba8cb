/*
 * Shows a scrollable frame of child overlays inside a ScrollView2D, creating and releasing child
 * views chunk by chunk as the user scrolls and as the frame's own lifecycle state changes. The
 * scrollable content is split into a grid of chunks (overlayChunkGrid). Scroll callbacks track
 * which chunks lie at the viewport's edges and which chunk is the focus. loadVisibleContent then
 * moves children into or out of the in-view set, and loadDisplayedContent gives each child a
 * lifecycle state from its chunk distance to the focus, unloading the children it no longer
 * reaches. The anonymous lifecycle delegate maps the frame's own state to a Window size and passes
 * focus changes on to every added child. The frame also serves as the data store handed to each
 * child it creates, and that store is cleared on unfocus.
 */
package com.adobe.dps.viewer.content.overlays;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.articlemodel.ScrollableFrameOverlay;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.content.OnImmediateScreenChangeListener;
import com.adobe.dps.viewer.content.ScrollView2D;
import com.adobe.dps.viewer.content.ScrollView2D.Direction;
import com.adobe.dps.viewer.content.ScrollView2D.ScrollListener;
import com.adobe.dps.viewer.content.ScrollView2D.SnappingType;
import com.adobe.dps.viewer.content.ScrollView2D.ViewportRegion;
import com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegate;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle.LifecycleState;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle.ReadyState;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ScrollableFrameOverlayView implements IOverlayView, ScrollListener,
    IOverlayDataStore, OnImmediateScreenChangeListener {

  /**
   * Window of content to load and display while taking into consideration
   * memory limitations.
   */
  private enum Window {
    /**
     * Each constant gives, in chunks, the width of four rings around the focus chunk: in view,
     * near, far, outside. For IN_VIEW the ring limits become radius 0, near 1, far 2 and outside
     * 2, so the focus chunk is in view, distance 1 is near and distance 2 is far. For OUTSIDE
     * every limit but outside is -1, so all chunks within 2 get onOutside.
     */
    IN_VIEW (1, 1, 1, 0),
    NEAR    (0, 1, 1, 1),
    FAR     (0, 0, 1, 2),
    OUTSIDE (0, 0, 0, 3);

    public final int inView;
    public final int near;
    public final int far;
    public final int outside;

    Window(int inView, int near, int far, int outside) {
      this.inView = inView;
      this.near = near;
      this.far = far;
      this.outside = outside;
    }
  }

  private final CollectionContext _collectionContext;
  private final DynamicContentContext _contentContext;
  private final ScrollableFrameOverlay _overlay;
  private final float _anchorScalingFactor;
  private final ContentLifecycleDelegate _lifecycleDelegate;
  @Inject ViewFactory _viewFactory;
  @Inject OverlayFactory _overlayFactory;
  /**
   * Backs storeDataForOverlay and retrieveDataForOverlay; it is emptied whenever the frame loses
   * focus.
   */
  private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();

  private final ScrollView2D _scrollView;
  /**
   * Children whose chunks overlap the viewport; it is kept a subset of _addedContent, because
   * every removal from _addedContent also removes the entry here.
   */
  private final Map<Overlay, IOverlayView> _inViewContent = new HashMap<Overlay, IOverlayView>();
  /**
   * Every child view currently created and attached to the scroll view. Not final because
   * loadDisplayedContent replaces the whole map with the one it builds.
   */
  private Map<Overlay, IOverlayView> _addedContent = new HashMap<Overlay, IOverlayView>();
  /**
   * Focus chunk along each axis. It starts at -1 so the first scroll pass finds the viewport
   * beyond it and sets it.
   */
  private int _horizontalFocusChunkIndex = -1;
  private int _verticalFocusChunkIndex = -1;
  /**
   * Chunk indexes at the viewport's edges; -1 makes the first onScrollChanged see them as changed.
   */
  private int _leftChunkIndex = -1;
  private int _rightChunkIndex = -1;
  private int _topChunkIndex = -1;
  private int _bottomChunkIndex = -1;
  private final int _horizontalChunkCount;
  private final int _verticalChunkCount;
  /**
   * Starting at OUTSIDE means loadVisibleContent marks nothing in view until the delegate reports
   * a state.
   */
  private Window _window = Window.OUTSIDE;

  public ScrollableFrameOverlayView(CollectionContext collectionContext,
                                    DynamicContentContext contentContext,
                                    ScrollableFrameOverlay overlay,
                                    float anchorScalingFactor,
                                    SignalFactory signalFactory) {
    if (collectionContext == null || contentContext == null || overlay == null) {
      throw new IllegalArgumentException("Context and overlay must not be null");
    }

    // Injection must come before the _viewFactory call below, since that field is null until then.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _collectionContext = collectionContext;
    _contentContext = contentContext;
    _overlay = overlay;
    _anchorScalingFactor = anchorScalingFactor;

    _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory){
      @Override
      public void onInView() {
        super.onInView();
        setWindowSize(Window.IN_VIEW);
      }

      @Override
      public void onNear(int distanceFromScreen, WindowLocation windowLocation) {
        // Read before super.onNear, which may update the state this check needs.
        LifecycleState oldState = getLifecycleState();
        super.onNear(distanceFromScreen, windowLocation);
        if (oldState == LifecycleState.IN_VIEW) {
          // On leaving the in-view state, all chunk indexes are re-read from the current viewport
          // instead of keeping values from the last scroll pass.
          resetChunkIndexes();
        }
        setWindowSize(Window.NEAR);
      }

      @Override
      public void onFar(int distanceFromScreen, WindowLocation windowLocation) {
        super.onFar(distanceFromScreen, windowLocation);
        setWindowSize(Window.FAR);
      }

      @Override
      public void onOutside() {
        super.onOutside();
        setWindowSize(Window.OUTSIDE);
      }

      @Override
      public void onExitFar() {
        super.onExitFar();
        // Keys are copied to an array first because removeAndUnloadOverlay removes entries from
        // _addedContent while the loop runs.
        for (Object object : _addedContent.keySet().toArray(new Overlay[_addedContent.size()])) {
          Overlay subOverlay = (Overlay) object;
          removeAndUnloadOverlay(subOverlay);
        }
        // Also drops any in-view entries the loop above did not reach.
        _inViewContent.clear();
      }

      @Override
      public void onFocus() {
        super.onFocus();
        // In-view children are worked out before focus passes to the added children, so children
        // created here are already present when the loop runs.
        loadVisibleContent();
        for (IOverlayView view : _addedContent.values()) {
          if (view != null) {
            view.getLifecycleDelegate().onFocus();
          }
        }
      }

      @Override
      public void onUnfocus() {
        super.onUnfocus();
        // Losing focus drops all stored child data and scrolls back to the starting position.
        _overlayDataStore.clear();
        resetScrollPosition();
        for (IOverlayView view : _addedContent.values()) {
          if (view != null) {
            view.getLifecycleDelegate().onUnfocus();
          }
        }
      }

      @Override
      public ReadyState getReadyState() {
        return ReadyState.FULL;
      }
    };

    _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
    _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
    _scrollView.setScalingEnabled(false);
    _scrollView.setDoubletapEnabled(false);
    _scrollView.addScrollListener(this);

    int overlayDisplayWidth = _overlay.bounds.width();
    int overlayDisplayHeight = _overlay.bounds.height();
    // Scroll content size measured in display sizes. For example, a display width of 400 with a
    // scrollable width of 1000 gives 2.5, which the ceil below turns into 3 horizontal chunks.
    float overlayScaledWidth = (float) _overlay.scrollableBounds.width() / overlayDisplayWidth;
    float overlayScaledHeight = (float) _overlay.scrollableBounds.height() / overlayDisplayHeight;

    _scrollView.setDimensionsOfScrollableContent(
        SnappingType.NONE, overlayDisplayWidth, overlayScaledWidth,
        overlayDisplayHeight, overlayScaledHeight, true);

    _horizontalChunkCount = (int) Math.ceil(overlayScaledWidth);
    _verticalChunkCount = (int) Math.ceil(overlayScaledHeight);
    // A scroll bar is shown only when indicators are enabled and the content spans more than one
    // chunk along that axis.
    _scrollView.setVerticalScrollBarEnabled(_overlay.showScrollIndicators && _verticalChunkCount > 1);
    _scrollView.setHorizontalScrollBarEnabled(_overlay.showScrollIndicators && _horizontalChunkCount > 1);

    resetScrollPosition();

    // Compute the initial chunk indexes and load content for the starting scroll position.
    Rect scrollableBounds = _overlay.scrollableBounds;
    // Called directly with the same position resetScrollPosition scrolls to. Since every chunk
    // index starts at -1, this pass sees changed edges. It also sets the focus when the left or
    // top edge chunk is above -1.
    onScrollChanged(_scrollView, -scrollableBounds.left, -scrollableBounds.top, 0, 0);
  }

  private void resetScrollPosition() {
    // Ends any running animation, then jumps to the negated top-left of scrollableBounds, the
    // position the constructor passes to onScrollChanged.
    _scrollView.finishAnimation();
    Rect scrollableBounds = _overlay.scrollableBounds;
    _scrollView.scrollToScaledPosition(-scrollableBounds.left, -scrollableBounds.top,
        false, true);
  }

  private void resetChunkIndexes() {
    _topChunkIndex = _scrollView.getChunkIndex(ViewportRegion.TOP);
    _bottomChunkIndex = _scrollView.getChunkIndex(ViewportRegion.BOTTOM);
    _leftChunkIndex = _scrollView.getChunkIndex(ViewportRegion.LEFT);
    _rightChunkIndex = _scrollView.getChunkIndex(ViewportRegion.RIGHT);
    _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
    _verticalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_VERTICAL);
    // Only the upper side of each range is checked: the focus chunk must not lie past the right or
    // bottom edge chunk.
    if (_horizontalFocusChunkIndex > _rightChunkIndex) {
      throw new IllegalStateException("Horizontal focus " + _horizontalFocusChunkIndex +
          " did not fall between " + _leftChunkIndex + " and " + _rightChunkIndex);
    } else if (_verticalFocusChunkIndex > _bottomChunkIndex) {
      throw new IllegalStateException("Vertical focus " + _verticalFocusChunkIndex +
          " did not fall between " + _topChunkIndex + " and " + _bottomChunkIndex);
    }
  }

  /**
   * The order matters. loadDisplayedContent keeps every in-view child whatever its distance, so
   * the in-view set must be updated first.
   */
  private void setWindowSize(Window window) {
    _window = window;
    loadVisibleContent();
    loadDisplayedContent();
  }

  @Override
  public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {

    boolean needFullContentLoad = false;

    int leftChunkIndex = _scrollView.getChunkIndex(ViewportRegion.LEFT);
    int rightChunkIndex = _scrollView.getChunkIndex(ViewportRegion.RIGHT);
    // The focus moves only once it falls outside the viewport's chunk range. For example, with
    // focus 2 and the viewport now spanning chunks 3 to 4, the focus becomes 3 and the vertical
    // focus is re-read. Scrolls that keep the focus inside the range skip the full reload.
    if (leftChunkIndex > _horizontalFocusChunkIndex) {
      _horizontalFocusChunkIndex = leftChunkIndex;
      _verticalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_VERTICAL);
      needFullContentLoad = true;
    } else if (rightChunkIndex < _horizontalFocusChunkIndex) {
      _horizontalFocusChunkIndex = rightChunkIndex;
      _verticalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_VERTICAL);
      needFullContentLoad = true;
    }

    int topChunkIndex = _scrollView.getChunkIndex(ViewportRegion.TOP);
    int bottomChunkIndex = _scrollView.getChunkIndex(ViewportRegion.BOTTOM);
    if (topChunkIndex > _verticalFocusChunkIndex) {
      _verticalFocusChunkIndex = topChunkIndex;
      _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
      needFullContentLoad = true;
    } else if (bottomChunkIndex < _verticalFocusChunkIndex) {
      _verticalFocusChunkIndex = bottomChunkIndex;
      _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
      needFullContentLoad = true;
    }

    boolean needVisibleContentLoad = false;
    // The in-view set is rebuilt only when some edge chunk changed.
    if (leftChunkIndex != _leftChunkIndex || rightChunkIndex != _rightChunkIndex ||
        topChunkIndex != _topChunkIndex || bottomChunkIndex != _bottomChunkIndex) {
      _leftChunkIndex = leftChunkIndex;
      _rightChunkIndex = rightChunkIndex;
      _topChunkIndex = topChunkIndex;
      _bottomChunkIndex = bottomChunkIndex;
      needVisibleContentLoad = true;
    }

    if (needVisibleContentLoad) {
      loadVisibleContent();
    }
    if (needFullContentLoad) {
      loadDisplayedContent();
    }
  }

  @Override
  public void onImmediateScreenEnter() {
    DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "onImmediateScreenEnter %s : %d : %s",
            ScrollableFrameOverlayView.class.getSimpleName(),
           hashCode(),
           _overlay.id);

    // getVisibleContent may create missing children for the visible chunks before they are
    // notified.
    List<Overlay> overlays = getVisibleContent();
    for(int i = 0; i < overlays.size(); i++) {
      Overlay overlay = overlays.get(i);
      IOverlayView view = _addedContent.get(overlay);
      if (view instanceof OnImmediateScreenChangeListener) {
        ((OnImmediateScreenChangeListener) view).onImmediateScreenEnter();
      }
    }
  }

  @Override
  public void onImmediateScreenExit() {
  }

  @Override
  public void onScrollEnd(Direction scrollDirectionX, Direction scrollDirectionY) {
  }

  /**
   * Find all visible content, and deactivate nodes that are not visible.
   */
  private void loadVisibleContent() {
    // Any window other than IN_VIEW clears the in-view set without calling onImmediateScreenExit
    // on its children.
    if (_window.inView < 1) {
      _inViewContent.clear();
      return;
    }

    // Get a list of visible overlays
    List<Overlay> visibleContent = getVisibleContent();

    // Find in-view overlays that no longer needed to be shown
    Overlay[] currentInviewOverlays = _inViewContent.keySet().toArray(new Overlay[_inViewContent.size()]);
    for (Overlay overlay : currentInviewOverlays) {
      if (!visibleContent.contains(overlay)) {
        IOverlayView view = _inViewContent.get(overlay);
        // A child leaving view gets the exit call before it is dropped from the in-view map.
        if(view instanceof OnImmediateScreenChangeListener){
          ((OnImmediateScreenChangeListener)view).onImmediateScreenExit();
        }
        _inViewContent.remove(overlay);
      }
    }


    // Add overlays that were not previously active.
    for (int i = 0; i < visibleContent.size(); ++i) {
      Overlay overlay = visibleContent.get(i);
      IOverlayView view = _inViewContent.get(overlay);
      // view from _addedContent is never null here, because getVisibleContent returns only
      // overlays present in _addedContent. The enter call comes before onInView.
      if (view == null) {
        view = _addedContent.get(overlay);
        if(view instanceof OnImmediateScreenChangeListener){
          ((OnImmediateScreenChangeListener) view).onImmediateScreenEnter();
        }
        if(view.getLifecycleDelegate().getLifecycleState() != LifecycleState.IN_VIEW){
          view.getLifecycleDelegate().onInView();
        }
        _inViewContent.put(overlay,view);
      }
    }
  }

  private List<Overlay> getVisibleContent() {
    List<Overlay> visibleContent = new ArrayList<Overlay>();
    // The grid is indexed [horizontal][vertical], so row runs over the left to right chunks and
    // column over the top to bottom ones.
    for (int row = _leftChunkIndex; row <= _rightChunkIndex; ++row) {
      for (int column = _topChunkIndex; column <= _bottomChunkIndex; ++column) {
        try {
          Overlay[] overlays = _overlay.overlayChunkGrid[row][column];
          // Creating children for visible chunks first means they can be listed. Overlays that
          // could not be created stay out of _addedContent and are skipped.
          createAndPlaceOverlays(overlays);
          for (Overlay overlay : overlays) {
            if (_addedContent.containsKey(overlay) && !visibleContent.contains(overlay)) {
              visibleContent.add(overlay);
            }
          }
        } catch (ArrayIndexOutOfBoundsException e) {
          // An index outside the grid, such as -1, is printed and that chunk adds nothing.
          e.printStackTrace();
        }
      }
    }
    return visibleContent;
  }

  /**
   * Load all content that is within memory focus but according to the state ranges found in {@link Window}.
   */
  private void loadDisplayedContent() {
    // Collects the children to keep; it replaces _addedContent at the end.
    Map<Overlay, IOverlayView> added = new HashMap<Overlay, IOverlayView>();

    // Ring limits as cumulative distances; with the NEAR window they are radius -1, near 0, far 1
    // and outside 2.
    int radius = _window.inView - 1;
    int near = radius + _window.near;
    int far = near + _window.far;
    int outside = far + _window.outside;

    WindowLocation location = _lifecycleDelegate.getWindowLocation();

    // The search square is clamped to both the grid size and the chunk count. For example, focus 1
    // with outside 2 scans rows 0 to min(length - 1, count - 1, 3).
    for (int row = Math.max(0, _horizontalFocusChunkIndex - outside);
         row <= Math.min(Math.min(_overlay.overlayChunkGrid.length - 1, _horizontalChunkCount - 1),
             _horizontalFocusChunkIndex + outside);
         ++row) {
      for (int column = Math.max(0, _verticalFocusChunkIndex - outside);
           column <= Math.min(Math.min(_overlay.overlayChunkGrid[0].length - 1, _verticalChunkCount - 1),
               _verticalFocusChunkIndex + outside);
           ++column) {
        Overlay[] overlays = _overlay.overlayChunkGrid[row][column];
        if (overlays == null || overlays.length == 0) {
          continue;
        }

        createAndPlaceOverlays(overlays);
        // Chebyshev distance: a chunk diagonal to the focus is at distance 1.
        int distance = Math.max(Math.abs(_horizontalFocusChunkIndex - row),
            Math.abs(_verticalFocusChunkIndex - column));
        for (Overlay overlay : overlays) {
          IOverlayView view = _addedContent.get(overlay);
          if(view == null) continue;

          // In-view children are kept whatever their distance, and no lifecycle call is made for
          // them here.
          if (_inViewContent.containsKey(overlay)) {
            added.put(overlay, view);
            continue;
          }

          if (distance <= radius) {
            // An overlay listed in several chunks gets only the callback for the first chunk that
            // reaches it.
            if (!added.containsKey(overlay)) {
              added.put(overlay, view);
              if (view.getLifecycleDelegate().getLifecycleState() != LifecycleState.IN_VIEW) {
                view.getLifecycleDelegate().onInView();
              }
            }
          } else if (distance <= near) {
            if (!added.containsKey(overlay)) {
              added.put(overlay, view);
              // The distance is made relative to the near ring. With the IN_VIEW window, a chunk
              // at distance 1 gives onNear(0).
              view.getLifecycleDelegate().onNear(distance - _window.inView, location);
            }
          } else if (distance <= far) {
            if (!added.containsKey(overlay)) {
              added.put(overlay, view);
              // Made relative to the far ring. With the FAR window, inView and near are both 0, so
              // the raw distance is passed.
              view.getLifecycleDelegate().onFar(distance - _window.inView - _window.near, location);
            }
          } else if (distance <= outside) {
            if (!added.containsKey(overlay)) {
              added.put(overlay, view);
              view.getLifecycleDelegate().onOutside();
            }
          }
        }
      }
    }

    // Remove content that was loaded before but should no longer be.
    for (Object object : _addedContent.keySet().toArray(new Overlay[_addedContent.size()])) {
      // Children created earlier but not reached by this pass are detached and unloaded.
      Overlay overlay = (Overlay) object;
      if (!added.containsKey(overlay)) {
        removeAndUnloadOverlay(overlay);
      }
    }

    _addedContent = added;
  }

  /**
   * Create and place N overlays, from last to first, stacking each below the previously placed one.
   * @param overlays
   */
  private void createAndPlaceOverlays(Overlay[] overlays) {
    // -1 means append on top. Going from last to first, each earlier overlay is inserted at the
    // index of the later one, pushing it up. For example, with 5 children and [A, B], B goes to 5,
    // then A goes to 5 and B moves to 6, so array order is bottom-to-top order.
    int zLevel = -1;
    for (int i = overlays.length - 1; i >= 0; --i) {
      int addedIndex = createAndPlaceOverlay(overlays[i], zLevel);
      if (addedIndex != -1) {
        zLevel = addedIndex;
      }
    }
  }

  /**
   * Create and place a single Overlay
   * @param overlay
   * @return the position of the overlay's view in the content, or -1 if it could not be added.
   */
  private int createAndPlaceOverlay(Overlay overlay, int zLevel) {
    // Only -1, meaning append, or a real child index is accepted.
    if (zLevel < -1) {
      throw new IllegalArgumentException("Unsupported z level " + zLevel);
    }

    // An overlay already added is not re-created; its current index is returned, so callers may
    // call this repeatedly.
    if (_addedContent.containsKey(overlay)) {
      IOverlayView view = _addedContent.get( overlay);
      return  _scrollView.getContentView().indexOfChild(view.getView());
    }

    IOverlayView content = _overlayFactory.contentForOverlay(
        _collectionContext, _contentContext, overlay, _anchorScalingFactor, this);
    // Null content and missing bounds both return -1, so createAndPlaceOverlays leaves its z level
    // unchanged.
    if (content == null) {
      return -1;
    }

    if (overlay.bounds == null) {
      DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Missing bounds for overlay %s", overlay.id);
      return -1;
    }

    View view = content.getView();
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        overlay.bounds.width(), overlay.bounds.height());
    // Margins place the child relative to the scrollable content's origin. For example,
    // bounds.left 150 with scrollableBounds.left 100 gives a margin of 50.
    layoutParams.leftMargin = overlay.bounds.left - _overlay.scrollableBounds.left;
    layoutParams.topMargin = overlay.bounds.top - _overlay.scrollableBounds.top;
    view.setLayoutParams(layoutParams);

    if (zLevel == -1) {
      zLevel = _scrollView.getContentView().getChildCount();
    }

    // Place the new view into the content
    _scrollView.addView(view, zLevel);

    _addedContent.put(overlay, content);

    // A child created while the frame is focused is given focus at once, matching those that
    // received it in onFocus.
    if (_lifecycleDelegate.isFocused()) {
      content.getLifecycleDelegate().onFocus();
    }

    return zLevel;
  }

  /**
   * Removes an overlay view from the scrollview and releases content and data held
   *
   * @param overlay the overlay data structure for the view
   */
  private void removeAndUnloadOverlay(Overlay overlay) {
    if (!_addedContent.containsKey(overlay)) {
      return;
    }

    // The in-view entry goes first so the in-view map stays a subset of added content. The view is
    // detached from the scroll view before onExitFar unloads it.
    _inViewContent.remove(overlay);
    // Get and remove content from added content map
    IOverlayView content = _addedContent.remove(overlay);
    // Get raw subview from content
    View view = content.getView();
    // Remove the subview from the this composite
    _scrollView.removeView(view);

    // Unload content
    content.getLifecycleDelegate().onExitFar();
  }

  /**
   * ===================================================
   *             IOverlayDataStore Methods
   * ===================================================
   */

  @Override
  public void storeDataForOverlay(Overlay overlay, Object data) {
    // Storing null removes the entry, so a later retrieve returns null in both cases.
    if (data != null) {
      _overlayDataStore.put(overlay, data);
    } else {
      _overlayDataStore.remove(overlay);
    }
  }

  @Override
  public Object retrieveDataForOverlay(Overlay overlay) {
    return _overlayDataStore.get(overlay);
  }

  /**
   * ===================================================
   *                 IOverlayView Methods
   * ===================================================
   */

  @Override
  public View getView() {
    return _scrollView;
  }

  @Override
  public IContentLifecycle getLifecycleDelegate() {
    return _lifecycleDelegate;
  }

  @Override
  public boolean setLayerType(int layerType) {
    // Every child is called, with no early exit; the result is true if any of them changed.
    boolean didChange = false;
    for (IOverlayView view : _addedContent.values()) {
      if (view.setLayerType(layerType)) {
        didChange = true;
      }
    }

    return didChange;
  }

  @Override
  public int getMemoryEstimate(LifecycleState state) {
    Window window;
    switch (state) {
      case IN_VIEW:
        window = Window.IN_VIEW;
        break;
      case NEAR:
        window = Window.NEAR;
        break;
      case FAR:
        window = Window.FAR;
        break;
      // Beyond the far ring the frame keeps no children loaded, so these states cost nothing.
      case OUTSIDE:
      case EXIT_FAR:
        return 0;
      default:
        throw new IllegalArgumentException("Unhandled state: " + state);
    }

    // Used only to count each overlay once.
    Map<Overlay, IOverlayView> added = new HashMap<Overlay, IOverlayView>();

    // Same ring math as loadDisplayedContent, stopping at far. The estimate uses the current focus
    // chunk and counts only children already created.
    int radius = window.inView - 1;
    int near = radius + window.near;
    int far = near + window.far;

    int row = 0, column = 0, distance = 0;
    int memoryEstimate = 0;

    for (row = Math.max(0, _horizontalFocusChunkIndex - far);
         row <= Math.min(Math.min(_overlay.overlayChunkGrid.length - 1, _horizontalChunkCount - 1),
             _horizontalFocusChunkIndex + far);
         ++row) {
      for (column = Math.max(0, _verticalFocusChunkIndex - far);
           column <= Math.min(Math.min(_overlay.overlayChunkGrid[0].length - 1, _verticalChunkCount - 1),
               _verticalFocusChunkIndex + far);
           ++column) {
        Overlay[] overlays = _overlay.overlayChunkGrid[row][column];
        if (overlays == null || overlays.length == 0) {
          continue;
        }

        distance = Math.max(Math.abs(_horizontalFocusChunkIndex - row), Math.abs(_verticalFocusChunkIndex - column));
        for (Overlay overlay : overlays) {
          IOverlayView view = _addedContent.get(overlay);
          if(view == null) continue;

          if (distance <= radius) {
            if (!added.containsKey(overlay)) {
              added.put(overlay, view);
              memoryEstimate += view.getMemoryEstimate(LifecycleState.IN_VIEW);
            }
          } else if (distance <= near) {
            if (!added.containsKey(overlay)) {
              added.put(overlay, view);
              memoryEstimate += view.getMemoryEstimate(LifecycleState.NEAR);
            }
          } else if (distance <= far) {
            if (!added.containsKey(overlay)) {
              added.put(overlay, view);
              memoryEstimate += view.getMemoryEstimate(LifecycleState.FAR);
            }
          }
        }
      }
    }


    return memoryEstimate;
  }

  @Override
  public Overlay getData(){
    return _overlay;
  }

  @Override
  public DynamicContentContext getContentContext(){
    return _contentContext;
  }
}
