/*
 * Writer thread that takes ByteBuffers queued by other threads and writes them in order to an
 * OutputStream. After each write it hands the buffer back to the owner. Queue access is guarded
 * by this object's monitor: enqueue adds and notifies, and dequeue waits until data arrives or the
 * pump stops running. Any failure stops reading and display updates on the owner before
 * being rethrown.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.core.VncException;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.logging.Logger;

class WritePump extends DataPump {
    private static final Logger log = Logger.getLogger("com.lantarex.serversdk");

    private OutputStream out;
    /**
     * FIFO of buffers that are waiting to be written. It is only touched while this object's
     * monitor is held.
     */
    private LinkedList<ByteBuffer> queue;

    public WritePump(ServerThread owner, OutputStream out) {

        super(owner);
        this.out = out;
        queue = new LinkedList<ByteBuffer>();

        setName("WritePump");
    }

    /**
     * Wakes a dequeue blocked in wait. The buffer is stored as given, not copied.
     */
    synchronized void enqueue(ByteBuffer data) {
        queue.add(data);
        this.notifyAll();
    }

    private synchronized ByteBuffer dequeue() {
        // An interrupt is swallowed and the loop checks isRunning again, so only a stop request or
        // new data ends the wait.
        while (queue.isEmpty() && isRunning()) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        // Returns null when the queue is empty, which can only happen here after the pump stops;
        // that null ends the write loop.
        return queue.pollFirst();
    }

    @Override
    void pumpData() throws IOException, VncException {

        try {
            ByteBuffer data;
            while ((data = dequeue()) != null) {
                // Writes from index 0 of the backing array up to limit, ignoring position. This
                // needs array-backed buffers, because array() throws on other buffers.
                out.write(data.array(), 0, data.limit());
                // Hand the written buffer back to the owner.
                owner.onBufferWritten(data);

                // After a stop request, queued buffers are still drained before the loop exits.
                if (!isRunning() && queue.isEmpty()) {
                    break;
                }
            }
        } catch (IOException e) {
            log.severe("Caught IOException in doPump");
            // The owner stops reading and updating before the IOException is rethrown unchanged.
            owner.stopReading();
            owner.stopDisplayUpdates();
            throw e;
        } catch (Throwable re) {
            owner.stopReading();
            owner.stopDisplayUpdates();
            // Any other Throwable, including one from the owner, is wrapped and rethrown as a
            // VncException with code 102.
            throw new VncException(102,
                new UndeclaredThrowableException(re, "Throwable from bearer"));
        }
    }
}
