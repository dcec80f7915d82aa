/*
 * Runs one VNC server session on Android: a VncServerCore does the protocol work, while this class
 * keeps the connection state machine, picks and connects a remote control service (RCS) for screen
 * capture and input, maps the framebuffer that service exposes, and turns core events into
 * listener callbacks posted on a Handler. A session starts in connect, which asks a registered
 * bearer for a VncConnection and runs it on a ServerThread. RCS selection walks RCS_PRIORITY_ORDER
 * through tryNextRcs and waitForRemoteControl; rcsGeneration filters callbacks from stale
 * services, and rcsLock drops them while a release is in progress. Display changes flow from the
 * RCS through onDeviceInfoChanged and mapFramebuffer into handleDisplayModeUpdated, which drives
 * scaling, portrait blanking and the rect mapping used for context information. The ml-prefixed
 * handshake moves connectionState through 50 to 53 and then 12, done automatically unless a
 * mirrorLinkListener is supplied.
 */
package com.lantarex.vncserver.android.implementation;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteControl;
import android.os.SystemClock;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.lantarex.mirrorlink.DisplayConfiguration;
import com.lantarex.mirrorlink.EventConfiguration;
import com.lantarex.mirrorlink.VNCAudioBlockingNotification;
import com.lantarex.mirrorlink.VNCClientDisplayConfiguration;
import com.lantarex.mirrorlink.VNCClientEventConfiguration;
import com.lantarex.mirrorlink.VNCContextInformation;
import com.lantarex.mirrorlink.VNCDeviceStatus;
import com.lantarex.mirrorlink.VNCFramebufferBlockingNotification;
import com.lantarex.mirrorlink.VNCServerDisplayConfiguration;
import com.lantarex.mirrorlink.VNCServerEventConfiguration;
import com.lantarex.vncserver.android.MirrorLinkCallbackHandler;
import com.lantarex.vncserver.android.VncCommandString;
import com.lantarex.vncserver.android.VncContextInformationManager;
import com.lantarex.vncserver.android.VncDisplayInformationManager;
import com.lantarex.vncserver.android.VncExtension;
import com.lantarex.vncserver.android.VncExtensionListener;
import com.lantarex.vncserver.android.VncH264Encoder;
import com.lantarex.vncserver.android.VncMirrorLinkKeyEventListener;
import com.lantarex.vncserver.android.VncOrientationManager;
import com.lantarex.vncserver.android.VncRemoteControlInfo;
import com.lantarex.vncserver.android.VncRemoteFeatureCheckListener;
import com.lantarex.vncserver.android.VncServer;
import com.lantarex.vncserver.android.VncServerCallbackHandler;
import com.lantarex.vncserver.android.VncServerListener;
import com.lantarex.vncserver.android.VncServerMirrorLinkListener;
import com.lantarex.vncserver.android.VncServerOrientationListener;
import com.lantarex.vncserver.android.VncSizeInt;
import com.lantarex.vncserver.core.VncAuthType;
import com.lantarex.vncserver.core.VncBearer;
import com.lantarex.vncserver.core.VncBearerCallbacks;
import com.lantarex.vncserver.core.VncBearerInfo;
import com.lantarex.vncserver.core.VncConnection;
import com.lantarex.vncserver.core.VncEncryptionType;
import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncLicenseNotValidException;
import com.lantarex.vncserver.core.VncPixelFormat;
import com.lantarex.vncserver.core.VncServerState;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Application callbacks always run on the Handler held in handlerRef, through postCallback.
 * Core-facing fields such as connectionThread and connectionState are read under the core monitor,
 * while RCS fields (remoteControl, connectionStatusCode, rcsCandidates) are changed under
 * connectionLock.
 */
public class AutomotiveVncServer extends VncServer implements RemoteControlCallbackAdapter.ClientEventListener,
        ClipboardSync.Listener, VncBearerCallbacks, ServerDelegate {
    /**
     * Native protocol engine for the session; its monitor doubles as deviceInfoLock and guards
     * connectionThread, and most helpers created in the constructor receive it.
     */
    final VncServerCore core = new VncServerCore(this);
    /**
     * Both labels come from buildLabel and differ only in their first byte; they appear in licence
     * log messages and in the request name ExtensionCallbacks answers.
     */
    private static final String singularLabel = buildLabel(false);
    private static final String pluralLabel = buildLabel(true);
    static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");
    /**
     * Order in which tryNextRcs tries services. rcsCandidates is an iterator over this list,
     * recreated on every release so the next search starts from the first entry again. RCS_NONE is
     * not in the list, so it is never attempted.
     */
    private static List<RemoteControlType> RCS_PRIORITY_ORDER = Arrays.asList(
            RemoteControlType.RCS_EXPLICIT_EXTERNAL,
            RemoteControlType.RCS_EMBEDDED,
            RemoteControlType.RCS_SAMSUNG,
            RemoteControlType.RCS_EXTERNAL,
            RemoteControlType.RCS_ROOTED,
            RemoteControlType.RCS_VIEW
    );

    /**
     * Returns null until mapFramebuffer has stored a descriptor and again after
     * releaseFramebuffer; onDeviceInfoChanged and releaseFramebuffer treat null as "no framebuffer
     * mapped".
     */
    public FileDescriptor getFileDescriptor() {
        if (this.parcelFd == null)
            return null;
        return this.parcelFd.getFileDescriptor();
    }

    /**
     * Delegates to the core, which owns the buffer the framebuffer is read through.
     */
    public ByteBuffer getFramebufferBuffer() {
        return this.core.getFrameBufferAsByteBuffer();
    }

    /**
     * Resolves the bearer type named in a command string to a VncBearer inside connect; bearers
     * are added through addBearer.
     */
    private BearerRegistry bearerRegistry;
    /**
     * Package for RCS_EXPLICIT_EXTERNAL; while it is null that candidate is reported unavailable
     * and connectRcs leaves remoteControl null for it, so the search moves on.
     */
    private String remoteControlServicePackage;
    /**
     * Current service; every assignment or clearing happens together with an rcsGeneration
     * increment so callbacks from the previous service stop being honoured.
     */
    private RemoteControl remoteControl;
    /**
     * The write lock is taken by resetInternal around releaseRemoteControl; callbacks only tryLock
     * the read lock, so during a release they return at once and the event is dropped instead of
     * waiting.
     */
    private final ReentrantReadWriteLock rcsLock = new ReentrantReadWriteLock();
    /**
     * Incremented for every new callback proxy and every release. Each
     * RemoteControlCallbackAdapter carries the value it was created with, and callbacks whose
     * value differs from this one are ignored.
     */
    private final AtomicLong rcsGeneration = new AtomicLong();
    /**
     * Set at the end of initRemoteControl, which returns early while it is true; cleared when the
     * service is released.
     */
    private boolean rcsConnected;
    /**
     * Set by the enableRemoteControl custom request. While true, onConnectionStatus starts the
     * service itself and releaseRemoteControl keeps the connection instead of releasing it.
     */
    private boolean remoteControlEnabled;
    private Iterator<RemoteControlType> rcsCandidates = RCS_PRIORITY_ORDER.iterator();
    /**
     * Type most recently taken from rcsCandidates; SamsungCallbacks, ExtensionCallbacks and
     * sendSamsungRequest act only for particular values.
     */
    private RemoteControlType currentRcsType = RemoteControlType.RCS_NONE;
    /**
     * Built by the CheckRCS thread in checkRemoteControlAvailable; null until that check has run.
     */
    private List<VncRemoteControlInfo> availableRemoteControls;
    /**
     * Types tryNextRcs skips; changed through blacklistRemoteControl while in state 0.
     */
    private Set<RemoteControlType> blacklistedRcs = EnumSet.noneOf(RemoteControlType.class);
    /**
     * Probed once in initRemoteControl and reset per session by resetSessionState; SYNCHRONOUS
     * makes startRotationPolling start its polling thread.
     */
    private RotationNotifyMode rotationNotifyMode = RotationNotifyMode.UNKNOWN;
    private Thread rotationThread;
    /**
     * Each is told when a service becomes usable (initRemoteControl) and just before it is
     * released (releaseRemoteControl).
     */
    private ArrayList<RemoteControlListener> rcsCallbacks =
            new ArrayList<RemoteControlListener>();
    /**
     * onCustomCallback passes every custom callback from the service to all of these; each entry
     * does its own filtering on name or service type.
     */
    private ArrayList<RemoteControl.ICustomCallbacks> customCallbacks =
            new ArrayList<RemoteControl.ICustomCallbacks>();
    /**
     * Told about service changes and pixel format changes; a null pixel format is sent when the
     * session ends or fails.
     */
    private ArrayList<DisplayEventListener> framebufferListeners =
            new ArrayList<DisplayEventListener>();
    /**
     * Receives the new remoteOrientation from updateDisplayMode whenever it differs from the
     * previous value.
     */
    private ArrayList<RotationListener> rotationListeners =
            new ArrayList<RotationListener>();
    private ParcelFileDescriptor parcelFd;

    /**
     * Closes the previous descriptor before storing the new one, so each remap replaces rather
     * than accumulates descriptors. Passing null only closes. A failed close is logged and the new
     * value is stored anyway.
     */
    void setParcelFd(ParcelFileDescriptor pfd) {
        if (parcelFd != null) {
            try {
                parcelFd.close();
            } catch (IOException e) {
                LOGGER.severe("Failed to ParcelFileDescriptor");
            }
        }
        parcelFd = pfd;
    }

    /**
     * Must be balanced by unlockRcsWrite in a finally block; while it is held, the callback
     * methods that tryLock the read lock give up immediately.
     */
    public void lockRcsWrite() {
        LOGGER.info("Acquiring RCS write lock");
        this.rcsLock.writeLock().lock();
        LOGGER.info("RCS write lock is acquired");
    }

    public void unlockRcsWrite() {
        this.rcsLock.writeLock().unlock();
        LOGGER.info("RCS write lock is released");
    }

    @Override
    public void onConnectionStatus(long generation, int connectionStatus) {
        LOGGER.info("connectionStatus(" + connectionStatus + ")");
        synchronized (this.connectionLock) {
            if (this.rcsGeneration.get() != generation) {
                LOGGER.info("Disregarding connectionStatus callback from old RCS");
                return;
            }
            this.connectionStatusCode = connectionStatus;
            this.connectionLock.notifyAll();
            if (this.remoteControlEnabled)
                startRemoteControl();
        }
    }

    /**
     * Re-runs the device-info path using the current generation, so the generation check always
     * passes; processScalingRequest, handleDisplayModeUpdated and the rotation poller use it to
     * make the core re-read the display after a change.
     */
    public void resendConnectionStatus() {
        this.onDeviceInfoChanged(this.rcsGeneration.get());
    }

    @Override
    public void onDeviceInfoChanged(long generation) {
        // tryLock rather than lock: when a release holds the write lock, this notification is
        // dropped instead of queuing behind it.
        if (!this.rcsLock.readLock().tryLock()) {
            LOGGER.info("RCS is being disconnected, ignore deviceInfoChanged");
            return;
        }
        try {
            if (this.rcsGeneration.get() != generation) {
                LOGGER.info("Disregarding deviceInfoChanged callback from old RCS");
                return;
            }
            // The descriptor is read under the core monitor, the same monitor getState and connect
            // use.
            synchronized (this.core) {
                if (this.getFileDescriptor() == null) {
                    return;
                }
            }
            for (DisplayEventListener listener : this.framebufferListeners) {
                listener.onRemoteControlChanged(this.remoteControl);
            }
            // deviceInfoLock is the core object (set in the constructor), so this flag shares the
            // core monitor.
            synchronized (this.deviceInfoLock) {
                this.deviceInfoChanged = true;
            }
            this.core.markClosing();
        } finally {
            this.rcsLock.readLock().unlock();
        }
    }

    /**
     * Test-and-clear under the lock: returns true once per burst of notifications, so two
     * notifications before one consume collapse into a single true.
     */
    boolean consumeDeviceInfoChanged() {
        boolean changed = false;
        synchronized (this.deviceInfoLock) {
            if (this.deviceInfoChanged) {
                this.deviceInfoChanged = false;
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void onFeatureStateChanged(long clientId, boolean readAuth, boolean writeAuth) {
    }

    @Override
    public void onCustomCallback(long generation, String extensionName, Bundle params) {
        if (!this.rcsLock.readLock().tryLock()) {
            LOGGER.info("RCS is being disconnected, ignore the customCallback with extensionName "
                    + extensionName);
            return;
        }
        try {
            synchronized (this.core) {
                for (RemoteControl.ICustomCallbacks callback : this.customCallbacks) {
                    callback.customCallback(extensionName, params);
                }
            }
        } finally {
            this.rcsLock.readLock().unlock();
        }
    }

    /**
     * Recreated in tryNextRcs and waitForRemoteControl each time a service connects; null when no
     * candidate could be connected.
     */
    private InputInjector inputSession = null;

    public InputInjector getInputSession() {
        return inputSession;
    }

    /**
     * Order of setup matters: the core is initialized first, handlerRef must exist before helpers
     * take its Looper, and asyncHandler must exist before ContextInformationReporter receives it.
     * A null handler falls back to new Handler(), which binds to the Looper of the constructing
     * thread.
     */
    public AutomotiveVncServer(Context context, VncServerListener listener,
            VncServerOrientationListener orientationListener,
            VncServerMirrorLinkListener mlListener, MirrorLinkCallbackHandler callbackHandler,
            VncServerCallbackHandler vsServerCallbackHandler, Handler handler) {
        LOGGER.info("Created new VNC Automotive server");
        LOGGER.info("VNC Automotive server SDK version: " + getVersionString());
        this.core.loadNativeLibrary();
        if (handler != null) {
            this.handlerRef = new AtomicReference<Handler>(handler);
        } else {
            this.handlerRef = new AtomicReference<Handler>(new Handler());
        }
        this.context = context;
        this.listener = listener;
        this.orientationListener = orientationListener;
        this.mirrorLinkListener = mlListener;
        this.mirrorLinkCallbacks = callbackHandler;
        this.callbackHandler = vsServerCallbackHandler;
        setParcelFdContext(this.context);
        // Sharing the core monitor means the deviceInfoChanged flag and core state are guarded by
        // one lock.
        this.deviceInfoLock = this.core;
        this.connectionLock = new Object();
        this.scalingState = ScalingState.DISABLED;
        this.softwareScaler = new SoftwareScaler(this);
        this.initializeCore();
        // A new server starts in state 0; setEncryption or setAuthentication may move it to 1
        // until a key is supplied.
        this.connectionState = VncServerState.VNC_STATE_DISCONNECTED;
        this.connectionTearingDown.set(false);
        this.bearerRegistry = new BearerRegistry(this.context);
        // Background thread that runs the screen-state and flip-mode updates posted by
        // ScreenStateReceiver.
        this.asyncThread = new HandlerThread("AsyncMicroServerThread");
        this.asyncThread.start();
        Looper looper = this.asyncThread.getLooper();
        // If the thread's Looper is unavailable, asyncHandler stays null and every later post to
        // it is skipped by its null checks.
        if (looper == null) {
            LOGGER.severe("Unable to start AsyncMicroServerThread");
        } else {
            this.asyncHandler = new Handler(looper);
        }
        // Screen on/off feeds setScreenOff and the screenOn field used in device status;
        // configuration changes feed updateFlipMode.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        this.screenReceiver = new ScreenStateReceiver();
        context.registerReceiver(this.screenReceiver, filter);
        this.encryptionEnabled = false;
        // Encryption off with auth type 1 is the combination setEncryption and setAuthentication
        // treat as needing no key, so the initial state 0 is consistent.
        this.authType = VncAuthType.VNC_AUTH_NONE;
        // Each helper is registered on the lists it needs; rcsCallbacks, customCallbacks,
        // rotationListeners and framebufferListeners are filled only here.
        this.screenStateMonitor = new ScreenStateMonitor(this.context);
        this.rcsCallbacks.add(this.screenStateMonitor);
        this.activityMonitor = new ActivityMonitor(this.context, this.core);
        this.rcsCallbacks.add(this.activityMonitor);
        this.contextInfoManager = new ContextInformationReporter(this, this.screenStateMonitor,
                this.activityMonitor, this.core, this.asyncHandler);
        this.rcsCallbacks.add(this.contextInfoManager);
        this.customCallbacks.addAll(this.contextInfoManager.getRemoteCallbacks());
        this.rotationListeners.addAll(this.contextInfoManager.getRotationListeners());
        this.displayInfoManager = new DisplayInformationTracker(this.handlerRef.get());
        this.framebufferListeners.add(this.displayInfoManager);
        this.orientationManager = new RcsOrientationManager(this.context, this, this.handlerRef
                .get().getLooper(), this.callbackHandler);
        this.rcsCallbacks.add(this.orientationManager);
        this.samsungCallbacks = new SamsungCallbacks();
        this.customCallbacks.add(this.samsungCallbacks);
        this.extensionCallbackHandler = new ExtensionCallbacks();
        this.customCallbacks.add(this.extensionCallbackHandler);
        this.customCallbackForwarder = new CustomCallbackForwarder();
        this.customCallbacks.add(this.customCallbackForwarder);
        this.keyEventDispatcher = new KeyEventDispatcher();
    }

    @Override
    public synchronized void destroy() {
        Handler handler = this.handlerRef.get();
        if (handler == null) {
            LOGGER.warning("VncServer.destroy() already called");
            return;
        }
        // These two must run before handlerRef.set(null) because both look up the handler to
        // remove posted tasks.
        this.cancelPendingCallbacks();
        this.cancelOrientationTimer();
        this.handlerRef.set(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Releases the service directly and clears remoteControlEnabled, instead of
                // calling releaseRemoteControl, which would keep the service while that flag is
                // set.
                synchronized (AutomotiveVncServer.this.connectionLock) {
                    if (AutomotiveVncServer.this.remoteControl != null) {
                        try {
                            AutomotiveVncServer.this.remoteControl.release();
                        } catch (Throwable e) {
                            LOGGER.log(Level.SEVERE,
                                    "Unexpected error in release", e);
                        }
                        AutomotiveVncServer.this.remoteControl = null;
                        AutomotiveVncServer.this.rcsGeneration.incrementAndGet();
                        AutomotiveVncServer.this.rcsConnected = false;
                        AutomotiveVncServer.this.remoteControlEnabled = false;
                        AutomotiveVncServer.this.rcsCandidates =
                                RCS_PRIORITY_ORDER.iterator();
                    }
                }
                // Waits up to 20 s for key generation so it does not overlap the reset below; if
                // the thread is still alive the destroy continues anyway.
                KeyGenerationThread keyGenThread = AutomotiveVncServer.this.keyGenThread;
                if (keyGenThread != null && keyGenThread.isAlive()) {
                    try {
                        LOGGER.info("Waiting for key generation to finish before destroying");
                        keyGenThread.join(20000);
                        if (keyGenThread.isAlive()) {
                            LOGGER.severe("Failed to join key generation thread, continuing destroy opertion anyway");
                        }
                    } catch (InterruptedException e) {
                    }
                }

                // Bounded to 20 s for the server thread, unlike reset(), which joins without a
                // limit.
                AutomotiveVncServer.this.resetInternal(false, 20000);
                AutomotiveVncServer.this.resetSessionState();
                // screenReceiver is nulled after unregistering, so the receiver is unregistered at
                // most once.
                if (AutomotiveVncServer.this.context != null &&
                        AutomotiveVncServer.this.screenReceiver != null) {
                    AutomotiveVncServer.this.context
                            .unregisterReceiver(AutomotiveVncServer.this.screenReceiver);
                    AutomotiveVncServer.this.screenReceiver = null;
                    AutomotiveVncServer.this.reset(false);
                }
                if (AutomotiveVncServer.this.asyncHandler != null) {
                    // quit is posted rather than called directly so tasks already queued on the
                    // async thread run before it stops.
                    AutomotiveVncServer.this.asyncHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    AutomotiveVncServer.this.asyncThread.quit();
                                }
                            }
                    );
                }
                // Helpers are released last, after the connection and service are gone.
                AutomotiveVncServer.this.softwareScaler.release();
                AutomotiveVncServer.this.softwareScaler.disable();
                AutomotiveVncServer.this.orientationManager.release();
                AutomotiveVncServer.this.displayInfoManager.release();
                AutomotiveVncServer.this.contextInfoManager.release();
                AutomotiveVncServer.this.activityMonitor.clearListeners();
                AutomotiveVncServer.this.screenStateMonitor.stop();
            }
        });
    }

    /**
     * Non-blocking reset for callers that must not wait for the server thread, such as the encoder
     * failure in processScalingRequest; after destroy it does nothing.
     */
    public void resetAsync() {
        Handler handler = this.handlerRef.get();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AutomotiveVncServer.this.reset();
                }
            });
        }
    }

    @Override
    public void reset() {
        this.reset(true);
    }

    @Override
    public void reset(boolean waitForFlush) {
        this.resetInternal(waitForFlush, 0);
    }

    /**
     * Stops the current connection. A thread blocked in waitForRemoteControl is released unless
     * remote control is enabled and a flush was asked for. The server thread is stopped, shut
     * down, joined (timeout 0 waits without limit) and detached only if no newer thread replaced
     * it meanwhile. With no thread, the disconnected callback is posted directly.
     */
    private void resetInternal(boolean waitForFlush, int timeout) {
        LOGGER.info("Resetting");
        synchronized (this.connectionLock) {
            if (!this.remoteControlEnabled || !waitForFlush) {
                this.abortConnectionWait();
            }
        }
        ServerThread serverThread = null;
        synchronized (this.core) {
            serverThread = this.connectionThread;
        }
        if (serverThread != null) {
            this.core.markStopped();
            serverThread.shutdown(waitForFlush);
            try {
                if (timeout > 0) {
                    serverThread.join(timeout);
                } else {
                    serverThread.join();
                }
            } catch (InterruptedException e) {
            }
            synchronized (this.core) {
                if (this.connectionThread == serverThread) {
                    this.core.removeListener(serverThread);
                    this.connectionThread = null;
                }
            }
        } else {
            this.notifyDisconnected();
        }
        // A non-flushing reset also turns remote control off. The flag is cleared before
        // releaseRemoteControl because that method keeps the service while the flag is set.
        synchronized (this.connectionLock) {
            if (this.remoteControlEnabled && !waitForFlush) {
                this.remoteControlEnabled = false;
                this.lockRcsWrite();
                try {
                    this.releaseRemoteControl();
                } finally {
                    this.unlockRcsWrite();
                }
            }
        }
    }

    private static synchronized void setParcelFdContext(Context context) {
    }

    /**
     * Runs when the server thread's connection ends. It clears the thread reference, asks the
     * service to drop any scaling, disables every extension and tells its listener, returns to
     * state 0 and reports either the error or a plain disconnect.
     */
    void onConnectionClosed(int errorCode, Exception cause) {
        this.cancelPendingCallbacks();
        this.core.removeListener(this.connectionThread);
        this.connectionThread = null;
        try {
            // A 0x0 scaling request restores full-size capture; errors from an exited or confused
            // service are only logged here.
            this.abortScalingRequest();
        } catch (RemoteControl.ServiceExitedException e) {
            LOGGER.info("Failed to reset framebuffer capture dimensions as RCS appears to have exited");
        } catch (IllegalStateException e) {
            LOGGER.log(Level.SEVERE, "Unexpected exception from RCS on resetting framebuffer capture dimensions", e);
        }
        for (ExtensionImpl extension : this.extensions.values()) {
            if (extension != null && extension.enabled &&
                    extension.listener != null) {
                extension.listener.extensionEnabled(this, extension, false);
            }
            extension.enabled = false;
        }
        this.connectionState = VncServerState.VNC_STATE_DISCONNECTED;
        if (errorCode != 0) {
            this.reportErrorWithCause(errorCode, cause);
        } else {
            this.notifyDisconnected();
        }
    }

    @Override
    public void bell() throws VncException {
        this.checkState(VncServerState.VNC_STATE_RUNNING);
        this.core.sendBellMessage();
    }

    /**
     * Each task stays in pendingCallbacks until it runs (CallbackTask.run removes it), so
     * cancelPendingCallbacks can withdraw it. After destroy the handler is null and the task is
     * dropped with a warning.
     */
    synchronized void postCallback(CallbackTask task) {
        Handler handler = handlerRef.get();
        if (handler == null) {
            LOGGER.warning("Not posting callback due to null handler");
            return;
        }
        pendingCallbacks.add(task);
        handler.post(task);
    }

    synchronized void removeCallback(CallbackTask task) {
        pendingCallbacks.remove(task);
    }

    /**
     * Removes every tracked task from the handler and replaces the list; with a null handler
     * nothing is removed and the list is kept.
     */
    synchronized void cancelPendingCallbacks() {
        Handler handler = handlerRef.get();
        if (handler == null) {
            LOGGER.warning("Not reclaiming callbacks due to null handler");
            return;
        }
        for (CallbackTask task : pendingCallbacks) {
            handler.removeCallbacks(task);
        }
        pendingCallbacks = new ArrayList<CallbackTask>();
    }

    /**
     * Like the other notify methods, this defers the listener call to the handler thread instead
     * of running it on the caller's thread.
     */
    public void notifyListening(final String address) {
        this.postCallback(new ListeningCallback(this, address));
    }

    void notifyConnecting() {
        this.postCallback(new ConnectingCallback(this));
    }

    public void notifyAcceptRequested(final String address) {
        this.postCallback(new CallbackTask() {
            @Override
            public void execute() {
                AutomotiveVncServer.this.listener.acceptRequested(
                        AutomotiveVncServer.this, address);
            }
        });
    }

    /**
     * Skipped when no VncServerCallbackHandler was supplied to the constructor.
     */
    void notifyCustomEvent(final String eventName, final Bundle bundle) {
        if (callbackHandler != null) {
            this.postCallback(new CustomCallback(this, eventName, bundle));
        }
    }

    /**
     * Prepares the session on the server thread and starts it in the core, then picks the
     * clipboard codec from the negotiated cut-text encoding: encoding 3 selects Utf8Codec, any
     * other value Latin1Codec. A VncException aborts the connection thread instead of propagating;
     * the return value is always 0.
     */
    public int completeServerSetup() {
        try {
            this.connectionThread.prepareSession();
            this.core.sendServerInit();
            // A plain session is running (state 12, set by notifyConnected) once ServerInit is out.
            if (!this.mirrorLinkConnected) {
                this.postCallback(new RunningCallback(this));
            }
            if (this.core.getCutTextEncoding() == 3) {
                this.clipboardCodec = new Utf8Codec();
            } else {
                this.clipboardCodec = new Latin1Codec();
                // The clipboard feature flag is pushed to ClipboardSync only on this branch;
                // onMlConnectionReceived does the same on its own path.
                if (this.clipboardSync != null)
                    this.clipboardSync.setFeatureEnabled(this.clipboardToViewerEnabled);
            }
        } catch (VncException e) {
            LOGGER.severe("completeServerSetup failed with error " + e.getMessage()
                    + ", reset VNC Automotive connection");
            this.connectionThread.abort(e);
        }
        return 0;
    }

    public void onConnectionTearingDown() {
        LOGGER.info("connection tearing down starts");
        this.connectionTearingDown.set(true);
    }

    /**
     * Detaches the lock-state listener and tells display listeners the pixel format is gone before
     * posting the disconnected callback.
     */
    private void notifyDisconnected() {
        this.removeKeyguardListener();
        for (DisplayEventListener listener : this.framebufferListeners) {
            listener.onPixelFormatChanged(null);
        }
        this.postCallback(new DisconnectedCallback(this));

    }

    /**
     * During an ml session the state is left to the handshake, which sets 12 itself in
     * onMlClientEventConfiguration.
     */
    protected void notifyConnected(String remoteAddress) {
        if (!this.mirrorLinkConnected) {
            this.connectionState = VncServerState.VNC_STATE_RUNNING;
        }
        this.postCallback(new ConnectedCallback(this, remoteAddress));
    }

    public void reportError(int errorCode) {
        this.reportErrorWithCause(errorCode, null);
    }

    /**
     * Same teardown of listeners as notifyDisconnected, but reports the error code and cause.
     */
    void reportErrorWithCause(final int errorCode, final Exception ex) {
        this.removeKeyguardListener();
        for (DisplayEventListener listener : this.framebufferListeners) {
            listener.onPixelFormatChanged(null);
        }
        this.postCallback(new ErrorCallback(this, errorCode, ex));
    }

    /**
     * Formats bytes as two-digit lower-case hex joined by dashes. Adding 0x100 forces three hex
     * digits and the leading 1 is dropped. For {0x0a, (byte) 0xff}: 266 gives "10a" then "0a", 511
     * gives "1ff" then "ff", and the result is "0a-ff". Needs at least one byte, since the final
     * substring(1) removes the leading dash.
     */
    String toHexDashed(byte[] data) {
        String rc = "";
        for (int i = 0; i < data.length; i++) {
            rc += "-" + Integer.toString(0x100 + (data[i] & 0xff), 16).substring(1);
        }
        return rc.substring(1);
    }

    public void onServerKeyReceived(final byte[] serverKey, final byte[] signature) {
        this.postCallback(new RemoteKeyCallback(this, signature, serverKey));
    }

    /**
     * Moves to state 8, the state authenticate requires, before the listener is asked to check the
     * credentials.
     */
    public void onRfb3Authentication(final byte[] userName, final byte[] password) {
        this.setState(VncServerState.VNC_STATE_AUTH);
        this.postCallback(new AuthCallback(this, userName, password));
    }

    /**
     * Moves to state 9, the state login requires.
     */
    public void onRfb3AuthenticationComplete(final boolean success, final boolean secure) {
        this.setState(VncServerState.VNC_STATE_REVERSE_AUTH);
        this.postCallback(new LoginCallback(this, success, secure));
    }

    protected void onKeyGenerated(final byte[] key) {
        this.postCallback(new KeygenCallback(this, key));
    }

    /**
     * The size is stored even when it is 0x0, because requestScaling ignores requests whenever a
     * non-zero desktop size was recorded; only a non-zero size reaches the listener.
     */
    public void onDesktopSizeRequired(final int width, final int height) {
        LOGGER.info(String.format(Locale.US, "Client requires desktop size: %d,%d",
                width, height));
        this.desktopWidth = width;
        this.desktopHeight = height;
        if ((this.desktopWidth == 0) && (this.desktopHeight == 0)) {
            return;
        }
        this.postCallback(new CallbackTask() {
            @Override
            public void execute() {
                AutomotiveVncServer.this.listener.desktopSizeRequested(
                        AutomotiveVncServer.this, width, height);
            }
        });
    }

    /**
     * Records the requested target size. With no service connected yet the request becomes PENDING
     * and applyPendingMapping replays it later. Otherwise device info is fetched and
     * processScalingRequest decides; if that fetch fails the request stays recorded but unapplied.
     */
    public void requestScaling(int scaleWidth, int scaleHeight, boolean keepAspect) {
        LOGGER.severe(String.format(Locale.US,
                "Server-side scaling requested, width: %d and height: %d",
                scaleWidth, scaleHeight));
        if ((this.desktopWidth != 0) || (this.desktopHeight != 0)) {
            LOGGER.info("Client doesn't support DesktopSize so scaling request ignored");
            return;
        }

        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        this.scaleKeepAspect = keepAspect;

        if (this.remoteControl == null) {
            this.scalingState = ScalingState.PENDING;
            return;
        }
        RemoteControl.DeviceInfo dev = null;
        try {
            dev = this.remoteControl.getDeviceInfo();
        } catch (RemoteControl.ServiceExitedException e) {
            LOGGER.info("Failed to handle scaling request as the RCS appears to have exited");
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Failed to communiate with remote control service", e);
        }
        if (dev != null)
            processScalingRequest(dev);
    }

    /**
     * Chooses the scaled size, lets an H.264 encoder adjust it, updates scalingState, then asks
     * the service to scale and falls back to the software scaler when the service cannot. A 0x0
     * target turns scaling off.
     */
    private void processScalingRequest(RemoteControl.DeviceInfo dev) {
        LOGGER.info("Processing scaling request");
        boolean forceSwScale = false;
        final int rowLength = getPixelRowLength(dev);
        int expectedRowLength = dev.fbWidth * bytesPerPixel(dev);
        // On SDK 10 and below a padded row forces software scaling: a 1000-pixel-wide 4 bpp buffer
        // with a 1024-pixel stride has rows of 4096 bytes against an expected 4000.
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) &&
                (rowLength > expectedRowLength)) {
            LOGGER.info("Forcing software scaling as stride > width: " + rowLength
                    + " > " + expectedRowLength);
            forceSwScale = true;
        }
        int fbWidth;
        int fbHeight;
        int fitWidth;
        int fitHeight;
        int scaledWidth;
        int scaledHeight;
        // Odd orientations are quarter turns, so width and height are swapped into display order.
        if ((dev.displayOrientation & 1) == 1) {
            fbWidth = dev.fbHeight;
            fbHeight = dev.fbWidth;
        } else {
            fbWidth = dev.fbWidth;
            fbHeight = dev.fbHeight;
        }
        // Fits the target while keeping the display aspect ratio, rounding to nearest through the
        // half-divisor term. For a 1920x1080 display and an 800x480 target, (1920*480+540)/1080 =
        // 853 exceeds 800, so width becomes 800 and height (1080*800+960)/1920 = 450.
        if (this.scaleKeepAspect) {
            fitWidth = (fbWidth * this.scaleHeight + fbHeight / 2) / fbHeight;
            if (fitWidth > this.scaleWidth) {
                fitWidth = this.scaleWidth;
                fitHeight = (fbHeight * this.scaleWidth + fbWidth / 2) / fbWidth;
            } else {
                fitHeight = this.scaleHeight;
            }
            scaledWidth = fitWidth;
            scaledHeight = fitHeight;
        } else {
            scaledWidth = this.scaleWidth;
            scaledHeight = this.scaleHeight;
        }

        // When the framebuffer itself is rotated an odd number of quarter turns, both the target
        // and the bounds are swapped into framebuffer order.
        if ((framebufferRotation(dev) & 1) == 1) {
            int swap = scaledHeight;
            scaledHeight = scaledWidth;
            scaledWidth = swap;
            swap = fbWidth;
            fbWidth = fbHeight;
            fbHeight = swap;
        }
        ExternalH264Encoder enc = this.h264EncoderRef.get();
        if (enc == null) {
            LOGGER.info("Not checking H.264 encoder support as server does not support H.264");
        } else if (!(this.viewerSupportsH264 || !this.mirrorLinkConnected)) {
            LOGGER.info("Not checking H.264 encoder support as MirrorLink viewer does not support H.264");
        } else {
            LOGGER.info("Checking H.264 encoder support");
            try {
                // When the encoder refuses the size, getNearestResolution proposes another, using
                // flags 41 instead of 31 for wide screens; a null proposal keeps the size. A
                // runtime failure is logged and schedules a reset.
                if (!enc.setMode(1211250228, scaledWidth, scaledHeight)) {
                    LOGGER.info(
                            String.format(Locale.US, "External encoder doesn't support resolution %dx%d", scaledWidth, scaledHeight));
                    int encodingFlags = 31;
                    if (this.isWideScreen())
                        encodingFlags = 41;
                    VncSizeInt res = enc.getNearestResolution(scaledWidth, scaledHeight, encodingFlags, 1);

                    if (res != null) {
                        scaledWidth = res.getWidth();
                        scaledHeight = res.getHeight();
                        LOGGER.info(String.format(Locale.US, "Choosing new resolution %dx%d for encoder", scaledWidth, scaledHeight));
                    }
                }
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Got exception when selecting resolution", e);
                this.resetAsync();
            }
        }
        // Remembered so handleDisplayModeUpdated keeps using the orientation this scaling was
        // computed for while scaling is active.
        this.lastOrientation = dev.displayOrientation;
        this.lastOrientationMode = framebufferRotation(dev);

        // A target larger than the bounds on either axis, or exactly equal to them, is rejected:
        // the state becomes ENABLED_OFF and a 0x0 request is sent to restore full-size capture.
        if ((scaledWidth > fbWidth) || (scaledHeight > fbHeight) ||
                ((scaledWidth == fbWidth) && (scaledHeight == fbHeight))) {
            LOGGER.severe("Scaled dimensions disallowed: (" + scaledWidth + ", "
                    + scaledHeight + ") > (" + dev.fbWidth + ", " + dev.fbHeight + ")");
            this.scalingState = ScalingState.ENABLED_OFF;
            this.softwareScaler.disable();
            scaledWidth = 0;
            scaledHeight = 0;
        } else if ((scaledWidth == 0) && (scaledHeight == 0)) {
            if (this.scalingState == ScalingState.DISABLED) {
                return;
            }
            LOGGER.info("Disabling scaling as requested by viewer");
            this.scalingState = ScalingState.DISABLED;
            this.softwareScaler.disable();
        } else {
            LOGGER.info(String.format(Locale.US, "Scaled dimensions: %d width, %d height",
                    scaledWidth, scaledHeight));
            this.scalingState = ScalingState.ENABLED_ON;
        }
        // Software scaling is used directly, without asking the service.
        if (forceSwScale) {
            this.enableSoftwareScaling(dev, scaledWidth, scaledHeight);
            return;
        }
        Bundle result = null;
        try {
            result = sendScalingRequest(scaledWidth, scaledHeight);
        } catch (RemoteControl.ServiceExitedException e) {
            LOGGER.info("Failed to process scaling request as RCS appears to have exited");
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Unexpected exception from RCS", e);
        }
        // A null reply means the service does not know the request, so software scaling takes
        // over.
        if (result == null) {
            LOGGER.info("RCS didn't understand scaling request");
            this.enableSoftwareScaling(dev, scaledWidth, scaledHeight);
            return;
        }
        int err = result.getInt("err");
        LOGGER.info(String.format(Locale.US, "RCS response to scaling request was: %d", err));
        // When the service refuses a non-zero size, the request is withdrawn with 0x0 before
        // software scaling is tried.
        if (err != 0) {
            if ((scaledWidth != 0) || (scaledHeight != 0)) {
                try {
                    result = abortScalingRequest();
                } catch (RemoteControl.ServiceExitedException e) {
                    LOGGER.info("Failed to abort scaling request as RCS appears to have exited");
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "Unexpected exception from RCS on abort", e);
                }
                if (result == null) {
                    LOGGER.info("RCS didn't understand abort scaling request");
                } else if (result.getInt("err") != 0) {
                    LOGGER.info("RCS failed to abort scaling request: "
                            + result.getInt("err"));
                }
            }
            this.enableSoftwareScaling(dev, scaledWidth, scaledHeight);
        }
    }

    /**
     * Returns null when no service is connected, which callers treat as an unrecognized request;
     * the payload carries version 1 and the size.
     */
    private Bundle sendScalingRequest(int width, int height) throws RemoteControl.ServiceExitedException {
        synchronized (this.connectionLock) {
            if (this.remoteControl == null) {
                return null;
            }
            Bundle params = new Bundle();
            params.putInt("v", 1);
            params.putInt("width", width);
            params.putInt("height", height);
            return this.remoteControl.customClientRequest(
                    "com.lantarex.serversidescaling", params);
        }
    }

    /**
     * Width and height 0 restore full-size capture.
     */
    private Bundle abortScalingRequest() throws RemoteControl.ServiceExitedException {
        return this.sendScalingRequest(0, 0);
    }

    /**
     * Precondition for most public calls: a different state logs and throws VncException(2).
     */
    private void checkState(int expected) throws VncException {
        if (this.connectionState != expected) {
            VncException ex = new VncException(2);
            LOGGER.log(Level.INFO, "In state " + this.connectionState
                    + ", but only valid in state " + expected, ex);
            throw ex;
        }
    }

    private void checkStates(int expected1, int expected2) throws VncException {
        if (this.connectionState != expected1 && this.connectionState != expected2) {
            LOGGER.info("In state " + this.connectionState
                    + ", but only valid in states " + expected1 + " or " + expected2);
            throw new VncException(2);
        }
    }

    /**
     * Read under the core monitor.
     */
    @Override
    public int getState() {
        int rc;
        synchronized (this.core) {
            rc = this.connectionState;
        }
        return rc;
    }

    @Override
    public boolean isConnectionTearingDown() {
        return this.connectionTearingDown.get();
    }

    /**
     * Builds a listen command string for the port and goes through connect, so a bearer for type L
     * must be registered.
     */
    @Override
    public void listen(int port) throws VncException {
        synchronized (this.core) {
            VncCommandString str = new VncCommandString();
            str.parse(String.format(Locale.US, "vnccmd:v=1;t=L;p=%d", port));
            this.connect(str);
        }
    }

    /**
     * reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is version 2.0.
     */
    private boolean supportsGles2() {
        ActivityManager manager = (ActivityManager) this.context.getSystemService(
                Context.ACTIVITY_SERVICE);
        ConfigurationInfo sysconf = manager.getDeviceConfigurationInfo();
        boolean supportsEs2 = sysconf.reqGlEsVersion >= 0x20000;
        LOGGER.info("OpenGL ES Version is " + Integer.toHexString(sysconf.reqGlEsVersion));
        return supportsEs2;
    }

    /**
     * Only in state 0. null turns H.264 off. SDK 21 and OpenGL ES 2.0 are required; construction
     * failures become VncException 102, or 1 when memory runs out. connect hands the encoder to
     * the core for each new connection.
     */
    @Override
    public void setH264Encoder(VncH264Encoder h264Encoder, boolean debugModeEnabled)
            throws VncException {
        synchronized (this.core) {
            this.checkState(VncServerState.VNC_STATE_DISCONNECTED);
            if (h264Encoder == null) {
                this.h264EncoderRef.set(null);
                LOGGER.info("H.264 support is disabled.");
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                throw new VncException(130,
                        "H.264 support is not available on this version of Android");
            }
            if (!supportsGles2()) {
                throw new VncException(131,
                        "H.264 support requires OpenGL ES 2.0 or higher");
            }
            try {
                this.h264EncoderRef.set(
                        new ExternalH264Encoder(this, h264Encoder, debugModeEnabled));
                LOGGER.info("H.264 support is enabled.");
            } catch (RuntimeException e) {
                throw new VncException(102, e);
            } catch (OutOfMemoryError e2) {
                throw new VncException(1,
                        "Out of memory in registering H.264 encoder.");
            }
        }
    }

    @Override
    public void connect(String address, int port) throws VncException {
        synchronized (this.core) {
            VncCommandString str = new VncCommandString();
            str.parse(String.format(Locale.US, "vnccmd:v=1;t=C;a=%s;p=%d", address, port));
            this.connect(str);
        }
    }

    @Override
    public void connect(VncCommandString cmd) throws VncException {
        synchronized (this.core) {
            // State 1 means a key is still needed; it is checked before checkState so the caller
            // gets this more specific error.
            if (this.connectionState == VncServerState.VNC_STATE_AWAITING_KEY) {
                VncException ex = new VncException(45);
                LOGGER.log(Level.INFO, "Attempt to connect without generating server key", ex);
                throw ex;
            }
            this.checkState(VncServerState.VNC_STATE_DISCONNECTED);
            String bearerType = cmd.getString(VncCommandString.TYPE);
            LOGGER.info("Starting connection of type: " + bearerType);
            VncConnection connection = null;
            // Failures after checkState are reported through the error callback rather
            // than thrown to the caller.
            try {
                try {
                    VncBearer bearer = this.bearerRegistry.loadBearer(bearerType);
                    if (bearer == null) {
                        throw new VncException(50);
                    }
                    connection = bearer.createConnection(cmd, this);
                } catch (VncException e) {
                    throw e;
                } catch (Throwable t) {
                    UndeclaredThrowableException ex = new UndeclaredThrowableException(t,
                            "Throwable from bearer");
                    throw new VncException(102, ex);
                }
                if (connection == null) {
                    LOGGER.severe("Bearer returned null connection");
                    throw new VncException(20);
                }
                this.connectionThread = new ServerThread(connection, this, this.core);
                this.core.setListener(this.connectionThread);
                this.portraitBlanked = false;
                this.blankCounter = 0;
                // A local address means the bearer listens (state 3 and the listening callback);
                // otherwise it dials out (state 4 and the connecting callback).
                String address = connection.getLocalAddress();
                if (address != null) {
                    LOGGER.info("Listening on " + address);
                    this.connectionState = VncServerState.VNC_STATE_LISTENING;
                    this.notifyListening(address);
                } else {
                    address = connection.getRemoteAddress();
                    if (address != null) {
                        LOGGER.info("Connecting to " + address);
                    } else {
                        LOGGER.info("Connecting");
                    }
                    this.connectionState = VncServerState.VNC_STATE_CONNECTING;
                    this.notifyConnecting();
                }
                ExternalH264Encoder enc = this.h264EncoderRef.get();
                if (enc != null) {
                    this.core.addExternalEncoder(enc);
                    LOGGER.info("H.264 support will be enabled for the VNC Automotive connection.");
                } else {
                    LOGGER.info("H.264 support will be disabled for the VNC Automotive connection.");
                }
                // The thread starts only after state, callbacks and the encoder are in place.
                this.connectionThread.start();
            } catch (VncException ve) {
                this.handleConnectException(ve);
            }
        }
    }

    @Override
    public void accept(boolean ok) throws VncException {
        // Valid only in state 6, set by authenticate and login.
        this.checkState(VncServerState.VNC_STATE_ACCEPTING);
        this.connectionThread.accept(ok);
    }

    private void handleConnectException(VncException ex) {
        LOGGER.severe("Caught VncException");
        this.reportErrorWithCause(ex.errorCode, ex);
    }

    @Override
    public void setDesktopName(String name) {
        this.desktopName = name;
        this.core.setDesktopName(this.desktopName);
    }

    @Override
    public void generateKey(int keySize) throws VncException {
        this.checkStates(VncServerState.VNC_STATE_DISCONNECTED, VncServerState.VNC_STATE_AWAITING_KEY);
        this.connectionState = VncServerState.VNC_STATE_GENERATING_KEY;
        this.keyGenThread = new KeyGenerationThread(keySize);
        this.keyGenThread.start();
    }

    @Override
    public void setKey(byte[] keyPair) throws VncException {
        this.checkStates(VncServerState.VNC_STATE_DISCONNECTED, VncServerState.VNC_STATE_AWAITING_KEY);
        this.connectionState = VncServerState.VNC_STATE_DISCONNECTED;
        this.connectionTearingDown.set(false);
        this.keyPair = keyPair;
    }

    @Override
    public byte[] getServerSignature() {
        return this.core.getServerSignature();
    }

    @Override
    public void acceptRemoteKey(boolean ok) throws VncException {
        this.core.acceptRemoteKey(ok);
    }

    @Override
    public void setEncryption(int encrType) throws VncException {
        this.checkStates(VncServerState.VNC_STATE_DISCONNECTED, VncServerState.VNC_STATE_AWAITING_KEY);
        if ((encrType != VncEncryptionType.VNC_ENCRYPTION_NONE)
                && (encrType != VncEncryptionType.VNC_ENCRYPTION_AES_128)) {
            throw new VncException(60);
        }
        this.encryptionEnabled = encrType == VncEncryptionType.VNC_ENCRYPTION_AES_128;
        if (!this.encryptionEnabled && this.authType == VncAuthType.VNC_AUTH_NONE) {
            this.connectionState = VncServerState.VNC_STATE_DISCONNECTED;
        } else if (this.keyPair == null) {
            this.connectionState = VncServerState.VNC_STATE_AWAITING_KEY;
        }
        this.connectionTearingDown.set(false);
    }

    @Override
    public int getEncryption() {
        return this.encryptionEnabled ? VncEncryptionType.VNC_ENCRYPTION_AES_128
                : VncEncryptionType.VNC_ENCRYPTION_NONE;
    }

    @Override
    public void setAuthentication(int authType) throws VncException {
        this.checkStates(VncServerState.VNC_STATE_DISCONNECTED, VncServerState.VNC_STATE_AWAITING_KEY);
        if ((authType != VncAuthType.VNC_AUTH_REV) && (authType != VncAuthType.VNC_AUTH_NONE)
                && (authType != VncAuthType.VNC_AUTH_PASS) && (authType != VncAuthType.VNC_AUTH_USER_PASS)) {
            throw new VncException(60);
        }
        this.authType = authType;
        if (!this.encryptionEnabled && this.authType == VncAuthType.VNC_AUTH_NONE) {
            this.connectionState = VncServerState.VNC_STATE_DISCONNECTED;
        } else if (this.keyPair == null) {
            this.connectionState = VncServerState.VNC_STATE_AWAITING_KEY;
        }
        this.connectionTearingDown.set(false);
    }

    @Override
    public int getAuthentication() {
        return this.authType;
    }

    @Override
    public void addBearer(String bearerName, String className) {
        this.bearerRegistry.registerBearerByClassName(bearerName, className);
    }

    @Override
    public void addBearer(String bearerName, Class<? extends VncBearer> bearerClass) {
        this.bearerRegistry.registerBearerClass(bearerName, bearerClass);
    }

    @Override
    public Enumeration<VncBearerInfo> getBearerInfo() {
        return this.bearerRegistry.getBearerInfos();
    }

    @Override
    public void authenticate(boolean ok) throws VncException {
        this.checkState(VncServerState.VNC_STATE_AUTH);
        this.setState(VncServerState.VNC_STATE_ACCEPTING);
        this.core.acceptAuth(ok);
    }

    @Override
    public void login(String username, String password) throws VncException {
        this.checkState(VncServerState.VNC_STATE_REVERSE_AUTH);
        this.setState(VncServerState.VNC_STATE_ACCEPTING);
        this.core.provideAuth(username, password);
    }

    @Override
    public void freeze(boolean freeze) throws VncException {
        this.checkState(VncServerState.VNC_STATE_RUNNING);
        this.core.freezeServer(freeze);
    }

    @Override
    public void onTextChanged(String text) {
        if (this.clipboardSync == null)
            return;
        byte[] encoded = this.clipboardCodec.encode(text);
        if (encoded != null) {
            this.core.sendClipboard(encoded);
        }
    }

    /**
     * Remote clipboard text goes back to ClipboardSync only when both the codec and clipboard sync
     * exist.
     */
    public void onRemoteTextReceived(byte[] encoded) {
        if ((this.clipboardCodec == null) || (this.clipboardSync == null))
            return;
        String text = this.clipboardCodec.decode(encoded);
        if (text != null) {
            this.clipboardSync.setText(text);
        }
    }

    /**
     * 1 when a hardware keyboard is exposed, 0 when hidden or undefined.
     */
    void updateFlipMode() {
        int hardKeyboard;
        switch (this.context.getResources().getConfiguration().hardKeyboardHidden) {
            case Configuration.HARDKEYBOARDHIDDEN_NO:
                hardKeyboard = 1;
                break;
            default:
                hardKeyboard = 0;
                break;
        }
        LOGGER.info("Flip mode is " + hardKeyboard);
        this.core.sendFlipMode(hardKeyboard);
    }

    /**
     * Maps feature ids to fields or core options: 1 gates startClipboard, 2 sets
     * clipboardToViewerEnabled, 5, 7 and 8 set core options 0, 7 and 2, and 9 sets
     * portraitBlockingEnabled except during an ml session. Core failures and unknown ids are only
     * logged.
     */
    @Override
    public void enableFeature(int feature, boolean enable) {
        switch (feature) {
            case 1: {
                this.clipboardAllowed = enable;
                break;
            }
            case 2: {
                this.clipboardToViewerEnabled = enable;
                break;
            }
            case 5: {
                try {
                    this.core.enableFeature(0, enable);
                } catch (VncException e) {
                    LOGGER.severe("Enabling/Disabling RFB4 support failed");
                }
                break;
            }

            case 7: {
                try {
                    this.core.enableFeature(7, enable);
                } catch (VncException e) {
                    LOGGER.severe("Enabling/Disabling compareFb support failed");
                }
                break;
            }
            case 8: {
                try {
                    this.core.enableFeature(2, enable);
                } catch (VncException e) {
                    LOGGER.severe("Setting landscape on start failed");
                }
                break;
            }

            case 9: {
                if (!mirrorLinkConnected) {
                    this.portraitBlockingEnabled = enable;
                }
                break;
            }

            default: {
                LOGGER.info("enableFeature: unknown feature " + feature);
                break;
            }
        }
    }

    @Override
    public String getVersionString() {
        return "4.2.4.248";
    }

    @Override
    public void setUserData(Object userData) {
        this.userData = userData;
    }

    @Override
    public Object getUserData() {
        return this.userData;
    }

    /**
     * Rebuilds the event when a timestamp is 0 or the device id is 0 while the virtual device id
     * differs: missing times become the current uptime, event time is raised to at least down
     * time, and the virtual id replaces 0. Example: downTime 0 and eventTime 500 at uptime 900
     * give 900 for both. Events are dropped when no service is connected.
     */
    @Override
    public void injectKeyEvent(KeyEvent ev) {
        long downTime = ev.getDownTime();
        long eventTime = ev.getEventTime();
        int deviceId = ev.getDeviceId();
        long curTime = SystemClock.uptimeMillis();
        if ((downTime == 0) || (eventTime == 0) || ((deviceId == 0)
                && (InputInjector.getVirtualDeviceId() != deviceId))) {
            if (downTime == 0) {
                downTime = curTime;
            }
            if (eventTime == 0) {
                eventTime = curTime;
            }
            if (eventTime < downTime) {
                eventTime = downTime;
            }
            if ((deviceId == 0) && (InputInjector.getVirtualDeviceId() != deviceId)) {
                deviceId = InputInjector.getVirtualDeviceId();
            }
            ev = new KeyEvent(downTime, eventTime,
                    ev.getAction(),
                    ev.getKeyCode(), ev.getRepeatCount(), ev.getMetaState(),
                    deviceId, ev.getScanCode(), ev.getFlags(), ev.getSource());
        }
        try {
            if (this.remoteControl != null) {
                this.remoteControl.injectKeyEvent(ev);
            }
        } catch (RemoteControl.ServiceExitedException e) {

        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Unexpected exception when requesting from RCS", e);
        }
    }

    /**
     * The enableRemoteControl name is handled here: the flag is set, and the reply err is 0 when a
     * service is connected or a candidate is now connecting, 3 when none could be connected; the
     * final result arrives later through notifyRemoteControlEnabled. Other names go to the
     * service: none connected gives 124, an exited service 125, any other failure 102.
     */
    @Override
    public Bundle customRemoteControlServiceRequest(String name, Bundle payload)
            throws VncException {
        synchronized (this.connectionLock) {
            if (name.equals("com.lantarex.enableRemoteControl")) {
                int err = 0;
                this.remoteControlEnabled = true;
                if ((this.remoteControl != null) && this.rcsConnected) {
                    this.notifyRemoteControlEnabled();
                } else if (!this.ensureRemoteControl()) {
                    err = 3;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("err", err);
                return bundle;
            }
            if ((this.remoteControl == null) || !this.rcsConnected) {
                throw new VncException(124);
            }
            try {
                return this.remoteControl.customClientRequest(name, payload);
            } catch (RemoteControl.ServiceExitedException ex) {
                LOGGER.log(Level.SEVERE,
                        "RemoteControlService exited when queried with customClientRequest", ex);
                throw new VncException(125);
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE,
                        "RemoteControlService threw unexpected error in customClientRequest", t);
                throw new VncException(102);
            }
        }
    }

    /**
     * Asks the service first. The BluetoothAdapter fallback is used when there is no service, when
     * it fails, or when it does not understand the request. A missing permission on SDK 23 and
     * above is only logged and the adapter is still asked; null without an adapter.
     */
    @Override
    public String getBluetoothAdapterAddress() {
        synchronized (this.connectionLock) {
            if (this.remoteControl != null) {
                Bundle params = new Bundle();
                params.putInt("v", 1);
                try {
                    Bundle result = this.remoteControl.customClientRequest(
                            "com.lantarex.bluetoothAdapterAddress", params);
                    if (result != null) {
                        return result.getString("address");
                    } else {
                        LOGGER.warning(
                                "RemoteControlService did not understand the customClientRequest: com.lantarex.bluetoothAdapterAddress");
                    }
                } catch (RemoteControl.ServiceExitedException ex) {
                    LOGGER.log(Level.SEVERE,
                            "RemoteControlService exited when queried with customClientRequest",
                            ex);
                } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE,
                            "RemoteControlService threw unexpected error in customClientRequest", t);
                }
            } else {
                LOGGER.warning(
                        "RemoteControlService not yet enabled, falling back to use the BluetoothAdapter API directly");
            }
        }
        if (!holdsPermission("android.permission.LOCAL_MAC_ADDRESS", Build.VERSION_CODES.M)) {
            LOGGER.warning(
                    "android.permission.LOCAL_MAC_ADDRESS not granted, cannot read bluetooth hardware address");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            return adapter.getAddress();
        } else {
            return null;
        }
    }

    /**
     * Below minSdk the permission is treated as held.
     */
    private boolean holdsPermission(String permission, int minSdk) {
        return Build.VERSION.SDK_INT < minSdk ||
                this.context.checkCallingOrSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Waits for the current candidate's result and sets it up; on failure the service is released
     * and the candidate order restarts. Either way the outcome is sent to the application with
     * connectionStatusCode as err.
     */
    private void startRemoteControl() {
        try {
            this.waitForRemoteControl();
            this.initRemoteControl();
        } catch (VncException ex) {
            LOGGER.log(Level.SEVERE, "VncException when creating RemoteControl", ex);
            if (this.remoteControl != null) {
                try {
                    this.remoteControl.release();
                } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE, "Unexpected error in release", t);
                }
            }
            this.remoteControl = null;
            this.rcsGeneration.incrementAndGet();
            this.rcsCandidates = RCS_PRIORITY_ORDER.iterator();
        }
        this.notifyRemoteControlEnabled();
    }

    private void notifyRemoteControlEnabled() {
        Bundle params = new Bundle();
        params.putInt("err", this.connectionStatusCode);
        this.notifyCustomEvent("com.lantarex.enableRemoteControl", params);
    }

    /**
     * Only in state 0. Names must be 1 to 255 characters, contain a dot, be new, use only letters,
     * digits, dots and underscores, and fit within 20 registrations; the checks run in that order,
     * so the first failing rule picks the error code.
     */
    @Override
    public VncExtension registerExtension(String name, VncExtensionListener handler)
            throws VncException {
        this.checkState(VncServerState.VNC_STATE_DISCONNECTED);
        if (name.length() > 255) {
            LOGGER.info("Error 60: Extension '" + name + "' name too long");
            throw new VncException(60);
        } else if (name.length() == 0) {
            LOGGER.info("Error 60: Extension '" + name + "' name is null");
            throw new VncException(60);
        } else if (!name.contains(".")) {
            LOGGER.info("Error 60: Extension '" + name + "' has invalid name");
            throw new VncException(60);
        } else if (this.extensions.containsKey(name)) {
            LOGGER.info("Error 65: Extension '" + name + "' is already registered");
            throw new VncException(65);
        } else if (!this.extensionNamePattern.matcher(name).matches()) {
            LOGGER.info("Error 60: Extension '" + name + "' has forbidden characters in name");
            throw new VncException(60);
        } else if (this.extensions.size() >= 20) {
            LOGGER.info("Error 66: Extension '" + name + "': too many extensions already registered");
            throw new VncException(66);
        }
        LOGGER.info("Registering extension '" + name + "'");
        ExtensionImpl ext = new ExtensionImpl();
        ext.name = name;
        ext.listener = handler;
        this.extensions.put(name, ext);
        return ext;
    }

    /**
     * Core extension ids are assigned per session, so each registered extension is registered
     * again and its id replaced.
     */
    void registerExtensionIds() {
        Enumeration<String> eNames = this.extensions.keys();
        while (eNames.hasMoreElements()) {
            String name = eNames.nextElement();
            ExtensionImpl ext = this.extensions.get(name);
            ext.extensionId = this.core.registerExtension(name);
        }
    }

    /**
     * Valid in states 6 and 12. Lengths must be 0 to 4096; messages for an extension not currently
     * enabled are dropped without error.
     */
    @Override
    public void sendExtensionMessage(VncExtension extension, byte[] payload,
            int payloadOffset, int payloadLength) throws VncException {
        ExtensionImpl ext = (ExtensionImpl) extension;
        this.checkStates(VncServerState.VNC_STATE_ACCEPTING, VncServerState.VNC_STATE_RUNNING);
        synchronized (this.core) {
            if (payloadLength > 4096) {
                LOGGER.info("Error 60: Transmit message size " + payloadLength + " is too large (>4096)");
                throw new VncException(60);
            }
            if (payloadLength < 0) {
                LOGGER.info("Error 60: Transmit message size " + payloadLength + " is negative");
                throw new VncException(60);
            }
            if (!ext.enabled) {
                LOGGER.info("Extension " + ext.name + " is not enabled");
                return;
            }
            this.core.queueExtensionMessage(ext.extensionId, payload, payloadOffset, payloadLength);
        }
    }

    /**
     * The enabled flag changes at once; the listener hears of it later on the handler thread.
     */
    public void onExtensionEnabled(String extension, final boolean active) {
        final ExtensionImpl ext = this.extensions.get(extension);
        final VncExtensionListener listener = ext.listener;
        ext.enabled = active;
        this.postCallback(new ExtensionEnabledCallback(this, listener, ext, active));
    }

    /**
     * Incoming messages over 4096 bytes are dropped, the same limit sendExtensionMessage enforces.
     */
    public void onExtensionMessage(String extension, final byte[] data) {
        final ExtensionImpl ext = this.extensions.get(extension);
        final VncExtensionListener listener = ext.listener;
        if (data.length > 4096) {
            LOGGER.info("Receive message size " + data.length + " is too large (>4096)");
            return;
        }
        this.postCallback(new ExtensionMessageCallback(this, listener, ext, data));
    }

    void refreshEncoder() {
        ExternalH264Encoder encoder = this.h264EncoderRef.get();
        if (encoder != null) {
            encoder.requestIFrame();
        }
    }

    public void onPixelFormatChanged(VncPixelFormat vncPixelFormat) {
        for (DisplayEventListener listener : this.framebufferListeners) {
            listener.onPixelFormatChanged(vncPixelFormat);
        }
    }

    /**
     * Either of the two encoding numbers marks the viewer as H.264-capable; the flag is recomputed
     * from scratch on every SetEncodings.
     */
    public void onSetEncodings(int[] encodings) {
        StringBuilder encodingsList = new StringBuilder("Got SetEncodings with values:");
        for (int encoding : encodings) {
            encodingsList.append(" ").append(encoding);
        }
        encodingsList.append(".");
        LOGGER.info(encodingsList.toString());
        this.viewerSupportsH264 = false;
        for (int encoding : encodings) {
            if ((encoding == 1211250228) || (encoding == 23)) {
                this.viewerSupportsH264 = true;
            }
        }
        LOGGER.info("Setting viewer H.264 support to " + this.viewerSupportsH264);
    }

    private String getRcsName(RemoteControlType type) {
        switch (type) {
            case RCS_EXPLICIT_EXTERNAL:
                return "ExplicitExternalRCS";
            case RCS_EXTERNAL:
                return "ExternalRCS";
            case RCS_EMBEDDED:
                return "eRCS";
            case RCS_SAMSUNG:
                return "SamsungRCS";
            case RCS_VIEW:
                return "vRCS";
            case RCS_ROOTED:
                return "suRCS";
        }
        throw new IllegalArgumentException("Not an RCS");
    }

    /**
     * Only internal types are loaded by class name; external types go through RemoteControl
     * directly and throw here.
     */
    private String getRcsClassName(RemoteControlType type) {
        switch (type) {
            case RCS_EMBEDDED: {
                return "com.lantarex.android.remote.embedded.EmbeddedRemoteControl";
            }
            case RCS_SAMSUNG:
                return "com.lantarex.android.remote.samsung.SamsungRemoteControl";
            case RCS_VIEW:
                return "com.lantarex.android.remote.view.ViewRemoteControl";
            case RCS_ROOTED:
                return "com.lantarex.android.remote.rooted.RootedRemoteControl";
            default:
                throw new IllegalArgumentException("Not an internal RCS");
        }
    }

    /**
     * No reply (null) is taken as support for both motion and key injection; missing keys in a
     * reply also default to true.
     */
    private RcsCapabilities queryCapabilities(RemoteControlType type) {
        Bundle params = new Bundle();
        params.putInt("v", 1);
        Bundle caps = null;
        switch (type) {
            case RCS_ROOTED:
            case RCS_EMBEDDED:
            case RCS_SAMSUNG:
            case RCS_VIEW:
                caps = this.customStaticRequest(type,
                        "com.lantarex.injectionSupport",
                        params);
                break;
            case RCS_EXPLICIT_EXTERNAL:
            case RCS_EXTERNAL:
                caps = RemoteControl.customStaticRequest(this.context,
                        "com.lantarex.injectionSupport",
                        params);
                break;
            default:
                throw new IllegalArgumentException("Not an RCS");
        }
        if (caps == null) {
            return new RcsCapabilities(true, true);
        } else {
            return new RcsCapabilities(caps.getBoolean("motion", true),
                    caps.getBoolean("key", true));
        }
    }

    /**
     * Calls the static method by reflection so an absent implementation class yields null instead
     * of a link failure; reflection errors are logged and also yield null.
     */
    private Bundle customStaticRequest(RemoteControlType type, String req,
            Bundle params) {
        String name = this.getRcsName(type);
        String className = this.getRcsClassName(type);
        try {
            Class<?> remoteControlClass = Class.forName(className);
            Method customStaticRequest = remoteControlClass.getMethod("customStaticRequest",
                    new Class[]{Context.class, String.class, Bundle.class});
            return (Bundle) customStaticRequest.invoke(null,
                    new Object[]{this.context, req, params});
        } catch (ClassNotFoundException e) {
            LOGGER.info("Failed to find class for " + name);
        } catch (NoSuchMethodException e) {
        } catch (SecurityException e) {
            LOGGER.info("Failed due to security for " + name);
        } catch (IllegalAccessException e) {
            LOGGER.info("Failed due to access exception for " + name);
        } catch (InvocationTargetException e) {
            LOGGER.info("Failed due to ite for " + name);
        }
        return null;
    }

    /**
     * Same reflection pattern as customStaticRequest; any failure counts as unavailable.
     */
    private boolean isServiceAvailable(RemoteControlType type) {
        String name = this.getRcsName(type);
        String className = this.getRcsClassName(type);
        try {
            Class<?> remoteControlClass = Class.forName(className);
            Method serviceAvailable =
                    remoteControlClass.getMethod("serviceAvailable", Context.class);
            return (Boolean)serviceAvailable.invoke(null, this.context);
        } catch (ClassNotFoundException e) {
            LOGGER.info("Failed to find class for " + name);
        } catch (NoSuchMethodException e) {
            LOGGER.info("Failed to find method for " + name);
        } catch (SecurityException e) {
            LOGGER.info("Failed due to security for " + name);
        } catch (IllegalAccessException e) {
            LOGGER.info("Failed due to access exception for " + name);
        } catch (InvocationTargetException e) {
            LOGGER.info("Failed due to ite for " + name);
        }
        return false;
    }

    private void notifyRemoteControlChecked(final int err) {
        this.postCallback(new RemoteControlAvailableCallback(this, err));
    }

    /**
     * Only in state 0. Probes every candidate in priority order on a new thread, filling
     * availableRemoteControls with capabilities, then posts remoteControlAvailableCb with 64
     * when none is available and 0 otherwise.
     */
    @Override
    public void checkRemoteControlAvailable() throws VncException {
        this.checkState(VncServerState.VNC_STATE_DISCONNECTED);
        Thread checkRcsThread = new Thread("CheckRCS") {
            @Override
            public void run() {
                AutomotiveVncServer.this.availableRemoteControls = new ArrayList<VncRemoteControlInfo>();
                for (RemoteControlType type : RCS_PRIORITY_ORDER) {
                    LOGGER.info("Checking availability of: " + AutomotiveVncServer.this.getRcsName(type));
                    boolean available = false;
                    switch (type) {
                        case RCS_VIEW:
                        case RCS_SAMSUNG:
                        case RCS_EMBEDDED: {
                            available = AutomotiveVncServer.this.isServiceAvailable(type);
                            break;
                        }
                        case RCS_ROOTED: {
                            // The rooted service counts as available only below SDK 23.
                            available = Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                                    AutomotiveVncServer.this.isServiceAvailable(type);
                            break;
                        }
                        case RCS_EXPLICIT_EXTERNAL: {
                            available = AutomotiveVncServer.this.remoteControlServicePackage != null &&
                                    RemoteControl.serviceAvailable(AutomotiveVncServer.this.context,
                                            AutomotiveVncServer.this.remoteControlServicePackage);
                            break;
                        }
                        case RCS_EXTERNAL: {
                            available = RemoteControl.serviceAvailable(AutomotiveVncServer.this.context);
                            break;
                        }
                        default:
                            break;
                    }
                    if (available) {
                        LOGGER.info("Available: " + AutomotiveVncServer.this.getRcsName(type));
                        AutomotiveVncServer.this.availableRemoteControls
                                .add(new RemoteControlInfoImpl(type, AutomotiveVncServer.this.queryCapabilities(type)));
                    }
                }
                AutomotiveVncServer.this.notifyRemoteControlChecked(
                        AutomotiveVncServer.this.availableRemoteControls.isEmpty() ? 64 : 0);
            }
        };
        checkRcsThread.start();
    }

    /**
     * Read-only view; null before the first check has run.
     */
    @Override
    public List<VncRemoteControlInfo> getRemoteControlInfo() throws VncException {
        this.checkState(VncServerState.VNC_STATE_DISCONNECTED);
        if (this.availableRemoteControls == null)
            return null;
        return Collections.unmodifiableList(this.availableRemoteControls);
    }

    /**
     * Only objects produced by getRemoteControlInfo are accepted, since the type is read from
     * RemoteControlInfoImpl. The change affects the next candidate search in tryNextRcs.
     */
    @Override
    public void blacklistRemoteControl(VncRemoteControlInfo remoteControl, boolean blacklist)
            throws VncException {
        this.checkState(VncServerState.VNC_STATE_DISCONNECTED);
        if (remoteControl == null) {
            throw new NullPointerException("remoteControl may not be null");
        }
        if (!(remoteControl instanceof RemoteControlInfoImpl)) {
            throw new IllegalArgumentException(
                    "remoteControl must be an object returned by getRemoteControlInfo()");
        }
        RemoteControlType type = ((RemoteControlInfoImpl) remoteControl).getType();
        if (blacklist) {
            LOGGER.info("Blacklisting " + this.getRcsName(type));
            this.blacklistedRcs.add(type);
        } else {
            LOGGER.info("Making sure " + this.getRcsName(type) + " is not blacklisted");
            this.blacklistedRcs.remove(type);
        }
    }

    /**
     * Replays stored licence texts into the core; failures are logged and the rest continue.
     */
    private void reRegisterLicenses() {
        for (String license : this.licenseTexts) {
            try {
                this.core.addDescription(license);
            } catch (VncLicenseNotValidException e) {
                LOGGER.severe("Failed to re-register item with serial: "
                        + Arrays.toString(e.getSerialNumber()));
            } catch (VncException e) {
                LOGGER.severe("Failed to re-register item with err: " + e.errorCode);
            }
        }
    }

    /**
     * The text is stored only after the core accepts it, so initializeCore replays accepted
     * licences only.
     */
    @Override
    public byte[] addLicense(String licenseText) throws VncLicenseNotValidException,
            VncException {
        this.checkState(0);
        byte[] serial;
        try {
            serial = this.core.addDescription(licenseText);
            this.licenseTexts.add(licenseText);
            LOGGER.info(pluralLabel + " " + formatSerial(serial)
                    + " added successfully.");
            return serial;
        } catch (VncLicenseNotValidException vnlnve) {
            if (vnlnve.getSerialNumber() == null) {
                LOGGER.info("A " + singularLabel + " could not be added because it is not valid.");
            } else {
                LOGGER.info(pluralLabel + " " + formatSerial(vnlnve.getSerialNumber())
                       + " could not be added because it is not valid.");
            }
            throw vnlnve;
        } catch (VncException ve) {
            LOGGER.info("A " + singularLabel + " could not be added because it is not valid.");
            throw ve;
        }
    }

    /**
     * Replays stored feature keys; a failed one is logged and the rest continue.
     */
    private void reRegisterLicenseFeatures() {
        for (Pair<Integer, byte[]> item : this.licenseFeatures) {
            try {
                this.core.addDescriptionFeature(item.first, item.second);
            } catch (VncException e) {
                LOGGER.severe("Failed to re-register feature " + item.first + " with error: "
                        + e.errorCode);
            }
        }
    }

    /**
     * The key must be exactly 16 bytes; it is recorded only after the core accepts it.
     */
    @Override
    public void addLicenseFeature(int featureId, byte[] featureKey) throws VncException {
        this.checkState(0);
        if (featureKey == null || featureKey.length != 16) {
            throw new VncException(60);
        }
        this.core.addDescriptionFeature(featureId, featureKey);
        this.licenseFeatures.add(new Pair<Integer, byte[]>(featureId, featureKey));
    }

    /**
     * Replays provided feature ids; failures are logged only.
     */
    private void reRegisterProvidedFeatures() {
        for (Integer featureID : this.providedFeatures) {
            try {
                this.core.provideDescriptionFeature(featureID);
            } catch (VncException e) {
                LOGGER.severe("Failed to re-register provides for " + featureID + " with error: "
                        + e.errorCode);
            }
        }
    }

    @Override
    public void provideLicenseFeature(int featureId) throws VncException {
        this.checkState(0);
        this.core.provideDescriptionFeature(featureId);
        this.providedFeatures.add(featureId);
    }

    @Override
    public boolean localFeatureCheck(int[] featureIds) throws VncException {
        if (featureIds == null || featureIds.length < 1) {
            LOGGER.severe("Local feature check requested with blank featureId list.");
            throw new VncException(60);
        }
        return this.core.localFeatureCheck(featureIds);
    }

    /**
     * Core runtime ids change on re-registration, so the id map is rebuilt; a check that fails to
     * register is left out of the map and its results can no longer be routed to its listener.
     */
    private void reRegisterFeatureChecks() {
        this.featureCheckById.clear();
        for (FeatureCheckMapping mapping : this.featureChecks) {
            int val;
            try {
                val = this.core.addRemoteFeatureCheck(mapping.featureIds);
            } catch (VncException ve) {
                LOGGER.severe("Failed to re-register remote feature check " + mapping.handle
                        + " with err " + ve.errorCode);
                continue;
            }
            this.featureCheckById.put(val, mapping);
        }
    }

    /**
     * Only in state 0. The returned handle is the position in featureChecks, so it stays the same
     * across core resets: the first check gets 0, the second 1. The core's runtime id maps to the
     * handle for the result callbacks.
     */
    @Override
    public int addRemoteFeatureCheck(int[] featureIds,
            VncRemoteFeatureCheckListener listener) throws VncException {
        this.checkState(0);
        if (featureIds == null || featureIds.length < 1 || listener == null) {
            throw new VncException(60);
        }
        int rc = this.featureChecks.size();
        FeatureCheckMapping mapping =
                new FeatureCheckMapping(listener, featureIds, rc);
        int val;
        val = this.core.addRemoteFeatureCheck(mapping.featureIds);
        this.featureCheckById.put(val, mapping);
        this.featureChecks.add(mapping);
        return rc;
    }

    public void onRemoteFeatureCheckSucceeded(int runtimeIndex, int result) {
        FeatureCheckMapping mapping = this.featureCheckById.get(runtimeIndex);
        if (mapping == null) {
            LOGGER.severe("Failed to find mapping for feature check with runtime id: "
                    + runtimeIndex);
            return;
        }
        mapping.listener.remoteFeatureCheckSucceeded(this, mapping.handle, result);
    }

    /**
     * An unknown runtime id returns true.
     */
    public boolean onRemoteFeatureCheckFailed(int runtimeIndex) {
        FeatureCheckMapping mapping = this.featureCheckById.get(runtimeIndex);
        if (mapping == null) {
            LOGGER.severe("Failed to find mapping for feature check with runtime id: "
                    + runtimeIndex);
            return true;
        }
        return mapping.listener.remoteFeatureCheckFailed(
                AutomotiveVncServer.this, mapping.handle);
    }

    /**
     * Builds one log line; an empty array is reported as unknown features.
     */
    public void onMissingFeatures(int[] features, boolean connectionTerminating) {
        StringBuilder sb = new StringBuilder();
        sb.append("The following features are not " + singularLabel + "d: ");
        if (features.length == 0) {
            sb.append("unknown features");
        } else {
            for (int i = 0; i < features.length; i++) {
                sb.append(features[i]);
                if (i + 1 < features.length) {
                    sb.append(", ");
                }
            }
        }
        if (connectionTerminating) {
            sb.append(". This session will now terminate.");
        } else {
            sb.append(". These features will not be available in this session.");
        }
        LOGGER.info(sb.toString());
    }

    public void onLicenseExpired(byte[] serial) {
        LOGGER.info(pluralLabel + " " + formatSerial(serial) + " has expired.");
    }

    /**
     * Only while the current service is RCS_SAMSUNG; the text goes under an empty key in a request
     * with an empty name.
     */
    public void sendSamsungRequest(String str) {
        if (this.currentRcsType != RemoteControlType.RCS_SAMSUNG)
            return;
        try {
            Bundle params = new Bundle();
            params.putString("", str);
            this.remoteControl.customRequest("", params);
        } catch (RemoteControl.ServiceExitedException ex) {
            LOGGER.log(Level.SEVERE,
                    "RemoteControlService exited when queried with customRequest", ex);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE,
                    "RemoteControlService threw unexpected error in customRequest", t);
        }
    }

    /**
     * Prints the first 16 bytes as hex in groups of 4, 2, 2, 2 and 6 joined by dashes; a negative
     * byte still prints two digits because %x formats it as unsigned. Fewer than 16 bytes throw.
     */
    private static String formatSerial(byte[] serial) {
        if (serial == null) {
            return "'unknown serial'";
        }
        Formatter fmt = new Formatter();
        fmt.format(
                "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                serial[0], serial[1], serial[2], serial[3], serial[4], serial[5],
                serial[6], serial[7], serial[8], serial[9], serial[10], serial[11],
                serial[12], serial[13], serial[14], serial[15]);
        return fmt.toString();
    }

    /**
     * Safe to call repeatedly; it only acts while a listener is registered.
     */
    private void removeKeyguardListener() {
        if (this.keyguardListener != null) {
            this.screenStateMonitor.removeListener(this.keyguardListener);
            this.keyguardListener = null;
        }
    }

    /**
     * Starts the ml handshake: switches the clipboard codec, registers a lock-state listener,
     * enables ml handling in the input session and sends or hands over the server display
     * configuration, then checks whether the display starts in portrait.
     */
    public void onMlConnectionReceived(VNCServerDisplayConfiguration configuration) {
        LOGGER.info("VncServerImpl.mlConnectionReceivedCb");
        this.mirrorLinkConnected = true;
        this.clipboardCodec = new MixedStringCodec();
        if (this.clipboardSync != null) {
            this.clipboardSync.setFeatureEnabled(this.clipboardToViewerEnabled);
        }
        // Removed first so at most one listener is registered; each lock-state change asks the
        // core to send device status.
        this.removeKeyguardListener();
        this.keyguardListener = new ScreenStateMonitor.ScreenStateListener() {
            @Override
            public void onScreenStateChanged(boolean locked) {
                try {
                    AutomotiveVncServer.this.mlRequestSendDeviceStatus();
                } catch (VncException e) {
                    LOGGER.log(Level.SEVERE, "Failed to notify of kgv change", e);
                }
            }
        };
        this.screenStateMonitor.addListener(this.keyguardListener);
        // Downscaling (bit 8) is always advertised
        final VNCServerDisplayConfiguration serverConfiguration = new VNCServerDisplayConfiguration(
                configuration.getServerMajorVersion(), configuration.getServerMinorVersion(),
                configuration.getFramebufferConfiguration() | 8,
                configuration.getRelativePixelWidth(), configuration.getRelativePixelHeight(),
                configuration.getPixelFormatSupport());
        this.inputSession.setMirrorLinkEnabled(true);
        // With a mirrorLinkListener the application sends the configuration; otherwise state 50 is
        // entered and it is sent here.
        if (this.mirrorLinkListener != null) {
            this.postCallback(new ConnectionReceivedCallback(this, serverConfiguration));
        } else {
            try {
                this.connectionState = VncServerState.VNC_STATE_ML_AWAITING_SERVER_DISPLAY_CONFIGURATION;
                this.mlSendServerDisplayConfiguration(serverConfiguration);
            } catch (VncException e) {
                LOGGER.severe("Unable to progress to sending server display configuration because "
                        + e.toString());
            }
        }
        // If the display starts in portrait, updatePortraitBlanking raises a blocking notification
        // and the display mode is set one quarter turn further: (rotation + 1) % 4, so 3 becomes
        // 0.
        try {
            RemoteControl.DeviceInfo deviceInfo = this.remoteControl.getDeviceInfo();
            int displayOrientation = deviceInfo.displayOrientation;
            if (this.updatePortraitBlanking(this.isScalingActive() && this.lastOrientation != -1
                    ? this.lastOrientation : displayOrientation, displayOrientation, true)) {
                int rowLength = getPixelRowLength(deviceInfo);
                int width = framebufferWidth(deviceInfo);
                int height = framebufferHeight(deviceInfo);
                int rotation = framebufferRotation(deviceInfo);
                int scaledRotation = this.isScalingActive() && this.lastOrientationMode != -1
                        ? this.lastOrientationMode : rotation;
                LOGGER.severe("Setting display mode back to landscape (" + height + "," + width + ")");
                this.core.displayModeUpdated((scaledRotation + 1) % 4, width, height, rowLength);
            }
        } catch (VncException e) {
            LOGGER.log(Level.SEVERE, "Failed to trigger framebuffer blocking notification", e);
        } catch (RemoteControl.ServiceExitedException e) {
            LOGGER.log(Level.SEVERE, "Failed to get device info from RCS", e);
        }
    }

    public void onMlClientDisplayConfiguration(final VNCClientDisplayConfiguration configuration,
            VNCServerEventConfiguration eventConfiguration) {
        LOGGER.info("VncServerImpl.mlClientDisplayConfigurationReceivedCb");
        int clientDisplayWidthPixels = configuration.getClientDisplayWidthPixels();
        int clientDisplayHeightPixels = configuration.getClientDisplayHeightPixels();
        // Wide screen needs both dimensions above 1280x720; 1280x720 itself does not count.
        // requestScaling then fits the framebuffer to the client display with the aspect ratio
        // kept.
        this.wideScreen.set(clientDisplayWidthPixels > 1280 && clientDisplayHeightPixels > 720);
        this.requestScaling(clientDisplayWidthPixels, clientDisplayHeightPixels, true);
        ExternalH264Encoder encoder = this.h264EncoderRef.get();
        if (encoder != null) {
            encoder.requestRestart();
        }
        // The input capabilities are null when no input session exists.
        final VNCServerEventConfiguration serverEventConfiguration =
                KeyEventMapper.withPointerDevice(eventConfiguration,
                        this.inputSession != null
                                ? Integer.valueOf(this.inputSession.getInputCapabilities()) : null);
        try {
            if (this.core.getClientMirrorLinkVersion().isAtLeast(MirrorLinkVersion.CURRENT)) {
                DeprecatedBitsLogger.logDeprecatedBits(configuration);
            }
        } catch (VncException e) {
            LOGGER.severe("Unable to validate client display configuration because " + e.toString());
        }
        // Automatic path: state 52, then send, only when a server event configuration was
        // produced.
        if (this.mirrorLinkListener != null) {
            this.postCallback(new ClientDisplayCallback(this, serverEventConfiguration, configuration));
        } else if (serverEventConfiguration != null) {
            this.connectionState = VncServerState.VNC_STATE_ML_AWAITING_SERVER_EVENT_CONFIGURATION;
            try {
                this.mlSendServerEventConfiguration(serverEventConfiguration);
            } catch (VncException e) {
                LOGGER.severe("Unable to progress to sending server event configuration because "
                        + e.toString());
            }
        }
    }

    public void onMlClientEventConfiguration(final VNCClientEventConfiguration configuration) {
        LOGGER.info("VncServerImpl.mlClientEventConfigurationReceivedCb");
        // Entering 12 here lets mlSetEventMapping and the context information below work on the
        // automatic path. The application hears of it the first time only.
        if (this.connectionState != VncServerState.VNC_STATE_RUNNING) {
            this.postCallback(new RunningCallback(this));
        }
        this.connectionState = VncServerState.VNC_STATE_RUNNING;
        try {
            if (this.core.getClientMirrorLinkVersion().isAtLeast(MirrorLinkVersion.CURRENT)) {
                int miscKeySupport = configuration.getMiscKeySupport();
                final int deprecatedKeyBits = 15;
                if ((miscKeySupport & deprecatedKeyBits) != 0) {
                    LOGGER.warning("Client has sent client event configuration with deprecated key support bits set: "
                            + String.format(Locale.US, "0x%08x", miscKeySupport));
                    LOGGER.warning("The following bits are deprecated: "
                            + String.format(Locale.US, "0x%08x", deprecatedKeyBits));
                }
                if ((configuration.getPointerSupport() & EventConfiguration.POINTER_SUPPORT_POINTER_EVENTS) == 0) {
                    int knobKeySupport = configuration.getKnobKeySupport();
                    final int requiredKnobKeys = KeyEventMapper.REQUIRED_KNOB_KEYS;
                    if ((knobKeySupport & requiredKnobKeys) != requiredKnobKeys) {
                        LOGGER.warning("Client does not support pointer events, but has not indicated support for the required knob keys");
                        LOGGER.warning("Required keys: " + String.format(Locale.US, "0x%08x", requiredKnobKeys)
                                + ", Provided keys: "
                                + String.format(Locale.US, "0x%08x", knobKeySupport));
                    }
                    int deviceKeySupport = configuration.getDeviceKeySupport();
                    final int requiredDeviceKeys = EventConfiguration.DEVICE_KEY_SUPPORT_BACKWARD;
                    if ((deviceKeySupport & requiredDeviceKeys) != requiredDeviceKeys) {
                        LOGGER.warning("Client does not support pointer events, but has not indicated support for the required device keys");
                        LOGGER.warning("Required keys: " + String.format(Locale.US, "0x%08x", requiredDeviceKeys)
                                + ", Provided keys: "
                                + String.format(Locale.US, "0x%08x", deviceKeySupport));
                    }
                }
            }
        } catch (VncException e) {
            LOGGER.log(Level.SEVERE, "Unable to validate event display configuration", e);
        }
        if (this.eventManager == null) {
            LOGGER.log(Level.SEVERE, "MirrorLink Event Manager is not initialized");
        } else {
            final Map<Integer, Integer> mapping = this.eventManager.buildKeyMapping(configuration);
            if (this.mirrorLinkListener != null) {
                this.postCallback(new ClientEventCallback(this, configuration, mapping));
            } else {
                try {
                    // The default mapping is applied automatically only when the event mapping bit
                    // of the misc key support is set.
                    if ((configuration.getMiscKeySupport() & EventConfiguration.MISC_KEY_SUPPORT_EVENT_MAPPING) != 0) {
                        this.mlSetEventMapping(mapping);
                    }
                } catch (VncException e) {
                    LOGGER.severe("Unable to set default event mapping because " + e.toString());
                }
            }
        }
        // Sends initial context information: built from defaults when none exists, otherwise
        // recomputed from the stored source list so it fits the current scaling, then pushed to
        // the core. If the first step throws, contextInfo may still be null, and the catch logs
        // that.
        ContextInfoPair contextInfo = this.lastContextInfo;
        try {
            LOGGER.info("Preparing to send initial CI");
            if (contextInfo == null) {
                LOGGER.info("No CI yet - making some");
                this.mlSetContextInformation(null);
                contextInfo = this.lastContextInfo;
            } else {
                LOGGER.info("Resubmitting CI for scaling");
                this.mlSetContextInformation(contextInfo.source);
                contextInfo = this.lastContextInfo;
            }
            LOGGER.info("About to pass in CI: " + contextInfo.info.toString());
            this.core.setMlContextInformation(contextInfo.info);
        } catch (VncException e) {
            LOGGER.severe("Unable to set initial context information - attempt to proceed");
            LOGGER.severe("Context information was: " + (contextInfo == null ? null : contextInfo.info));
        }
    }

    public void onMlDeviceStatusSendRequired(final VNCDeviceStatus status,
            VNCDeviceStatus defaultStatus) {
        LOGGER.info("VncServerImpl.mlDeviceStatusSendRequiredCb");
        // Starts from the default status and replaces the device lock bits (0xc) with enabled (12)
        // when the device is locked, disabled (8) otherwise; & binds tighter than |. Example:
        // default 0x3f, unlocked, gives 0x33 | 8 = 0x3b.
        int features = defaultStatus.getFeatures() & ~VNCDeviceStatus.FEATURE_DEVICE_LOCK_MASK
                | (this.screenStateMonitor.isScreenLocked() ? VNCDeviceStatus.FEATURE_DEVICE_LOCK_ENABLED
                        : VNCDeviceStatus.FEATURE_DEVICE_LOCK_DISABLED);
        try {
            if (!this.core.getServerMirrorLinkVersion().isAtLeast(MirrorLinkVersion.CURRENT)) {
                // Before version 1.3 the screensaver bits (0x30) become enabled (48) with the
                // screen off and disabled (32) with it on.
                features &= ~VNCDeviceStatus.FEATURE_SCREENSAVER_MASK;
                features |= !this.screenOn ? VNCDeviceStatus.FEATURE_SCREENSAVER_ENABLED
                        : VNCDeviceStatus.FEATURE_SCREENSAVER_DISABLED;
            }
            // Client requests are checked only to log deprecated fields; the reply is not changed
            // by them.
            if (this.core.getClientMirrorLinkVersion().isAtLeast(MirrorLinkVersion.CURRENT)) {
                int requested = status.getFeatures();
                int keyLock = requested & VNCDeviceStatus.FEATURE_KEY_LOCK_MASK;
                int deviceLock = requested & VNCDeviceStatus.FEATURE_DEVICE_LOCK_MASK;
                int screenSaver = requested & VNCDeviceStatus.FEATURE_SCREENSAVER_MASK;
                int orientation = requested & VNCDeviceStatus.FEATURE_ORIENTATION_MASK;
                int rotation = requested & VNCDeviceStatus.FEATURE_FRAMEBUFFER_ROTATION_MASK;
                List<String> deprecatedFields = new ArrayList<String>();
                if (keyLock != 0) {
                    deprecatedFields.add("Key lock should be set to ignore");
                }
                if (deviceLock != 0) {
                    deprecatedFields.add("Device lock should be set to ignore");
                }
                if (screenSaver != 0) {
                    deprecatedFields.add("Screensaver should be set to ignore");
                }
                if (orientation != VNCDeviceStatus.FEATURE_ORIENTATION_LANDSCAPE) {
                    deprecatedFields.add("Orientation should be set to landscape");
                }
                if (rotation != VNCDeviceStatus.FEATURE_FRAMEBUFFER_ROTATION_0_DEGREES
                        && rotation != VNCDeviceStatus.FEATURE_FRAMEBUFFER_ROTATION_IGNORED) {
                    deprecatedFields.add("Framebuffer rotation should be set to ignore or 0 degrees");
                }
                if (!deprecatedFields.isEmpty()) {
                    LOGGER.warning("Client has sent device status request with deprecated fields set: ");
                    for (String field : deprecatedFields) {
                        LOGGER.warning("    " + field);
                    }
                }
            }
        } catch (VncException e) {
            LOGGER.log(Level.SEVERE, "Unable to ascertain ML server version", e);
        }
        final VNCDeviceStatus reply = new VNCDeviceStatus(features);
        // With a listener the application sends the reply; otherwise it is sent here.
        if (this.mirrorLinkListener != null) {
            this.postCallback(new DeviceStatusCallback(this, status, reply));
        } else {
            try {
                this.mlSendDeviceStatus(reply);
            } catch (VncException e) {
                LOGGER.severe("Unable to send default device status reply");
            }
        }
    }

    public void onMlAudioBlockingNotification(final VNCAudioBlockingNotification notification) {
        LOGGER.info("VncServerImpl.mlAudioBlockingNotificationReceivedCb");
        // Reason bits are only logged; the notification reaches the listener either way.
        try {
            if (this.core.getClientMirrorLinkVersion().isAtLeast(MirrorLinkVersion.CURRENT)) {
                int reason = notification.getReason();
                List<String> deprecatedReasons = new ArrayList<String>();
                if ((reason & VNCAudioBlockingNotification.REASON_APPLICATION_CATEGORY_NOT_ALLOWED) != 0) {
                    deprecatedReasons.add("Not Allowed Application Category");
                }
                if ((reason & VNCAudioBlockingNotification.REASON_APPLICATION_NOT_TRUSTED) != 0) {
                    deprecatedReasons.add("Not Sufficient Application Trust Level");
                }
                if ((reason & VNCAudioBlockingNotification.REASON_APPLICATION_UNIQUE_ID_NOT_ALLOWED) != 0) {
                    deprecatedReasons.add("Not Allowed Application ID");
                }
                if (!deprecatedReasons.isEmpty()) {
                    LOGGER.warning("Audio Blocking Notification received with deprecated reason:");
                    for (String deprecatedReason : deprecatedReasons) {
                        LOGGER.warning("    " + deprecatedReason);
                    }
                }
            }
        } catch (VncException e) {
            LOGGER.log(Level.SEVERE, "Unable to validate audio blocking notification", e);
        }
        if (this.mirrorLinkListener != null) {
            this.postCallback(new AudioBlockingCallback(this, notification));
        }
    }

    public void onMlFramebufferBlockingNotification(final Rect rect,
            final VNCFramebufferBlockingNotification notification) {
        LOGGER.info("VncServerImpl.mlFramebufferBlockingNotificationReceivedCb");
        // Reason bits are only logged; handling depends on whether a listener exists.
        try {
            if (this.core.getClientMirrorLinkVersion().isAtLeast(MirrorLinkVersion.CURRENT)) {
                int reason = notification.getReason();
                List<String> deprecatedReasons = new ArrayList<String>();
                if ((reason & VNCFramebufferBlockingNotification.REASON_CONTENT_CATEGORY_NOT_ALLOWED) != 0) {
                    deprecatedReasons.add("Not Allowed Content Category");
                }
                if ((reason & VNCFramebufferBlockingNotification.REASON_APPLICATION_CATEGORY_NOT_ALLOWED) != 0) {
                    deprecatedReasons.add("Not Allowed Application Category");
                }
                if ((reason & VNCFramebufferBlockingNotification.REASON_CONTENT_NOT_TRUSTED) != 0) {
                    deprecatedReasons.add("Not Sufficient Content Trust Level");
                }
                if ((reason & VNCFramebufferBlockingNotification.REASON_CONTENT_RULES_NOT_FOLLOWED) != 0) {
                    deprecatedReasons.add("Content Rules Not Followed");
                }
                if ((reason & VNCFramebufferBlockingNotification.REASON_APPLICATION_UNIQUE_ID_NOT_ALLOWED) != 0) {
                    deprecatedReasons.add("Not Allowed Application ID");
                }
                if ((reason & VNCFramebufferBlockingNotification.REASON_UI_NOT_IN_FOCUS) != 0) {
                    deprecatedReasons.add("UI Not In Focus");
                }
                if (!deprecatedReasons.isEmpty()) {
                    LOGGER.warning("Framebuffer Blocking Notification received with deprecated reason:");
                    for (String deprecatedReason : deprecatedReasons) {
                        LOGGER.warning("    " + deprecatedReason);
                    }
                }
            }
        } catch (VncException e) {
            LOGGER.log(Level.SEVERE, "Unable to validate framebuffer blocking notification", e);
        }
        if (this.mirrorLinkListener != null) {
            this.postCallback(new FramebufferBlockingCallback(this, rect, notification));
        } else {
            // Automatic reply; if it fails the whole connection is reset.
            try {
                this.eventMappingState.markBlockingReceived();
                this.mlFrameBufferBlockingNotificationHandled(notification);
            } catch (VncException e) {
                LOGGER.severe("Unable to handle framebuffer blocking notification automatically");
                this.reset();
            }
        }
    }

    public void onMlEventMappingRequest(final int clientKeyCode, final int serverKeyCode) {
        LOGGER.info("VncServerImpl.mlEventMappingRequestReceivedCb");
        if (this.mirrorLinkListener != null) {
            this.postCallback(new EventMappingCallback(this, clientKeyCode, serverKeyCode));
        } else {
            // Automatic reply that accepts the client's key code as requested.
            try {
                this.eventMappingState.markEventMappingRequested();
                this.mlSendEventMappingRequestReply(clientKeyCode);
            } catch (VncException e) {
                LOGGER.info("Unable to respond to event mapping request");
            }
        }
    }

    public void onMlResubmitContextInformation(int width, int height) {
        LOGGER.info("VncSeverImpl.mlRequestResubmitContextInformationCb");
        try {
            // A pending mapping is promoted first so the recomputed context information uses the
            // new frame.
            if (this.pendingMapping != null) {
                this.currentMapping = this.pendingMapping;
                this.pendingMapping = null;
            }
            ContextInfoPair contextInfo = this.lastContextInfo;
            this.mlSetContextInformation(contextInfo == null ? null : contextInfo.source);
        } catch (VncException e) {
            LOGGER.info("Unable to respond to desktop size sent notification");
        }
    }

    public void onMlFramebufferUnblocked() {
        LOGGER.info("VncSeverImpl.mlFramebufferUnblockedCb");
        if (this.mirrorLinkCallbacks != null) {
            this.postCallback(new FramebufferUnblockedCallback(this));
        }
    }

    /**
     * Sets device identity strings, then replays everything recorded by addLicense,
     * addLicenseFeature, provideLicenseFeature and addRemoteFeatureCheck, in that order, under the
     * core monitor.
     */
    void initializeCore() {
        synchronized (this.core) {
            ApplicationInfo applicationInfo = this.context.getApplicationInfo();
            this.core.startServer("Android " + Build.DISPLAY, Build.MANUFACTURER, Build.MODEL,
                    applicationInfo.nativeLibraryDir);
            this.reRegisterLicenses();
            this.reRegisterLicenseFeatures();
            this.reRegisterProvidedFeatures();
            this.reRegisterFeatureChecks();
        }
    }

    /**
     * This and the next two methods answer false or do nothing when no encoder is set.
     */
    public boolean isH264Streaming() {
        ExternalH264Encoder encoder = this.h264EncoderRef.get();
        if (encoder != null) {
            return encoder.isRunning();
        }
        return false;
    }

    public boolean isH264Available() {
        ExternalH264Encoder encoder = this.h264EncoderRef.get();
        if (encoder != null) {
            return encoder.isDirectCaptureActive();
        }
        return false;
    }

    public void setH264Paused(boolean paused) {
        ExternalH264Encoder encoder = this.h264EncoderRef.get();
        if (encoder != null) {
            encoder.setEnabled(paused);
        }
    }

    /**
     * Clears per-session state, including the rotation probe result and event mapping, so the next
     * session probes and maps again.
     */
    void resetSessionState() {
        this.core.resetIfRequested();
        this.eventMappingState.reset();
        this.rotationNotifyMode = RotationNotifyMode.UNKNOWN;
        ExternalH264Encoder encoder = this.h264EncoderRef.get();
        if (encoder != null) {
            encoder.shutdown();
        }
        this.wideScreen.set(false);
        this.eventManager = null;
        this.eventMappingSet = false;
    }

    /**
     * Returns scaling to DISABLED and forgets orientations, so the next display update treats
     * orientation as new.
     */
    void resetScaling() {
        this.scalingState = ScalingState.DISABLED;
        this.softwareScaler.disable();
        this.scaleWidth = 0;
        this.scaleHeight = 0;
        this.scaleKeepAspect = false;
        this.remoteOrientation = -1;
        this.remoteOrientationMode = -1;
        this.lastOrientation = -1;
        this.lastOrientationMode = -1;
    }

    /**
     * Empty rects mean no mapping is known yet; scaleRect then copies rects unchanged.
     */
    void resetContextMapping() {
        this.currentMapping = new RectPair(new Rect(), new Rect());
        this.pendingMapping = null;
        this.lastContextInfo = null;
    }

    void resetDesktopSize() {
        this.desktopWidth = 0;
        this.desktopHeight = 0;
    }

    void resetMirrorLink() {
        this.mirrorLinkConnected = false;
    }

    void resetViewerH264() {
        this.viewerSupportsH264 = false;
    }

    /**
     * Promotes a pending rect mapping. A PENDING scaling request, recorded while no service was
     * connected, is replayed; the state is set to DISABLED first so the replay starts from a clean
     * state.
     */
    void applyPendingMapping() {
        if (this.pendingMapping != null) {
            this.currentMapping = this.pendingMapping;
            this.pendingMapping = null;
        }
        if (this.scalingState == ScalingState.PENDING) {
            this.wideScreen.set(this.scaleWidth > 1280 && this.scaleHeight > 720);
            this.scalingState = ScalingState.DISABLED;
            this.requestScaling(this.scaleWidth, this.scaleHeight, this.scaleKeepAspect);
        }
    }

    /**
     * Only when the service cannot report rotation itself: a thread polls getDeviceInfo about
     * every 10 ms and calls resendConnectionStatus when the orientation changes. It exits when the
     * service is gone, when rotationThread no longer points at it, on interrupt, or on any service
     * error.
     */
    void startRotationPolling() {
        if (this.rotationNotifyMode == RotationNotifyMode.SYNCHRONOUS) {
            this.rotationThread = new Thread() {
                private int previousOrientation = -1;

                @Override
                public void run() {
                    while (AutomotiveVncServer.this.remoteControl != null
                            && AutomotiveVncServer.this.rotationThread == this) {
                        this.pollOrientation();
                        try {
                            synchronized (this) {
                                this.wait(10L);
                            }
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }

                private void pollOrientation() {
                    RemoteControl control = AutomotiveVncServer.this.remoteControl;
                    if (control != null) {
                        RemoteControl.DeviceInfo deviceInfo;
                        try {
                            deviceInfo = control.getDeviceInfo();
                        } catch (RemoteControl.ServiceExitedException e) {
                            AutomotiveVncServer.this.rotationThread = null;
                            return;
                        } catch (NullPointerException e) {
                            AutomotiveVncServer.this.rotationThread = null;
                            return;
                        } catch (Throwable e) {
                            LOGGER.log(Level.SEVERE, "Unexpected exception in rthread", e);
                            AutomotiveVncServer.this.rotationThread = null;
                            return;
                        }
                        if (deviceInfo != null) {
                            // The initial -1 skips the first sample, so only real changes trigger
                            // a resend.
                            if (this.previousOrientation != -1
                                    && deviceInfo.displayOrientation != this.previousOrientation) {
                                AutomotiveVncServer.this.resendConnectionStatus();
                            }
                            this.previousOrientation = deviceInfo.displayOrientation;
                        }
                    }
                }
            };
            this.rotationThread.start();
        }
    }

    /**
     * The field is cleared before interrupting, so the loop condition fails even if the interrupt
     * lands outside wait.
     */
    void stopRotationPolling() {
        Thread thread = this.rotationThread;
        this.rotationThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Does nothing until setKey has stored a pair.
     */
    void applyKey() throws VncException {
        if (this.keyPair != null) {
            this.core.sendKey(this.keyPair);
        }
    }

    void applyDesktopName() {
        if (this.desktopName != null) {
            this.core.setDesktopName(this.desktopName);
        }
    }

    /**
     * Pushes the encryption and auth choices made by setEncryption and setAuthentication.
     */
    void applySecurity() {
        this.core.setSecurity(this.encryptionEnabled, this.authType);
    }

    /**
     * ClipboardSync is created only when feature 1 allowed it.
     */
    void startClipboard() {
        if (this.clipboardAllowed) {
            this.clipboardSync = ClipboardSync.create(this, this.context);
        }
    }

    void stopClipboard() {
        if (this.clipboardSync != null) {
            this.clipboardSync.release();
            this.clipboardSync = null;
        }
    }

    void setState(int state) {
        this.connectionState = state;
    }

    /**
     * Sets status 1 with connectionWaitAborted true and wakes waiters: waitForRemoteControl
     * then throws VncException(3) without moving on to further candidates.
     */
    void abortConnectionWait() {
        synchronized (this.connectionLock) {
            this.connectionStatusCode = 1;
            this.connectionWaitAborted = true;
            this.connectionLock.notifyAll();
        }
    }

    /**
     * Only acts while a descriptor is held; the service is asked to release its buffer, errors are
     * ignored, and the descriptor is closed.
     */
    void releaseFramebuffer() {
        if (this.getFileDescriptor() != null) {
            synchronized (this.connectionLock) {
                if (this.remoteControl != null) {
                    try {
                        this.remoteControl.releaseFrameBuffer();
                    } catch (IllegalStateException e) {
                    } catch (RemoteControl.ServiceExitedException e) {
                    } catch (Throwable e) {
                        LOGGER.log(Level.SEVERE, "Unknown exception when attempting to release framebuffer", e);
                    }
                }
            }
            this.setParcelFd(null);
        }
    }

    /**
     * While remote control is enabled the service is kept and only the cached display rect is
     * dropped. Otherwise listeners are warned, the service is released, the generation advances
     * and rcsConnected is cleared.
     */
    void releaseRemoteControl() {
        synchronized (this.connectionLock) {
            if (this.remoteControl != null) {
                if (this.remoteControlEnabled) {
                    this.cachedDisplayRect = null;
                    return;
                }
                for (RemoteControlListener callback : this.rcsCallbacks) {
                    callback.onRemoteControlLost();
                }
                try {
                    this.remoteControl.release();
                } catch (IllegalStateException e) {
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "Unexpected error in release", e);
                }
                this.cachedDisplayRect = null;
                this.remoteControl = null;
                this.rcsGeneration.incrementAndGet();
                this.rcsConnected = false;
            }
            // The candidate order restarts even when nothing was connected.
            this.rcsCandidates = RCS_PRIORITY_ORDER.iterator();
        }
    }

    /**
     * Checks serviceAvailable before connecting, and passes one proxy as both callback interfaces.
     * Any reflection failure gives null, so tryNextRcs moves to the next candidate.
     */
    private RemoteControl connectInternalRcs(RemoteControlType type) {
        String name = this.getRcsName(type);
        String className = this.getRcsClassName(type);
        try {
            Class<?> remoteControlClass = Class.forName(className);
            if (!(Boolean) remoteControlClass.getMethod("serviceAvailable", Context.class)
                    .invoke(null, this.context)) {
                return null;
            }
            LOGGER.info("Connecting to " + name);
            Method getRemoteControl = remoteControlClass.getMethod("getRemoteControl", Context.class,
                    RemoteControl.ICallbacks.class, RemoteControl.ICustomCallbacks.class);
            RemoteControlCallbackAdapter callbacks = this.createCallbackProxy();
            return (RemoteControl) getRemoteControl.invoke(null, this.context, callbacks, callbacks);
        } catch (ClassNotFoundException e) {
            LOGGER.info("Failed to find class for " + name);
        } catch (NoSuchMethodException e) {
            LOGGER.info("Failed to find method for " + name);
        } catch (SecurityException e) {
            LOGGER.info("Failed due to security for " + name);
        } catch (IllegalAccessException e) {
            LOGGER.info("Failed due to access exception for " + name);
        } catch (InvocationTargetException e) {
            LOGGER.info("Failed due to ite for " + name);
        }
        return null;
    }

    /**
     * Every proxy gets a new generation, so callbacks from all earlier proxies are ignored from
     * now on.
     */
    private RemoteControlCallbackAdapter createCallbackProxy() {
        long generation = this.rcsGeneration.incrementAndGet();
        return new RemoteControlCallbackAdapter(generation, this);
    }

    /**
     * Connects the type in currentRcsType and leaves the result in remoteControl, null on failure.
     * A failure that leaves a half-made service releases it and advances the generation.
     */
    private void connectRcs() {
        LOGGER.info("Considering connecting to " + this.getRcsName(this.currentRcsType));
        switch (this.currentRcsType) {
            case RCS_EXPLICIT_EXTERNAL:
                if (this.remoteControlServicePackage != null) {
                    LOGGER.info("Connecting to explicit RCS");
                    try {
                        RemoteControlCallbackAdapter callbacks = this.createCallbackProxy();
                        this.remoteControl = RemoteControl.getRemoteControl(this.context, callbacks,
                                callbacks, this.remoteControlServicePackage);
                    } catch (Throwable e) {
                        LOGGER.log(Level.SEVERE, "Failed to connect to explicit RCS", e);
                        if (this.remoteControl != null) {
                            try {
                                this.remoteControl.release();
                            } catch (Throwable e2) {
                                LOGGER.log(Level.SEVERE, "Failed to cleanup after failure", e2);
                            }
                            this.remoteControl = null;
                            this.rcsGeneration.incrementAndGet();
                        }
                    }
                }
                break;
            case RCS_EMBEDDED:
            case RCS_SAMSUNG:
            case RCS_VIEW:
            case RCS_ROOTED:
                this.remoteControl = this.connectInternalRcs(this.currentRcsType);
                break;
            case RCS_EXTERNAL:
                LOGGER.info("Connecting to external RCS");
                try {
                    RemoteControlCallbackAdapter callbacks = this.createCallbackProxy();
                    this.remoteControl = RemoteControl.getRemoteControl(this.context, callbacks, callbacks);
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "Failed to connect to RCS", e);
                    if (this.remoteControl != null) {
                        try {
                            this.remoteControl.release();
                        } catch (Throwable e2) {
                            LOGGER.log(Level.SEVERE, "Failed to cleanup after failure", e2);
                        }
                        this.remoteControl = null;
                        this.rcsGeneration.incrementAndGet();
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Not an RCS");
        }
    }

    private void tryNextRcsLocked() {
        synchronized (this.connectionLock) {
            this.tryNextRcs();
        }
    }

    /**
     * Advances to the next usable candidate. The received flag is cleared. With no candidates
     * left, a 0 status becomes 3 and other codes are kept. Otherwise the status goes to -1
     * (waiting), the current service is released, and candidates are tried in order, skipping
     * blacklisted ones, until one connects. The connected service gets a fresh InputInjector; none
     * gives status 3.
     */
    private void tryNextRcs() {
        this.connectionWaitAborted = false;
        if (!this.rcsCandidates.hasNext()) {
            if (this.connectionStatusCode == 0) {
                this.connectionStatusCode = 3;
            }
            return;
        }
        this.connectionStatusCode = -1;
        if (this.remoteControl != null) {
            try {
                this.remoteControl.release();
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Failed to cleanup after RCS failure", e);
            }
            this.remoteControl = null;
            this.rcsGeneration.incrementAndGet();
        }
        while (this.remoteControl == null && this.rcsCandidates.hasNext()) {
            this.currentRcsType = this.rcsCandidates.next();
            if (this.blacklistedRcs.contains(this.currentRcsType)) {
                LOGGER.info(this.getRcsName(this.currentRcsType) + " blacklisted, skipping");
                continue;
            }
            this.connectRcs();
        }
        if (this.remoteControl != null) {
            LOGGER.info("Attempting to use " + this.getRcsName(this.currentRcsType));
            this.inputSession = new InputInjector(this.context, this.remoteControl, null, this.core,
                    this.keyEventDispatcher);
        } else {
            this.connectionStatusCode = 3;
            this.inputSession = null;
        }
    }

    /**
     * Starts a candidate search only when no service is held; true means a service is connected,
     * not that it has reported success.
     */
    boolean ensureRemoteControl() {
        boolean connected;
        synchronized (this.connectionLock) {
            if (this.remoteControl == null) {
                this.tryNextRcsLocked();
            }
            connected = this.remoteControl != null;
        }
        return connected;
    }

    RemoteControl currentRemoteControl() {
        return this.remoteControl;
    }

    /**
     * Blocks until the current service reports, moving through candidates on failure. Status 0
     * returns the service; 3 throws 64, 1 and 2 throw 3, 6 throws 123, 7 throws 107, any other
     * code 102.
     */
    RemoteControl waitForRemoteControl() throws VncException {
        synchronized (this.connectionLock) {
            while (true) {
                if (this.connectionStatusCode < 0) {
                    long start = SystemClock.uptimeMillis();
                    long elapsed = 0L;
                    boolean timedOut = false;
                    while (this.connectionStatusCode < 0) {
                        try {
                            // Waits only the rest of the 10 s across wakeups: after waking at 4000
                            // ms, the next wait is 6000 ms.
                            this.connectionLock.wait(10000L - elapsed);
                            elapsed = SystemClock.uptimeMillis() - start;
                            if (elapsed < 10000L || this.connectionStatusCode >= 0) {
                                continue;
                            }
                            timedOut = true;
                        } catch (InterruptedException e) {
                            throw new VncException(102);
                        }
                        break;
                    }
                    if (!timedOut) {
                        continue;
                    }
                    // On timeout the same type is reconnected once; if that fails the status
                    // becomes 3 and the error is thrown below.
                    LOGGER.warning("Timeout waiting for connectionStatus callback from RCS. Attempting reconnection.");
                    if (this.remoteControl != null) {
                        try {
                            this.remoteControl.release();
                        } catch (Throwable e) {
                            LOGGER.log(Level.SEVERE, "Failed to cleanup after RCS connection timeout", e);
                        }
                        this.remoteControl = null;
                        this.rcsGeneration.incrementAndGet();
                    }
                    this.connectRcs();
                    if (this.remoteControl != null) {
                        LOGGER.info("Reconnecting to " + this.getRcsName(this.currentRcsType));
                        this.inputSession = new InputInjector(this.context, this.remoteControl, null,
                                this.core, this.keyEventDispatcher);
                        continue;
                    }
                    LOGGER.info("Reconnection to " + this.getRcsName(this.currentRcsType) + " failed");
                    this.connectionStatusCode = 3;
                    this.inputSession = null;
                }
                // A failure not caused by abortConnectionWait moves on to the next candidate; if
                // one connects the status is -1 again and the loop waits for it.
                if (this.connectionStatusCode != 0 && !this.connectionWaitAborted) {
                    LOGGER.info(this.getRcsName(this.currentRcsType) + " failed with error "
                            + this.connectionStatusCode);
                    this.tryNextRcsLocked();
                }
                if (this.connectionStatusCode >= 0) {
                    if (this.connectionStatusCode == 3) {
                        throw new VncException(64);
                    }
                    if (this.connectionStatusCode == 1) {
                        throw new VncException(3);
                    }
                    if (this.connectionStatusCode == 2) {
                        throw new VncException(3);
                    }
                    if (this.connectionStatusCode == 6) {
                        throw new VncException(123);
                    }
                    if (this.connectionStatusCode == 7) {
                        throw new VncException(107);
                    }
                    if (this.connectionStatusCode != 0) {
                        throw new VncException(102);
                    }
                    LOGGER.info("Using " + this.getRcsName(this.currentRcsType));
                    return this.remoteControl;
                }
            }
        }
    }

    /**
     * Runs once per connected service (rcsConnected). Binary acceleration must succeed; the
     * rotation notification mode is probed once per session; framebuffer rotation is requested but
     * optional; missing motion or key injection switches off the matching core capabilities.
     * Listeners are told last.
     */
    void initRemoteControl() throws VncException {
        synchronized (this.connectionLock) {
            if (this.rcsConnected) {
                return;
            }
            try {
                BinaryAcceleration.enable(this.context, this.remoteControl);
            } catch (RemoteControl.ServiceExitedException e) {
                LOGGER.log(Level.SEVERE, "RemoteControlService exited when queried with customClientRequest", e);
                throw new VncException(102);
            } catch (IllegalStateException e) {
                LOGGER.log(Level.SEVERE, "Fatal - binary acceleration failed");
                throw new VncException(3);
            }
            if (this.rotationNotifyMode == RotationNotifyMode.UNKNOWN) {
                try {
                    Bundle result = this.remoteControl.customRequest("com.lantarex.asyncRotationNotifier", null);
                    if (result == null) {
                        LOGGER.severe("Warning - Installed RemoteControlServer does not support com.lantarex.asyncRotationNotifier custom request.");
                        this.rotationNotifyMode = RotationNotifyMode.SYNCHRONOUS;
                    } else if (!result.getBoolean("supported")) {
                        LOGGER.severe("Warning - Installed RemoteControlServer does not support aynchronous rotation notification.");
                        this.rotationNotifyMode = RotationNotifyMode.SYNCHRONOUS;
                    } else {
                        LOGGER.info("RemoteControlService supports asynchronous rotation notification");
                        this.rotationNotifyMode = RotationNotifyMode.ASYNCHRONOUS;
                    }
                } catch (RemoteControl.ServiceExitedException e) {
                    LOGGER.log(Level.SEVERE, "RemoteControlService exited when queried with customClientRequest", e);
                    throw new VncException(102);
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "RemoteControlService threw unexpected error in customClientRequest", e);
                    this.rotationNotifyMode = RotationNotifyMode.SYNCHRONOUS;
                }
            }
            try {
                Bundle params = new Bundle();
                params.putInt("v", 1);
                params.putBoolean("enable", true);
                Bundle result = this.remoteControl.customClientRequest("com.lantarex.rotateFramebuffer", params);
                if (result == null) {
                    LOGGER.info("RemoteControlService does not recognise framebuffer rotation.");
                } else if (!result.getBoolean("enabled")) {
                    LOGGER.info("RemoteControlService does not support framebuffer rotation.");
                } else {
                    LOGGER.info("RemoteControlService supports framebuffer rotation.");
                }
            } catch (RemoteControl.ServiceExitedException e) {
                LOGGER.log(Level.SEVERE, "RemoteControlService exited when queried with customClientRequest", e);
                throw new VncException(102);
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "RemoteControlService threw unexpected error in customClientRequest", e);
            }
            boolean motionUnsupported = false;
            try {
                RcsCapabilities caps = this.queryCapabilities(this.currentRcsType);
                if (!caps.motionInjection) {
                    LOGGER.info("RemoteControlService does not support motion injection.");
                    this.core.setCapability(1, 0);
                    this.core.setCapabilityCritical(1, true);
                    motionUnsupported = true;
                }
                if (!caps.keyInjection) {
                    LOGGER.info("RemoteControlService does not support key injection.");
                    this.core.setCapability(3, 0);
                    this.core.setCapability(6, 0);
                    this.core.setCapabilityCritical(6, true);
                }
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "RemoteControlService threw unexpected error in customClientRequest", e);
            }
            // Capability 1 is set to 3 unless motion injection was found missing.
            if (!motionUnsupported) {
                this.core.setCapability(1, 3);
            }
            for (RemoteControlListener callback : this.rcsCallbacks) {
                callback.onRemoteControlAvailable(this.remoteControl);
            }
            this.rcsConnected = true;
        }
    }

    public void setScreenOff(boolean screenOff) {
        this.core.setPaused(screenOff);
    }

    void remapFramebuffer() throws RemoteControl.ServiceExitedException,
            RemoteControl.FrameBufferUnavailableException, VncException {
        this.mapFramebuffer(this.remoteControl.getDeviceInfo());
    }

    /**
     * Maps the service's framebuffer into the core, with up to two attempts. Each attempt fetches
     * a descriptor, re-reads device info and checks that the buffer fits both the reported size
     * and the mapped size; a fit is passed to the core, a miss releases the buffer and tries
     * again.
     */
    void mapFramebuffer(RemoteControl.DeviceInfo info) throws RemoteControl.ServiceExitedException,
            RemoteControl.FrameBufferUnavailableException, VncException {
        LOGGER.info("size: " + info.fbWidth + "x" + info.fbHeight + " orient: " + info.displayOrientation
                + " pf: " + info.fbPixelFormat);
        for (DisplayEventListener listener : this.framebufferListeners) {
            listener.onRemoteControlChanged(this.remoteControl);
        }
        int attempts = 0;
        do {
            attempts++;
            RemoteControl.MemoryAreaInformation frameBufferFd =
                    this.remoteControl.getFrameBufferFd(info.fbPixelFormat, true);
            this.setParcelFd(frameBufferFd.getParcelFd());
            info = this.remoteControl.getDeviceInfo();
            int bpp = bytesPerPixel(info);
            int format = framebufferFormat(info);
            int rowLength = getPixelRowLength(info);
            int width = framebufferWidth(info);
            int height = framebufferHeight(info);
            int size = framebufferSize(info);
            int mappedSize = frameBufferFd.getSize();
            LOGGER.info("frameBuffer dimensions: " + width + "x" + height + " format: " + format
                    + " bpp: " + bpp + " stride: " + rowLength + " size: " + size
                    + " mapped size: " + mappedSize);
            // The last row needs only width times bpp, not a full stride: height 1080, stride 7680
            // bytes and width 1920 at 4 bpp give 1079*7680 + 7680 = 8294400 bytes.
            int requiredSize = (height - 1) * rowLength + width * bpp;
            boolean doesNotFit = false;
            if (requiredSize > size) {
                LOGGER.severe("RCS reports an fb which doesn't fit");
                doesNotFit = true;
            } else if (requiredSize > mappedSize) {
                LOGGER.severe("RCS reports an fb which doesn't fit mapped");
                doesNotFit = true;
            }
            if (!doesNotFit) {
                this.core.setFrameBuffer(width, height, bpp, format, rowLength, mappedSize,
                        this.getFileDescriptor());
                // Holds the framebuffer size in bytes; handleDisplayModeUpdated remaps when a
                // later size exceeds it.
                this.mappedFramebufferSize = size;
                if (this.scalingState == ScalingState.ENABLED_SOFTWARE && !this.softwareScaler.update(info)) {
                    LOGGER.severe("Failed to update software scaler on remap");
                    this.scalingState = ScalingState.ENABLED_OFF;
                    this.resendConnectionStatus();
                }
                this.updateDisplayMode(info);
                return;
            }
            // A second miss throws VncException(107).
            if (attempts >= 2) {
                throw new VncException(107);
            }
            this.remoteControl.releaseFrameBuffer();
        } while (attempts < 2);
    }

    /**
     * Rotation listeners are told outside the core monitor, only when remoteOrientation actually
     * changed.
     */
    public void updateDisplayMode(RemoteControl.DeviceInfo info) throws RemoteControl.ServiceExitedException,
            RemoteControl.FrameBufferUnavailableException, VncException {
        int previousOrientation;
        int newOrientation;
        synchronized (this.core) {
            previousOrientation = this.remoteOrientation;
            this.handleDisplayModeUpdated(info);
            newOrientation = this.remoteOrientation;
        }
        if (newOrientation != previousOrientation) {
            for (RotationListener rotationListener : this.rotationListeners) {
                rotationListener.onRotationChanged(newOrientation);
            }
        }
    }

    /**
     * One-shot check after 2 s; calling again restarts the delay.
     */
    synchronized void startOrientationTimer() {
        Handler handler = this.handlerRef.get();
        if (handler == null) {
            LOGGER.warning("Not starting orientation change timer due to null handler");
        } else {
            handler.removeCallbacks(this.orientationCheckRunnable);
            handler.postDelayed(this.orientationCheckRunnable, 2000L);
        }
    }

    synchronized void cancelOrientationTimer() {
        Handler handler = this.handlerRef.get();
        if (handler == null) {
            LOGGER.warning("Not cancelling orientation change timer due to null handler");
        } else {
            handler.removeCallbacks(this.orientationCheckRunnable);
        }
    }

    /**
     * Counts checks while the screen is blanked for portrait; once the count reaches 6 plus the
     * encoder's pending frames, for example 8 with two pending, the core output is blanked too.
     * Outside that condition the count resets.
     */
    public void onFrameWhileBlanked() {
        if (this.mirrorLinkConnected && this.portraitBlanked && this.portraitBlockingEnabled) {
            this.blankCounter++;
            int pendingFrames = 0;
            ExternalH264Encoder encoder = this.h264EncoderRef.get();
            if (encoder != null) {
                pendingFrames = encoder.getPipelineLag();
            }
            if (this.blankCounter >= 5 + pendingFrames + 1) {
                this.core.setFrameBlocked(true);
            }
        } else {
            this.blankCounter = 0;
        }
    }

    /**
     * Blanks the core again if portrait blanking is still in force.
     */
    public void reblank() {
        if (this.mirrorLinkConnected && this.portraitBlanked && this.portraitBlockingEnabled) {
            this.core.setFrameBlocked(true);
        }
    }

    /**
     * On a display wider than tall, odd orientations are portrait; otherwise even ones are. On a
     * 1920x1080 panel orientation 1 is portrait; on a 1080x1920 panel orientation 0 is.
     */
    private boolean isPortrait(int orientation) {
        Rect displayRect = this.getDisplayRect();
        if (displayRect != null && displayRect.width() > displayRect.height()) {
            return (orientation & 1) == 1;
        }
        return (orientation & 1) == 0;
    }

    /**
     * Active only in an ml session with portraitBlockingEnabled. Returns true while either
     * orientation is portrait. On the first portrait transition at the start of the connection a
     * blocking notification is raised instead of blanking; later transitions blank the encoder
     * when it can, otherwise the core, and start the orientation timer. Returning to landscape
     * undoes all of it.
     */
    private boolean updatePortraitBlanking(int scaledOrientation, int displayOrientation, boolean atStart)
            throws VncException {
        if (this.mirrorLinkConnected && this.portraitBlockingEnabled) {
            boolean devicePortrait = this.isPortrait(displayOrientation);
            boolean scaledPortrait = this.isPortrait(scaledOrientation);
            boolean portrait = devicePortrait || scaledPortrait;
            LOGGER.info("The device display orientation: " + (devicePortrait ? "portrait, " : "landscape, ")
                    + "the scaled display orientation: " + (scaledPortrait ? "portrait." : "landscape."));
            ExternalH264Encoder encoder = this.h264EncoderRef.get();
            if (portrait) {
                if (!this.portraitBlanked) {
                    this.portraitBlanked = true;
                    if (atStart) {
                        LOGGER.info("Portrait orientation in the beginning of VNC Automotive connection, treat it as being blocked by the client.");
                        this.core.triggerFrameBufferBlocking(new VNCFramebufferBlockingNotification(0,
                                VNCFramebufferBlockingNotification.REASON_UI_LAYOUT_NOT_SUPPORTED));
                        return true;
                    }
                    if (encoder != null && encoder.isEncodingSelected()) {
                        LOGGER.info("Screen is blanked because of portrait orientation.");
                        this.core.setNotificationBlocked(true);
                        this.blankCounter = 0;
                    } else {
                        LOGGER.info("Screen is blanked because of portrait orientation.");
                        this.core.setFrameBlocked(true);
                    }
                    this.startOrientationTimer();
                }
                return true;
            }
            if (this.portraitBlanked) {
                LOGGER.info("Screen is unblanked because orientation is changed back to landscape.");
                this.cancelOrientationTimer();
                this.portraitBlanked = false;
                this.core.setNotificationBlocked(false);
                this.core.setFrameBlocked(false);
                this.blankCounter = 0;
            }
            return false;
        }
        return false;
    }

    /**
     * Applies new device info to the core. It remaps when the buffer outgrew the mapping, uses the
     * software scaler's size when active, keeps the orientation scaling was computed for, sets the
     * display mode unless blanked, updates the pointer transform and rect mapping, and on an
     * orientation change rescales and notifies.
     */
    private void handleDisplayModeUpdated(RemoteControl.DeviceInfo info) throws RemoteControl.ServiceExitedException,
            RemoteControl.FrameBufferUnavailableException, VncException {
        LOGGER.info("displayModeUpdated");
        if (framebufferSize(info) > this.mappedFramebufferSize) {
            this.mapFramebuffer(info);
        }
        int rowLength = getPixelRowLength(info);
        int width = framebufferWidth(info);
        int height = framebufferHeight(info);
        ScalingState previousState = this.scalingState;
        if (this.scalingState == ScalingState.ENABLED_SOFTWARE) {
            width = this.softwareScaler.getWidth();
            height = this.softwareScaler.getHeight();
            rowLength = this.softwareScaler.getStride();
        }
        int displayOrientation = info.displayOrientation;
        int rotation = framebufferRotation(info);
        int scaledOrientation = this.isScalingActive() && this.lastOrientation != -1
                ? this.lastOrientation : displayOrientation;
        int scaledRotation = this.isScalingActive() && this.lastOrientationMode != -1
                ? this.lastOrientationMode : rotation;
        boolean orientationOdd = (scaledOrientation & 1) == 1;
        boolean rotationOdd = (scaledRotation & 1) == 1;
        // The display mode is left unchanged while portrait blanking is active.
        boolean blanked = this.updatePortraitBlanking(scaledOrientation, displayOrientation, false);
        if (!blanked) {
            this.core.displayModeUpdated(scaledRotation, width, height, rowLength);
        }
        Rect frameRect = rotationOdd ? new Rect(0, 0, height, width) : new Rect(0, 0, width, height);
        Rect displayRect = orientationOdd ? new Rect(0, 0, info.fbHeight, info.fbWidth)
                : new Rect(0, 0, info.fbWidth, info.fbHeight);
        // When scaling is active and the device does not transform pointers itself, or scaling is
        // not done by the service, the transform uses the device size; otherwise 0x0 is passed.
        if (this.isScalingActive() && (!info.deviceHandlesPointerTransformation
                || this.scalingState != ScalingState.ENABLED_ON)) {
            this.core.handlePointerScaling(info.fbWidth, info.fbHeight, scaledOrientation);
        } else {
            this.core.handlePointerScaling(0, 0, scaledOrientation);
        }
        boolean orientationChanged = !(this.remoteOrientation == displayOrientation
                && this.remoteOrientationMode == rotation);
        boolean scaledChanged = !(scaledOrientation == displayOrientation && scaledRotation == rotation);
        RectPair mapping = new RectPair(frameRect, displayRect);
        Rect currentFrame = new Rect();
        this.core.getCurrentFrameBufferSize(currentFrame);
        // If the core's frame rect differs from the new one, the mapping waits in pendingMapping
        // until the frame matches.
        if (!currentFrame.equals(frameRect)) {
            this.pendingMapping = mapping;
        } else {
            this.pendingMapping = null;
            this.currentMapping = mapping;
        }
        if (orientationChanged || scaledChanged) {
            if (!blanked || !this.isPortrait(displayOrientation)) {
                this.processScalingRequest(info);
                // A changed scaled orientation or scaling state triggers another device-info pass
                // and returns, skipping the listener and record updates so that pass handles them.
                if (scaledChanged || this.scalingState != previousState) {
                    this.resendConnectionStatus();
                    return;
                }
                this.core.setDeviceRotation(displayOrientation);
            }
            if (this.orientationListener != null) {
                this.core.setRemoteKeyFlag(true);
                this.postCallback(new OrientationChangedCallback(this, displayOrientation, blanked));
            }
            LOGGER.info("Considering sending DS in response to orientation change");
            // Device status is sent only when an earlier orientation was known, the screen is not
            // blanked and an ml session is active.
            if (this.remoteOrientation != -1 && !blanked && this.mirrorLinkConnected) {
                try {
                    this.mlRequestSendDeviceStatus();
                } catch (VncException e) {
                    LOGGER.severe("Unable to send new device status to report updated orientation: "
                            + e.toString());
                }
            }
            this.remoteOrientation = displayOrientation;
            this.remoteOrientationMode = rotation;
        }
    }

    /**
     * Valid only in state 50; moves to 51. From version 1.3 on, only the downscaling bit may be
     * set, relative pixel sizes must be 1 and a supported pixel format bit must be present, else
     * error 68.
     */
    @Override
    public void mlSendServerDisplayConfiguration(VNCServerDisplayConfiguration sdc) throws VncException {
        this.checkState(VncServerState.VNC_STATE_ML_AWAITING_SERVER_DISPLAY_CONFIGURATION);
        if (sdc != null && new MirrorLinkVersion(sdc.getServerMajorVersion(), sdc.getServerMinorVersion())
                .isAtLeast(MirrorLinkVersion.CURRENT)) {
            final int downscalingFlag = DisplayConfiguration.FRAMEBUFFER_CONFIGURATION_DOWNSCALING;
            int framebufferConfiguration = sdc.getFramebufferConfiguration();
            if (framebufferConfiguration != downscalingFlag && framebufferConfiguration != 0) {
                LOGGER.severe("Only framebuffer downscaling is permitted in the framebuffer configuration in MirrorLink 1.3. All other bits should be 0.");
                throw new VncException(68);
            }
            if (sdc.getRelativePixelWidth() != 1 || sdc.getRelativePixelHeight() != 1) {
                LOGGER.severe("Relative pixel width and height must be set to 1 in MirrorLink 1.3.");
                throw new VncException(68);
            }
            if ((sdc.getPixelFormatSupport() & (DisplayConfiguration.PIXELFORMAT_SUPPORT_ARGB888_32
                    | DisplayConfiguration.PIXELFORMAT_SUPPORT_RGB565_16)) == 0) {
                LOGGER.severe("Only support for RGB_565 and ARGB_8888 is permitted in MirrorLink 1.3.");
                throw new VncException(68);
            }
        }
        this.connectionState = VncServerState.VNC_STATE_ML_AWAITING_CLIENT_DISPLAY_CONFIGURATION;
        this.core.sendMlServerDisplayConfiguration(sdc);
    }

    /**
     * Valid only in state 52; moves to 53 and builds the key mapper from the configuration.
     */
    @Override
    public void mlSendServerEventConfiguration(VNCServerEventConfiguration sec) throws VncException {
        this.checkState(VncServerState.VNC_STATE_ML_AWAITING_SERVER_EVENT_CONFIGURATION);
        if (sec != null) {
            this.eventManager = new KeyEventMapper(this.core.getServerMirrorLinkVersion(), sec);
        }
        this.connectionState = VncServerState.VNC_STATE_ML_AWAITING_CLIENT_EVENT_CONFIGURATION;
        this.core.sendMlServerEventConfiguration(sec);
    }

    @Override
    public void mlRequestSendDeviceStatus() throws VncException {
        this.core.requestSendMlDeviceStatus();
    }

    /**
     * From version 1.3 on, each checked field must hold the value its log message names, else
     * error 68.
     */
    @Override
    public void mlSendDeviceStatus(VNCDeviceStatus deviceStatus) throws VncException {
        if (deviceStatus == null) {
            throw new VncException(60);
        }
        if (this.core.getServerMirrorLinkVersion().isAtLeast(MirrorLinkVersion.CURRENT)) {
            int features = deviceStatus.getFeatures();
            if ((features & VNCDeviceStatus.FEATURE_KEY_LOCK_MASK) != 0) {
                LOGGER.log(Level.SEVERE,
                        "MirrorLink 1.3 and above servers must set Key Lock to Unknown in Device Status Message");
                throw new VncException(68);
            }
            if ((features & VNCDeviceStatus.FEATURE_SCREENSAVER_MASK) != 0) {
                LOGGER.log(Level.SEVERE,
                        "MirrorLink 1.3 and above servers must set ScreenSaver to Unknown in Device Status Message");
                throw new VncException(68);
            }
            if ((features & VNCDeviceStatus.FEATURE_FRAMEBUFFER_ROTATION_MASK)
                    != VNCDeviceStatus.FEATURE_FRAMEBUFFER_ROTATION_0_DEGREES) {
                LOGGER.log(Level.SEVERE,
                        "MirrorLink 1.3 and above servers must set Rotation to 0 degrees in Device Status Message");
                throw new VncException(68);
            }
            if ((features & VNCDeviceStatus.FEATURE_ORIENTATION_MASK)
                    != VNCDeviceStatus.FEATURE_ORIENTATION_LANDSCAPE) {
                LOGGER.log(Level.SEVERE,
                        "MirrorLink 1.3 and above servers must set Orientation to Landscape in Device Status Message");
                throw new VncException(68);
            }
        }
        // With portraitBlockingEnabled, a portrait orientation is refused.
        if (this.portraitBlockingEnabled && (deviceStatus.getFeatures() & VNCDeviceStatus.FEATURE_ORIENTATION_MASK)
                == VNCDeviceStatus.FEATURE_ORIENTATION_PORTRAIT) {
            throw new VncException(60);
        }
        this.core.sendMlDeviceStatus(deviceStatus);
    }

    private static VNCContextInformation copyContextInformation(VNCContextInformation information) {
        return new VNCContextInformation(information.getApplicationUniqueId(),
                information.getApplicationCategoryTrustLevel(), information.getContentCategoryTrustLevel(),
                information.getApplicationCategory(), information.getContentCategory(),
                information.getContentRulesFollowed());
    }

    /**
     * Deep copy with new Rects and context objects, so later edits by the caller do not change
     * stored data; null stays null and null parts stay null.
     */
    private static List<Pair<Rect, VNCContextInformation>> copyContextList(
            List<Pair<Rect, VNCContextInformation>> list) {
        List<Pair<Rect, VNCContextInformation>> copy = null;
        if (list != null) {
            copy = new ArrayList<Pair<Rect, VNCContextInformation>>(list.size());
            for (Pair<Rect, VNCContextInformation> entry : list) {
                copy.add(new Pair<Rect, VNCContextInformation>(
                        entry.first != null ? new Rect(entry.first) : null,
                        entry.second != null ? copyContextInformation(entry.second) : null));
            }
        }
        return copy;
    }

    /**
     * Swaps x and y of every rect: (left 10, top 20, right 30, bottom 40) becomes (20, 10, 40,
     * 30). Null rects are skipped.
     */
    private List<Pair<Rect, VNCContextInformation>> transposeContextList(
            List<Pair<Rect, VNCContextInformation>> list) {
        List<Pair<Rect, VNCContextInformation>> copy = copyContextList(list);
        for (int i = 0; i < copy.size(); i++) {
            Rect rect = copy.get(i).first;
            if (rect == null) {
                continue;
            }
            int top = rect.top;
            int bottom = rect.bottom;
            int left = rect.left;
            int right = rect.right;
            rect.top = left;
            rect.bottom = right;
            rect.left = top;
            rect.right = bottom;
        }
        return copy;
    }

    /**
     * Validates, copies and adjusts the list to the current frame, and pushes it to the core only
     * when it changed and the state is 12. With invalidate the core redraws; while
     * portrait-blanked without the reserved category the orientation timer restarts.
     */
    private void setContextInformation(List<Pair<Rect, VNCContextInformation>> contextInformation,
            boolean invalidate) throws VncException {
        if (contextInformation != null) {
            MirrorLinkVersion serverVersion = null;
            try {
                serverVersion = this.core.getServerMirrorLinkVersion();
            } catch (VncException e) {
                LOGGER.severe("Unable to check for deprecations in context information because " + e.toString());
            }
            if (serverVersion != null && serverVersion.isAtLeast(MirrorLinkVersion.CURRENT)) {
                for (Pair<Rect, VNCContextInformation> entry : contextInformation) {
                    if (entry != null && entry.second.getContentRulesFollowed() != 0) {
                        LOGGER.severe("'Content Rules Followed' in context information is deprecated and must be set to zero for MirrorLink 1.3 and above servers");
                        throw new VncException(68);
                    }
                }
            }
        }
        List<Pair<Rect, VNCContextInformation>> source = copyContextList(contextInformation);
        RectPair mapping;
        RectPair latestMapping;
        // currentMapping can be replaced by another thread during this work; the loop repeats
        // until the frame rect used is still current, so stored information is never scaled for a
        // stale frame.
        do {
            mapping = this.currentMapping;
            List<Pair<Rect, VNCContextInformation>> edited = this.adjustContextList(source, mapping);
            LOGGER.info("mlSetContextInformation: information after editing=" + describeContextList(edited));
            ContextInfoPair previous = this.lastContextInfo;
            if (previous == null || !previous.info.equals(edited)) {
                this.lastContextInfo = new ContextInfoPair(edited, source);
                if (this.connectionState == VncServerState.VNC_STATE_RUNNING) {
                    this.core.setMlContextInformation(edited);
                }
            }
            latestMapping = this.currentMapping;
        } while (!mapping.frameRect.equals(latestMapping.frameRect));
        if (invalidate) {
            this.core.refreshFrameBufferSize();
        }
        if (this.mirrorLinkConnected && this.portraitBlockingEnabled && this.portraitBlanked
                && !this.hasSwitchToClientNativeUiCategory(this.lastContextInfo)) {
            this.startOrientationTimer();
        }
    }

    /**
     * Looks for the switch-to-client-native-UI application category; null means no.
     */
    private boolean hasSwitchToClientNativeUiCategory(ContextInfoPair contextInfo) {
        if (contextInfo == null) {
            return false;
        }
        for (Iterator<Pair<Rect, VNCContextInformation>> iterator = contextInfo.info.iterator();
                iterator.hasNext();) {
            Pair<Rect, VNCContextInformation> entry = iterator.next();
            if (entry.second.getApplicationCategory()
                    == VNCContextInformation.APPLICATION_CATEGORY_SWITCH_TO_CLIENT_NATIVE_UI) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void mlSetContextInformation(List<Pair<Rect, VNCContextInformation>> contextInformation)
            throws VncException {
        this.setContextInformation(contextInformation, false);
    }

    @Override
    public void mlSetContextInformationAndInvalidate(List<Pair<Rect, VNCContextInformation>> contextInformation)
            throws VncException {
        this.setContextInformation(contextInformation, true);
    }

    /**
     * Log text only; null rects and null entries print placeholders.
     */
    private static String describeContextList(List<Pair<Rect, VNCContextInformation>> list) {
        if (list == null) {
            return "ContextInformation=(null)";
        }
        StringBuffer buffer = new StringBuffer(String.format(Locale.US, "ContextInformation numEntries=%d\n",
                list.size()));
        for (Pair<Rect, VNCContextInformation> entry : list) {
            if (entry.first == null) {
                buffer.append("  Entry: (null rect)    - ");
            } else {
                buffer.append(String.format(Locale.US, "  Entry: %4d,%4d,%4d,%4d- ",
                        entry.first.left, entry.first.top, entry.first.right, entry.first.bottom));
            }
            if (entry.second == null) {
                buffer.append("(null CI");
            } else {
                buffer.append(entry.second.toString());
            }
            buffer.append("\n");
        }
        return buffer.toString();
    }

    /**
     * Scales display coordinates into frame coordinates with truncating integer division. With a
     * 1920x1080 display and an 800x450 frame, (960, 540, 1920, 1080) becomes (400, 225, 800, 450).
     * Without a usable mapping the rect is copied unchanged.
     */
    private static Rect scaleRect(Rect rect, RectPair mapping) {
        if (mapping != null && mapping.displayRect.width() != 0 && mapping.displayRect.height() != 0) {
            return new Rect(rect.left * mapping.frameRect.width() / mapping.displayRect.width(),
                    rect.top * mapping.frameRect.height() / mapping.displayRect.height(),
                    rect.right * mapping.frameRect.width() / mapping.displayRect.width(),
                    rect.bottom * mapping.frameRect.height() / mapping.displayRect.height());
        }
        return new Rect(rect);
    }

    /**
     * Counts non-empty rects that fit the display and that fit its transposed bounds; more fitting
     * the transposed bounds means the list was given in the other orientation. Ties keep the list
     * as given.
     */
    private boolean isTransposed(List<Pair<Rect, VNCContextInformation>> list, RectPair mapping)
            throws VncException {
        Rect displayRect = mapping.displayRect;
        Rect transposedRect = new Rect(0, 0, displayRect.height(), displayRect.width());
        int inDisplay = 0;
        int inTransposed = 0;
        Rect empty = new Rect();
        for (Iterator<Pair<Rect, VNCContextInformation>> iterator = list.iterator(); iterator.hasNext();) {
            Pair<Rect, VNCContextInformation> entry = iterator.next();
            Rect rect = entry.first;
            if (rect != null && !rect.equals(empty)) {
                if (displayRect.contains(rect)) {
                    inDisplay++;
                }
                if (transposedRect.contains(rect)) {
                    inTransposed++;
                }
            }
        }
        return inTransposed > inDisplay;
    }

    /**
     * Null or empty input gives a single full-frame empty entry. Otherwise rects are transposed if
     * needed and scaled; if any entry has no rect the list is returned as is. A leading
     * empty-context entry not covering the whole frame is dropped, and if any part of the frame is
     * left uncovered a full-frame empty entry is put first.
     */
    private List<Pair<Rect, VNCContextInformation>> adjustContextList(
            List<Pair<Rect, VNCContextInformation>> list, RectPair mapping) throws VncException {
        if (list != null && list.size() != 0) {
            if (this.isTransposed(list, mapping)) {
                list = this.transposeContextList(list);
            }
            Rect empty = new Rect();
            boolean hasFullScreenEntry = false;
            List<Pair<Rect, VNCContextInformation>> scaled =
                    new ArrayList<Pair<Rect, VNCContextInformation>>(list.size());
            for (Pair<Rect, VNCContextInformation> entry : list) {
                if (entry.first != null && !entry.first.equals(empty)) {
                    scaled.add(new Pair<Rect, VNCContextInformation>(scaleRect(entry.first, mapping),
                            entry.second));
                    continue;
                }
                // A missing or empty rectangle covers the whole frame
                scaled.add(new Pair<Rect, VNCContextInformation>(mapping.frameRect, entry.second));
                hasFullScreenEntry = true;
            }
            if (hasFullScreenEntry) {
                return scaled;
            }
            Pair<Rect, VNCContextInformation> first = scaled.get(0);
            if (!first.first.equals(mapping.frameRect) && isEmptyContext(first.second)) {
                scaled = scaled.subList(1, scaled.size());
            }
            // Subtracts every rect from the whole frame: one entry covering (0, 0, 400, 450) of an
            // 800x450 frame leaves the right half, so a background entry is needed.
            Region uncovered = new Region(mapping.frameRect);
            for (Pair<Rect, VNCContextInformation> entry : scaled) {
                uncovered.op(uncovered, new Region(entry.first), Region.Op.DIFFERENCE);
            }
            if (uncovered.isEmpty()) {
                return scaled;
            }
            List<Pair<Rect, VNCContextInformation>> withBackground =
                    new ArrayList<Pair<Rect, VNCContextInformation>>(scaled.size() + 1);
            withBackground.add(new Pair<Rect, VNCContextInformation>(mapping.frameRect, EMPTY_CONTEXT));
            withBackground.addAll(scaled);
            return withBackground;
        }
        return Collections.singletonList(
                new Pair<Rect, VNCContextInformation>(mapping.frameRect, EMPTY_CONTEXT));
    }

    /**
     * True only when all six fields are 0, as in EMPTY_CONTEXT.
     */
    private static boolean isEmptyContext(VNCContextInformation information) {
        return information.getApplicationUniqueId() == 0 && information.getApplicationCategoryTrustLevel() == 0
                && information.getContentCategoryTrustLevel() == 0 && information.getApplicationCategory() == 0
                && information.getContentCategory() == 0 && information.getContentRulesFollowed() == 0;
    }

    /**
     * Valid only in state 12; null is ignored. From version 1.3 on only the first mapping per
     * session is applied; resetSessionState clears eventMappingSet.
     */
    @Override
    public void mlSetEventMapping(Map<Integer, Integer> entries) throws VncException {
        this.checkState(VncServerState.VNC_STATE_RUNNING);
        if (entries == null) {
            LOGGER.warning("Try to set a null event mapping, ignored");
            return;
        }
        if (this.core.getServerMirrorLinkVersion().isAtLeast(MirrorLinkVersion.CURRENT)
                && this.eventMappingSet) {
            LOGGER.warning("MirrorLink 1.3 server does not allow setting event mapping multiple time, ignore it");
            return;
        }
        this.eventMappingSet = true;
        int[][] arrays = KeyEventMapper.toNativeArrays(entries);
        this.core.setMlEventMapping(arrays[0], arrays[1], arrays[2], arrays[3], arrays[4]);
    }

    /**
     * Fills empty arrays from the core and returns them as a read-only map.
     */
    @Override
    public Map<Integer, Integer> mlGetEventMapping() throws VncException {
        this.checkState(VncServerState.VNC_STATE_RUNNING);
        int[][] arrays = KeyEventMapper.createEmptyMappingArrays();
        this.core.getMlEventMapping(arrays[0], arrays[1], arrays[2], arrays[3], arrays[4]);
        return Collections.unmodifiableMap(KeyEventMapper.fromNativeArrays(arrays));
    }

    @Override
    public void mlSendEventMappingRequestReply(int clientKeyCode) throws VncException {
        this.eventMappingState.markEventMappingReplied();
        this.core.sendMlEventMappingRequestReply(clientKeyCode);
    }

    @Override
    public void mlFrameBufferBlockingNotificationHandled() throws VncException {
        this.eventMappingState.markBlockingHandled();
        this.core.frameBufferBlockingHandled();
    }

    @Override
    public void mlFrameBufferBlockingNotificationHandled(VNCFramebufferBlockingNotification notification)
            throws VncException {
        this.eventMappingState.markBlockingHandled();
        this.core.acknowledgeFrameBufferBlocking(notification);
    }

    @Override
    public void mlTriggerFrameBufferBlockingNotification(VNCFramebufferBlockingNotification notification)
            throws VncException {
        this.core.triggerFrameBufferBlocking(notification);
    }

    @Override
    public VncOrientationManager getOrientationManager() {
        return this.orientationManager;
    }

    @Override
    public VncContextInformationManager getContextInformationManager() {
        return this.contextInfoManager;
    }

    @Override
    public VncDisplayInformationManager getDisplayInformationManager() {
        return this.displayInfoManager;
    }

    @Override
    public void mlRegisterKeyEventListener(VncMirrorLinkKeyEventListener listener) {
        this.keyEventDispatcher.addListener(listener);
    }

    @Override
    public void mlUnregisterKeyEventListener(VncMirrorLinkKeyEventListener listener) {
        this.keyEventDispatcher.removeListener(listener);
    }

    /**
     * A frameBufferFormat of 0 falls back to fbPixelFormat; bytes per pixel come from Android's
     * PixelFormat table.
     */
    static int bytesPerPixel(RemoteControl.DeviceInfo info) {
        int frameBufferFormat = info.frameBufferFormat;
        if (frameBufferFormat == 0) {
            frameBufferFormat = info.fbPixelFormat;
        }
        PixelFormat format = new PixelFormat();
        PixelFormat.getPixelFormatInfo(frameBufferFormat, format);
        return format.bytesPerPixel;
    }

    static int framebufferFormat(RemoteControl.DeviceInfo info) {
        if (info.frameBufferFormat == 0) {
            return info.fbPixelFormat;
        }
        return info.frameBufferFormat;
    }

    /**
     * The stride is in pixels and is turned into bytes: a stride of 1088 at 4 bpp gives 4352. A
     * stride of -1 falls back to the display width times bpp.
     */
    static int getPixelRowLength(RemoteControl.DeviceInfo info) {
        int bpp = bytesPerPixel(info);
        if (info.frameBufferStride == -1) {
            LOGGER.info("Not using framebuffer stride for row length");
            return info.fbWidth * bpp;
        }
        return info.frameBufferStride * bpp;
    }

    /**
     * This and the following getters treat -1 as "not reported" and fall back to the display-level
     * field.
     */
    static int framebufferWidth(RemoteControl.DeviceInfo info) {
        if (info.frameBufferWidth == -1) {
            return info.fbWidth;
        }
        return info.frameBufferWidth;
    }

    static int framebufferHeight(RemoteControl.DeviceInfo info) {
        if (info.frameBufferHeight == -1) {
            return info.fbHeight;
        }
        return info.frameBufferHeight;
    }

    /**
     * Unreported size is computed as row length times height.
     */
    static int framebufferSize(RemoteControl.DeviceInfo info) {
        if (info.frameBufferSize == -1) {
            return getPixelRowLength(info) * framebufferHeight(info);
        }
        return info.frameBufferSize;
    }

    static int framebufferRotation(RemoteControl.DeviceInfo info) {
        if (info.frameBufferRotation == -1) {
            return info.displayOrientation;
        }
        return info.frameBufferRotation;
    }

    /**
     * Only the software scaler needs region updates.
     */
    void onRegionUpdated(Rect rect) {
        if (this.scalingState == ScalingState.ENABLED_SOFTWARE) {
            this.softwareScaler.onRegionUpdated(rect);
        }
    }

    /**
     * On success the state becomes ENABLED_SOFTWARE and the display is re-read. On failure, unless
     * scaling was DISABLED, the display is re-read and the state becomes ENABLED_OFF.
     */
    private boolean enableSoftwareScaling(RemoteControl.DeviceInfo info, int width, int height) {
        if (this.softwareScaler.configure(info, width, height)) {
            LOGGER.info("Using software based scaler");
            this.scalingState = ScalingState.ENABLED_SOFTWARE;
            this.resendConnectionStatus();
            return true;
        }
        if (this.scalingState != ScalingState.DISABLED) {
            this.resendConnectionStatus();
            this.scalingState = ScalingState.ENABLED_OFF;
        }
        return false;
    }

    /**
     * PENDING and ENABLED_OFF count as inactive.
     */
    private boolean isScalingActive() {
        return this.scalingState == ScalingState.ENABLED_ON
                || this.scalingState == ScalingState.ENABLED_SOFTWARE;
    }

    public boolean isWideScreen() {
        return this.wideScreen.get();
    }

    /**
     * run is final so every task untracks itself before its body runs, even if the body throws.
     */
    abstract class CallbackTask implements Runnable {
        public abstract void execute();

        @Override
        public final void run() {
            AutomotiveVncServer.this.removeCallback(this);
            this.execute();
        }
    }

    /*
     * Context information as passed to the core, together with the caller's
     * original list it was derived from, so that it can be rescaled when a
     * resubmission is requested.
     */
    private static class ContextInfoPair {
        public final List<Pair<Rect, VNCContextInformation>> info;
        public final List<Pair<Rect, VNCContextInformation>> source;

        public ContextInfoPair(List<Pair<Rect, VNCContextInformation>> contextInformation,
                List<Pair<Rect, VNCContextInformation>> sourceInfo) {
            this.info = contextInformation;
            this.source = sourceInfo;
        }
    }

    /**
     * Only logs the deprecated display-configuration bits a client set; nothing is rejected.
     */
    private static class DeprecatedBitsLogger {
        private final static Map<Integer, String> FRAMEBUFFER_CONFIGURATION_BITS = new HashMap<Integer, String>();
        private final static Map<Integer, String> PIXEL_FORMAT_BITS = new HashMap<Integer, String>();

        static {
            FRAMEBUFFER_CONFIGURATION_BITS.put(DisplayConfiguration.FRAMEBUFFER_CONFIGURATION_SERVERSIDE_ORIENTATION_SWITCH,
                    "Orientation Switch");
            FRAMEBUFFER_CONFIGURATION_BITS.put(DisplayConfiguration.FRAMEBUFFER_CONFIGURATION_SERVERSIDE_ROTATION,
                    "Rotation");
            FRAMEBUFFER_CONFIGURATION_BITS.put(DisplayConfiguration.FRAMEBUFFER_CONFIGURATION_DOWNSCALING,
                    "Downscaling");
            FRAMEBUFFER_CONFIGURATION_BITS.put(DisplayConfiguration.FRAMEBUFFER_CONFIGURATION_SUPPORTS_FRAMEBUFFER_ALTERNATIVE_TEXT,
                    "Framebuffer Alternative Text");

            PIXEL_FORMAT_BITS.put(DisplayConfiguration.PIXELFORMAT_SUPPORT_ANY_32,
                    "Other 32-bit pixel format");
            PIXEL_FORMAT_BITS.put(DisplayConfiguration.PIXELFORMAT_SUPPORT_RGB888_32,
                    "RGB888 pixel format");
            PIXEL_FORMAT_BITS.put(DisplayConfiguration.PIXELFORMAT_SUPPORT_ANY_24,
                    "Other 24-bit pixel format");
            PIXEL_FORMAT_BITS.put(DisplayConfiguration.PIXELFORMAT_SUPPORT_RGB555_16,
                    "RGB555 pixel format");
            PIXEL_FORMAT_BITS.put(DisplayConfiguration.PIXELFORMAT_SUPPORT_RGB444_16,
                    "RGB444 pixel format");
            PIXEL_FORMAT_BITS.put(DisplayConfiguration.PIXELFORMAT_SUPPORT_RGB_343_16,
                    "RGB343 pixel format");
            PIXEL_FORMAT_BITS.put(DisplayConfiguration.PIXELFORMAT_SUPPORT_ANY_16,
                    "Other 16-bit pixel format");
            PIXEL_FORMAT_BITS.put(DisplayConfiguration.PIXELFORMAT_SUPPORT_GRAYSCALE_16,
                    "Grayscale 16-bit pixel format");
            PIXEL_FORMAT_BITS.put(DisplayConfiguration.PIXELFORMAT_SUPPORT_GRAYSCALE_8,
                    "Grayscale 8-bit pixel format");
        }

        public static void logDeprecatedBits(VNCClientDisplayConfiguration cfg) {
            List<String> deprecatedFieldNames = new ArrayList<String>();

            int framebufferConfiguration = cfg.getFramebufferConfiguration();
            for (Map.Entry<Integer, String> deprecatedEntry : FRAMEBUFFER_CONFIGURATION_BITS.entrySet()) {
                if ((framebufferConfiguration & deprecatedEntry.getKey()) != 0) {
                    deprecatedFieldNames.add(deprecatedEntry.getValue());
                }
            }
            if (cfg.getResizeFactors() != 0) {
                deprecatedFieldNames.add("Supported resize factor must be 0");
            }
            int pixelFormatFlags = cfg.getPixelFormatSupport();
            for (Map.Entry<Integer, String> deprecatedEntry : PIXEL_FORMAT_BITS.entrySet()) {
                if ((pixelFormatFlags & deprecatedEntry.getKey()) != 0) {
                    deprecatedFieldNames.add(deprecatedEntry.getValue());
                }
            }

            if (!deprecatedFieldNames.isEmpty()) {
                LOGGER.warning("Client has sent client display configuration with deprecated bits set: ");
                for (String name : deprecatedFieldNames) {
                    LOGGER.warning("    " + name);
                }
            }
        }
    }

    /**
     * PENDING waits for a service, ENABLED_ON scales in the service, ENABLED_SOFTWARE uses
     * SoftwareScaler, and ENABLED_OFF records a rejected or failed request.
     */
    private static enum ScalingState {
        DISABLED, PENDING, ENABLED_ON, ENABLED_SOFTWARE, ENABLED_OFF
    }

    /**
     * UNKNOWN until initRemoteControl probes the service.
     */
    private static enum RotationNotifyMode {
        UNKNOWN,
        SYNCHRONOUS,
        ASYNCHRONOUS
    }

    /**
     * RCS_NONE is only the initial value of currentRcsType; the other values are candidates.
     */
    private static enum RemoteControlType {
        RCS_EXPLICIT_EXTERNAL,
        RCS_EMBEDDED,
        RCS_SAMSUNG,
        RCS_VIEW,
        RCS_EXTERNAL,
        RCS_ROOTED,
        RCS_NONE,
    }

    /**
     * Class encapsulating the capabilities of a remote control service.
     */
    private static class RcsCapabilities {

        /** Whether motion injection is supported by the service */
        public final boolean motionInjection;

        /** Whether key injection is supported by the service */
        public final boolean keyInjection;

        public RcsCapabilities(boolean motionInjection, boolean keyInjection) {
            this.motionInjection = motionInjection;
            this.keyInjection = keyInjection;
        }
    }

    /**
     * Implementation of {@link com.lantarex.vncserver.android.VncRemoteControlInfo}, which holds
     * information about a remote control service.
     */
    private static class RemoteControlInfoImpl implements VncRemoteControlInfo {

        /** Capabilities of the remote control service */
        private final RcsCapabilities capabilities;

        /** Type of the remote control service */
        private final RemoteControlType type;

        public RemoteControlInfoImpl(RemoteControlType rcsType, RcsCapabilities caps) {
            this.type = rcsType;
            this.capabilities = caps;
        }

        @Override
        public boolean getMotionInjectionSupport() {
            return this.capabilities.motionInjection;
        }

        @Override
        public boolean getKeyInjectionSupport() {
            return this.capabilities.keyInjection;
        }

        /**
         * Gets the type of the remote control service represented by this object.
         */
        public RemoteControlType getType() {
            return this.type;
        }
    }

    final VncServerListener listener;
    final VncServerOrientationListener orientationListener;
    final VncServerMirrorLinkListener mirrorLinkListener;
    final MirrorLinkCallbackHandler mirrorLinkCallbacks;
    final VncServerCallbackHandler callbackHandler;
    private Context context;
    private byte[] keyPair;
    private String desktopName;
    boolean encryptionEnabled;
    int authType;
    private Object connectionLock;
    /**
     * -1 while waiting, 0 on success; other values come from the service or are set here: 1 by
     * abortConnectionWait and 3 when no candidate is left.
     */
    private int connectionStatusCode;
    /**
     * True only after abortConnectionWait; stops waitForRemoteControl from moving to the next
     * candidate.
     */
    private boolean connectionWaitAborted;
    private boolean deviceInfoChanged = false;
    private Object deviceInfoLock;

    /**
     * Generates the key on its own thread; clearing keyGenThread before the callback lets destroy
     * skip the join once generation is done.
     */
    private class KeyGenerationThread extends Thread {
        private int keySize;
        private byte[] generatedKey;

        KeyGenerationThread(int keySize) {
            this.keySize = keySize;
        }

        @Override
        public void run() {
            LOGGER.info("Generating RSA key...");
            generatedKey = core.generateKey(keySize);
            LOGGER.info("RSA key generation complete");
            keyGenThread = null;
            connectionState = VncServerState.VNC_STATE_DISCONNECTED;
            connectionTearingDown.set(false);
            onKeyGenerated(generatedKey);
        }
    }

    private KeyGenerationThread keyGenThread;
    // Handler used to invoke callbacks.
    private final AtomicReference<Handler> handlerRef;
    private final AtomicReference<ExternalH264Encoder> h264EncoderRef =
            new AtomicReference<ExternalH264Encoder>();
    // Broadcast receiver that detects screen state.
    private BroadcastReceiver screenReceiver;
    /**
     * Owned by the core monitor in connect and resetInternal; onConnectionClosed clears it as the
     * connection ends.
     */
    ServerThread connectionThread;
    private boolean clipboardAllowed = true;
    int connectionState;
    final AtomicBoolean connectionTearingDown = new AtomicBoolean();
    private boolean clipboardToViewerEnabled = false;

    /**
     * Starts as NullCodec; completeServerSetup and onMlConnectionReceived replace it with a real
     * codec.
     */
    private ByteStringCodec clipboardCodec = new NullCodec();
    /**
     * Holds the ClipboardSync instance while clipboard sync runs; null otherwise.
     */
    private ClipboardSync clipboardSync;

    private Object userData;

    private Hashtable<String, ExtensionImpl> extensions = new Hashtable<String, ExtensionImpl>();
    private Pattern extensionNamePattern = Pattern.compile("[A-Za-z0-9._]*");
    /**
     * Stored inputs replayed by initializeCore; each list only gains entries here.
     */
    private Vector<String> licenseTexts = new Vector<String>();
    private Vector<Pair<Integer, byte[]>> licenseFeatures = new Vector<Pair<Integer, byte[]>>();
    private Vector<Integer> providedFeatures = new Vector<Integer>();
    private Vector<FeatureCheckMapping> featureChecks = new Vector<FeatureCheckMapping>();
    /**
     * Maps core runtime ids to checks; rebuilt whenever checks are re-registered.
     */
    private SparseArray<FeatureCheckMapping> featureCheckById = new SparseArray<FeatureCheckMapping>();

    /**
     * Screen off clears screenOn before posting the core update, screen on posts first and then
     * sets it; both core updates and flip-mode work run on asyncHandler.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                LOGGER.info("Screen is now off");
                AutomotiveVncServer.this.screenOn = false;
                this.postScreenState(true);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                LOGGER.info("Screen is now on");
                this.postScreenState(false);
                AutomotiveVncServer.this.screenOn = true;
            } else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                LOGGER.info("Configuration has changed");
                if (AutomotiveVncServer.this.asyncHandler != null) {
                    AutomotiveVncServer.this.asyncHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AutomotiveVncServer.this.updateFlipMode();
                        }
                    });
                }
            } else {
                LOGGER.severe("Unknown action: " + intent.getAction());
            }
        }

        private void postScreenState(final boolean screenOff) {
            if (AutomotiveVncServer.this.asyncHandler != null) {
                AutomotiveVncServer.this.asyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AutomotiveVncServer.this.setScreenOff(screenOff);
                    }
                });
            }
        }
    }

    private boolean screenOn = true;
    /**
     * Tasks posted but not yet run; replaced wholesale by cancelPendingCallbacks.
     */
    List<CallbackTask> pendingCallbacks = new ArrayList<CallbackTask>();

    // Server-side scaling
    private ScalingState scalingState;
    private SoftwareScaler softwareScaler;
    private int desktopWidth = 0;
    private int desktopHeight = 0;
    private int scaleWidth;
    private int scaleHeight;
    private boolean scaleKeepAspect;
    int remoteOrientation = -1;
    private int remoteOrientationMode = -1;
    int lastOrientation = -1;
    private int lastOrientationMode = -1;
    private boolean viewerSupportsH264 = false;
    private ScreenStateMonitor screenStateMonitor;
    private ActivityMonitor activityMonitor;
    private boolean mirrorLinkConnected = false;
    private RcsOrientationManager orientationManager;
    private ContextInformationReporter contextInfoManager;
    private DisplayInformationTracker displayInfoManager;
    private HandlerThread asyncThread;
    private Handler asyncHandler;
    private SamsungCallbacks samsungCallbacks;
    private ExtensionCallbacks extensionCallbackHandler;
    private CustomCallbackForwarder customCallbackForwarder;
    private boolean portraitBlockingEnabled = false;
    private boolean portraitBlanked = false;
    private int blankCounter;
    /**
     * Lock-state listener registered by onMlConnectionReceived, removed on disconnect or error.
     */
    private ScreenStateMonitor.ScreenStateListener keyguardListener;
    private KeyEventDispatcher keyEventDispatcher;

    MirrorLinkCallbackHandlerState eventMappingState = new MirrorLinkCallbackHandlerState();

    /**
     * Set from the client display size or a replayed scaling request; selects the encoder flags in
     * processScalingRequest.
     */
    private final AtomicBoolean wideScreen = new AtomicBoolean(false);

    /**
     * -1 until the first successful mapFramebuffer, so any later size comparison triggers a remap.
     */
    private int mappedFramebufferSize = -1;

    /**
     * Only with RCS_VIEW: answers the request named from pluralLabel by putting a copy of the
     * stored licence texts into the bundle.
     */
    private class ExtensionCallbacks implements RemoteControl.ICustomCallbacks {
        @Override
        public void customCallback(String str, Bundle bundle) {
            if (AutomotiveVncServer.this.currentRcsType != RemoteControlType.RCS_VIEW) {
                return;
            }
            if (str.equals("com.lantarex.get" + AutomotiveVncServer.pluralLabel + "s")) {
                bundle.putStringArrayList("texts", new ArrayList<String>(
                        AutomotiveVncServer.this.licenseTexts));
            }
        }
    }

    /**
     * handle is the caller-visible position; featureIds are kept so the check can be registered
     * again.
     */
    private static class FeatureCheckMapping {
        public VncRemoteFeatureCheckListener listener;
        public int[] featureIds;
        public int handle;

        FeatureCheckMapping(VncRemoteFeatureCheckListener listener,
                int[] features, int handle) {
            this.listener = listener;
            this.featureIds = features;
            this.handle = handle;
        }
    }

    /**
     * Hands every custom callback to the application as a custom event, with no filtering.
     */
    private class CustomCallbackForwarder implements RemoteControl.ICustomCallbacks {
        @Override
        public void customCallback(String str, Bundle bundle) {
            AutomotiveVncServer.this.notifyCustomEvent(str, bundle);
        }
    }

    /**
     * Only with RCS_SAMSUNG and an empty callback name; the core call is skipped while a release
     * holds the write lock, and its VncException is swallowed.
     */
    private class SamsungCallbacks implements RemoteControl.ICustomCallbacks {
        @Override
        public void customCallback(String str, Bundle bundle) {
            if (AutomotiveVncServer.this.currentRcsType != RemoteControlType.RCS_SAMSUNG) {
                return;
            }
            if (!str.isEmpty()) {
                return;
            }
            try {
                if (!AutomotiveVncServer.this.rcsLock.readLock().tryLock()) {
                    LOGGER.info("RCS is being disconnected, ignore Samsung RCS customCallback with extensionName "
                            + str);
                    return;
                }
                try {
                    AutomotiveVncServer.this.core.completeInit();
                } finally {
                    AutomotiveVncServer.this.rcsLock.readLock().unlock();
                }
            } catch (VncException e) {
            }
        }
    }

    // Cached bounds of the device framebuffer
    private Rect cachedDisplayRect;

    private static class RectPair {

        /** Rect in the coordinates of the captured framebuffer */
        public final Rect frameRect;

        /** Rect in the coordinates of the device display */
        public final Rect displayRect;

        public RectPair(Rect frameRect, Rect displayRect) {
            this.frameRect = frameRect;
            this.displayRect = displayRect;
        }
    }

    // The pair of rects currently used to scale context information
    private volatile RectPair currentMapping = new RectPair(new Rect(), new Rect());
    // The pair of rects to switch to once the core's frame matches them; null when up to date
    private volatile RectPair pendingMapping = null;
    // Last context information passed to VncServerCore
    private volatile ContextInfoPair lastContextInfo = null;
    /**
     * All-zero context used for background entries; isEmptyContext recognizes it.
     */
    private static final VNCContextInformation EMPTY_CONTEXT = new VNCContextInformation(0, 0, 0, 0, 0, 0);

    /**
     * Sorts a fixed table, keeps the low byte of each value, lowers the first byte by 32 for the
     * plural form and decodes the bytes as UTF-8; returns an empty string if decoding throws.
     */
    private static String buildLabel(boolean plural) {
        int[] intlabel = new int[]{617, 1893, 867, 1651, 1390, 364, 1125};
        byte[] chars = new byte[intlabel.length];
        Arrays.sort(intlabel);
        for (int i = 0; i < chars.length; i++)
            chars[i] = (byte) intlabel[i];

        if (plural) {
            chars[0] -= 32;
        }
        String rc = "";
        try {
            rc = new String(chars, "UTF-8");
        } catch (UnsupportedEncodingException ue) { }
        return rc;
    }

    /**
     * An empty rect when no mapping is pending.
     */
    Rect getPendingDisplayRect() {
        RectPair mapping = this.pendingMapping;
        if (mapping == null)
            return new Rect();
        return mapping.displayRect;
    }

    /**
     * The display rect that context information is scaled from (empty until a mapping is known).
     */
    Rect getMappedDisplayRect() {
        return this.currentMapping.displayRect;
    }

    /**
     * Cached until releaseRemoteControl clears it. An exited service gives an empty rect and
     * leaves the cache unset, so the next call asks again.
     */
    Rect getDisplayRect() {
        if (this.cachedDisplayRect == null) {
            try {
                RemoteControl.DeviceInfo dev = this.remoteControl.getDeviceInfo();
                this.cachedDisplayRect =
                        new Rect(0, 0, dev.fbWidth, dev.fbHeight);
            } catch (RemoteControl.ServiceExitedException e) {
                return new Rect();
            }
        }
        return this.cachedDisplayRect;
    }

    /**
     * Takes effect on the next candidate search and availability check.
     */
    @Override
    public void setRemoteControlServicePackage(String packageName) {
        this.remoteControlServicePackage = packageName;
    }

    private KeyEventMapper eventManager;

    private boolean eventMappingSet;

    /**
     * Run by the orientation timer to advance the blank counter.
     */
    private final Runnable orientationCheckRunnable = new Runnable() {
        @Override
        public void run() {
            AutomotiveVncServer.this.onFrameWhileBlanked();
        }
    };
}
