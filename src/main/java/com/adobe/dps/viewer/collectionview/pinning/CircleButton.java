package com.adobe.dps.viewer.collectionview.pinning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.adobe.dps.viewer.R;

/**
 * A clickable disc filled with one colour, the largest circle that fits inside the view. While
 * pressed the disc is drawn darker.
 */
public class CircleButton extends View {

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int _color;

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _paint.setStyle(Paint.Style.FILL);
        setClickable(true);
        setColor(ContextCompat.getColor(context, R.color.pin_circle_button));
    }

    public void setColor(int color) {
        _color = color;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The pressed look depends on the state, so the disc is drawn again.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int color = _color;
        if (isPressed()) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[2] *= 0.7f;
            color = Color.HSVToColor(Color.alpha(color), hsv);
        }
        _paint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, _paint);
    }
}
