/*
 * Dims the area the ImageView draws with a translucent fill, leaving a clear oval through which
 * the views behind show. setBgColor and setOvalBounds store their value and schedule a redraw with
 * postInvalidate, which can be called from any thread. onDraw paints the image first, then the
 * fill over it, then erases the oval.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class OverlayHoleView extends ImageView {
    /**
     * Default fill is translucent black.
     */
    private int bgColor = Color.parseColor("#aa000000");
    private RectF ovalBounds;

    public OverlayHoleView(Context context, AttributeSet attr) {
        super(context, attr);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A software layer gives the view its own offscreen bitmap, so the CLEAR oval drawn
            // below erases to transparency inside this view.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void setBgColor(int color) {
        bgColor = color;
        postInvalidate();
    }

    /**
     * Sets the transparent oval, in view coordinates; null removes the dimming.
     */
    public void setOvalBounds(RectF bounds) {
        ovalBounds = bounds;
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (ovalBounds != null) {
            // The same Paint is reused for the hole after its transfer mode changes, so the oval
            // edge keeps the anti-aliasing.
            Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setColor(bgColor);
            shadowPaint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(shadowPaint);

            // punch a transparent oval hole into the filled background
            shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawOval(ovalBounds, shadowPaint);
        }
    }
}
