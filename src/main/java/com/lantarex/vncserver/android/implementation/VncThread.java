/*
 * Base class for worker threads that run one unit of work and report to an owning ServerThread. run
 * calls doWork; on normal return it signals the owner to stop, and on a VncException it hands the
 * error to the owner. Stopping is cooperative: requestStop clears a flag that doWork is expected
 * to poll through isRunning, wakes waiters on this object's monitor, and interrupts the thread.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.core.VncException;

import java.util.logging.Logger;

/**
 * Worker thread that reports its errors to the owning thread.
 */
abstract class VncThread extends Thread {
    private static final Logger log = Logger
            .getLogger("com.lantarex.serversdk");

    /**
     * Set under this object's monitor and volatile, so handleError reads it fresh without the
     * lock. It starts true and is only set false by requestStop.
     */
    private volatile boolean running;
    /**
     * Owning thread that receives signalStop on success or resetWithError on failure.
     */
    protected ServerThread owner;

    /**
     * Initialise this VncThread.
     */
    VncThread(ServerThread owner) {
        running = true;
        this.owner = owner;
    }

    /**
     * Return the running status of this thread.
     *
     * @return whether this thread is still running
     */
    protected synchronized boolean isRunning() {
        // Thread.interrupted clears the calling thread's interrupt status. An interrupt therefore
        // makes this return false once, and a later call sees true again unless the thread is
        // interrupted again or running was cleared.
        return (running && ! Thread.interrupted());
    }

    /**
     * Main loop for this thread. Do the work, and report any errors via
     * the resetWithError function on the owning thread.
     */
    @Override
    public void run() {

        try {
            doWork();
            // Reached only when doWork returns normally. Errors skip the stop signal and go to
            // handleError instead.
            owner.signalStop();
        } catch (VncException e) {
            handleError(e);
        }
    }

    private void handleError(VncException exc) {

        // Errors are passed on only while running. Example: with code 43 the error goes on only if
        // the owner holds no error yet; any other code goes on even when the owner already has
        // one.
        if (running
                && ((owner != null && owner.getError() == null)
                    || exc.errorCode != 43)) {
            owner.resetWithError(exc);
        }
    }

    /**
     * Call this function to request that the thread should stop running. This
     * clears the running flag, wakes up any waiting callers and interrupts
     * the thread.
     */
    public synchronized void requestStop() {
        // The flag is cleared before notifyAll, so a waiter that wakes up and calls isRunning sees
        // false.
        running = false;
        this.notifyAll();
        interrupt();
    }

    /**
     * Request that this thread stops and join it.
     */
    public void stopAndJoin() {
        requestStop();

        try {
            // Waits with no limit. If the caller is interrupted, the wait is abandoned and only
            // logged.
            join();
        } catch (InterruptedException e) {
            log.info("VncThread " + this.getClass().getName() +
                     ": join was interrupted");
        }
    }

    /**
     * Request that this thread stops and join it, waiting for a maximum of
     * timeoutMillis milliseconds.
     *
     * @param timeoutMillis
     *            The maximum number of milliseconds to wait for this thread
     *            to stop.
     */
    public void stopAndJoinWithin(int timeoutMillis) {
        requestStop();

        try {
            // Returns after at most timeoutMillis milliseconds even if the thread is still alive.
            // A value of 0 waits with no limit.
            join(timeoutMillis);
        } catch (InterruptedException e) {
            log.info("VncThread " + this.getClass().getName() +
                     ": join was interrupted");
        }
    }

    /**
     * This is the work done by this thread.
     *
     * @throws VncException
     *             If the work could not be done.
     */
    protected abstract void doWork() throws VncException;
}
