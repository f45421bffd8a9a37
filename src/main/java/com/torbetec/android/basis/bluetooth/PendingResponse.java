package com.torbetec.android.basis.bluetooth;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Encapsulates what it means to be an expected network response.
 */
public class PendingResponse extends SerialConnection.ResponseListener {

    /**
     * Set only in awaitResponse, and null before it. A reply handled before then releases the
     * latch at once, and a partial one before then is ignored.
     */
    private ScheduledFuture<?> timeoutFuture;
    private SerialPacket response = null;
    private ResponseFilter filter;
    /**
     * Count of 1: the first of handleResponse, cancel or timeout releases the waiter, and later
     * countDown calls do nothing.
     */
    private CountDownLatch latch;

    /**
     * Creates a Response that is waiting for a response matching the response filter.
     *
     * @param filter The filter to use for matching responses.
     */
    public PendingResponse(ResponseFilter filter) {
        this.filter = filter;
        this.latch = new CountDownLatch(1);
        Logger.debug("PendingResponse",  "Created " + this);
    }

    /**
     * Blocks the current thread by waiting for the latch to countdown; the counter is decremented
     * either by a matching response coming in or by a timeout happening.
     *
     * @param timeoutMs How many milliseconds to wait before exiting
     * @return The SerialPacket if it exists, null otherwise indicating a timeout
     */
    public SerialPacket awaitResponse(long timeoutMs) {
        synchronized (this) {
            // The timeout starts when the caller begins waiting, not at construction. It is
            // scheduled under the lock so the other synchronized methods see it.
            this.timeoutFuture = BasisApp.INSTANCE.executor.schedule(new TimeoutTask(), timeoutMs, TimeUnit.MILLISECONDS);
        }
        try {
            // Waits with no time limit of its own and relies on TimeoutTask or cancel to release
            // it.
            latch.await();
        } catch (InterruptedException e) {
            // the interruption is passed on to the caller without being declared
            throw sneakyThrow(e);
        }
        synchronized (this) {
            // Null only if no packet was accepted before the latch was released.
            return response;
        }
    }

    /**
     * acceptResponse must store a packet first, and the latch must not yet be released; otherwise
     * this throws IllegalStateException.
     */
    public synchronized void handleResponse() {
        if (latch.getCount() == 0) {
            String msg = "handleResponse() called for response that has already timed out/been handled:  " + this;
            Logger.warn("PendingResponse", msg);
            throw new IllegalStateException(msg);
        }
        if (response == null) {
            String msg = "handleResponse() called for response that has already timed out/been handled:  " + this;
            Logger.warn("PendingResponse", msg);
            throw new IllegalStateException(msg);
        }

        // if we've already timed out, then timeoutFuture.cancel(...) will return false;
        // if we successfully cancel the task, then it will return true
        Logger.info("PendingResponse", "handleResponse() - Canceling timeout future...");
        // cancel(false) never interrupts. A TimeoutTask already running blocks on this lock, then
        // finds the count at 0 and only logs.
        if (timeoutFuture == null) {
            Logger.info("PendingResponse", "Response came before the wait started");
        } else if (timeoutFuture.cancel(false)) {
            Logger.info("PendingResponse", "Canceled timeout future");
        } else {
            Logger.warn("PendingResponse", "Could not cancel timeout future");
        }

        Logger.info("PendingResponse", "Purging the ScheduledThreadPool to remove cancelled tasks.\n" +
                "   pool size = " + BasisApp.INSTANCE.executor.getPoolSize() +
                "   active task count = " + BasisApp.INSTANCE.executor.getActiveCount() +
                "   queue size = " + BasisApp.INSTANCE.executor.getQueue().size());
        // need to purge the ScheduledThreadPool to remove those tasks
        BasisApp.INSTANCE.executor.purge();
        Logger.info("PendingResponse", "After purging ScheduledThreadPool:\n" +
                "   pool size = " + BasisApp.INSTANCE.executor.getPoolSize() +
                "   active task count = " + BasisApp.INSTANCE.executor.getActiveCount() +
                "   queue size = " + BasisApp.INSTANCE.executor.getQueue().size());

        // countdown the number of responses so that the blocked thread will continue again.
        latch.countDown();
        Logger.info("PendingResponse", "Released countdown latch");
    }

    /**
     * Called when a partial response is received from the instrument; resets the timeout
     * to three seconds in order to keep the response alive and not time out.
     *
     * @param response The response that matches the filter of an outstanding response request.
     */
    @Override
    public synchronized void onPartialResponse(SerialPacket response) {
        if (filter.matches(response) && timeoutFuture != null) {
            Logger.info("PendingResponse", "Got partial response for " + this);
            // Each matching partial response moves the deadline to 3 s from now, whatever
            // timeoutMs was, so steady partials keep it waiting.
            this.timeoutFuture.cancel(false);
            this.timeoutFuture = BasisApp.INSTANCE.executor.schedule(new TimeoutTask(), 3000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Cancels the waiting for response
     */
    public synchronized void cancel() {
        Logger.debug("PendingResponse", "Canceling " + this);
        // awaitResponse then returns whatever packet was stored, or null.
        latch.countDown();
    }

    /**
     * Assigns a found response to this object if it matches the filter.
     *
     * @param response The response to check to see if it matches the filter.
     * @return True if the response matches the filter, false otherwise
     */
    public synchronized boolean acceptResponse(SerialPacket response) {
        // Once released this throws, so callers must stop offering packets to finished responses.
        if (latch.getCount() == 0) {
            String msg = "isMatchingResponse() called for response that has already timed out/been handled:  " + this;
            Logger.warn("PendingResponse", msg);
            throw new IllegalStateException(msg);
        }

        boolean matches = false;
        if (filter.matches(response)) {
            Logger.debug("PendingResponse", "Received " + this);
            // A later match before handleResponse replaces this packet.
            this.response = response;
            matches = true;
        }
        return matches;
    }

    @Override
    public String toString() {
        return "PendingResponse with filter " + filter + " hashcode = " + this.hashCode();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Defines the logic for behavior after a response times out.  This Runnable ends the blocking
     * thread via the countDown latch.
     */
    private class TimeoutTask implements Runnable {

        @Override
        public void run() {
            // Takes the same lock as handleResponse and cancel, so checking and releasing the
            // latch cannot interleave with them.
            synchronized (PendingResponse.this) {
                // only time out if this PendingResponse hasn't already been handled (count of 0)
                // and the timeout hasn't been cancelled, interrupted or moved later in the
                // meantime.
                if (latch.getCount() > 0 &&
                        !Thread.currentThread().isInterrupted() &&
                        !timeoutFuture.isCancelled() &&
                        !timeoutFuture.isDone() &&
                        timeoutFuture.getDelay(TimeUnit.MILLISECONDS) <= 0) {
                    Logger.warn("PendingResponse", "Timeout when waiting for " + PendingResponse.this);
                    latch.countDown();
                } else {
                    Logger.warn("PendingResponse", "TimeoutRunnable called for response that has already timed out/been handled");
                }
            }
        }
    }
}
