/*
 * The public methods turn an integer or float brightness into a fraction of its range and back.
 * Two private helpers apply the exponent to that fraction, and clamp keeps every fraction between
 * 0 and 1.
 */
package com.bravimex.easymode.home.widget;

/**
 * Maps screen brightness onto a slider position from 0 to 1023 along a gamma curve, so that equal
 * slider steps look like equal changes in brightness. Each pair of methods inverts the other up
 * to rounding.
 */
public class BrightnessGamma {
    public static final int GAMMA_MAX = 1023;
    private static final double GAMMA = 2.2;

    private static double clamp(double value) {
        return Math.max(0, Math.min(1, value));
    }

    private static int toGamma(double linear) {
        // Raises the fraction to the power 1/2.2. A brightness halfway through its range, 0.5,
        // becomes 0.7297 × 1023 ≈ 746.52, which rounds to 747.
        return (int) Math.round(GAMMA_MAX * Math.pow(clamp(linear), 1 / GAMMA));
    }

    private static double fromGamma(int gamma) {
        // Raises the fraction to the power 2.2: position 747 gives (747 / 1023)^2.2 ≈ 0.5007,
        // close to the 0.5 it came from.
        return Math.pow(clamp(gamma / (double) GAMMA_MAX), GAMMA);
    }

    /** A raw brightness in [min, max] to a slider position. */
    public static int brightnessToGamma(int brightness, int min, int max) {
        // A value outside [min, max] gives a fraction outside 0 to 1, which clamp pins to position
        // 0 or 1023.
        return toGamma((brightness - min) / (double) (max - min));
    }

    /** A slider position to a raw brightness in [min, max]. */
    public static int gammaToBrightness(int gamma, int min, int max) {
        // Rounds to the nearest raw step: with min 0 and max 255, position 747 gives 255 × 0.5007
        // ≈ 127.7, which becomes 128.
        return (int) Math.round(min + (max - min) * fromGamma(gamma));
    }

    /** A float brightness between the two constraints to a slider position. */
    public static int floatBrightnessToGamma(float brightness, float min, float max) {
        return toGamma((brightness - min) / (double) (max - min));
    }

    /** A slider position to a float brightness between the two constraints. */
    public static float gammaToFloatBrightness(int gamma, float min, float max) {
        return (float) (min + (max - min) * fromGamma(gamma));
    }
}
