/*
 * Runnable that calls execute and passes any Exception it throws to an optional completion source.
 * When no source is set, the exception is dropped.
 */
package inappreview;

import tasks.CompletionSource;

public abstract class TaskRunnable implements Runnable {

    private final CompletionSource completer;

    TaskRunnable() {
        this.completer = null;
    }

    TaskRunnable(CompletionSource completer) {
        this.completer = completer;
    }

    protected abstract void execute();

    final CompletionSource getCompleter() {
        return completer;
    }

    public final void setException(Exception e) {
        if (completer != null) {
            completer.setError(e);
        }
    }

    @Override
    public final void run() {
        // Only Exception is caught here. Errors still propagate to the running thread.
        try {
            execute();
        } catch (Exception e) {
            setException(e);
        }
    }

}
