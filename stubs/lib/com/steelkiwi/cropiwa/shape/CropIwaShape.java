// Stand-in for CropIwa's com.steelkiwi.cropiwa.shape.CropIwaShape: draws the crop area of the
// CropIwaView stand-in (clears it from the dimmed overlay, then draws the grid and the border) and
// gives the mask that cuts the saved image to the shape.
package com.steelkiwi.cropiwa.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.steelkiwi.cropiwa.config.CropIwaOverlayConfig;

public abstract class CropIwaShape {

    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final CropIwaOverlayConfig overlayConfig;

    public CropIwaShape(CropIwaOverlayConfig config) {
        overlayConfig = config;
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
        borderPaint.setColor(Color.WHITE);
    }

    public final void draw(Canvas canvas, RectF cropBounds) {
        clearArea(canvas, cropBounds, clearPaint);
        if (overlayConfig.shouldDrawGrid()) {
            for (int i = 1; i < 3; i++) {
                float x = cropBounds.left + cropBounds.width() * i / 3;
                float y = cropBounds.top + cropBounds.height() * i / 3;
                canvas.drawLine(x, cropBounds.top, x, cropBounds.bottom, borderPaint);
                canvas.drawLine(cropBounds.left, y, cropBounds.right, y, borderPaint);
            }
        }
        drawBorders(canvas, cropBounds, borderPaint);
    }

    protected abstract void clearArea(Canvas canvas, RectF cropBounds, Paint clearPaint);

    protected abstract void drawBorders(Canvas canvas, RectF cropBounds, Paint paint);

    public abstract CropIwaShapeMask getMask();
}
