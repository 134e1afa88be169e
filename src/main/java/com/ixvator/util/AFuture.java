package com.ixvator.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * The result of work that runs on another thread. The worker ends it once, with complete or fail.
 * Listeners are told on the thread that ends it; a listener added after the end is told at once,
 * on the thread that adds it.
 */
public class AFuture<T> {

    private final List<AFutureListener> listeners = new ArrayList<AFutureListener>();
    private boolean complete;
    private T result;
    private Exception exception;

    public void complete(T result) {
        end(result, null);
    }

    public void fail(Exception exception) {
        end(null, exception);
    }

    private void end(T result, Exception exception) {
        final List<AFutureListener> toTell;
        synchronized (this) {
            this.result = result;
            this.exception = exception;
            this.complete = true;
            toTell = new ArrayList<AFutureListener>(listeners);
            listeners.clear();
            notifyAll();
        }
        for (AFutureListener l : toTell) {
            l.operationComplete();
        }
    }

    public void addListener(AFutureListener listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return;
            }
        }
        listener.operationComplete();
    }

    /**
     * Waits for the end and returns the result; a failure is thrown as the cause of an
     * ExecutionException.
     */
    public synchronized T get() throws InterruptedException, ExecutionException {
        while (!complete) {
            wait();
        }
        if (exception != null) {
            throw new ExecutionException(exception);
        }
        return result;
    }

    /** The result, or null while running or after a failure. */
    public synchronized T getResult() {
        return result;
    }

    /** Why the work failed, or null. */
    public synchronized Exception getException() {
        return exception;
    }

    public synchronized boolean isComplete() {
        return complete;
    }
}
