/*
 * Stand-in for the phone's platform remote control service (android.os.RemoteControl), which
 * only exists on devices that ship it. This plain device has one display of a fixed size: its
 * framebuffer is a file filled with a plain colour and handed out as a file-backed
 * ParcelFileDescriptor, key and touch events are recorded (injectedKeyEvents,
 * injectedMotionEvents) instead of reaching a window, and no custom request is known, so every one
 * is answered null (unless a test names one in knownRequests to play a service that knows it). A
 * new connection reports its status (connectionStatus, 0 unless a test plays a failing service)
 * from a callback thread after getRemoteControl has returned, as a bound service does.
 * getDeviceInfo reports the framebuffer's size as frameBufferSize, which a test may lower to play
 * a service whose framebuffer does not fit. The service lives in the app's own package; once
 * released, every call throws ServiceExitedException. The custom callbacks the client registered
 * are kept (customCallbacks), for the service's own reports.
 */
package android.os;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RemoteControl {
    public interface ICallbacks {
        void connectionStatus(int status);

        void deviceInfoChanged();

        void authorizationChanged(boolean read, boolean write);
    }

    public interface ICustomCallbacks {
        void customCallback(String requestId, Bundle response);
    }

    /**
     * Display and framebuffer description; -1 in a frameBuffer field means "not reported".
     */
    public static class DeviceInfo {
        public int fbWidth;
        public int fbHeight;
        public int displayOrientation;
        public int fbPixelFormat;
        public int frameBufferFormat;
        public int frameBufferStride;
        public int frameBufferWidth;
        public int frameBufferHeight;
        public int frameBufferSize;
        public int frameBufferRotation;
        public boolean deviceHandlesPointerTransformation;
    }

    public static class MemoryAreaInformation {
        private final ParcelFileDescriptor parcelFd;
        private final int size;

        MemoryAreaInformation(ParcelFileDescriptor parcelFd, int size) {
            this.parcelFd = parcelFd;
            this.size = size;
        }

        public ParcelFileDescriptor getParcelFd() {
            return parcelFd;
        }

        public int getSize() {
            return size;
        }
    }

    public static class ServiceExitedException extends Exception {
        public ServiceExitedException() {
            super("remote control service has exited");
        }
    }

    public static class FrameBufferUnavailableException extends Exception {
        public FrameBufferUnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The display: 800x480, RGBA_8888, rows not padded, not rotated. */
    private static final int WIDTH = 800;
    private static final int HEIGHT = 480;
    private static final int FORMAT = PixelFormat.RGBA_8888;
    private static final int BYTES_PER_PIXEL = 4;
    /** The plain colour of the screen, in RGBA byte order: a dark blue. */
    private static final byte[] COLOUR = {(byte) 0x20, (byte) 0x40, (byte) 0x80, (byte) 0xff};

    /** Status a new connection reports: 0 is success; a test sets another to play a failing service. */
    public static volatile int connectionStatus = 0;

    /** Framebuffer size in bytes that getDeviceInfo reports; a test lowers it to play a bad service. */
    public static volatile int frameBufferSize = WIDTH * HEIGHT * BYTES_PER_PIXEL;

    /** Replies to the named custom client requests this service knows; empty unless a test fills it. */
    public static final Map<String, Bundle> knownRequests = new ConcurrentHashMap<String, Bundle>();

    /** Callbacks arrive on this thread, never inside the call that caused them. */
    private static final ExecutorService CALLBACK_THREAD = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "RemoteControlCallbacks");
                    t.setDaemon(true);
                    return t;
                }
            });

    /** Every key event given to injectKeyEvent, in order. */
    public final List<KeyEvent> injectedKeyEvents =
            Collections.synchronizedList(new ArrayList<KeyEvent>());

    /** Every motion event given to injectMotionEvent, in order. */
    public final List<MotionEvent> injectedMotionEvents =
            Collections.synchronizedList(new ArrayList<MotionEvent>());

    /** The client's custom callbacks, through which the service sends its reports. */
    public final ICustomCallbacks customCallbacks;

    private final Context context;
    private volatile boolean released;
    private File frameBufferFile;

    private RemoteControl(Context context, ICustomCallbacks customCallbacks) {
        this.context = context;
        this.customCallbacks = customCallbacks;
    }

    public static boolean serviceAvailable(Context context) {
        return true;
    }

    public static boolean serviceAvailable(Context context, String pkg) {
        return context.getPackageName().equals(pkg);
    }

    public static RemoteControl getRemoteControl(Context context, final ICallbacks callbacks,
            ICustomCallbacks customCallbacks) {
        final RemoteControl remoteControl = new RemoteControl(context, customCallbacks);
        final int status = connectionStatus;
        CALLBACK_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                if (!remoteControl.released) {
                    callbacks.connectionStatus(status);
                }
            }
        });
        return remoteControl;
    }

    /** Only the app's own package holds this service; any other package gives null. */
    public static RemoteControl getRemoteControl(Context context, ICallbacks callbacks,
            ICustomCallbacks customCallbacks, String pkg) {
        if (!serviceAvailable(context, pkg)) {
            return null;
        }
        return getRemoteControl(context, callbacks, customCallbacks);
    }

    public static Bundle customStaticRequest(Context context, String request, Bundle params) {
        return null;
    }

    private void checkRunning() throws ServiceExitedException {
        if (released) {
            throw new ServiceExitedException();
        }
    }

    public DeviceInfo getDeviceInfo() throws ServiceExitedException {
        checkRunning();
        DeviceInfo info = new DeviceInfo();
        info.fbWidth = WIDTH;
        info.fbHeight = HEIGHT;
        info.displayOrientation = 0;
        info.fbPixelFormat = FORMAT;
        info.frameBufferFormat = FORMAT;
        info.frameBufferStride = WIDTH;
        info.frameBufferWidth = WIDTH;
        info.frameBufferHeight = HEIGHT;
        info.frameBufferSize = frameBufferSize;
        info.frameBufferRotation = 0;
        info.deviceHandlesPointerTransformation = false;
        return info;
    }

    public Bundle customClientRequest(String request, Bundle params) throws ServiceExitedException {
        checkRunning();
        return knownRequests.get(request);
    }

    public Bundle customRequest(String request, Bundle params) throws ServiceExitedException {
        checkRunning();
        return null;
    }

    public void injectKeyEvent(KeyEvent event) throws ServiceExitedException {
        checkRunning();
        injectedKeyEvents.add(event);
    }

    public void injectMotionEvent(MotionEvent event) throws ServiceExitedException {
        checkRunning();
        injectedMotionEvents.add(event);
    }

    /**
     * The framebuffer file is written once, in the plain colour; each call opens it again, and the
     * caller owns (and closes) the descriptor it gets. This display has one format, so neither
     * argument changes what is given.
     */
    public synchronized MemoryAreaInformation getFrameBufferFd(int pixelFormat, boolean flag)
            throws ServiceExitedException, FrameBufferUnavailableException {
        checkRunning();
        int size = WIDTH * HEIGHT * BYTES_PER_PIXEL;
        try {
            if (frameBufferFile == null) {
                File file = File.createTempFile("framebuffer", ".raw", context.getCacheDir());
                byte[] row = new byte[WIDTH * BYTES_PER_PIXEL];
                for (int i = 0; i < row.length; i++) {
                    row[i] = COLOUR[i % BYTES_PER_PIXEL];
                }
                FileOutputStream out = new FileOutputStream(file);
                try {
                    for (int y = 0; y < HEIGHT; y++) {
                        out.write(row);
                    }
                } finally {
                    out.close();
                }
                frameBufferFile = file;
            }
            return new MemoryAreaInformation(ParcelFileDescriptor.open(frameBufferFile,
                    ParcelFileDescriptor.MODE_READ_WRITE), size);
        } catch (IOException e) {
            throw new FrameBufferUnavailableException("cannot provide the framebuffer file", e);
        }
    }

    public synchronized void releaseFrameBuffer() throws ServiceExitedException {
        checkRunning();
    }

    public synchronized void release() {
        released = true;
        if (frameBufferFile != null) {
            frameBufferFile.delete();
            frameBufferFile = null;
        }
    }
}
