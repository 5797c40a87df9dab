/*
 * A custom-drawn toggle that holds one boolean. setChecked is the only place the state changes,
 * redraws and notifies the listener. A tap reaches performClick through the View click handling,
 * which flips the state through setChecked. setChecked acts only on a real change, so setting the
 * current value again is silent.
 */
package com.prinetix.battery.power.free;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The on/off switch of the settings screen. A tap flips it, and every change of state, also one
 * made by setChecked, is told to the listener.
 */
public class SwitchView extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchView toggle, boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean checked;
    private OnCheckedChangeListener listener;

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, a tap would not reach performClick.
        setClickable(true);
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
            if (listener != null) {
                listener.onCheckedChanged(this, checked);
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        setChecked(!checked);
        // super.performClick runs any OnClickListener and returns whether one ran. The flip
        // happens first, so that listener already sees the new state.
        return super.performClick();
    }

    /**
     * On: a green track with the knob at the right. Off: a grey track with the knob at the left.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the height, which makes the track ends semicircles. The knob, 0.8 of
        // that radius, is centred one radius in from an end: on a 100 by 50 view it sits at x 25
        // or 75 with radius 20.
        float radius = getHeight() / 2f;
        track.set(0, 0, getWidth(), getHeight());
        paint.setColor(checked ? Color.rgb(0x43, 0xA0, 0x47) : Color.GRAY);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(checked ? getWidth() - radius : radius, radius, radius * 0.8f, paint);
    }
}
