/*
 * Holds a single boolean compile-time constant, set to false.
 */
package constants;

public final class Integers {
    public static final boolean EXPERIMENTS_CONFIG_IGNORED = false;
}
