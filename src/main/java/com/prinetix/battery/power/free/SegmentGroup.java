/*
 * A Drawable that lays the segments end to end across its bounds, each as wide as its progress
 * percent of the bounds' width. All segments share one Paint, which also takes the alpha and
 * colour filter set on the drawable. The list is held by reference, not copied, so changes to the
 * segments show on the next draw.
 */
package com.prinetix.battery.power.free;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Paints the segments side by side from the left edge, each its progress percent of the width, in
 * its own colour. What the segments leave of the width stays unpainted.
 */
public class SegmentGroup extends Drawable {
    final ArrayList<Segment> segments;
    private final Paint paint = new Paint();

    public SegmentGroup(ArrayList<Segment> segments) {
        this.segments = segments;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float left = bounds.left;
        for (Segment segment : segments) {
            // For example, bounds 200 wide with progresses 10, 10 and 30 give rects 0..20, 20..40
            // and 40..100. Each right edge becomes the next left edge.
            float right = left + bounds.width() * segment.progress / 100f;
            paint.setColor(segment.color);
            canvas.drawRect(left, bounds.top, right, bounds.bottom, paint);
            left = right;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the width the segments leave unpainted shows what lies behind.
        return PixelFormat.TRANSLUCENT;
    }
}
