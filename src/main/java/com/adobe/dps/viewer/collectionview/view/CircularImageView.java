package com.adobe.dps.viewer.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.adobe.dps.viewer.R;

/**
 * An ImageView drawn clipped to the largest circle that fits inside it. With the highlight enabled
 * a ring is drawn along the edge of that circle.
 */
public class CircularImageView extends ImageView {

    private final Path _clipPath = new Path();
    private final Paint _highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean _isHighlightEnabled = false;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _highlightPaint.setStyle(Paint.Style.STROKE);
        _highlightPaint.setColor(ContextCompat.getColor(context, R.color.circular_image_highlight));
        _highlightPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.circular_image_highlight_width));
    }

    /**
     * Turns the ring around the image on or off.
     */
    public void setHightlightEnabled(boolean enabled) {
        if (_isHighlightEnabled != enabled) {
            _isHighlightEnabled = enabled;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float centerX = getWidth() / 2f;
        final float centerY = getHeight() / 2f;
        final float radius = Math.min(getWidth(), getHeight()) / 2f;

        canvas.save();
        _clipPath.reset();
        _clipPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
        canvas.clipPath(_clipPath);
        super.onDraw(canvas);
        canvas.restore();

        if (_isHighlightEnabled) {
            // The stroke is centered on its path, so the ring is inset by half its width to stay
            // inside the view.
            canvas.drawCircle(centerX, centerY, radius - _highlightPaint.getStrokeWidth() / 2f, _highlightPaint);
        }
    }
}
