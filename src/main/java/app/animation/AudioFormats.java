package app.animation;

import java.text.DecimalFormat;

import kotlin.text.Regex;

/**
 * Holds a two-decimal number format and a pattern matching anything but digits and dots.
 */
public abstract class AudioFormats {

    /**
     * Matches any single character that is neither a digit nor a dot.
     */
    private static final Regex nonDigitRegex = new Regex("[^\\d.]");
    /**
     * Always shows two decimals, e.g. 1.5 becomes "1.50".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public static final Regex getNonDigitRegex() {
        return nonDigitRegex;
    }

    public static final DecimalFormat getDecimalFormat() {
        return decimalFormat;
    }

}
