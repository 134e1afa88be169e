package com.ixvator.util;

/**
 * Told once that an AFuture has ended, whether it completed or failed.
 */
public interface AFutureListener {

    void operationComplete();
}
