/*
 * Closes two things in order. It first removes any queued posts of the callback from the handler,
 * then closes the object held in the holder's value field.
 */
package app.battery;

import android.os.Handler;

import holders.ClosableHolder;

import java.io.Closeable;
import java.io.IOException;

public final class HandlerCloseable implements Closeable {

    final Handler handler;
    final Runnable callback;
    final ClosableHolder closeable;

    public HandlerCloseable(Handler handler, Runnable runnable, ClosableHolder closeable) {
        this.handler = handler;
        this.callback = runnable;
        this.closeable = closeable;
    }

    @Override
    public final void close() throws IOException {
        // Callbacks are removed first, so a still-queued run of the callback is dropped before the
        // held object is closed.
        handler.removeCallbacks(callback);
        ((Closeable) closeable.value).close();
    }

}
