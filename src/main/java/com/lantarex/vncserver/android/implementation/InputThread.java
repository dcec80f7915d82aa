/*
 * Runs an Android Looper on its own thread and exposes its Handler, so other threads can post work
 * to it. getHandler blocks until doWork has created the handler, and stopAndJoin quits the looper.
 */
package com.lantarex.vncserver.android.implementation;

import android.os.Handler;
import android.os.Looper;

import com.lantarex.vncserver.core.VncException;

/**
 * This "thread" once created contains a Looper that runs in the InputThread.
 * When the Looper quits (e.g., during stopAndJoin) the Handler stays non-null
 * but it cannot process events even though it is still technically accepting
 * messages for queuing.
 */
class InputThread extends VncThread {    
    private Handler handler;
    private Looper looper;

    InputThread(ServerThread server) {
        super(server);
        setName("InputThread");
    }

    synchronized Handler getHandler() throws VncException {
        // Loops on wait to cover spurious wakeups; an interruption becomes VncException 102.
        while (handler == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new VncException(102);
            }
        }
        return handler;
    }
    
    @Override
    protected void doWork() {
        Looper.prepare();

        // Both fields are published, and waiters woken, under the same lock that getHandler waits
        // on.
        synchronized (this) {
            handler = new Handler();
            looper = Looper.myLooper();
            notifyAll();
        }

        // Processes messages until the looper is quit.
        Looper.loop();
    }
    
    @Override
    public synchronized void stopAndJoin() {
        // Does nothing if the thread never reached doWork, because looper is then still null.
        if (looper != null) {
            looper.quit();
        }
    }
}
