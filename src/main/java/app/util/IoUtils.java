package app.util;

import java.io.Closeable;
import java.io.IOException;

/** Closes a handle that may be null, ignoring a failure to close. */
public final class IoUtils {

    private IoUtils() {}

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
