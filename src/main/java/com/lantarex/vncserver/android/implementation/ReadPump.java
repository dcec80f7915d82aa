/*
 * Reads the input stream on its own thread into a pool of four reusable 16 KiB buffers and hands
 * each filled buffer to the owner's onDataReceived. The owner takes ownership of each buffer and
 * must return it through recycleBuffer; with all four out, the reader blocks until one comes back
 * or the pump stops running. interrupt() closes the stream so that a blocked read returns.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.core.VncException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.logging.Logger;

class ReadPump extends DataPump
{
    private InputStream input;
    private LinkedList<ByteBuffer> freeBuffers;
    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    public ReadPump(ServerThread owner, InputStream input)
    {
        super(owner);
        this.input = input;

        freeBuffers = new LinkedList<ByteBuffer>();
        for (int i = 0; i < 4; ++i)
        {
            ByteBuffer b = ByteBuffer.allocate(16384);
            // recycleBuffer clears and queues each new buffer, building the initial pool.
            recycleBuffer(b);
        }

        setName("ReadPump");
    }

    synchronized void recycleBuffer(ByteBuffer buffer)
    {
        // clear() resets position and limit so all 16384 bytes can be reused.
        buffer.clear();
        freeBuffers.add(buffer);
        notifyAll();
    }

    private synchronized ByteBuffer takeBuffer()
    {
        ByteBuffer buffer = null;

        // Null is returned only once isRunning is false; an InterruptedException just loops back
        // to recheck it.
        while (buffer == null && isRunning())
        {
            buffer = freeBuffers.pollFirst();
            if (null == buffer)
            {
                try
                {
                    this.wait();    // unlock so the recycle task can run
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        return buffer;
    }

    @Override
    void pumpData() throws IOException, VncException
    {
        try
        {
            while (isRunning())
            {
                // Read some data
                ByteBuffer b = takeBuffer();
                if (null == b)
                {
                    break;
                }

                byte[] buffer = b.array();
                // read fills the backing array from index 0, whatever the buffer's position.
                int length = input.read(buffer);    // blocks here most of the time

                if (length < 0)
                {
                    // Connection was closed
                    logger.info("ReadPump: connection closed " + length);
                    // End of stream is reported as VncException code 20 and the owner is closed.
                    owner.reportError(new VncException(20));
                    owner.close();
                    break;
                }
                else if (length == 0)
                {
                    // Nothing read, reuse the buffer
                    recycleBuffer(b);
                    continue;
                }
                else
                {
                    // Position is 0 after clear, so the buffer covers exactly the bytes read.
                    b.limit(length);
                    owner.onDataReceived(b);
                }
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            // Anything other than IOException, including a VncException thrown by the owner, is
            // wrapped and rethrown as VncException code 102.
            throw new VncException(102,
                new UndeclaredThrowableException(t, "Throwable from bearer"));
        }
    }

    @Override
    public void interrupt()
    {
        // Close the input to unblock a pending read
        try
        {
            // Closing the stream makes a blocked read fail, letting pumpData leave its loop.
            input.close();
        }
        catch (IOException e)
        {
            logger.severe("Caught IOException from read stream close: " + e.toString());
        }
        catch (Throwable t)
        {
            logger.severe("Caught Throwable from read stream close: " + t.toString());
        }

        super.interrupt();
    }
}
