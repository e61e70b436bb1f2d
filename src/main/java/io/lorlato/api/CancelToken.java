package io.lorlato.api;

/** Created by a caller and handed to long operations, which stop once it is cancelled, from any thread. */
public class CancelToken {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
