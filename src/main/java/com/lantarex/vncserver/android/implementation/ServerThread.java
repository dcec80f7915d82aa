/*
 * Runs one connection from start to end on its own thread. It establishes the bearer's
 * VncConnection, applies the server's per-session settings to the core, connects the remote
 * control service and maps its framebuffer, then starts ReadPump, WritePump and InputThread and
 * runs the core's pump (handleConnection) until the connection ends. Bytes read go to the core
 * through queueIncoming and come back through onInputBufferConsumed; output buffers the core fills
 * go to the WritePump through onOutputBufferReady and come back through recycleBuffer.
 * ScreenBuffer times each output buffer from hand-off to written, and the result becomes the
 * core's pointer limit. The InputThread's Handler runs the display pass under the core's input
 * lock: device info changes remap the framebuffer and the screen is marked updated. At the end the
 * pumps are stopped, the session's helpers and the service are released, the native server is
 * restarted for the next session and the server is told the connection closed, with the error that
 * ended it if any (the first one reported; resetWithError replaces it).
 */
package com.lantarex.vncserver.android.implementation;

import android.os.Handler;
import android.os.RemoteControl;

import com.lantarex.vncserver.core.VncConnection;
import com.lantarex.vncserver.core.VncException;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

class ServerThread extends Thread implements VncServerCore.BufferListener {
    private static final Logger LOG = Logger.getLogger("com.lantarex.serversdk");

    /**
     * Pause between two display passes on the InputThread.
     */
    private static final int DISPLAY_PASS_MILLIS = 50;

    private final VncConnection connection;
    private final AutomotiveVncServer server;
    private final VncServerCore core;

    private ReadPump readPump;
    private WritePump writePump;
    private InputThread inputThread;
    private final ScreenBuffer screenBuffer;

    /**
     * Guarded by this object's monitor.
     */
    private VncException error;
    /**
     * Set by shutdown; errors reported after it are dropped, so a reset ends as a disconnect.
     */
    private boolean shutDown;
    /**
     * Guarded by the core monitor, so that a stop request cannot be overwritten by markConnected.
     */
    private boolean stopping;
    private boolean established;

    ServerThread(VncConnection connection, AutomotiveVncServer server, VncServerCore core) {
        this.connection = connection;
        this.server = server;
        this.core = core;
        this.screenBuffer = new ScreenBuffer(this);
        setName("ServerThread");
    }

    @Override
    public void run() {
        try {
            if (connection.establish()) {
                synchronized (core) {
                    established = true;
                }
                startSession();
            }
        } catch (VncException e) {
            reportError(e);
        } catch (RemoteControl.ServiceExitedException e) {
            reportError(new VncException(125, e));
        } catch (RemoteControl.FrameBufferUnavailableException e) {
            reportError(new VncException(107, e));
        } catch (RuntimeException e) {
            reportError(new VncException(102, e));
        } finally {
            endSession();
        }
    }

    /**
     * Settings the handshake needs go to the core first, then the service and its framebuffer
     * are set up, and only then do bytes start to move.
     */
    private void startSession() throws VncException, RemoteControl.ServiceExitedException,
            RemoteControl.FrameBufferUnavailableException {
        server.applyKey();
        server.applySecurity();
        server.applyDesktopName();
        server.registerExtensionIds();
        server.updateFlipMode();

        server.ensureRemoteControl();
        server.waitForRemoteControl();
        server.initRemoteControl();
        server.remapFramebuffer();

        readPump = new ReadPump(this, connection.getInputStream());
        writePump = new WritePump(this, connection.getOutputStream());
        inputThread = new InputThread(this);
        readPump.start();
        writePump.start();
        inputThread.start();
        final Handler handler = inputThread.getHandler();

        synchronized (core) {
            if (stopping) {
                return;
            }
            core.setupEventHandling();
            core.markConnected();
        }
        // A plain timed wait paces the passes, like the rotation poller: the Handler's own delays
        // follow SystemClock, which need not advance on its own (Robolectric's clock does not).
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (!isStopping()) {
                    updateDisplay();
                    try {
                        synchronized (this) {
                            this.wait(DISPLAY_PASS_MILLIS);
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        core.handleConnection();
    }

    /**
     * A display pass: a device info change remaps the framebuffer, then the whole screen is marked
     * updated and the pass waits until the core has taken it. The pass holds the core's input
     * lock, and releasing it lifts the freeze a display-mode change or a blocking reply left.
     */
    private void updateDisplay() {
        core.lockInput();
        try {
            if (server.consumeDeviceInfoChanged()) {
                server.remapFramebuffer();
            }
            server.onRegionUpdated(server.getDisplayRect());
            // Queues the whole frame as dirty; the change also wakes the core's pump for a pass.
            core.refreshFrameBufferSize();
            core.waitForIdle(true, false);
        } catch (VncException e) {
            resetWithError(e);
        } catch (RemoteControl.ServiceExitedException e) {
            resetWithError(new VncException(125, e));
        } catch (RemoteControl.FrameBufferUnavailableException e) {
            resetWithError(new VncException(107, e));
        } finally {
            core.unlockInput();
        }
    }

    private void endSession() {
        server.onConnectionTearingDown();
        stopCore();
        if (inputThread != null) {
            inputThread.stopAndJoin();
            try {
                inputThread.join();
            } catch (InterruptedException e) {
            }
        }
        // The writer drains what is queued before the reader's stream (and so the socket) closes.
        if (writePump != null) {
            writePump.stopAndJoin();
        }
        if (readPump != null) {
            readPump.stopAndJoin();
        }
        connection.close();

        server.stopRotationPolling();
        server.stopClipboard();
        server.resetSessionState();
        core.stopServer();
        server.lockRcsWrite();
        try {
            server.releaseFramebuffer();
            server.releaseRemoteControl();
        } finally {
            server.unlockRcsWrite();
        }
        server.resetScaling();
        server.resetContextMapping();
        server.resetDesktopSize();
        server.resetMirrorLink();
        server.resetViewerH264();
        // The native server is started again so that the next session and state 0 calls have it.
        server.initializeCore();

        VncException e = getError();
        LOG.info("Connection closed" + (e == null ? "" : ": " + e));
        server.onConnectionClosed(e == null ? 0 : e.errorCode, e);
    }

    /**
     * Never blocks on the connection: the core's pump sees the state change and returns.
     */
    private void stopCore() {
        synchronized (core) {
            stopping = true;
            core.disconnect();
        }
    }

    private boolean isStopping() {
        synchronized (core) {
            return stopping;
        }
    }

    /* Called by completeServerSetup on this thread, under the core monitor, before ServerInit. */
    void prepareSession() throws VncException {
        server.applyPendingMapping();
        server.startRotationPolling();
        server.startClipboard();
        server.notifyConnected(connection.getRemoteAddress());
    }

    /* Called by completeServerSetup when the session cannot start. */
    void abort(VncException e) {
        reportError(e);
        stopCore();
    }

    /* The application's answer in state 6; a refusal ends the connection with error 100. */
    void accept(boolean ok) {
        LOG.info("Connection " + (ok ? "accepted" : "refused"));
        if (!ok) {
            abort(new VncException(100));
        }
    }

    /**
     * Asked from the application's thread, which joins this thread afterwards. Without
     * waitForFlush, or while no viewer is connected yet, the connection is closed at once.
     */
    void shutdown(boolean waitForFlush) {
        boolean closeNow;
        synchronized (this) {
            shutDown = true;
        }
        synchronized (core) {
            closeNow = !waitForFlush || !established;
        }
        stopCore();
        if (closeNow) {
            connection.close();
        }
    }

    synchronized void reportError(VncException e) {
        if (error == null && !shutDown) {
            error = e;
        }
    }

    synchronized VncException getError() {
        return error;
    }

    void resetWithError(VncException e) {
        synchronized (this) {
            if (!shutDown) {
                error = e;
            }
        }
        core.requestReset();
        stopCore();
    }

    /* A worker thread finished its work: the connection ends. */
    void signalStop() {
        stopCore();
    }

    /* The ReadPump reached the end of the stream. */
    void close() {
        stopCore();
        connection.close();
    }

    /* The WritePump failed: the reader stops at once and the display no longer updates. */
    void stopReading() {
        readPump.interrupt();
    }

    void stopDisplayUpdates() {
        core.markStopped();
    }

    /* ScreenBuffer's smoothed write latency, in ms. */
    void setWriteLatency(int ms) {
        core.setPointerLimit(ms);
    }

    void onDataReceived(ByteBuffer buffer) {
        core.queueIncoming(buffer);
    }

    void onBufferWritten(ByteBuffer buffer) {
        screenBuffer.stop();
        core.recycleBuffer(buffer);
    }

    @Override
    public void onInputBufferConsumed(ByteBuffer buffer) {
        readPump.recycleBuffer(buffer);
    }

    @Override
    public void onOutputBufferReady(ByteBuffer buffer) {
        screenBuffer.start(true);
        writePump.enqueue(buffer);
    }
}
