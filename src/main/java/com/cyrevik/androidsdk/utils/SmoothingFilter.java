package com.cyrevik.androidsdk.utils;

/**
 * @hide
 *
 * Simple algorithm for smoothing noisy data.
 * Can be used for any time dependent data.
 *
 * This will smooth data of type double
 * and not change it when initialized.
 */
public class SmoothingFilter{

    private double alpha;
    private double smoothedValue;
    private double input;
    private boolean first;

    public SmoothingFilter(double alpha) {
        this.alpha = alpha;
        this.smoothedValue = 0;
        this.input = 0;
        this.first = true;
    }

    /**
     * Apply smoothing to the new input and return it.
     */
    public double filter(double newUnfilteredInput){
        input = newUnfilteredInput;

        if (first) {
            smoothedValue = input;
            first = false;
        } else {
            // Exponential smoothing: with alpha 0.5, inputs −60 then −70 give −65. The first value
            // passes through unchanged.
            smoothedValue = alpha * input + (1-alpha) * smoothedValue;
        }

        return smoothedValue;
    }

}
