/*
 * Wraps a native server core behind a numeric handle that startServer creates and stopServer
 * releases; almost every call first checks that handle and only logs or throws when it is zero.
 * All mutable state is guarded by this object's monitor. Setters bump stateVersion and call
 * notifyAll, which wakes whichever threads are waiting: the connection loop, waitForIdle,
 * waitMillis or awaitAcknowledgement. handleConnection runs the pump on the calling thread. Each
 * pass processes core events, feeds queued incoming ByteBuffers to native code and fills free
 * buffers with outgoing bytes for the BufferListener. The setDelegate methods forward values to
 * the ServerDelegate. A session needs loadNativeLibrary, startServer, markConnected, then
 * handleConnection, and stopServer at the end.
 */
package com.lantarex.vncserver.android.implementation;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;

import com.lantarex.mirrorlink.VNCAudioBlockingNotification;
import com.lantarex.mirrorlink.VNCClientDisplayConfiguration;
import com.lantarex.mirrorlink.VNCClientEventConfiguration;
import com.lantarex.mirrorlink.VNCContextInformation;
import com.lantarex.mirrorlink.VNCDeviceStatus;
import com.lantarex.mirrorlink.VNCFramebufferBlockingNotification;
import com.lantarex.mirrorlink.VNCServerDisplayConfiguration;
import com.lantarex.mirrorlink.VNCServerEventConfiguration;
import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncLicenseNotValidException;
import com.lantarex.vncserver.core.VncPixelFormat;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class VncServerCore implements Marker {
    private static final Logger log = Logger.getLogger("com.lantarex.serversdk");

    /**
     * Returns the class literal itself, so callers get the exception type as a Class object rather
     * than an instance.
     */
    protected static Class<VncException> vncExceptionClass() {
        return VncException.class;
    }

    protected static Class<VncLicenseNotValidException> licenseExceptionClass() {
        return VncLicenseNotValidException.class;
    }

    /**
     * Static, so it is shared by every instance in the process; it becomes true only after a
     * successful load, so a failed load is tried again on the next call.
     */
    private static boolean libraryLoaded = false;

    /**
     * Zero means no live native server; startServer sets it from the native constructor call and
     * stopServer sets it back to zero.
     */
    private long handle;
    private final ServerDelegate delegate;

    enum ConnectionState {NotYetConnected, Connected, Disconnected}

    /**
     * Set to NotYetConnected by startServer and to Connected only by markConnected. It becomes
     * Disconnected through disconnect, through a failed processCoreEvents, or through resetCore
     * when event handling is off.
     */
    ConnectionState state;
    /**
     * Change counter for the connection loop. Every mutation adds one and each loop pass takes one
     * away, and the loop only sleeps once it is at or below zero. A change made while the loop is
     * busy therefore forces one more pass instead of being missed.
     */
    int stateVersion;

    /**
     * idle is derived by updateIdleState; idleSent holds the last value passed to the native
     * j(boolean), so that call is made only when idle actually changes.
     */
    boolean idle;
    boolean idleSent;
    /**
     * True between enableEventHandling and the next startServer or stopServer; resetCore goes
     * through native code only while it is set.
     */
    boolean eventHandling;
    /**
     * Last value applied through setFrozenState, which lets it skip repeated native calls with the
     * same value.
     */
    boolean frozen;
    boolean inputLocked;
    /**
     * Set while a framebuffer-blocking acknowledgement or awaitAcknowledgement reply is
     * outstanding; while true, isIdle takes its idle branch. unlockInput, disconnect and resetCore
     * clear it.
     */
    boolean awaitingReply;
    /**
     * Written only through setAcknowledged; startServer does not reset it.
     */
    boolean acknowledged;
    /**
     * Set by markClosing and cleared by displayModeUpdated or startServer; while set, isIdle
     * reports idle unless an earlier check says otherwise.
     */
    boolean closing;
    /**
     * Can only change while Connected, so a value set during one connection stays in place after a
     * disconnect until startServer clears it.
     */
    boolean paused;
    boolean stopped;
    /**
     * Chooses hard over soft in resetIfRequested; only startServer clears it, so once requested,
     * every later reset is hard.
     */
    boolean hardResetRequested;

    /**
     * Any of these three being true makes updateIdleState set idle.
     */
    boolean remoteKey;
    boolean frameBlocked;
    boolean notificationBlocked;

    /**
     * Separate from the object monitor: lockInput acquires it and unlockInput releases it, so the
     * same thread must make both calls or ReentrantLock.unlock throws.
     */
    final private Lock lock;

    /**
     * Filled by addDirtyRect and sent then emptied by sendDirtyRects, but only on connection-loop
     * passes where isIdle is true.
     */
    ArrayList<Rect> dirtyRects;

    /**
     * Output buffers. flushOutgoing fills the head from its position up to its capacity.
     * returnFreeBuffer then removes it and hands it to the listener, and the owner gives it back
     * through recycleBuffer.
     */
    private final LinkedList<ByteBuffer> freeBuffers;
    /**
     * Incoming data queued by queueIncoming; drainIncoming works only on the head, moving its
     * position forward until it is fully consumed.
     */
    private final LinkedList<ByteBuffer> pendingBuffers;

    /**
     * At most one listener. With none set, buffers are still removed from the queues when
     * finished, but nobody is told about them.
     */
    private BufferListener listener;

    /**
     * Both callbacks run inside synchronized methods of this class, so the listener is called
     * while this object's monitor is held.
     */
    public interface BufferListener {
        public void onInputBufferConsumed(ByteBuffer buffer);

        public void onOutputBufferReady(ByteBuffer buffer);
    }

    /**
     * Only allocates the Java-side collections; no native server exists until startServer returns
     * a nonzero handle.
     */
    VncServerCore(ServerDelegate delegate) {
        this.lock = new ReentrantLock();
        this.dirtyRects = new ArrayList<Rect>();
        this.freeBuffers = new LinkedList<ByteBuffer>();
        this.pendingBuffers = new LinkedList<ByteBuffer>();
        this.delegate = delegate;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String[] readSupportedAbis() {
        try {
            // Reads the field by reflection, so the code holds no direct reference to it; a
            // missing or inaccessible field gives an empty list instead of an exception.
            return (String[]) Build.class.getField("SUPPORTED_ABIS").get(null);
        } catch (NoSuchFieldException e) {
            return new String[0];
        } catch (IllegalAccessException e) {
            return new String[0];
        }
    }

    private static String[] readLegacyAbis() {
        return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
    }

    /**
     * Used only to build the diagnostic log line when the native library fails to load.
     */
    private static String[] getAbiList() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return readSupportedAbis();
        } else {
            return readLegacyAbis();
        }
    }

    /**
     * On UnsatisfiedLinkError it logs the device ABIs and rethrows the same error; libraryLoaded
     * stays false, so a later call tries the load again.
     */
    void loadNativeLibrary() {
        if (!libraryLoaded) {
            try {
                System.loadLibrary("vncserver");
            } catch (UnsatisfiedLinkError e) {
                log.severe("Failed to load vncserver native library, check that the correct shared library for the OS ABI is provided in the APK.");
                log.severe("SUPPORTED_ABIS: " + Arrays.toString(getAbiList()));
                throw e;
            }
            libraryLoaded = true;
        }
    }

    synchronized void setListener(BufferListener l) {
        listener = l;
    }

    synchronized void removeListener(BufferListener l) {
        // Clears only if the same instance is passed, so removing an older listener cannot detach
        // one set after it.
        if (listener == l) {
            listener = null;
        }
    }

    /**
     * Needs the monitor held, as in every caller. An interrupt just ends the wait, and each caller
     * checks its own condition again in a loop.
     */
    private void waitForChange() {
        try {
            wait();
        } catch (InterruptedException e) {
        }
    }

    /**
     * wait(0) would block with no timeout, so callers only pass positive values: waitMillis checks
     * timeLeft and the connection loop checks delay first.
     */
    private void waitForChangeTimed(int ms) {
        try {
            wait(ms);
        } catch (InterruptedException e) {
        }
    }

    /* Interface to native layer */
    /* ------------------------- */

    private native long a(String osDescription,
                          String manufacturer,
                          String model,
                          String nativeLibraryDir,
                          Class<VNCServerDisplayConfiguration> serverDisplayConfigurationClass,
                          Class<VNCClientDisplayConfiguration> clientDisplayConfigurationClass,
                          Class<VNCServerEventConfiguration> serverEventConfigurationClass,
                          Class<VNCClientEventConfiguration> clientEventConfigurationClass,
                          Class<VNCAudioBlockingNotification> audioBlockingNotificationClass,
                          Class<VNCFramebufferBlockingNotification> frameBufferBlockingNotificationClass,
                          Class<VNCDeviceStatus> deviceStatusClass,
                          Class<VncPixelFormat> vncPixelFormatClass);

    private native void j(int limit);

    private native void i(boolean hard);

    private native boolean J();

    private native boolean K();

    private native void c(int x, int y, int width, int height);

    private native boolean L();

    private native boolean M();

    private native boolean N();

    private native void j(boolean idle);

    private native int O();

    private native void P();

    private native int Q();

    private native int R();

    private native int S();

    private native void T();

    private native void U();

    private native void V();

    private native int W();

    private native int X();

    private native void Y();

    private native void d(int x, int y, int width, int height);

    private native void e(int rotation, int width, int height, int rowLength);

    private native void b(int width, int height, int orientation);

    private native int a(byte[] buffer, int offset, int length);

    private native int b(byte[] buffer, int offset, int length);

    private native int Z();

    private native byte[] k(int keySize);

    private native void e(byte[] data) throws VncException;

    private native void k(boolean flag);

    private native void b(boolean encryptionEnabled, int authType);

    private native byte[] aa();

    private native void l(boolean accept);

    private native void b(String user, String password);

    private native void f(byte[] contents);

    private native void g(String name);

    private native int h(String name);

    private native void b(int type, byte[] data, int offset, int length) throws VncException;

    private native void m(boolean freeze);

    private native void l(int flipMode);

    private native void a(int width, int height, int bytesPerPixel, int format, int rowLength) throws VncException;

    private native void a(FileDescriptor fd, int size) throws VncException;

    private native byte[] i(String description) throws VncLicenseNotValidException, VncException;

    private native void b(int id, byte[] payload) throws VncException;

    private native void m(int id) throws VncException;

    private native int d(int[] features) throws VncException;

    private native boolean e(int[] result) throws VncException;

    private native void ab();

    private native void a(boolean remove, int majorVersion, int minorVersion, int framebufferConfiguration,
                          int relativePixelWidth, int relativePixelHeight, int pixelFormatSupport)
            throws VncException;

    private native void a(boolean remove,
                          String keyboardLanguage,
                          String keyboardCountry,
                          String uiLanguage,
                          String uiCountry,
                          int knobKeySupport,
                          int deviceKeySupport,
                          int multimediaKeySupport,
                          int miscKeySupport,
                          int pointerSupport) throws VncException;

    private native void ac() throws VncException;

    private native void n(int features) throws VncException;

    private native void b(List<Pair<Rect, int[]>> data) throws VncException;

    private native void c(int[] knobKeys, int[] miscKeys, int[] deviceKeys, int[] functionKeys, int[] multimediaKeys) throws VncException;

    private native void d(int[] knobKeys, int[] miscKeys, int[] deviceKeys, int[] functionKeys, int[] multimediaKeys) throws VncException;

    private native void o(int uniqueId) throws VncException;

    private native void f(int applicationUniqueId, int reason) throws VncException;

    private native void p(int result) throws VncException;

    private native void c(int feature, boolean enable) throws VncException;

    private native void g(int name, int value);

    private native void d(int name, boolean critical);

    private native ByteBuffer ad();

    private native void c(Rect rect);

    private native void q(int rotation);

    private native int b(ExternalEncoder encoder);

    private native int ae() throws VncException;

    private native int af() throws VncException;

    private native int ag() throws VncException;

    private native int ah() throws VncException;

    /* Helper functions */
    /* ---------------- */

    private void resetCore(boolean isHard) {
        // With event handling on and a live handle, the native core does the reset; otherwise the
        // connection is only marked Disconnected, which ends the loops waiting on Connected.
        if (eventHandling && handle != 0) {
            log.info((isHard ? "Hard " : "Soft ") + "resetting VNC Automotive core server");
            i(isHard);
        } else {
            state = ConnectionState.Disconnected;
        }
        // In both branches the outstanding reply and stopped flag are cleared and every waiter is
        // woken, so nothing stays blocked on the old session.
        awaitingReply = false;
        stopped = false;
        stateVersion++;
        notifyAll();
    }

    synchronized void resetIfRequested() {
        // Soft unless requestReset was called since the last startServer.
        resetCore(hardResetRequested);
    }

    /**
     * Waits up to maxDelay but returns early once the handle is zero or the state leaves
     * Connected. Each wakeup recomputes the time left: with maxDelay 100 and a notify at 30 ms, it
     * waits 70 ms more. A maxDelay of zero or less returns at once.
     */
    synchronized void waitMillis(long maxDelay) {
        long now = SystemClock.uptimeMillis();
        long deadline = now + maxDelay;
        long timeLeft = deadline - now;
        while (handle != 0 && state == ConnectionState.Connected && timeLeft > 0) {
            waitForChangeTimed((int) timeLeft);
            now = SystemClock.uptimeMillis();
            timeLeft = deadline - now;
        }
    }

    synchronized void waitForIdle(boolean hasNewDirtyRects, boolean hasNewNotifications) {
        if (handle == 0) {
            log.warning("waitForIdle called with no live handle");
        } else {
            // Returns immediately when not Connected; the two flags say whether the caller has new
            // dirty rectangles or new notifications that should keep it waiting.
            while (state == ConnectionState.Connected && !isIdle(hasNewDirtyRects, hasNewNotifications)) {
                waitForChange();
            }
        }
    }

    private boolean isIdle(boolean hasNewDirtyRects, boolean hasNewNotifications) {
        // Checks run in a fixed order. stopped always counts as idle. A true J() or paused counts
        // as busy. Any of L(), N(), awaitingReply or closing counts as idle. Otherwise the
        // caller's new work decides: busy if it has dirty rects and K() is true, or notifications
        // and M() is false.
        if (stopped) {
            return true;
        }
        if (J()) {
            return false;
        }
        if (paused) {
            return false;
        }

        if (!L() && !N() && !awaitingReply && !closing) {
            if ((hasNewDirtyRects && K()) || (hasNewNotifications && !M())) {
                return false;
            } else {
                // Only this branch clears waitFlag; the earlier idle returns leave it unchanged.
                waitFlag = false;
                return true;
            }
        } else {
            return true;
        }
    }

    boolean waitFlag;

    synchronized void lockInput() {
        // Uses tryLock in a loop around a monitor wait instead of lock(). The holder can then
        // enter the synchronized unlockInput while this thread waits; blocking in lock() while
        // holding the monitor would never let it in. The same thread already holding the lock
        // succeeds at once, because the lock is reentrant.
        while (!lock.tryLock()) {
            waitForChange();
        }
        // After taking the lock it also waits until the core is idle, so input starts only once
        // pending output has settled.
        waitForIdle(false, false);
        inputLocked = true;
    }

    synchronized void unlockInput() {
        inputLocked = false;
        // Unfreezing happens only while Connected; awaitingReply is cleared in every case, which
        // also ends any awaitAcknowledgement waiting on it.
        if (state == ConnectionState.Connected) {
            setFrozenState(false);
        }
        awaitingReply = false;
        lock.unlock();
        stateVersion++;
        notifyAll();
    }

    /* Screen updates */

    synchronized void screenUpdated(int x, int y, int w, int h) {
        // Frame-blocked updates are dropped before the handle check, so they do not even log;
        // updates are also dropped while not Connected or once stopped.
        if (isFrameBlocked()) {
            return;
        }
        if (handle == 0) {
            log.warning("screenUpdated called with no live handle");
        } else {
            if (state == ConnectionState.Connected && !stopped) {
                d(x, y, w, h);
            }
        }
    }

    synchronized void refreshFrameBufferSize() throws VncException {
        // Fills a new Rect with the current framebuffer size and queues the whole area as dirty;
        // throws VncException when there is no handle.
        Rect r = new Rect();
        getCurrentFrameBufferSize(r);
        addDirtyRect(r);
    }

    synchronized void addDirtyRect(Rect r) {
        // Keeps the caller's Rect object itself and does not check the handle or state, so
        // rectangles can pile up before a connection; startServer clears them.
        dirtyRects.add(r);
        stateVersion++;
        notifyAll();
    }

    private synchronized int processCoreEvents() throws VncException {
        // A nonzero status from S() ends the connection: the state becomes Disconnected, waiters
        // are woken and the status becomes the exception code. Otherwise the value of O() is
        // returned, and runConnectionLoop uses it as its wait time in milliseconds.
        int status = S();
        if (status != 0) {
            state = ConnectionState.Disconnected;
            notifyAll();
            throw new VncException(status, "Failed in processing core");
        }
        return O();
    }

    synchronized void queueIncoming(ByteBuffer buffer) {
        // The bytes from the buffer's position to its limit are fed to the core. The buffer stays
        // queued and its position keeps moving until onInputBufferConsumed reports it.
        pendingBuffers.add(buffer);
        stateVersion++;
        notifyAll();
    }

    synchronized void recycleBuffer(ByteBuffer buffer) {
        // clear() sets the position to 0 and the limit to the capacity; position 0 is how
        // returnFreeBuffer recognises an empty buffer and skips it.
        buffer.clear();
        freeBuffers.add(buffer);
        stateVersion++;
        notifyAll();
    }

    private void drainIncoming() {
        int count;
        // Only the head buffer is handled per call; later buffers wait for later loop passes.
        ByteBuffer head = pendingBuffers.peekFirst();
        if (head == null) {
            return;
        }
        final int initialOffset = head.position();
        int offset = initialOffset;
        final int sentinel = head.limit();
        // Keeps offering the remaining bytes until the core accepts none or all are taken. With
        // position 0 and limit 100, if the core takes 60 and then 0, the position becomes 60 and
        // the buffer stays at the head. head.array() requires a buffer backed by an accessible
        // array.
        do {
            count = a(head.array(), offset, sentinel - offset);
            offset += count;
        } while (count > 0 && offset < sentinel);
        // Any progress bumps stateVersion, so the loop runs again instead of sleeping while input
        // is still moving.
        if (offset != initialOffset) {
            stateVersion++;
        }
        // An empty buffer (position equal to limit) gets one zero-length call and is then removed
        // and reported as consumed.
        if (offset == sentinel) {
            pendingBuffers.removeFirst();
            if (listener != null) {
                listener.onInputBufferConsumed(head);
            }
        } else {
            head.position(offset);
        }
        notifyAll();
    }

    private void returnFreeBuffer() {
        // Hands off the head free buffer only if it holds data. Its limit is set to its position
        // and the position stays there, so the listener finds the bytes between 0 and the limit.
        ByteBuffer buffer = freeBuffers.peekFirst();
        if (buffer == null || buffer.position() == 0) {
            return;
        }
        freeBuffers.removeFirst();
        buffer.limit(buffer.position());
        if (listener != null) {
            listener.onOutputBufferReady(buffer);
        }
    }

    private void flushOutgoing() {
        // With no free buffer, nothing is pulled from the core; output waits there until
        // recycleBuffer supplies one.
        ByteBuffer buffer = freeBuffers.peekFirst();
        if (buffer == null) {
            return;
        }
        final int initialOffset = buffer.position();
        int offset = initialOffset;
        // Fills up to the capacity, not the limit; this relies on recycleBuffer's clear() having
        // made them equal.
        final int sentinel = buffer.capacity();
        int count;
        do {
            count = b(buffer.array(), offset, sentinel - offset);
            offset += count;
        } while (count > 0 && offset < sentinel);
        if (offset != initialOffset) {
            buffer.position(offset);
            // A full buffer is handed off at once. A partly filled one stays at the head and is
            // handed off when the loop is about to sleep, or when handleConnection ends.
            if (offset == sentinel) {
                returnFreeBuffer();
            }
            stateVersion++;
        }
        notifyAll();
    }

    synchronized void requestReset() {
        // Only records the request; the reset happens when resetIfRequested is next called.
        hardResetRequested = true;
    }

    synchronized void disconnect() {
        // The connection loop keeps running until pendingBuffers is empty, so input queued before
        // the disconnect is still fed to the core while it takes it.
        state = ConnectionState.Disconnected;
        awaitingReply = false;
        stateVersion++;
        notifyAll();
    }

    synchronized void sendKey(byte data[]) throws VncException {
        if (handle == 0) {
            log.warning("sk called with no live handle");
        } else {
            // Without a handle the key is dropped with only a warning; a native failure comes back
            // as VncException.
            e(data);
        }
    }

    synchronized void setPointerLimit(int limit) {
        if (handle == 0) {
            log.warning("sprl called with no live handle");
        } else {
            // The usual setter pattern: make the native call, then bump stateVersion and notify so
            // a sleeping connection loop runs a pass to act on it.
            j(limit);
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void setDesktopName(String name) {
        if (handle == 0) {
            log.warning("sdn called with no live handle");
        } else {
            g(name);
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void markConnected() {
        // Does not notify. It must come before handleConnection, because the loop exits at once
        // when not Connected and no input is pending.
        state = ConnectionState.Connected;
    }

    synchronized void setSecurity(boolean encryptionEnabled, int authType) {
        // Goes to native code without a handle check.
        b(encryptionEnabled, authType);
    }

    synchronized void setupEventHandling() {
        if (handle == 0) {
            log.warning("setupEventHandling called with no live handle");
        } else {
            U();
        }
    }

    synchronized void setFrameBuffer(int width, int height, int bytesPerPixel, int format, int rowLength, int size, FileDescriptor frameBufferFd) throws VncException {
        if (handle == 0) {
            log.warning("frameBufferSet called with no live handle");
            // Fails with code 102 without a handle, where most other methods here use code 2.
            throw new VncException(102);
        }
        // The two native calls run in this order; if the first throws, the file descriptor is
        // never passed on.
        a(width, height, bytesPerPixel, format, rowLength);
        a(frameBufferFd, size);
    }

    private synchronized void sendDirtyRects() {
        for (Rect rect : dirtyRects) {
            // Converts edges to origin plus size: Rect(10, 20, 110, 70) is sent as x 10, y 20,
            // width 100, height 50.
            c(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
        }
        dirtyRects.clear();
    }

    // Pumps the core and the buffers until disconnected and all pending input has been consumed
    private void runConnectionLoop() throws VncException {
        // Runs inside synchronized handleConnection. Every wait releases the monitor, which is how
        // other threads' calls get in between passes.
        while ((state == ConnectionState.Connected || !pendingBuffers.isEmpty()) && handle != 0) {
            if (isIdle(false, false)) {
                sendDirtyRects();
                // The idle flag is passed to native code only when it changed since the last
                // report.
                if (idle != idleSent) {
                    j(idle);
                    idleSent = idle;
                }
                // While not idle, waiters such as waitForIdle are woken after each idle pass so
                // they can check their condition again.
                if (!idle) {
                    notifyAll();
                }
            }
            // Uses up the change that caused this pass; it is never pushed below zero here, but
            // the inner loop brings it back to zero.
            if (stateVersion > 0) {
                stateVersion--;
            }
            int shortDelay = processCoreEvents();
            // The count from Z() is added as extra pending changes, so it makes the loop run again
            // without sleeping.
            stateVersion += Z();
            drainIncoming();
            flushOutgoing();
            long passEnd = SystemClock.uptimeMillis();
            // Sleeps only while nothing has changed: it hands off partial output, wakes waiters,
            // then waits until shortDelay has passed since the pass ended. With shortDelay 20 and
            // a wakeup after 5 ms, it waits 15 ms more. Once the time is up, stateVersion becomes
            // 1 and a new pass starts. A shortDelay of 0 repeats the pass without waiting.
            while (stateVersion <= 0) {
                returnFreeBuffer();
                // Once disconnected, a pass that changed nothing ends the loop: the core takes no
                // more of the input still queued.
                if (state != ConnectionState.Connected) {
                    return;
                }
                stateVersion = 0;
                notifyAll();
                long delay = passEnd + shortDelay - SystemClock.uptimeMillis();
                if (delay > 0) {
                    waitForChangeTimed((int) delay);
                } else {
                    stateVersion++;
                }
            }
        }
    }

    synchronized void handleConnection() throws VncException {
        // Throws code 102 without a handle. Otherwise it runs the loop and, however the loop ends,
        // hands off the last partial buffer, wakes waiters and calls P() if the handle is still
        // live.
        if (handle == 0) {
            log.warning("handleConnection called with no live handle");
            throw new VncException(102);
        } else {
            try {
                runConnectionLoop();
            } finally {
                returnFreeBuffer();
                notifyAll();
                if (handle != 0) {
                    P();
                }
            }
        }

        // The handle can be zero by now because stopServer may run while the loop waits. This
        // second phase runs only when the loop returned normally, because an exception from it
        // leaves through the finally block.
        if (handle == 0) {
            log.warning("Aborting cleanup as server handle is null");
        } else {
            // Calls processCoreEvents Q() times, then R() times, then once more; any nonzero
            // status stops this with a VncException.
            int passes = Q();
            for (int i = passes; i > 0; i--) {
                processCoreEvents();
            }

            passes = R();
            for (int i = passes; i > 0; i--) {
                processCoreEvents();
            }

            processCoreEvents();
        }
    }

    synchronized void markClosing() {
        // While closing, isIdle takes its idle branch; displayModeUpdated or startServer clears
        // it.
        closing = true;
        stateVersion++;
        notifyAll();
    }

    synchronized void markStopped() {
        // Makes isIdle report idle at once and stops screenUpdated from passing updates on;
        // resetCore and startServer clear it.
        stopped = true;
        stateVersion++;
        notifyAll();
    }

    synchronized void sendServerInit() {
        if (handle == 0) {
            log.warning("sendServerInitMessage called with no live handle");
        } else {
            T();
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void acceptRemoteKey(boolean flag) {
        if (handle == 0) {
            log.warning("acceptRemoteKey called with no live handle");
        } else {
            k(flag);
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void acceptAuth(boolean authenticated) {
        if (handle == 0) {
            log.warning("acceptAuth called with no live handle");
        } else {
            l(authenticated);
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void provideAuth(String user, String password) {
        if (handle == 0) {
            log.warning("provideAuth called with no live handle");
        } else {
            b(user, password);
            stateVersion++;
            notifyAll();
        }
    }

    synchronized byte[] generateKey(int keySize) {
        // No handle check, unlike the other native-backed getters.
        return k(keySize);
    }

    synchronized byte[] getServerSignature() {
        // Returns null instead of throwing when there is no handle.
        if (handle == 0) {
            log.warning("getServerSignature called with no live handle");
            return null;
        } else {
            return aa();
        }
    }

    private synchronized void setFrozenState(boolean value) {
        // The native freeze is sent only when the value changes. Calling freezeServer directly
        // skips this check and leaves frozen as it was.
        if (frozen != value) {
            frozen = value;
            freezeServer(value);
        }
    }

    synchronized void freezeServer(boolean mode) {
        if (handle == 0) {
            log.warning("freezeServer called with no live handle");
        } else {
            m(mode);
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void sendClipboard(byte contents[]) {
        if (handle == 0) {
            log.warning("sendClipboard called with no live handle");
        } else {
            f(contents);
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void sendFlipMode(int flipMode) {
        if (handle == 0) {
            log.warning("sendFlipMode called with no live handle");
        } else {
            l(flipMode);
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void enableFeature(int id, boolean enable) throws VncException {
        // Throws code 2 without a handle and does not bump stateVersion, so the change is not
        // followed by an immediate loop pass.
        if (handle == 0) {
            log.warning("enableFeature called with no live handle");
            throw new VncException(2);
        } else {
            c(id, enable);
        }
    }

    synchronized void setCapability(int name, int val) {
        if (handle == 0) {
            log.warning("setCapability called with no live handle");
        } else {
            g(name, val);
        }
    }

    synchronized void setCapabilityCritical(int name, boolean critical) {
        if (handle == 0) {
            log.warning("setCapabilityCritical called with no live handle");
        } else {
            d(name, critical);
        }
    }

    synchronized int registerExtension(String name) {
        // Returns 0 when there is no handle.
        if (handle == 0) {
            log.warning("registerExtension called with no live handle");
            return 0;
        } else {
            return h(name);
        }
    }

    synchronized void queueExtensionMessage(int type, byte data[], int offset, int count) throws VncException {
        if (handle == 0) {
            log.warning("queueExtensionMessage called with no live handle");
            throw new VncException(2);
        } else {
            b(type, data, offset, count);
            stateVersion++;
            notifyAll();
        }
    }

    synchronized byte[] addDescription(String description) throws VncLicenseNotValidException, VncException {
        if (handle == 0) {
            log.warning("addDescription called with no live handle");
            throw new VncException(2);
        }
        // May also fail with VncLicenseNotValidException from native code.
        return i(description);
    }

    synchronized void addDescriptionFeature(int id, byte payload[]) throws VncException {
        if (handle == 0) {
            log.warning("addDescriptionFeature called with no live handle");
            throw new VncException(2);
        } else {
            b(id, payload);
        }
    }

    synchronized void provideDescriptionFeature(int id) throws VncException {
        if (handle == 0) {
            log.warning("provideDescriptionFeature called with no live handle");
            throw new VncException(2);
        } else {
            m(id);
        }
    }

    synchronized boolean localFeatureCheck(int result[]) throws VncException {
        if (handle == 0) {
            log.warning("localFeatureCheck called with no live handle");
            throw new VncException(2);
        } else {
            return e(result);
        }
    }

    synchronized int addRemoteFeatureCheck(int cantIgnore[]) throws VncException {
        if (handle == 0) {
            log.warning("addRemoteFeatureCheck called with no live handle");
            throw new VncException(2);
        } else {
            return d(cantIgnore);
        }
    }

    synchronized void completeInit() throws VncException {
        if (handle == 0) {
            log.warning("no live handle");
            throw new VncException(2);
        } else {
            ab();
        }
    }

    synchronized void setMlContextInformation(List<Pair<Rect, VNCContextInformation>> rectList) throws VncException {
        // Without a handle it only logs, even though the method is declared to throw.
        if (handle == 0) {
            log.warning("setMlContextInformation called with no live handle");
        } else {
            List<Pair<Rect, int[]>> nativeList;
            nativeList = new ArrayList<Pair<Rect, int[]>>(rectList.size());
            for (Pair<Rect, VNCContextInformation> entry : rectList) {
                // Each entry becomes six ints in a fixed order: application id, application
                // category trust level, content category trust level, application category,
                // content category, content rules followed. The rectangles are passed through as
                // given, and an empty list gives an empty native list.
                int[] info = new int[6];
                info[0] = entry.second.getApplicationUniqueId();
                info[1] = entry.second.getApplicationCategoryTrustLevel();
                info[2] = entry.second.getContentCategoryTrustLevel();
                info[3] = entry.second.getApplicationCategory();
                info[4] = entry.second.getContentCategory();
                info[5] = entry.second.getContentRulesFollowed();
                nativeList.add(new Pair<Rect, int[]>(entry.first, info));
            }
            b(nativeList);
            stateVersion++;
            notifyAll();
        }
    }

    /* Lifecycle */
    /* --------- */

    synchronized void startServer(String osDescription, String manufacturer, String model, String nativeLibraryDir) {
        // Does nothing while a handle exists, so a restart needs stopServer first; acknowledged
        // and waitFlag are not reset here.
        if (handle != 0) {
            return;
        }

        state = ConnectionState.NotYetConnected;

        stateVersion = 0;
        idle = false;
        idleSent = false;
        eventHandling = false;
        frozen = false;
        inputLocked = false;
        awaitingReply = false;
        paused = false;
        closing = false;
        stopped = false;
        hardResetRequested = false;

        remoteKey = false;
        notificationBlocked = false;
        frameBlocked = false;

        // Queued dirty rects and both buffer queues from the previous session are dropped.
        dirtyRects.clear();

        freeBuffers.clear();
        pendingBuffers.clear();
        // Four 15826-byte heap buffers go into the free pool through recycleBuffer. Each one bumps
        // stateVersion, so the first loop pass starts with it at 4.
        for (int i = 0; i < 4; i++) {
            recycleBuffer(ByteBuffer.allocate(15826));
        }

        // The handle is assigned last; if native code returns 0, every later call behaves as if
        // the server never started, and startServer can be called again.
        handle = a(osDescription, manufacturer, model, nativeLibraryDir,
                VNCServerDisplayConfiguration.class,
                VNCClientDisplayConfiguration.class,
                VNCServerEventConfiguration.class,
                VNCClientEventConfiguration.class,
                VNCAudioBlockingNotification.class,
                VNCFramebufferBlockingNotification.class,
                VNCDeviceStatus.class,
                VncPixelFormat.class);
    }

    synchronized void stopServer() {
        if (handle == 0) {
            return;
        }

        // Event handling is switched off before the native shutdown, and the handle is zeroed
        // after it, so any later call sees no handle and only logs or throws. Waiters are woken
        // and see the connection gone.
        eventHandling = false;
        Y();
        handle = 0;
        state = ConnectionState.Disconnected;
        notifyAll();
    }

    private synchronized void updateIdleState() {
        // Idle is true when a remote key is held or frames or notifications are blocked. Only an
        // actual change bumps stateVersion, and the loop then reports it on its next idle pass.
        boolean nowIdle = remoteKey || isFrameBlocked() || notificationBlocked;
        if (nowIdle != idle) {
            idle = nowIdle;
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void setNotificationBlocked(boolean value) {
        notificationBlocked = value;
        updateIdleState();
    }

    synchronized void setRemoteKeyFlag(boolean value) {
        remoteKey = value;
        updateIdleState();
    }

    synchronized void setFrameBlocked(boolean value) {
        frameBlocked = value;
        updateIdleState();
    }

    synchronized boolean isFrameBlocked() {
        return frameBlocked;
    }

    synchronized void displayModeUpdated(int rotation, int width, int height, int rowLength) {
        if (handle == 0) {
            log.warning("displayModeUpdated called with no live handle");
        } else {
            // Ignored unless Connected. The new mode also clears closing and freezes the server,
            // and unlockInput lifts that freeze later.
            if (state == ConnectionState.Connected) {
                closing = false;
                e(rotation, width, height, rowLength);
                setFrozenState(true);
                stateVersion++;
                notifyAll();
            }
        }
    }

    synchronized void handlePointerScaling(int width, int height, int orientation) {
        if (handle == 0) {
            log.warning("handlePointerScaling called with no live handle");
        } else {
            // Pointer events are dropped unless Connected.
            if (state == ConnectionState.Connected) {
                b(width, height, orientation);
            }
        }
    }

    synchronized void setPaused(boolean value) {
        // Ignored unless Connected. Only unpausing wakes waiters: pausing just makes isIdle report
        // busy, so any current waiter keeps waiting.
        if (state == ConnectionState.Connected) {
            paused = value;
            if (!value) {
                stateVersion++;
                notifyAll();
            }
        }
    }

    synchronized ByteBuffer getFrameBufferAsByteBuffer() {
        if (handle == 0) {
            log.warning("getFrameBufferAsByteBuffer called with no live handle");
            return null;
        } else {
            return ad();
        }
    }

    synchronized void sendMlServerDisplayConfiguration(VNCServerDisplayConfiguration serverDisplayConfiguration) throws VncException {
        if (handle == 0) {
            log.warning("sendMlServerDisplayConfiguration called with no live handle");
        } else {
            // A null configuration is sent as a removal with all values zero; otherwise each field
            // is passed in order. Without a handle it only logs.
            if (serverDisplayConfiguration == null) {
                a(true, 0, 0, 0, 0, 0, 0);
            } else {
                a(false,
                        serverDisplayConfiguration.getServerMajorVersion(),
                        serverDisplayConfiguration.getServerMinorVersion(),
                        serverDisplayConfiguration.getFramebufferConfiguration(),
                        serverDisplayConfiguration.getRelativePixelWidth(),
                        serverDisplayConfiguration.getRelativePixelHeight(),
                        serverDisplayConfiguration.getPixelFormatSupport());
            }
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void sendMlServerEventConfiguration(VNCServerEventConfiguration serverEventConfiguration) throws VncException {
        if (handle == 0) {
            log.warning("sendMlServerEventConfiguration called with no live handle");
        } else {
            // Same rule as the display configuration: null means removal, with null strings and
            // zero values.
            if (serverEventConfiguration == null) {
                a(true, null, null, null, null, 0, 0, 0, 0, 0);
            } else {
                a(false,
                        serverEventConfiguration.getKeyboardLanguage(),
                        serverEventConfiguration.getKeyboardCountry(),
                        serverEventConfiguration.getUiLanguage(),
                        serverEventConfiguration.getUiCountry(),
                        serverEventConfiguration.getKnobKeySupport(),
                        serverEventConfiguration.getDeviceKeySupport(),
                        serverEventConfiguration.getMultimediaKeySupport(),
                        serverEventConfiguration.getMiscKeySupport(),
                        serverEventConfiguration.getPointerSupport());
            }
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void requestSendMlDeviceStatus() throws VncException {
        if (handle == 0) {
            log.warning("requestSendMlDeviceStatus called with no live handle");
        } else {
            ac();
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void sendMlDeviceStatus(VNCDeviceStatus status) throws VncException {
        if (handle == 0) {
            log.warning("sendMlDeviceStatus called with no live handle");
        } else {
            // status is dereferenced without a null check.
            n(status.getFeatures());
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void setMlEventMapping(int[] knobKeys, int[] miscKeys, int[] deviceKeys, int[] functionKeys, int[] multimediaKeys) throws VncException {
        if (handle == 0) {
            log.warning("setMlEventMapping called with no live handle");
        } else {
            d(knobKeys, miscKeys, deviceKeys, functionKeys, multimediaKeys);
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void getMlEventMapping(int[] knobKeys, int[] miscKeys, int[] deviceKeys, int[] functionKeys, int[] multimediaKeys) throws VncException {
        if (handle == 0) {
            log.warning("getMlEventMapping called with no live handle");
        } else {
            c(knobKeys, miscKeys, deviceKeys, functionKeys, multimediaKeys);
        }
    }

    synchronized void sendMlEventMappingRequestReply(int result) throws VncException {
        if (handle == 0) {
            log.warning("sendMlEventMappingRequestReply called with no live handle");
        } else {
            p(result);
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void frameBufferBlockingHandled() throws VncException {
        if (handle == 0) {
            log.warning("mlFrameBufferBlockingRequestHandled called with no live handle");
        } else {
            // Answers with id 0. Like acknowledgeFrameBufferBlocking, it then marks a reply
            // outstanding and freezes the server until unlockInput clears both.
            o(0);
            awaitingReply = true;
            setFrozenState(true);
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void acknowledgeFrameBufferBlocking(VNCFramebufferBlockingNotification info) throws VncException {
        if (handle == 0) {
            log.warning("mlFrameBufferBlockingRequestHandled called with no live handle");
        } else {
            o(info.getUniqueId());
            awaitingReply = true;
            setFrozenState(true);
            stateVersion++;
            notifyAll();
        }
    }

    synchronized void triggerFrameBufferBlocking(VNCFramebufferBlockingNotification info) throws VncException {
        if (handle == 0) {
            log.warning("mlTriggerFrameBufferBlockingNotification called with no live handle");
        } else {
            // Does not bump stateVersion, so nothing forces an immediate loop pass.
            f(info.getApplicationUniqueId(), info.getReason());
        }
    }

    synchronized void sendBellMessage() throws VncException {
        if (handle == 0) {
            log.warning("sendBellMessage called with no live handle");
        } else {
            V();
            stateVersion++;
            notifyAll();
        }
    }

    synchronized int getMajorRfbVersion() throws VncException {
        if (handle == 0) {
            log.warning("getMajorRfbVersion called with no live handle");
            throw new VncException(2);
        } else {
            return W();
        }
    }

    synchronized int getCutTextEncoding() throws VncException {
        if (handle == 0) {
            log.warning("getCutTextEncoding called with no live handle");
            throw new VncException(2);
        } else {
            return X();
        }
    }

    synchronized void getCurrentFrameBufferSize(Rect rect) throws VncException {
        if (handle == 0) {
            log.warning("getCurrentFrameBufferSize called with no live handle");
            throw new VncException(2);
        } else {
            // A null rect is accepted and ignored, but a missing handle still throws.
            if (rect != null) {
                c(rect);
            }
        }
    }

    synchronized void setDeviceRotation(int degrees) throws VncException {
        if (handle == 0) {
            log.warning("setDeviceRotation called with no live handle");
            throw new VncException(2);
        } else {
            q(degrees);
        }
    }

    synchronized int addExternalEncoder(ExternalEncoder encoder) throws VncException {
        if (handle == 0) {
            log.warning("addExternalEncoder called with no live handle");
            throw new VncException(2);
        } else {
            return b(encoder);
        }
    }

    synchronized MirrorLinkVersion getServerMirrorLinkVersion() throws VncException {
        // No handle check here; both native values are packed into a MirrorLinkVersion in call
        // order.
        int major = ae();
        int minor = af();
        return new MirrorLinkVersion(major, minor);
    }

    synchronized MirrorLinkVersion getClientMirrorLinkVersion() throws VncException {
        // Any native VncException is replaced by one with code 2, so the original code is lost.
        try {
            int major = ag();
            int minor = ah();
            return new MirrorLinkVersion(major, minor);
        } catch (VncException e) {
            throw new VncException(2);
        }
    }

    /* Delegate interface */

    synchronized Object getDelegateObject() {
        // Every delegate forwarder runs under this object's monitor, so a delegate call that
        // blocks also holds up every synchronized method here, including the connection loop.
        return delegate.getInputSession();
    }

    synchronized void setDelegateArrayBytes(byte[] encoded) {
        delegate.onRemoteTextReceived(encoded);
    }

    synchronized void setDelegateParams(byte[] serverKey, byte[] signature) {
        delegate.onServerKeyReceived(serverKey, signature);
        // The only plain forwarder that also notifies, so waiters check their conditions again
        // after the delegate has the params.
        notifyAll();
    }

    synchronized void setDelegateData(byte[] userName, byte[] password) {
        delegate.onRfb3Authentication(userName, password);
    }

    synchronized void setDelegateFlags(boolean success, boolean secure) {
        delegate.onRfb3AuthenticationComplete(success, secure);
    }

    synchronized void setDelegateInts(int width, int height) {
        delegate.onDesktopSizeRequired(width, height);
    }

    synchronized void setDelegateDisplayMode(int targetWidth, int targetHeight, boolean keepAspect) {
        delegate.requestScaling(targetWidth, targetHeight, keepAspect);
    }

    synchronized void setDelegateRange(int minX, int minY) {
        delegate.onRemoteFeatureCheckSucceeded(minX, minY);
    }

    synchronized boolean setDelegateCountCheck(int count) {
        return delegate.onRemoteFeatureCheckFailed(count);
    }

    synchronized void setDelegateAux(byte[] desc) {
        delegate.onLicenseExpired(desc);
    }

    synchronized void setDelegateIntArray(int[] keyscans, boolean doReset) {
        delegate.onMissingFeatures(keyscans, doReset);
    }

    synchronized void setDelegateName(String name) {
        delegate.sendSamsungRequest(name);
    }

    synchronized void setDelegateServerConfig(Object serverConfig) {
        // The Object arguments are cast to the configuration types; any other type throws
        // ClassCastException before the delegate is called.
        delegate.onMlConnectionReceived((VNCServerDisplayConfiguration) serverConfig);
    }

    synchronized void setDelegateClientConfig(Object clientConfig, Object serverConfig) {
        delegate.onMlClientDisplayConfiguration((VNCClientDisplayConfiguration) clientConfig, (VNCServerEventConfiguration) serverConfig);
    }

    synchronized void setDelegateEventConfig(Object clientConfig) {
        delegate.onMlClientEventConfiguration((VNCClientEventConfiguration) clientConfig);
    }

    synchronized void setDelegateAudioBlocking(Object notification) {
        delegate.onMlAudioBlockingNotification((VNCAudioBlockingNotification) notification);
    }

    synchronized void setDelegateFrameBlocking(Rect region, Object notification) {
        delegate.onMlFramebufferBlockingNotification(region, (VNCFramebufferBlockingNotification) notification);
    }

    synchronized void setDelegateDeviceStatus(Object status, Object defaultStatus) {
        delegate.onMlDeviceStatusSendRequired((VNCDeviceStatus) status, (VNCDeviceStatus) defaultStatus);
    }

    synchronized void setDelegateDeviceModeInts(int clientKeyCode, int serverKeyCode) {
        delegate.onMlEventMappingRequest(clientKeyCode, serverKeyCode);
    }

    synchronized void setDelegateFeature(int width, int height) {
        delegate.onMlResubmitContextInformation(width, height);
    }

    synchronized void refreshDelegate() {
        delegate.onMlFramebufferUnblocked();
    }

    synchronized void setDelegateString(String address) {
        delegate.notifyAcceptRequested(address);
    }

    synchronized void setDelegateSecondString(String address) {
        delegate.notifyListening(address);
    }

    synchronized void setDelegateCount(int errorCode) {
        delegate.reportError(errorCode);
    }

    synchronized void enableEventHandling() {
        // The flag is set before the delegate runs, so a reset during that callback already goes
        // through native code.
        eventHandling = true;
        delegate.completeServerSetup();
    }

    synchronized int getDelegateState() {
        return delegate.getState();
    }

    synchronized void setDelegateNamedFlag(String extension, boolean active) {
        delegate.onExtensionEnabled(extension, active);
    }

    synchronized void setDelegateNamedData(String extension, byte[] data) {
        delegate.onExtensionMessage(extension, data);
    }

    synchronized void awaitAcknowledgement() {
        // Asks the delegate for an acknowledgement, marks a reply as outstanding and wakes
        // waiters. It then waits until acknowledged is true, awaitingReply is cleared or the
        // connection leaves Connected. While acknowledged stays true, later calls return at once.
        delegate.onConnectionTearingDown();
        awaitingReply = true;
        stateVersion++;
        notifyAll();
        while (state == ConnectionState.Connected && awaitingReply && !acknowledged) {
            waitForChange();
        }
    }

    synchronized void setAcknowledged(boolean value) {
        acknowledged = value;
    }

    synchronized void setDelegatePixelFormat(Object pf) {
        delegate.onPixelFormatChanged((VncPixelFormat) pf);
    }

    synchronized void setDelegateIntArrayValues(int[] encodings) {
        delegate.onSetEncodings(encodings);
    }
    /* ----------------------------------------------------- */
}
