/*
 * Checks the conversions between brightness and a 0 to 1023 slider position. There are two pairs:
 * integer brightness within a min and max, and float brightness within float bounds. The integer
 * pair must map the ends to 0 and 1023, rise strictly and round-trip exactly. The float pair must
 * round-trip within 0.002 and clamp out-of-range input.
 */
package com.bravimex.easymode.home.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BrightnessGammaTest {

    @Test
    public void rawBrightnessAndGammaInvertEachOtherAcrossTheRange() {
        assertEquals(0, BrightnessGamma.brightnessToGamma(10, 10, 255));
        assertEquals(1023, BrightnessGamma.brightnessToGamma(255, 10, 255));
        assertEquals(10, BrightnessGamma.gammaToBrightness(0, 10, 255));
        assertEquals(255, BrightnessGamma.gammaToBrightness(1023, 10, 255));
        int previous = -1;
        // Strict rise over all 246 values from 10 to 255 means no two levels share a position,
        // which an exact round trip needs.
        for (int brightness = 10; brightness <= 255; brightness++) {
            int gamma = BrightnessGamma.brightnessToGamma(brightness, 10, 255);
            assertTrue(gamma > previous);
            previous = gamma;
            assertEquals(brightness, BrightnessGamma.gammaToBrightness(gamma, 10, 255));
        }
        // A perceptual curve spends more of the slider on the dim end.
        assertTrue(BrightnessGamma.brightnessToGamma(132, 10, 255) > 512);
    }

    @Test
    public void floatBrightnessAndGammaInvertEachOtherAndClampOutsideTheConstraints() {
        for (float brightness = 0.1f; brightness <= 1f; brightness += 0.05f) {
            int gamma = BrightnessGamma.floatBrightnessToGamma(brightness, 0.1f, 1f);
            assertEquals(brightness,
                    BrightnessGamma.gammaToFloatBrightness(gamma, 0.1f, 1f), 0.002f);
        }
        assertEquals(0, BrightnessGamma.floatBrightnessToGamma(-1f, 0.1f, 1f));
        assertEquals(1023, BrightnessGamma.floatBrightnessToGamma(2f, 0.1f, 1f));
    }
}
