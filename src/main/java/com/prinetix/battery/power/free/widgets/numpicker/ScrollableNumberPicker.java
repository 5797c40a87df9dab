/*
 * Builds its three TextViews itself in a vertical LinearLayout: child 0 is plus, child 1 shows the
 * value and child 2 is minus. The tests rely on that order through getChildAt. Plus and minus move
 * the value by stepSize only when the result stays within minValue..maxValue. They then go through
 * setValue, the only place that updates the text and calls OnValueChangedListener. setMinValue,
 * setMaxValue and setStepSize only store their numbers, so a value already outside new bounds
 * stays as it is.
 */
package com.prinetix.battery.power.free.widgets.numpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A number picker: a plus control above the value and a minus control below it, stacked so that
 * they fit in a narrow column. The controls step the value within min..max; a tap elsewhere on the
 * picker goes to its OnClickListener.
 */
public class ScrollableNumberPicker extends LinearLayout {
    private int minValue;
    private int maxValue;
    private int stepSize = 1;
    private int value;
    private OnValueChangedListener listener;
    private final TextView valueText;

    public ScrollableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TextView plus = addText("+");
        valueText = addText("");
        TextView minus = addText("\u2212");
        plus.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // A step that would overshoot is dropped, not clamped: with value 98, step 5 and
                // max 100, plus does nothing.
                if (value + stepSize <= maxValue) {
                    setValue(value + stepSize);
                }
            }
        });
        minus.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (value - stepSize >= minValue) {
                    setValue(value - stepSize);
                }
            }
        });
    }

    /**
     * Each text takes a third of the height and the whole width, dark on a light shadow so that
     * it reads on any segment colour.
     */
    private TextView addText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine();
        view.setTextColor(Color.BLACK);
        view.setShadowLayer(2, 0, 0, Color.WHITE);
        // A height of 0 with weight 1 splits the picker's height into three equal rows.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        return view;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }

    /**
     * Shows the value and, when it differs from the one shown, tells the listener.
     */
    public void setValue(int value) {
        if (value != this.value) {
            this.value = value;
            valueText.setText(String.valueOf(value));
            if (listener != null) {
                listener.onValueChanged(value);
            }
        }
    }

    public void setListener(OnValueChangedListener listener) {
        this.listener = listener;
    }
}
