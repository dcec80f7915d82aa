/*
 * The input session of one connected remote control service, and the object the native server
 * receives from VncServerCore.getDelegateObject: it calls keyEvent and pointerEvent with what the
 * viewer sent. Keysyms become Android keys through KeyMap. While MirrorLink is enabled, MirrorLink
 * keysyms (0x30000000 to 0x3000ffff) are first offered to the registered
 * VncMirrorLinkKeyEventListeners through KeyEventDispatcher, and only those no listener handles
 * are injected. Keys are injected through RemoteControl.injectKeyEvent as coming from the virtual
 * keyboard. Pointer button 1 is a finger on the touchscreen: its gestures are injected through
 * RemoteControl.injectMotionEvent, and one touch point is advertised.
 */
package com.lantarex.vncserver.android.implementation;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteControl;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.logging.Logger;

public class InputInjector {
    private static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");

    private final RemoteControl remoteControl;
    private final KeyEventDispatcher keyEventDispatcher;
    private final KeyMap keyMap;
    /**
     * Keysyms held down, with the time each went down; a second down of a held keysym is a repeat.
     */
    private final HashMap<Integer, Long> downTimes = new HashMap<Integer, Long>();
    private volatile boolean mirrorLinkEnabled;
    /**
     * When button 1 went down, kept for the whole gesture; null while it is up.
     */
    private Long touchDownTime;
    private int touchX;
    private int touchY;

    /**
     * The context, handler (null at every call) and core are not needed to inject keys.
     */
    InputInjector(Context context, RemoteControl remoteControl, Handler handler, VncServerCore core,
            KeyEventDispatcher keyEventDispatcher) {
        this.remoteControl = remoteControl;
        this.keyEventDispatcher = keyEventDispatcher;
        this.keyMap = new KeyMap();
    }

    /**
     * Injected keys without a device of their own come from the virtual keyboard; KeyMap reads
     * its character map.
     */
    static int getVirtualDeviceId() {
        return KeyCharacterMap.VIRTUAL_KEYBOARD;
    }

    void setMirrorLinkEnabled(boolean enabled) {
        this.mirrorLinkEnabled = enabled;
    }

    /**
     * The pointer type advertised to a MirrorLink viewer (the top byte of the pointer support):
     * the number of touch points this session injects, one.
     */
    int getInputCapabilities() {
        return 1;
    }

    /**
     * Called by the native server for each key the viewer presses or releases.
     */
    public synchronized void keyEvent(int keysym, boolean down) {
        long now = SystemClock.uptimeMillis();
        Long downTime = down ? this.downTimes.get(keysym) : this.downTimes.remove(keysym);
        boolean repeat = down && downTime != null;
        if (down && downTime == null) {
            this.downTimes.put(keysym, now);
        }
        long sym = keysym & 0xffffffffL;
        KeyMap.Key key = this.keyMap.lookup(sym, this.mirrorLinkEnabled);
        if (key == null) {
            // A composed character the layout has no key for is typed as accent plus letter.
            char[] chars = down ? this.keyMap.getDeadKeyChars(sym) : null;
            if (chars != null) {
                KeyEvent[] events = KeyCharacterMap.load(getVirtualDeviceId()).getEvents(chars);
                if (events != null) {
                    for (KeyEvent event : events) {
                        this.inject(event);
                    }
                }
            }
            return;
        }
        if (this.mirrorLinkEnabled && sym >= 0x30000000L && sym <= 0x3000ffffL
                && this.keyEventDispatcher.dispatchKeyEvent(down, key, repeat,
                        this.modifierHeld())) {
            return;
        }
        // An id-only key is a MirrorLink keysym with no Android key: no listener took it.
        if (key.keyCode == 0) {
            return;
        }
        this.inject(new KeyEvent(downTime == null ? now : downTime, now,
                down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, key.keyCode, repeat ? 1 : 0,
                key.metaState, getVirtualDeviceId(), 0, 0, InputDevice.SOURCE_KEYBOARD));
    }

    /**
     * Called by the native server for each pointer event, in device coordinates. Button 1 going
     * down, moving while held and going up become a touch down, move and up; other events are
     * not injected.
     */
    public synchronized void pointerEvent(int x, int y, int buttonMask) {
        boolean pressed = (buttonMask & 1) != 0;
        long now = SystemClock.uptimeMillis();
        int action;
        if (pressed && this.touchDownTime == null) {
            this.touchDownTime = now;
            action = MotionEvent.ACTION_DOWN;
        } else if (pressed && (x != this.touchX || y != this.touchY)) {
            action = MotionEvent.ACTION_MOVE;
        } else if (!pressed && this.touchDownTime != null) {
            action = MotionEvent.ACTION_UP;
        } else {
            return;
        }
        MotionEvent event = MotionEvent.obtain(this.touchDownTime, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        this.touchX = x;
        this.touchY = y;
        if (!pressed) {
            this.touchDownTime = null;
        }
        try {
            this.remoteControl.injectMotionEvent(event);
        } catch (RemoteControl.ServiceExitedException e) {
            LOGGER.info("Pointer event dropped: the remote control service has exited");
        }
    }

    /**
     * True while a Shift, Control, Meta, Alt, Super or Hyper keysym (0xffe1 to 0xffee) is held.
     */
    private boolean modifierHeld() {
        for (int sym : this.downTimes.keySet()) {
            if (sym >= 0xffe1 && sym <= 0xffee) {
                return true;
            }
        }
        return false;
    }

    private void inject(KeyEvent event) {
        try {
            this.remoteControl.injectKeyEvent(event);
        } catch (RemoteControl.ServiceExitedException e) {
            LOGGER.info("Key event dropped: the remote control service has exited");
        }
    }
}
