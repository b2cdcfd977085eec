/*
 * Checks how the wheel adapters turn an index into the text shown. NumericWheelAdapter covers a
 * whole range with an optional format, and its four-argument form puts half steps below the whole
 * values. ArrayWheelAdapter covers a fixed array. Any index outside the items gives null.
 */
package com.brasavel.widget.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WheelAdapterTest {

    @Test
    public void numericAdapterFormatsEachValueAndHasNoneOutside() {
        // 30..220 inclusive is 191 items. Index i shows 30 + i, so index 50 gives 80 and index 190
        // gives 220.
        NumericWheelAdapter heights = new NumericWheelAdapter(30, 220, "%1s cm");
        assertEquals(191, heights.getItemsCount());
        assertEquals("30 cm", heights.getItem(0));
        assertEquals("80 cm", heights.getItem(50));
        assertEquals("220 cm", heights.getItem(190));
        assertNull(heights.getItem(191));
        assertNull(heights.getItem(-1));
        // With a null format the bare number is shown: 1 + 6 = 7.
        assertEquals("7", new NumericWheelAdapter(1, 12, null).getItem(6));
    }

    @Test
    public void weightsGoInHalfStepsBelowTheWholeValues() {
        // The order ChooseDialog.setWeightCurrent counts in: 6 kg at index 7, 60 kg at 65.
        NumericWheelAdapter weights = new NumericWheelAdapter(2, 157, "%1s kg", 11);
        // 16 half-kilo steps from 2.5 to 10 ((10 - 2.5) / 0.5 + 1), then 147 whole kilos from 11
        // to 157. Index 7 is 2.5 + 7 * 0.5 = 6, and index 65 is 11 + (65 - 16) = 60.
        assertEquals(16 + 147, weights.getItemsCount());
        assertEquals("2.5 kg", weights.getItem(0));
        assertEquals("6 kg", weights.getItem(7));
        assertEquals("10 kg", weights.getItem(15));
        assertEquals("11 kg", weights.getItem(16));
        assertEquals("60 kg", weights.getItem(65));
        assertEquals("157 kg", weights.getItem(162));
        assertNull(weights.getItem(163));
    }

    @Test
    public void arrayAdapterShowsItsItems() {
        ArrayWheelAdapter<String> hours = new ArrayWheelAdapter<>(new String[]{"00:00", "01:00", "10:00 pm"});
        assertEquals(3, hours.getItemsCount());
        assertEquals("01:00", hours.getItem(1));
        assertNull(hours.getItem(3));
        assertNull(hours.getItem(-1));
        // The longest item, "10:00 pm", has 8 characters.
        assertEquals(8, hours.getMaximumLength());
    }
}
