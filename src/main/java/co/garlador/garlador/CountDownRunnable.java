/*
 * Counts a latch down each time it runs, so a thread awaiting that latch learns that a posted task
 * has been reached.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.util.concurrent.CountDownLatch;

class CountDownRunnable implements Runnable {
    @NonNull private final CountDownLatch latch;

    CountDownRunnable(@NonNull CountDownLatch latch) {
        super();
        this.latch = latch;
    }

    @Override
    public void run() {
        this.latch.countDown();
    }
}
