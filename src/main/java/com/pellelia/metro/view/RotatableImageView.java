package com.pellelia.metro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pellelia.util.Platform;

/**
 * An ImageView that can be turned by a number of degrees. Honeycomb and later turn the view
 * itself; older platforms turn the canvas the image is drawn on.
 */
public class RotatableImageView extends ImageView {

    /**
     * Degrees the canvas is turned by; it stays 0 where the view turns itself.
     */
    private float rotation;

    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRotationCompat(float degrees) {
        if (Platform.supportsHoneycomb()) {
            setRotation(degrees);
        } else {
            rotation = degrees;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(rotation, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
