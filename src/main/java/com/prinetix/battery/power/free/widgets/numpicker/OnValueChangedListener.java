package com.prinetix.battery.power.free.widgets.numpicker;

/**
 * Listeners receive only the new value, never the previous one.
 */
public interface OnValueChangedListener {
    /**
     * Called upon a change of the current value.
     *
     * @param val The new value.
     */
    void onValueChanged(int val);
}
