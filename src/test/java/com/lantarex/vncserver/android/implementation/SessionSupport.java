/*
 * What the session tests share: an AutomotiveVncServer whose listener calls (and those of any
 * recorder made here) are queued as { method name, its arguments... } after the test's reaction, if
 * any, waiting for them or for a condition while the main looper runs, error codes expected from a
 * call, and a viewer speaking RFB 3.8 with security None to listen(0) over a loopback socket.
 * Robolectric's clock stands still unless moved, and the core's pump paces its passes by it, so
 * while the server runs the clock is moved on with real time, as a device's is. Members the bearer
 * test uses are public.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.lantarex.vncserver.android.VncServerCallbackHandler;
import com.lantarex.vncserver.android.VncServerListener;
import com.lantarex.vncserver.android.VncServerMirrorLinkListener;
import com.lantarex.vncserver.core.VncException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

public class SessionSupport {
    interface Reaction {
        void on(String method, Object[] args) throws Exception;
    }

    interface Call {
        void run() throws Exception;
    }

    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    private final HandlerThread callbackThread = new HandlerThread("callbacks");
    private Thread clock;
    private AutomotiveVncServer server;
    Reaction listenerReaction;
    Socket viewer;
    DataInputStream in;
    DataOutputStream out;

    /** A listener that runs the reaction, if any, then queues the call. */
    <T> T recorder(Class<T> type, Reaction reaction) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> {
                    if (reaction != null) {
                        reaction.on(method.getName(), args);
                    }
                    Object[] event = new Object[args.length + 1];
                    event[0] = method.getName();
                    System.arraycopy(args, 0, event, 1, args.length);
                    events.add(event);
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
    }

    /** The server, its callbacks posted to the main looper or to a thread of their own. */
    public AutomotiveVncServer start(VncServerMirrorLinkListener mlListener,
            VncServerCallbackHandler callbackHandler, boolean mainLooper) {
        callbackThread.start();
        clock = runClock();
        server = new AutomotiveVncServer(RuntimeEnvironment.getApplication(),
                recorder(VncServerListener.class, listenerReaction), null, mlListener, null, callbackHandler,
                new Handler(mainLooper ? Looper.getMainLooper() : callbackThread.getLooper()));
        return server;
    }

    /** Moves Robolectric's clock on with real time until the thread it returns is interrupted. */
    public static Thread runClock() {
        Thread clock = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(5);
                    ShadowSystemClock.advanceBy(Duration.ofMillis(5));
                }
            } catch (InterruptedException e) {
            }
        }, "clock");
        clock.setDaemon(true);
        clock.start();
        return clock;
    }

    public void close() throws Exception {
        if (viewer != null) {
            viewer.close();
        }
        server.reset(false);
        callbackThread.quitSafely();
        clock.interrupt();
    }

    /** Waits until the call gives true, running the main looper meanwhile. */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no " + what, System.currentTimeMillis() < end);
        }
    }

    /** The next item of the queue, running the main looper while waiting. */
    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(10, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        throw new AssertionError("nothing came");
    }

    /** Waits for the named call: { method name, its arguments... }. */
    public Object[] await(String name) throws InterruptedException {
        for (Object[] e = next(events); ; e = next(events)) {
            if (e[0].equals(name)) {
                return e;
            }
        }
    }

    static void assertError(int code, Call call) throws Exception {
        try {
            call.run();
            fail("no error " + code);
        } catch (VncException e) {
            assertEquals(code, e.errorCode);
        }
    }

    public static String readVersion(Socket socket) throws Exception {
        socket.setSoTimeout(10000);
        byte[] version = new byte[12];
        new DataInputStream(socket.getInputStream()).readFully(version);
        return new String(version, "US-ASCII");
    }

    /** Listens on a free loopback port (state 3) and connects a viewer. */
    public Socket connectViewer() throws Exception {
        server.listen(0);
        String address = (String) await("listeningCb")[2];
        assertEquals(3, server.getState());
        viewer = new Socket("localhost", Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        in = new DataInputStream(viewer.getInputStream());
        out = new DataOutputStream(viewer.getOutputStream());
        return viewer;
    }

    /** RFB 3.8 with security None, up to ClientInit (shared). */
    void handshake() throws Exception {
        assertEquals("RFB 003.008\n", readVersion(viewer));
        out.writeBytes("RFB 003.008\n");
        byte[] types = new byte[in.readUnsignedByte()];
        in.readFully(types);
        assertTrue(new String(types, "ISO-8859-1").indexOf(1) >= 0);
        out.writeByte(1);
        assertEquals(0, in.readInt());
        out.writeByte(1);
    }

    /** A viewer's handshake up to ServerInit: the session is connected, in state 12. */
    void openSession() throws Exception {
        connectViewer();
        handshake();
        in.readFully(new byte[20]);
        in.readFully(new byte[in.readInt()]);
        await("connectedCb");
        assertEquals(12, server.getState());
    }
}
