/*
 * Keeps the registered MirrorLink key event listeners and passes each key event to them as a
 * keysym plus a set of down, repeat and modifier flag bits. Delivery stops at the first listener
 * that reports the event as handled.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.android.VncMirrorLinkKeyEventListener;

import java.util.Vector;

class KeyEventDispatcher {
    /**
     * These flag bits are combined into the modifiers value; for example, a repeated key-down with
     * no modifier gives 1 | 2 = 3.
     */
    private static final int VNCMLEVENT_KEY_DOWN = 1;
    private static final int VNCMLEVENT_KEY_REPEAT = 2;
    private static final int VNCMLEVENT_KEY_MODIFIER = 4;

    private Vector<VncMirrorLinkKeyEventListener> listeners =
        new Vector<VncMirrorLinkKeyEventListener>();
    
    void addListener(VncMirrorLinkKeyEventListener listener) {
        listeners.add(listener);
    }
    
    void removeListener(VncMirrorLinkKeyEventListener listener){
        listeners.remove(listener);
    }
    
    boolean dispatchKeyEvent(boolean down, KeyMap.Key key, boolean repeat, 
            boolean modifierState) {
        int keysym = (int) key.id;
        int modifiers = 0;

        if (down) {
            modifiers |= VNCMLEVENT_KEY_DOWN;
        }

        if (repeat) {
            modifiers |= VNCMLEVENT_KEY_REPEAT;
        }

        if (modifierState) {
            modifiers |= VNCMLEVENT_KEY_MODIFIER;
        }

        // Listeners are asked in the order they were added. The result is false only when none
        // handles the event, which includes the case of no listeners.
        for (VncMirrorLinkKeyEventListener listener : listeners) {
            if (listener.mlKeyEventReceived(keysym, modifiers)) {
                return true;
            }
        }

        return false;
    }
}
