package com.adobe.dps.viewer.collectionview.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.adobe.dps.viewer.R;

/**
 * An Android progress wheel with callback to get the current progress in the form of a float
 * between 0.0 and 1.0 inclusive.
 */
public class ProgressWheel extends View {

    // Sizes (with defaults in DP)
    private int _circleRadius = 28;
    /**
     * Defaults are in dp and are converted to pixels only in parseAttributes; the Context-only
     * constructor keeps these raw numbers as pixels.
     */
    private int _barWidth = 4;
    private int _rimWidth = 4;

    private boolean _fillRadius = false;

    private double _timeStartGrowing = 0;
    /**
     * Milliseconds for one grow or one shrink of the indeterminate bar.
     */
    private double _barSpinCycleTime = 460;
    private float _barExtraLength = 0;
    private boolean _barGrowingFromFront = true;
    /**
     * Milliseconds spent paused between length cycles; growth resumes once this reaches 200.
     */
    private long _pausedTimeWithoutGrowing = 0;

    // Colors (with defaults)
    private int _barColor = 0xAA000000;
    /**
     * Zero alpha, so the rim is invisible unless a rim colour is set.
     */
    private int _rimColor = 0x00FFFFFF;

    // Paints
    private Paint _indeterminateBarPaint = new Paint();
    private Paint _determinateBarPaint = new Paint();
    private Paint _rimPaint = new Paint();

    // Rectangles
    private RectF _circleBounds = new RectF();

    // Animation
    // The number of degrees per second to rotate the indeterminate bar.
    private float _indeterminateSpinSpeed = 230;

    // The number of degrees per second the determinate bar grows by.
    private float _determinateSpinSpeed = 230;
    // The last time the progress spinning was animated, used for determining the amount to spin
    private long _lastTimeAnimated = 0;
    // The current rotation of the indeterminate bar
    private float _indeterminateProgress = 0;
    /**
     * Determinate values are in degrees, 0..360, not fractions.
     */
    private float _determinateProgress = 0;
    private float _targetDeterminateProgress = 0;
    private boolean _shouldBecomeDeterminate = false;
    // When this is true, the indeterminate bar fades out over a period of 200ms after the
    // determinate progress was enabled.
    private boolean _isFadingToDeterminate = false;
    private long _determinateStartTime = 0;

    // Which of the two bars are drawn. Calling setProgress() or setImmediateProgress()
    // enables the determinate bar; spin() goes back to indeterminate mode.
    private boolean _isDeterminateEnabled = false;
    private boolean _isIndeterminateEnabled = true;

    private ProgressCallback _callback;

    private boolean _drawWedgeProgress;

    public ProgressWheel(Context context) {
        super(context);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        parseAttributes(context.obtainStyledAttributes(attrs,
                R.styleable.ProgressWheel));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int viewWidth = _circleRadius + this.getPaddingLeft() + this.getPaddingRight();
        int viewHeight = _circleRadius + this.getPaddingTop() + this.getPaddingBottom();

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == View.MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == View.MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(viewWidth, widthSize);
        } else {
            //Be whatever you want
            width = viewWidth;
        }

        //Measure Height
        if (heightMode == View.MeasureSpec.EXACTLY || widthMode == View.MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == View.MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(viewHeight, heightSize);
        } else {
            //Be whatever you want
            height = viewHeight;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Use onSizeChanged instead of onAttachedToWindow to get the dimensions of the view,
     * because this method is called after measuring the dimensions of MATCH_PARENT & WRAP_CONTENT.
     * Use this dimensions to setup the bounds and paints.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Share the dimensions
        if (w != oldw || h != oldh) {
            setupBounds(w, h);
            setupPaints();
            invalidate();
        }
    }

    /**
     * Set the properties of the paints we're using to
     * draw the progress wheel
     */
    private void setupPaints() {
        _indeterminateBarPaint.setColor(_barColor);
        _indeterminateBarPaint.setAntiAlias(true);
        _indeterminateBarPaint.setStyle(Style.STROKE);
        _indeterminateBarPaint.setStrokeWidth(_barWidth);
        _determinateBarPaint.setColor(_barColor);
        _determinateBarPaint.setAntiAlias(true);
        // Wedge mode fills the arc; drawArc is also told to use the centre so a pie slice is
        // drawn.
        _determinateBarPaint.setStyle(_drawWedgeProgress ? Style.FILL : Style.STROKE);
        _determinateBarPaint.setStrokeWidth(_barWidth);
        _rimPaint.setColor(_rimColor);
        _rimPaint.setAntiAlias(true);
        _rimPaint.setStyle(Style.STROKE);
        _rimPaint.setStrokeWidth(_rimWidth);
    }

    /**
     * Set the bounds of the component
     */
    private void setupBounds(int layout_width, int layout_height) {
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();


        if (!_fillRadius) {
            // Width should equal to Height, find the min value to setup the circle
            int minValue = Math.min(layout_width - paddingLeft - paddingRight, layout_height - paddingBottom - paddingTop);
            // The diameter is capped at twice the radius minus twice the bar width; with radius 28
            // and bar 4 that is 48, and the inset below leaves a 40 pixel oval.
            minValue = Math.min(minValue, 2 * _circleRadius - _barWidth * 2);

            // Calc the Offset if needed for centering the wheel in the available space
            int circleDiameter = minValue;
            int freeHorizontalSpace = layout_width - paddingLeft - paddingRight - circleDiameter;
            int freeVerticalSpace = layout_height - paddingBottom - paddingTop - circleDiameter;

            // Integer halving centres the circle; an odd leftover pixel goes to the right or
            // bottom.
            int left = freeHorizontalSpace / 2 + paddingLeft;
            int top = freeVerticalSpace / 2 + paddingTop;
            int right = left + circleDiameter;
            int bottom = top + circleDiameter;

            // Inset by the bar width so the stroke is not clipped at the edges.
            _circleBounds = new RectF(left + _barWidth, top + _barWidth, right - _barWidth, bottom - _barWidth);
        } else {
            // Fill the whole padded area
            _circleBounds = new RectF(paddingLeft + _barWidth, paddingTop + _barWidth,
                    layout_width - paddingRight - _barWidth, layout_height - paddingBottom - _barWidth);
        }
    }

    /**
     * Parse the attributes passed to the view from the XML
     *
     * @param a the attributes to parse
     */
    private void parseAttributes(TypedArray a) {
        // We transform the default values from DIP to pixels
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Defaults are converted to pixels before the XML values are read, so XML dimensions
        // override already-converted defaults. The cast truncates fractional pixels.
        _barWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _barWidth, metrics);
        _rimWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _rimWidth, metrics);
        _circleRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _circleRadius, metrics);
        _circleRadius = (int) a.getDimension(R.styleable.ProgressWheel_matProg_circleRadius, _circleRadius);
        _fillRadius = a.getBoolean(R.styleable.ProgressWheel_matProg_fillRadius, false);
        _barWidth = (int) a.getDimension(R.styleable.ProgressWheel_matProg_barWidth, _barWidth);
        _rimWidth = (int) a.getDimension(R.styleable.ProgressWheel_matProg_rimWidth, _rimWidth);
        // XML gives rotations per second; the default 230/360 is about 0.64, stored back as
        // degrees per second.
        float baseSpinSpeed = a.getFloat(R.styleable.ProgressWheel_matProg_indeterminateSpinSpeed, (_indeterminateSpinSpeed / 360.0f));
        _indeterminateSpinSpeed = baseSpinSpeed * 360;
        baseSpinSpeed = a.getFloat(R.styleable.ProgressWheel_matProg_determinateSpinSpeed, (_determinateSpinSpeed / 360.0f));
        _determinateSpinSpeed = baseSpinSpeed * 360;
        _barSpinCycleTime = a.getInt(R.styleable.ProgressWheel_matProg_barSpinCycleTime, (int) _barSpinCycleTime);
        _barColor = a.getColor(R.styleable.ProgressWheel_matProg_barColor, _barColor);
        _rimColor = a.getColor(R.styleable.ProgressWheel_matProg_rimColor, _rimColor);

        _drawWedgeProgress = a.getBoolean(R.styleable.ProgressWheel_matProg_drawWedgeProgress, false);

        // Without this attribute both bars are off and only the rim draws until progress is set or
        // spin() is called.
        if (a.getBoolean(R.styleable.ProgressWheel_matProg_progressIndeterminate, false)) {
            spin();
        } else {
            _isIndeterminateEnabled = false;
        }

        // Recycled only after the last attribute read.
        a.recycle();
    }

    // ----------------------------------
    // Animation stuff
    // ----------------------------------

    public void setCallback(ProgressCallback progressCallback) {
        // If determinate mode is already on, the new callback gets the current value immediately.
        _callback = progressCallback;

        if (_isDeterminateEnabled) {
            runCallback(); // Run it now
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boolean needsInvalidate = false;
        // Draw the inner circle
        canvas.drawArc(_circleBounds, 360, 360, false, _rimPaint);

        if (_isIndeterminateEnabled) {
            // Draw the spinning bar
            needsInvalidate = true;

            long deltaTime = (SystemClock.uptimeMillis() - _lastTimeAnimated);
            float deltaNormalized = deltaTime * _indeterminateSpinSpeed / 1000.0f;

            updateIndeterminateBarLength(deltaTime);
            float inStartRotation = _indeterminateProgress;
            // The rotation advances from the value after the bar length update
            _indeterminateProgress = inStartRotation + deltaNormalized;
            // Keeps the rotation near 0..360; one subtraction is enough for a normal frame step.
            if (_indeterminateProgress > 360.0f) {
                _indeterminateProgress -= 360.0f;
            }
            _lastTimeAnimated = SystemClock.uptimeMillis();

            float startAngle = _indeterminateProgress;
            // The bar is at least 16 degrees long, plus an extra length of up to 254, so at most
            // 270 degrees.
            float sweepAngle = 16 + _barExtraLength;

            if (_isDeterminateEnabled) {
                if (!_isFadingToDeterminate) {
                    _isFadingToDeterminate = true;
                    _determinateStartTime = SystemClock.uptimeMillis();
                    if (_callback != null) {
                        _callback.onStartedDrawingDeterminateProgress();
                    }
                }
                double deltaTimeAfter = SystemClock.uptimeMillis() - _determinateStartTime;
                // The indeterminate bar fades over 200ms; at 100ms its alpha is 255 - 127 = 128.
                if (deltaTimeAfter > 200.0) {
                    _isFadingToDeterminate = false;
                    _isIndeterminateEnabled = false;
                    // After the fade the indeterminate bar stays off until spin() turns it back
                    // on.
                    _indeterminateBarPaint.setAlpha(0);
                } else {
                    _indeterminateBarPaint.setAlpha(255 - (int)(255*(deltaTimeAfter/200.0)));
                }
            }

            // The layout editor shows a fixed 135-degree arc because there is no animation there.
            if (isInEditMode()) {
                startAngle = 0;
                sweepAngle = 135;
            }

            // Canvas angles start at 3 o'clock, so adding 270 makes 0 point to the top.
            canvas.drawArc(_circleBounds, startAngle + 270, sweepAngle, _drawWedgeProgress, _indeterminateBarPaint);
        }
        if (_isDeterminateEnabled) {
            float oldProgress = _determinateProgress;

            if (_determinateProgress != _targetDeterminateProgress) {
                // We smoothly increase the progress bar
                needsInvalidate = true;

                float deltaTime = (float) (SystemClock.uptimeMillis() - _lastTimeAnimated) / 1000;
                float deltaNormalized = deltaTime * _determinateSpinSpeed;

                // Progress only animates upward; a lower target is taken at once because min picks
                // it.
                _determinateProgress = Math.min(_determinateProgress + deltaNormalized, _targetDeterminateProgress);
                _lastTimeAnimated = SystemClock.uptimeMillis();

            }

            // The callback fires only on frames where the drawn value changed.
            if (oldProgress != _determinateProgress) {
                runCallback();
            }

            float offset = 270; // start drawing from the top
            float progress = _determinateProgress;

            if (isInEditMode()) {
                progress = 360; // Just draw full circle in edit mode
            }
            canvas.drawArc(_circleBounds, offset, progress, _drawWedgeProgress, _determinateBarPaint);
        }

        // Redraws every frame while spinning or animating toward the target.
        if (needsInvalidate) {
            invalidate();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Got visible, reset the timer
        if (visibility == VISIBLE) {
            // Resets the clock so time spent hidden is not applied as one large step.
            _lastTimeAnimated = SystemClock.uptimeMillis();
        }
    }

    private void updateIndeterminateBarLength(long deltaTime) {
        if (_pausedTimeWithoutGrowing >= 200) {
            _timeStartGrowing += deltaTime;

            if (_timeStartGrowing > _barSpinCycleTime) {
                // We completed a size change cycle
                // (growing or shrinking)
                _timeStartGrowing -= _barSpinCycleTime;

                _pausedTimeWithoutGrowing = 0;
                _barGrowingFromFront = !_barGrowingFromFront;
            }

            // Cosine easing: distance goes from 0 at the start of a cycle to 0.5 at mid-cycle (cos
            // 1.5π = 0) to 1 at the end.
            float distance = (float) Math.cos((_timeStartGrowing / _barSpinCycleTime + 1) * Math.PI) / 2
                    + 0.5f;
            float length = 254.0f;

            if (_barGrowingFromFront) {
                _barExtraLength = distance * length;
            } else {
                float newLength = length * (1 - distance);
                // While shrinking, the start advances by the length removed, so the tail end stays
                // fixed and the bar shrinks from the front.
                _indeterminateProgress += (_barExtraLength - newLength);
                _barExtraLength = newLength;
            }
        } else {
            _pausedTimeWithoutGrowing += deltaTime;
        }
    }

    /**
     * Check if any determinate progress has been reached
     */
    public boolean isDeterminate() {
        // True only once the drawn progress has passed 0 degrees, not merely when determinate mode
        // is on.
        return _determinateProgress > 0;
    }

    public void spin() {
        _lastTimeAnimated = SystemClock.uptimeMillis();
        _isFadingToDeterminate = false;
        _isDeterminateEnabled = false;
        _shouldBecomeDeterminate = false;
        _isIndeterminateEnabled = true;
        _indeterminateBarPaint.setColor(_barColor);
        _determinateProgress = 0.0f;
        _targetDeterminateProgress = 0.0f;
        _indeterminateProgress = 0.0f;
        invalidate();
    }

    private void runCallback() {
        if (_callback != null) {
            float normalizedProgress =
                    Math.round(_determinateProgress * 100 / 360) / 100.0f;
            _callback.onProgressUpdate(normalizedProgress);
        }
    }

    /**
     * Set the progress to a specific value
     */
    public void setProgress(float i) {
        if (!_shouldBecomeDeterminate) {
            _shouldBecomeDeterminate = true;
            _isDeterminateEnabled = true;
        }
        // The fraction is scaled to degrees and capped at 360; 0.25 gives 90 and 1.5 gives 360.
        float newTarget = Math.min(i * 360.0f, 360.0f);
        // An unchanged target returns before the timer reset, so an ongoing animation is not
        // disturbed.
        if (newTarget == _targetDeterminateProgress) {
            return;
        }

        if (_determinateProgress == _targetDeterminateProgress) {
            // We were stopped at a specific progress, reset the timer so it starts right now
            _lastTimeAnimated = SystemClock.uptimeMillis();
        }

        _targetDeterminateProgress = newTarget;
        invalidate();
    }

    /**
     * Set the progress to a specific value,
     * the bar will set instantly to that value
     */
    public void setImmediateProgress(float i) {
        if (!_shouldBecomeDeterminate) {
            _shouldBecomeDeterminate = true;
            _isDeterminateEnabled = true;
        }
        // Current and target are set together, so onDraw has nothing to animate.
        _determinateProgress = _targetDeterminateProgress = Math.min(i * 360.0f, 360.0f);
        _lastTimeAnimated = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Jump straight to the target progress when attached again
        if (_targetDeterminateProgress > 0.0f) {
            // The stored target is in degrees and is converted back to a fraction for
            // setImmediateProgress.
            setImmediateProgress(_targetDeterminateProgress / 360.0f);
        }
    }

    public float getProgress() {
        return _determinateProgress / 360.0f;
    }

    public int getCircleRadius() {
        return _circleRadius;
    }

    /**
     * The new radius is used by setupBounds, which runs only when the size changes.
     */
    public void setCircleRadius(int circleRadius) {
        this._circleRadius = circleRadius;
        invalidate();
    }

    public int getBarWidth() {
        return _barWidth;
    }

    /**
     * The stroke width reaches the paints only through setupPaints, which runs on a size or colour
     * change.
     */
    public void setBarWidth(int barWidth) {
        this._barWidth = barWidth;
        invalidate();
    }

    public int getBarColor() {
        return _barColor;
    }

    public void setBarColor(int barColor) {
        this._barColor = barColor;
        // Colours live in the Paint objects, so these must be rebuilt for a colour change to show.
        setupPaints();
        invalidate();
    }

    public int getRimColor() {
        return _rimColor;
    }

    public void setRimColor(int rimColor) {
        this._rimColor = rimColor;
        setupPaints();
        invalidate();
    }

    public float getIndeterminateSpinSpeed() {
        return _indeterminateSpinSpeed / 360.0f;
    }

    public float getDeterminateSpinSpeed() {
        return _determinateSpinSpeed / 360.0f;
    }

    public void setIndeterminateSpinSpeed(float indeterminateSpinSpeed) {
        // The input is in rotations per second and is stored as degrees per second.
        _indeterminateSpinSpeed = indeterminateSpinSpeed * 360;
    }

    public void setDeterminateSpinSpeed(float determinateSpinSpeed) {
        _determinateSpinSpeed = determinateSpinSpeed * 360;
    }

    public int getRimWidth() {
        return _rimWidth;
    }

    public void setRimWidth(int rimWidth) {
        this._rimWidth = rimWidth;
        invalidate();
    }

    public interface ProgressCallback {
        /**
         * Method to call when the progress reaches a value in between 0.0 and 1.0.
         * <p/>
         * CAREFUL! This method is called VERY often if you're animating the wheel, so don't
         * do anything here that's heavy and would block the UI thread without
         * considering that this will probably happen about once per frame!
         *
         * @param progress The progress from 0.0 to 1.0
         */
        public void onProgressUpdate(float progress);

        /**
         * Called once when a frame first starts fading the indeterminate bar into determinate
         * mode.
         */
        public void onStartedDrawingDeterminateProgress();
    }
}
