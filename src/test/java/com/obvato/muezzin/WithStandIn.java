package com.obvato.muezzin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;

import server.Server;

/** Each run starts with the stand-in server up and in its first state. */
abstract class WithStandIn {
    @Before
    public void standIn() throws Exception {
        Server.start();
        Server.reset();
    }

    /** Lets background loads land on the main thread until done holds (10 s at most). */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }
}
