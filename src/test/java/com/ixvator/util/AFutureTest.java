/*
 * Checks AFuture's listener contract. A listener added after completion runs inside addListener,
 * and the result stays readable. A listener added beforehand runs once when complete is called
 * from another thread, and also when fail is called. A failed future keeps the very exception it
 * was given and has a null result.
 */
package com.ixvator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AFutureTest {

    @Test
    public void listenerAddedAfterCompletionFiresAtOnce() {
        AFuture<String> future = new AFuture<String>();
        future.complete("done");
        AtomicInteger told = new AtomicInteger();
        future.addListener(told::incrementAndGet);
        assertEquals(1, told.get());
        assertEquals("done", future.getResult());
    }

    @Test
    public void listenerAddedBeforeFiresOnCompletionAndOnFailure() throws Exception {
        AtomicInteger told = new AtomicInteger();
        AFuture<String> completed = new AFuture<String>();
        completed.addListener(told::incrementAndGet);
        assertEquals(0, told.get());
        // complete is called on another thread, and join makes the count read after it reliable.
        Thread worker = new Thread(() -> completed.complete("done"));
        worker.start();
        worker.join();
        assertEquals(1, told.get());

        AFuture<String> failed = new AFuture<String>();
        failed.addListener(told::incrementAndGet);
        Exception why = new Exception("no route");
        // fail notifies like complete and stores the exception object itself.
        failed.fail(why);
        assertEquals(2, told.get());
        assertSame(why, failed.getException());
        assertNull(failed.getResult());
    }
}
