/*
 * Paints two filled sine bands over an otherwise transparent view as an animated water fill, with
 * the band behind a quarter period ahead of the front one. Each setter stores one value and
 * invalidates, so an animator calling them every frame redraws the view. Nothing is drawn until
 * setShowWave(true). The level ratio is the filled share of the height measured from the bottom,
 * and the amplitude ratio is the crest height as a share of the height. The shift ratio moves the
 * wave along by whole widths per unit.
 */
package com.prinetix.battery.power.free;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two waves, one behind the other, filling the view from the bottom up to the water level. The
 * service's ObjectAnimators drive the three ratios by their setters' names.
 */
public class WaveView extends View {

    public enum ShapeType {
        SQUARE
    }

    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint behindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean showWave;
    private float waveShiftRatio;
    private float waterLevelRatio = 0.5f;
    private float amplitudeRatio = 0.05f;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * SQUARE, the only shape, fills the whole view, so there is nothing to keep.
     */
    public void setShapeType(ShapeType shapeType) {
    }

    public void setWaveColors(int frontColor, int behindColor) {
        frontPaint.setColor(frontColor);
        behindPaint.setColor(behindColor);
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    public void setWaterLevelRatio(float waterLevelRatio) {
        this.waterLevelRatio = waterLevelRatio;
        invalidate();
    }

    public void setAmplitudeRatio(float amplitudeRatio) {
        this.amplitudeRatio = amplitudeRatio;
        invalidate();
    }

    /**
     * The square shape fills the whole view; the wave behind is shifted a quarter wave ahead.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!showWave) {
            return;
        }
        drawWave(canvas, behindPaint, waveShiftRatio + 0.25f);
        drawWave(canvas, frontPaint, waveShiftRatio);
    }

    private void drawWave(Canvas canvas, Paint paint, float shift) {
        int width = getWidth();
        int height = getHeight();
        // Converts the ratio to a y measured from the top: a height of 200 with ratio 0.75 puts
        // the mean line at y 50.
        float level = height * (1 - waterLevelRatio);
        // The default 0.05 of a height of 200 swings 10 pixels above and below the mean line.
        float amplitude = height * amplitudeRatio;
        path.reset();
        // The path starts and ends on the bottom edge, so closing it fills everything below the
        // wave.
        path.moveTo(0, height);
        // One full sine period spans the width, sampled once per pixel. A shift of 1 is a whole
        // period and draws the same as 0, so looping shift over 0..1 scrolls without a jump.
        for (int x = 0; x <= width; x++) {
            double angle = 2 * Math.PI * ((double) x / width + shift);
            path.lineTo(x, level + amplitude * (float) Math.sin(angle));
        }
        path.lineTo(width, height);
        path.close();
        canvas.drawPath(path, paint);
    }
}
