/*
 * A full-screen loading overlay shows an operation's progress text, a progress wheel, a circular
 * thumbnail and, on failure, a retry button with an error message. setOperation must be called on
 * the main thread. It swaps the listeners from the old operation to the new one and then runs the
 * removed-signal handler once by hand, so that the current state shows at once. Both the signal
 * handler and the child-state listener post their work to the UI thread. They share
 * _pausedOperations, _hasOperationFailed and the caller's state-to-text map. postConstruct finds
 * the child views and applies the loading style. It runs lazily from setOperation or onLayout, and
 * onLayout centers the main views, stacks the other children around them and starts a one-time
 * thumbnail load. animate hides the overlay with a circular reveal or with one of two fades.
 */
package com.adobe.dps.viewer.collectionview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeTextView;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.glide.DpsGlideUrl;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationBucket;
import com.adobe.dps.viewer.operation.OperationChildItemListener;
import com.adobe.dps.viewer.operation.OperationList;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.operation.exceptions.ModelObjectException;
import com.adobe.dps.viewer.operation.refresh.SearchRefreshOperation;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class SplashScreenView extends ViewGroup implements HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * Passed to animate. REVEAL_AND_HIDE falls back to TWO_STAGE_FADE_AND_HIDE on devices below
     * Lollipop, and the two-stage variant ends by running FADE_AND_HIDE.
     */
    public enum AnimationType {
        REVEAL_AND_HIDE,
        FADE_AND_HIDE,
        TWO_STAGE_FADE_AND_HIDE,
    }

    /**
     * These fields are filled by the application graph inside the constructor, so they can be used
     * by every method, including postConstruct, once construction returns.
     */
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    BackgroundExecutor _backgroundExecutor;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Later cast to Activity when showing the preview dialog and when loading the thumbnail, so
     * those paths require an Activity context.
     */
    private Context _context = null;

    /**
     * The child views below are looked up in postConstruct and stay null until it runs. setTitle
     * does not call postConstruct itself, so it needs setOperation or a layout pass to have
     * happened first.
     */
    private ChromeTextView _operationProgressView = null;
    private ChromeTextView _titleView = null;
    private OperationProgressWheel _progressWheel = null;
    private CircularImageView _imageView = null;
    private InvalidateLifecycleButton _retryButton = null;
    private AlertDialog _previewHintDialog = null;
    private ContentElement _contentElement = null;
    /**
     * Set once by loadImage so the thumbnail is requested at most one time, even though onLayout
     * runs on every layout pass; nothing resets it.
     */
    private AtomicBoolean _isImageLoaded = new AtomicBoolean(false);
    /**
     * Makes postConstruct idempotent, because both setOperation and onLayout may call it.
     */
    private boolean _hasPostConstructed = false;
    private Operation _operation = null;
    /**
     * The caller's text for each operation state. When this is null, pause, resume, completion and
     * cancellation show no text; a state missing from the map yields null, which clears the text.
     */
    private Map<OperationState, String> _operationStateTextMap = null;
    /**
     * The last text announced to accessibility, kept so the same message is not spoken twice in a
     * row; a retry click clears it.
     */
    private String _previousAccessibilityMessage = null;
    /**
     * Set when the operation fails and reset by setOperation. While it is true, pause and resume
     * updates from child items do not overwrite the error message.
     */
    private boolean _hasOperationFailed = false;
    /**
     * Child operations that are currently paused. It is only changed on the UI thread (in posted
     * runnables and in setOperation, which runs on the main thread), so a plain HashSet is used.
     */
    private final Set<Operation> _pausedOperations = new HashSet<Operation>();

    /**
     * One instance is returned both as the gesture listener and as the double-tap listener.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Consume every touch that lands on the splash screen.
            return true;
        }
    };

    /**
     * Registered with an OperationList or OperationBucket to hear about state changes of their
     * child items; only PAUSED and ACTIVE are acted on, and every other state falls through the
     * switch.
     */
    private final OperationChildItemListener _operationChildItemStateListener = new OperationChildItemListener() {
        @Override
        public void onOperationChildItemStateChange(final Operation<OperationProgress> operation, final OperationState state) {
            switch (state) {
                case PAUSED:
                case ACTIVE: {
                    // The set and the text view are only touched inside this UI-thread runnable.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (state == OperationState.PAUSED) {
                                _pausedOperations.add(operation);
                            } else {
                                _pausedOperations.remove(operation);

                                // Example: children A and B are paused and A resumes. B is still
                                // in the set, so the paused text stays; only once B resumes as
                                // well does the ACTIVE text show.
                                if (!_pausedOperations.isEmpty()) {
                                    return;
                                }
                            }

                            // Once the operation has failed, its error message takes priority over
                            // pause and resume text.
                            if ((_operationStateTextMap != null) && (!_hasOperationFailed)) {
                                setProgressMessage(_operationStateTextMap.get(state), false);
                            }
                        }
                    });
                    break;
                }
            }
        }
    };

    private final ProgressWheel.ProgressCallback _progressCallback = new ProgressWheel.ProgressCallback() {
        @Override
        public void onProgressUpdate(float progress) {
            // no-op
        }

        @Override
        public void onStartedDrawingDeterminateProgress() {
            // The progress text is made visible when the wheel starts drawing determinate
            // progress; the FAILED branch below also makes it visible.
            _operationProgressView.setVisibility(VISIBLE);
        }
    };

    /**
     * Runs when the operation is removed and also directly from setOperation, so it reflects the
     * operation's state at either moment. States other than FAILED, COMPLETED and CANCELLED leave
     * the views unchanged.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OperationState state = operation.getState();
                    switch (state) {
                        case FAILED: {
                            _hasOperationFailed = true;
                            _operationProgressView.setVisibility(VISIBLE);

                            // An indeterminate wheel is hidden on failure, while a determinate one
                            // stays visible next to the retry button.
                            if (!_progressWheel.isDeterminate()) {
                                _progressWheel.setVisibility(INVISIBLE);
                            }

                            _retryButton.setVisibility(VISIBLE);
                            _imageView.setHightlightEnabled(true);

                            Throwable throwable = operation.getThrowable();

                            // The error message depends on the throwable's type, checked in this
                            // order: unknown host, distribution error, model error from a search
                            // refresh, then a generic download failure.
                            if (throwable instanceof UnknownHostException) {
                                setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                            } else if (throwable instanceof DistributionException){

                                DistributionException exception = (DistributionException)throwable;
                                // A missing preview publication also opens a dialog, in addition
                                // to the message set below.
                                if (isErrorFromNonExistingPreviewPublication(exception)) {
                                    showPreviewHintDialog();
                                }

                                // A network-unavailable distribution error shows the same
                                // no-internet text as UnknownHostException; any other distribution
                                // error shows the exception's own user-facing text.
                                if (exception.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                                    setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                                } else {
                                    setProgressMessage(exception.getUserFacingErrorMessage(), true);
                                }
                            } else if (throwable instanceof ModelObjectException &&
                                    operation instanceof SearchRefreshOperation) {
                                setProgressMessage(((ModelObjectException)throwable)
                                        .getUserFacingErrorMessage(), true);
                                // For a model error from a search refresh, the retry button and
                                // image highlight enabled above are switched off again, leaving
                                // only the message.
                                _retryButton.setVisibility(INVISIBLE);
                                _imageView.setHightlightEnabled(false);
                            } else {
                                setProgressMessage(MainApplication.getResourceString(R.string.download_failed), true);
                            }

                            break;
                        }
                        case COMPLETED:
                        case CANCELLED: {
                            // Completion and cancellation use the caller's text without an
                            // accessibility announcement, and only when a map was given.
                            if (_operationStateTextMap != null) {
                                setProgressMessage(_operationStateTextMap.get(state), false);
                            }
                            break;
                        }
                    }
                }
            });
        }
    };

    public SplashScreenView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Injection runs first, so _threadUtils and the other injected fields are set before any
        // other code in this view can run.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        this._context = context;
    }

    /**
     * Finds the child views, applies the loading style and attaches the retry click hook. It needs
     * the children to be attached already, because every lookup goes through findViewById.
     */
    public void postConstruct() {
        if (_hasPostConstructed) {
            return;
        }

        // Configure default view settings
        final ChromeStyleDescriptor descriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.LOADING_STYLE);
        // Each style attribute is optional, and a null one keeps the view's default background or
        // opacity.
        if (descriptor != null) {
            if (descriptor.backgroundColor != null) {
                setBackgroundColor(descriptor.backgroundColor);
            }
            if (descriptor.backgroundOpacity != null) {
                setAlpha(descriptor.backgroundOpacity);
            }
        }

        _titleView = (ChromeTextView)dpsFindViewById(R.id.splash_screen_title);
        _progressWheel = (OperationProgressWheel)dpsFindViewById(R.id.splash_screen_progress_wheel);
        _imageView = (CircularImageView)dpsFindViewById(R.id.splash_screen_circular_image_view);
        _operationProgressView = (ChromeTextView)dpsFindViewById(R.id.splash_screen_operation_progress);
        _operationProgressView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);
        // Only the title, wheel and progress text get loading-style theming; the image and the
        // retry button are left out.
        _chromeCustomization.registerViews(ChromeViewType.LOADING_STYLE, _titleView, _progressWheel,
                _operationProgressView);

        _retryButton = (InvalidateLifecycleButton)dpsFindViewById(R.id.splash_screen_retry_button);
        // The default retry icon is replaced only when the customization supplies a drawable.
        final Drawable d = _chromeCustomization.getCustomDrawable(ChromeViewType.LOADING_STYLE, R.drawable.loading_retry, false);
        if (d != null) {
            _retryButton.setImageDrawable(d);
        }

        _retryButton.addOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forgetting the last announcement lets the same failure message be spoken again
                // if the retry fails the same way.
                _previousAccessibilityMessage = null;
            }
        });

        _hasPostConstructed = true;
    }

    View dpsFindViewById(int viewId) {
        return findViewById(viewId);
    }

    public void setTitle(String title) {
        _titleView.setText(title);
    }

    public void setContentElement(ContentElement contentElement) {
        this._contentElement = contentElement;
    }

    /**
     * @param operationStateTextMap Caller-provided map of operation states to be displayed by the progress text.
     */
    public void setOperation(Operation operation, Map<OperationState, String> operationStateTextMap) {
        // This method swaps listeners and changes views, so a call from any other thread throws
        // CalledFromWrongThreadException.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must set Operation from main thread.");
        }

        // Views must exist before they are reset below, so postConstruct runs here if a layout
        // pass has not already run it.
        postConstruct();

        this._operationStateTextMap = operationStateTextMap;
        _hasOperationFailed = false;

        // The pause records belong to the previous operation, so they are dropped before
        // switching.
        _pausedOperations.clear();

        // The old operation's child and removed listeners are detached first, so its late events
        // cannot overwrite the new operation's display.
        if (_operation != null) {
            if (_operation instanceof OperationList) {
                ((OperationList)_operation).removeOperationChildItemListener(this);
            } else if (_operation instanceof OperationBucket) {
                ((OperationBucket)_operation).removeOperationChildItemListener(this);
            }

            _operation.getRemovedSignal().remove(_operationRemovedHandler);
        }

        // A null operation is accepted: the old one is detached and the wheel receives null, while
        // the other views keep their current state.
        _operation = operation;

        if (_operation != null) {
            // Resets to a neutral display: no text, wheel visible, retry hidden and image not
            // highlighted.
            setProgressMessage(null, false);
            _progressWheel.setVisibility(VISIBLE);
            _retryButton.setVisibility(INVISIBLE);

            _imageView.setHightlightEnabled(false);

            if (operation instanceof OperationList) {
                ((OperationList)_operation).addOperationChildItemListener(this,
                        _operationChildItemStateListener);
            } else if (_operation instanceof OperationBucket) {
                ((OperationBucket)_operation).addOperationChildItemListener(this,
                        _operationChildItemStateListener);
            }

            _operation.getRemovedSignal().add(_operationRemovedHandler);
            // Dispatching once by hand makes an operation that has already failed, completed or
            // been cancelled show its result at once, without waiting for a signal.
            _operationRemovedHandler.onDispatch(_operation);
        }

        // The callback is set before the operation so the wheel can report when it starts drawing
        // determinate progress.
        _progressWheel.setCallback(_progressCallback);
        _progressWheel.setOperation(_operation);
    }

    private void setProgressMessage(String text, boolean announceForAccessibility) {
        // Text equal to what is already shown is skipped, and null always clears the view.
        if (text == null || !text.equals((_operationProgressView.getText()))) {
            _operationProgressView.setText(text);

            // An announcement happens only for non-null text, only when requested, and only if the
            // text differs from the last announcement. For example, "Download failed" is spoken
            // once; after a retry click clears the memory, the same failure is spoken again.
            if (text != null && announceForAccessibility && !text.equals(_previousAccessibilityMessage)) {
                _previousAccessibilityMessage = text;
                _operationProgressView.announceForAccessibility(text);
            }
        }
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @SuppressLint("NewApi")
    public void animate(final AnimationType animationType) {
        switch (animationType) {
            case REVEAL_AND_HIDE: {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // The circle shrinks from half the larger side to 0, centered on the view.
                    // Example: 1080x1920 gives radius 960 around (540, 960).
                    int radius = Math.max(getMeasuredWidth(), getMeasuredHeight()) / 2;

                    Animator animator = ViewAnimationUtils.createCircularReveal(this,
                            getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius, 0);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // GONE removes the overlay from layout and touch once the circle
                            // closes.
                            setVisibility(GONE);
                        }
                    });

                    animator.start();
                    break;
                } else {
                    // Circular reveal does not exist before Lollipop, so the two-stage fade is
                    // used instead.
                    animate(AnimationType.TWO_STAGE_FADE_AND_HIDE);
                    break;
                }
            }
            case FADE_AND_HIDE: {
                // Fades the whole view, background included, over 150 ms and then removes it with
                // GONE.
                ObjectAnimator animator = ObjectAnimator.ofFloat(this, ALPHA, 1.0f, 0.0f);
                animator.setDuration(150);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(GONE);
                    }
                });

                animator.start();
                break;
            }
            case TWO_STAGE_FADE_AND_HIDE: {
                // The first stage fades only the children over 150 ms and leaves the background
                // opaque. Its end starts FADE_AND_HIDE, so the whole hide takes about 300 ms.
                ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
                animator.setDuration(150);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alphaValue = (Float)animation.getAnimatedValue();

                        for (int i = 0; i < getChildCount(); i++) {
                            getChildAt(i).setAlpha(alphaValue);
                        }
                    }
                });

                animator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // no-op
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // no-op
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // no-op
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view is only hidden by the second stage; this first stage never sets
                        // visibility itself.
                        animate(AnimationType.FADE_AND_HIDE);
                    }
                });

                animator.start();
                break;
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Generate layout using the view's attrs.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's offered size is taken as is, whatever the spec mode, so the overlay fills
        // the space it is given.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                LayoutParams lp = child.getLayoutParams();
                // For MATCH_PARENT the size passed on is this view's own size; a fixed size is
                // passed as given, so a fixed width of 200 becomes EXACTLY 200.
                int listViewWidth = lp.width == LayoutParams.MATCH_PARENT ? w : lp.width;
                int listViewHeight = lp.height == LayoutParams.MATCH_PARENT ? h : lp.height;
                // Match-parent children are capped at our size, wrap-content ones are unconstrained.
                int widthMode = lp.width == LayoutParams.MATCH_PARENT ? MeasureSpec.AT_MOST
                        : lp.width == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY;
                int heightMode = lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.AT_MOST
                        : lp.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY;
                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(listViewWidth, widthMode);
                int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(listViewHeight, heightMode);
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A layout pass can happen before setOperation, so the views are looked up here if needed.
        if (!_hasPostConstructed) {
            postConstruct();
        }

        // All children are horizontally centered.
        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();

        // Calculate layout of the ProgressWheel
        final int progressLayoutW = _progressWheel.getMeasuredWidth();
        final int progressLayoutH = _progressWheel.getMeasuredHeight();
        // Integer division runs before Math.round, so any odd pixel is dropped. Example: width
        // 1080 and wheel width 200 give left 440 and right 640.
        final int progressDeltaH = Math.round((w - progressLayoutW) / 2);
        final int progressDeltaV = Math.round((h - progressLayoutH) / 2);
        final int progressTop = progressDeltaV;
        final int progressLeft = progressDeltaH;
        final int progressRight = progressLayoutW + progressDeltaH;
        final int progressBottom = progressLayoutH + progressDeltaV;

        _progressWheel.layout(progressLeft, progressTop, progressRight, progressBottom);

        // Calculate layout of the image view
        final int imageLayoutW = _imageView.getMeasuredWidth();
        final int imageLayoutH = _imageView.getMeasuredHeight();
        // The image is centered the same way as the wheel, so the two share one center point.
        final int imageDeltaH = Math.round((w - imageLayoutW) / 2);
        final int imageDeltaV = Math.round((h - imageLayoutH) / 2);
        final int imageTop = imageDeltaV;
        final int imageLeft = imageDeltaH;
        final int imageRight = imageLayoutW + imageDeltaH;
        final int imageBottom = imageLayoutH + imageDeltaV;

        _imageView.layout(imageLeft, imageTop, imageRight, imageBottom);

        // Calculate layout of the retry button.
        final int retryLayoutW = _retryButton.getMeasuredWidth() + _retryButton.getPaddingLeft()
                                                                + _retryButton.getPaddingRight();
        final int retryLayoutH = _retryButton.getMeasuredHeight() + _retryButton.getPaddingTop()
                                                                  + _retryButton.getPaddingBottom();
        final int retryDeltaH = Math.round((w - retryLayoutW) / 2);
        final int retryDeltaV = Math.round((h - retryLayoutH) / 2);
        final int retryTop = retryDeltaV;
        final int retryLeft = retryDeltaH;
        final int retryRight = retryLayoutW + retryDeltaH;
        final int retryBottom = retryLayoutH + retryDeltaV;

        _retryButton.layout(retryLeft, retryTop, retryRight, retryBottom);

        // Prepare for layout of the title, description, and progress status views. The top variable tracks the
        // current edge of the stack of descendant views.
        int top = progressDeltaV;
        int moveAmount;

        // Calculate layout for children in view hierarchy behind the progress view.
        for (int i = indexOfChild(_progressWheel) - 1; i >= 0; i--) {
            View childBefore = getChildAt(i);

            if (childBefore.getVisibility() == GONE) {
                continue;
            }

            // This cast holds because generateLayoutParams creates MarginLayoutParams.
            MarginLayoutParams childLp = (MarginLayoutParams) childBefore.getLayoutParams();
            final int childWidthTotal = childBefore.getMeasuredWidth();
            final int childHeightTotal = childBefore.getMeasuredHeight();

            int childDeltaH = Math.round((w - childWidthTotal) / 2);
            int childDeltaV = childHeightTotal;

            moveAmount = childDeltaV + childLp.bottomMargin;

            top -= moveAmount;
            int childTop = top;
            int childLeft = childDeltaH;
            int childRight = childWidthTotal + childDeltaH;
            int childBottom = childHeightTotal + top;

            childBefore.layout(childLeft, childTop, childRight, childBottom);
        }

        // Stacking below starts at the wheel's bottom edge. Children between the wheel and the
        // retry button in child order are centered above instead of stacked.
        top = progressDeltaV + progressLayoutH;

        // Calculate layout for children in view hierarchy after the retry button.
        for (int i = indexOfChild(_retryButton) + 1; i < getChildCount(); i++) {
            View childAfter = getChildAt(i);

            if (childAfter.getVisibility() == GONE) {
                continue;
            }

            MarginLayoutParams childLp = (MarginLayoutParams) childAfter.getLayoutParams();
            final int childWidthTotal = childAfter.getMeasuredWidth();
            final int childHeightTotal = childAfter.getMeasuredHeight();

            int childDeltaH = Math.round((w - childWidthTotal) / 2);

            moveAmount = childLp.topMargin;

            int childTop = moveAmount + top;
            int childLeft = childDeltaH;
            int childRight = childWidthTotal + childDeltaH;
            int childBottom = childHeightTotal + top + moveAmount;

            childAfter.layout(childLeft, childTop, childRight, childBottom);

            top += childLp.topMargin + childHeightTotal;
        }

        // The image view was laid out just above, so its width and height are available when the
        // thumbnail URL is sized.
        loadImage();
    }

    private boolean isErrorFromNonExistingPreviewPublication(DistributionException exception) {
        // True only when all of these hold: preview mode is on, the response was HTTP 404, the
        // failing URL ends with the publication href, and the current publication is a shell.
        return _settingsService.isPreview() && exception.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND &&
                exception.getUrl().endsWith(_settingsService.getPublicationHref()) &&
                MainApplication.getPublication().getCurrent().isShell();
    }

    private void showPreviewHintDialog() {
        Activity activity = (Activity) _context;
        // A destroyed activity cannot show a dialog, so nothing is shown.
        if (activity.isDestroyed()) {
            return;
        }

        // The dialog is built once and reused, and it is not shown a second time while already
        // visible.
        if (_previewHintDialog == null ) {
            _previewHintDialog = new AlertDialog.Builder(_context)
                    .setTitle(R.string.alert_no_preview_content_found_title)
                    .setMessage(R.string.alert_no_preview_content_found)
                    .setPositiveButton(android.R.string.yes, null)
                    .create();
        }


        if (!_previewHintDialog.isShowing()) {
            _previewHintDialog.show();
        }
    }

    private void loadImage() {
        // Only an Article with a dynamic thumbnail gets an image. This check comes before the
        // flag, so a view that is laid out before setContentElement can still load on a later
        // layout pass.
        if (!(_contentElement instanceof Article) || _contentElement.getDynamicThumbnailHref() == null) {
            return;
        }

        if (!_isImageLoaded.compareAndSet(false, true)) {
            return;
        }

        // The URLs are built on a background thread, because building them may throw IOException;
        // Glide is started back on the UI thread.
        _backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The requested image size comes from the image view's laid-out size, scaled
                    // by the device's image size percent.
                    final String url = _settingsService.createDeliveryUrl(_contentElement.getSelfHref(),
                            _contentElement.getDynamicThumbnailHref().getHrefForSize(_imageView.getWidth(),
                                    _imageView.getHeight(), _deviceUtils.getImageSizePercent()));

                    DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "splashscreen size %s x %s url: %s", _imageView.getWidth(),
                            _imageView.getHeight(), url);
                    final String originalUrl;
                    String originalUrlTemp = _settingsService.createDeliveryUrl(_contentElement.getSelfHref(),
                                    _contentElement.getDynamicThumbnailHref().getDefaultHref());
                    // The default-size URL is passed on only when it differs from the sized one;
                    // otherwise null is passed.
                    if (originalUrlTemp.equals(url)) {
                        originalUrl = null;
                    } else {
                        originalUrl = originalUrlTemp;
                    }

                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching splash screen icon %s", url);

                            if (url == null) {
                                return;
                            }

                            Activity activity = (Activity) _context;
                            // The activity may have been destroyed while the URL was built, and
                            // Glide.with rejects a destroyed activity, so the load is skipped.
                            if (activity.isDestroyed()) {
                                return;
                            }

                            final DrawableRequestBuilder drawableRequestBuilder = Glide.with(activity)
                                    .load(new DpsGlideUrl(_contentElement, null, url, originalUrl));
                            // Crops the image to fill the circular view, cross-fades it in and
                            // keeps only the source data in the disk cache.
                            drawableRequestBuilder.centerCrop();
                            drawableRequestBuilder.crossFade();
                            drawableRequestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                            drawableRequestBuilder.into(_imageView);
                        }
                    });
                } catch (IOException e) {
                    // Failure is only logged, and _isImageLoaded stays true, so this view never
                    // tries to load the thumbnail again.
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to get splashscreen thumbnail url");
                }
            }
        });
    }

    public void setThrowable(Throwable t) {
    }
}
