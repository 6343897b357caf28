/*
 * Supplies one shared Closeable whose close does nothing. It is built once when the class
 * initializes.
 */
package app.battery;

import java.io.Closeable;

public abstract class CloseableUtils {

    private static final Closeable NO_OP;

    static {
        NO_OP = new Closeable() {
            private static void doNothing() {
            }

            @Override
            public final void close() {
                doNothing();
            }
        };
    }

    /**
     * Returns the same instance on every call.
     */
    public static Closeable getNoOp() {
        return NO_OP;
    }

}
