// Stand-in for com.github.pengrad's MapScaleView (the library isn't served to this host): a small
// view drawing two scale bars, metric and imperial, for the zoom and latitude given to update().
// Each bar is a round length (1, 2 or 5 x 10^n m/km or ft/mi) no longer than a third of the view
// width, at 156543.03392 * cos(latitude) / 2^zoom metres per pixel (256-px tiles).
package com.github.pengrad.mapscaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapScaleView extends View {

    private static final double METRES_PER_PIXEL_AT_ZOOM_0 = 156543.03392;
    private static final double METRES_PER_FOOT = 0.3048;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float zoom = -1;
    private double latitude;

    public MapScaleView(Context context) {
        this(context, null);
    }

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        textPaint.setTextSize(12 * density);
        setColor(Color.DKGRAY);
    }

    public void setColor(int color) {
        linePaint.setColor(color);
        textPaint.setColor(color);
        invalidate();
    }

    public void update(float zoom, double latitude) {
        this.zoom = zoom;
        this.latitude = latitude;
        invalidate();
    }

    private float rowHeight() {
        return textPaint.getTextSize() + 4 * density + linePaint.getStrokeWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (100 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (2 * rowHeight() + 4 * density) + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        double metresPerPixel = METRES_PER_PIXEL_AT_ZOOM_0 * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom);
        double maxPixels = (getWidth() - getPaddingLeft() - getPaddingRight()) / 3.0;
        if (zoom < 0 || maxPixels <= 0 || !(metresPerPixel > 0)) {
            return;
        }
        float top = getPaddingTop();
        drawBar(canvas, top, metresPerPixel, maxPixels, 1000, " m", " km");
        drawBar(canvas, top + rowHeight() + 4 * density, metresPerPixel / METRES_PER_FOOT, maxPixels, 5280, " ft", " mi");
    }

    /**
     * Draws the label and a bar below it; unitsPerPixel is in the small unit, bigUnit is how many
     * small units make the big one.
     */
    private void drawBar(Canvas canvas, float top, double unitsPerPixel, double maxPixels, double bigUnit,
                         String smallName, String bigName) {
        double maxUnits = unitsPerPixel * maxPixels;
        double length;
        String label;
        if (maxUnits >= bigUnit) {
            double big = roundDown(maxUnits / bigUnit);
            length = big * bigUnit;
            label = format(big) + bigName;
        } else {
            length = roundDown(maxUnits);
            label = format(length) + smallName;
        }
        float left = getPaddingLeft();
        float right = left + (float) (length / unitsPerPixel);
        float baseline = top + textPaint.getTextSize();
        float barY = baseline + 4 * density + linePaint.getStrokeWidth() / 2;
        canvas.drawText(label, left, baseline, textPaint);
        canvas.drawLine(left, barY, right, barY, linePaint);
        canvas.drawLine(left, barY - 4 * density, left, barY, linePaint);
        canvas.drawLine(right, barY - 4 * density, right, barY, linePaint);
    }

    /** The largest 1, 2 or 5 x 10^n not above value. */
    private static double roundDown(double value) {
        double power = Math.pow(10, Math.floor(Math.log10(value)));
        double leading = value / power;
        if (leading >= 5) {
            return 5 * power;
        }
        return leading >= 2 ? 2 * power : power;
    }

    private static String format(double value) {
        return value >= 1 ? String.valueOf(Math.round(value)) : String.valueOf((float) value);
    }
}
