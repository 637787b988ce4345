// Stand-in for the Crystal range seekbar: a range (default 0..86400) with two selected values and a gap; draws nothing.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

public class CrystalRangeSeekbar extends View {
    private float minValue = 0, maxValue = 86400, gap, minStart = 0, maxStart = 86400;
    private float selectedMin = minValue, selectedMax = maxValue;
    private OnRangeSeekbarChangeListener listener;

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStart = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStart = value;
        return this;
    }

    public CrystalRangeSeekbar setGap(float gap) {
        this.gap = gap;
        return this;
    }

    /** Moves the thumbs to the start values. */
    public void apply() {
        setSelectedValues(minStart, maxStart);
    }

    /** Also the test hook to move the thumbs: values are clamped to the range and kept at least the gap apart. */
    public void setSelectedValues(float min, float max) {
        selectedMin = Math.max(minValue, Math.min(min, maxValue));
        selectedMax = Math.max(minValue, Math.min(max, maxValue));
        if (selectedMax - selectedMin < gap) {
            selectedMax = Math.min(selectedMin + gap, maxValue);
            selectedMin = Math.max(selectedMax - gap, minValue);
        }
        notifyListener();
        invalidate();
    }

    public Number getSelectedMinValue() {
        return Math.round(selectedMin);
    }

    public Number getSelectedMaxValue() {
        return Math.round(selectedMax);
    }

    /** The listener hears the current values at once, then every change. */
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) listener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
    }
}
