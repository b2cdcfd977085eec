package com.brasavel.widget.wheel;

/**
 * Numbers from minValue to maxValue, each shown through the format (a "%s"-style pattern, or null
 * for the bare number). With wholeFrom, the values below it go in half steps after minValue
 * (min 2, whole from 11: 2.5, 3, ... 10, then 11, 12 ...), which is the order
 * ChooseDialog.setWeightCurrent counts in.
 */
public class NumericWheelAdapter implements WheelAdapter {
    private final int minValue;
    private final int maxValue;
    private final String format;
    private final int halfSteps;

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this(minValue, maxValue, format, minValue);
    }

    public NumericWheelAdapter(int minValue, int maxValue, String format, int wholeFrom) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        this.halfSteps = Math.max(0, 2 * (wholeFrom - 1 - minValue));
    }

    @Override
    public int getItemsCount() {
        int whole = maxValue - (halfSteps > 0 ? minValue + halfSteps / 2 + 1 : minValue) + 1;
        return halfSteps + Math.max(0, whole);
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        String value;
        if (index < halfSteps) {
            int twice = 2 * minValue + index + 1;
            value = twice % 2 == 0 ? String.valueOf(twice / 2) : (twice / 2) + ".5";
        } else if (halfSteps > 0) {
            value = String.valueOf(minValue + halfSteps / 2 + 1 + index - halfSteps);
        } else {
            value = String.valueOf(minValue + index);
        }
        return format == null ? value : String.format(format, value);
    }

    @Override
    public int getMaximumLength() {
        int max = -1;
        for (int i = 0; i < getItemsCount(); i++) {
            max = Math.max(max, getItem(i).length());
        }
        return max;
    }
}
