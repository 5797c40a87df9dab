/*
 * Draws a horizontal strip whose gradient runs evenly through eight fixed colours, and reports the
 * colour under a touch through OnColorChangeListener. Touch reporting and setColor's reverse
 * search both use the same blend, colorAt. That keeps the reported colour close to what the
 * LinearGradient paints under the finger. A single int position in 0..STEPS is shared by touch
 * handling, setColor and onDraw. The gradient shader is rebuilt in onSizeChanged, so it always
 * spans the current width.
 */
package com.prinetix.battery.power.free;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A strip of colours, from black through the hues to white, with a thumb on the picked colour.
 * Touching or dragging along it picks the colour under the finger and tells the listener.
 */
public class ColorSeekBar extends View {

    /**
     * This class always passes 255 as alphaPosition and a position in 0..STEPS as colorPosition.
     */
    public interface OnColorChangeListener {
        void onColorChange(int colorPosition, int alphaPosition, int color);
    }

    private static final int[] STRIP = { Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.WHITE };
    /** Positions along the strip, from 0 at its left end to STEPS at its right end. */
    private static final int STEPS = 1000;

    private final Paint stripPaint = new Paint();
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int position;
    private OnColorChangeListener listener;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(4);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Puts the thumb on the strip's colour nearest to the given one.
     */
    public void setColor(int color) {
        // Scans all 1001 positions for the least squared RGB distance and ignores alpha. Only a
        // strictly smaller distance replaces the best, so ties keep the lowest position.
        int best = Integer.MAX_VALUE;
        for (int p = 0; p <= STEPS; p++) {
            int c = colorAt(p);
            int dr = Color.red(c) - Color.red(color);
            int dg = Color.green(c) - Color.green(color);
            int db = Color.blue(c) - Color.blue(color);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < best) {
                best = distance;
                position = p;
            }
        }
        invalidate();
    }

    /**
     * The colour at a position, blended between the two strip colours around it as the drawn
     * gradient blends them.
     */
    private static int colorAt(int p) {
        // Maps p onto the 7 gaps between the 8 colours. For p = 500, scaled is 3.5, so i = 3 and f
        // = 0.5: halfway from green to cyan, which rounds to rgb(0, 255, 128).
        float scaled = p * (STRIP.length - 1) / (float) STEPS;
        // The cap keeps i + 1 inside the array at p = STEPS. There scaled is exactly 7, so i
        // becomes 6 and f = 1, giving white.
        int i = Math.min((int) scaled, STRIP.length - 2);
        float f = scaled - i;
        int from = STRIP[i], to = STRIP[i + 1];
        return Color.rgb(Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // The clamp makes a finger past either end pick the end colour. For example, x = 300
            // on a 600-pixel view gives 0.5 and position 500.
            float fraction = Math.max(0, Math.min(1, event.getX() / getWidth()));
            position = Math.round(fraction * STEPS);
            invalidate();
            if (listener != null) {
                listener.onColorChange(position, 255, colorAt(position));
            }
        }
        // Returning true on ACTION_DOWN is what brings the following moves to this view. Up and
        // cancel are consumed here but report nothing.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Null positions spread the eight colours evenly, which is the spacing colorAt assumes.
        stripPaint.setShader(new LinearGradient(0, 0, w, 0, STRIP, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The strip fills the middle third of the height, and the ring's radius is that third. On
        // a 90-pixel view the strip covers y 30..60 and the ring, centred at 45, covers 15..75.
        float third = getHeight() / 3f;
        canvas.drawRect(0, third, getWidth(), 2 * third, stripPaint);
        // Uses the same scale as the touch mapping, so the thumb lands where the finger was.
        float x = getWidth() * position / (float) STEPS;
        thumbPaint.setColor(Color.DKGRAY);
        canvas.drawCircle(x, getHeight() / 2f, third, thumbPaint);
    }
}
