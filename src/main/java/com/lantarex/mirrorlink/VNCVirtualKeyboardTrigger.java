/*
 * Carries one request to show or remove the viewer's onscreen keyboard: a flags word plus an
 * optional cursor position and text input area, all fixed at construction. The flags decide which
 * of the other two values a reader may use.
 */
package com.lantarex.mirrorlink;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Requests to trigger the viewer's onscreen keyboard. The keyboard is triggered
 * on the viewer when this event is encountered.
 * 
 */
public class VNCVirtualKeyboardTrigger {
    /**
     * Bits 0 to 4 are independent flags, each tested with a bitwise AND; for example, flags 0x103
     * means the cursor and area are valid and the keyboard type is QWERTY.
     */
    public static final int FLAG_CURSOR_VALID                    = (1 << 0);
    public static final int FLAG_AREA_VALID                      = (1 << 1);
    public static final int FLAG_KEY_EVENT_LISTING_FOLLOWS       = (1 << 2);
    public static final int FLAG_REMOVE_KEYBOARD                 = (1 << 3);
    public static final int FLAG_TEXT_ENTRY_EXCHANGE             = (1 << 4);

    /**
     * Bits 8 to 15 hold a type value rather than separate bits, so read it as flags &
     * FLAG_TYPE_MASK and compare with a FLAG_TYPE constant. FLAG_TYPE_UNKNOWN is 0, so testing
     * flags & FLAG_TYPE_UNKNOWN always gives zero.
     */
    public static final int FLAG_TYPE_UNKNOWN            = 0; // Keyboard type could not be determined
    public static final int FLAG_TYPE_QWERTY             = (1 << 8); // QWERTY keyboard displayed
    public static final int FLAG_TYPE_NUMERIC            = (2 << 8); // Numeric keyboard displayed
    public static final int FLAG_TYPE_MASK               = (0xff << 8); // Keyboard type mask

    private int flags;
    private Point cursorPosition;
    private Rect textInputArea;

    /**
     * The Point and Rect references are stored as passed and returned as they are by the getters,
     * so changes made to those objects by any holder show through this object.
     */
    public VNCVirtualKeyboardTrigger(int flags, Point cursorPosition, Rect textInputArea) {
        this.flags = flags;
        this.cursorPosition = cursorPosition;
        this.textInputArea = textInputArea;
    }

    /**
     * Returns the flags field of the request.
     * 
     * This is a bitfield that is a combination of various FLAG bits.
     * 
     * @see #FLAG_CURSOR_VALID
     * @see #FLAG_AREA_VALID
     * @see #FLAG_KEY_EVENT_LISTING_FOLLOWS
     * @see #FLAG_REMOVE_KEYBOARD
     * @see #FLAG_TEXT_ENTRY_EXCHANGE
     * @see #FLAG_TYPE_UNKNOWN
     * @see #FLAG_TYPE_QWERTY
     * @see #FLAG_TYPE_NUMERIC
     * @see #FLAG_TYPE_MASK
     */
    public int getFlags() {
        return flags;
    }

    /**
     * This is a x and y coordinate for the text entry cursor location on the
     * server.
     * 
     * The cursor position is valid only if the flags field has
     * {@link #FLAG_CURSOR_VALID} set.
     * 
     * @return The x,y coordinate for the text entry cursor position on the
     * server.
     * 
     */
    public Point getCursorPosition() {
        return cursorPosition;
    }

    /**
     * This is the area, in terms of the server's framebuffer, of the text
     * input (edit) box.
     * 
     * The input box area is valid only when the flags field has
     * {@link #FLAG_AREA_VALID} set.
     * 
     * @return The complete text input box area.
     */
    public Rect getTextInputArea() {
        return textInputArea;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("VNCVirtualKeyboardTrigger\n");
        buf.append("  - flags          = 0x" + Integer.toHexString(flags) + "\n");
        // Prints cursorPosition and textInputArea whatever the valid flags say; a null one prints
        // as null.
        buf.append("  - cursorPosition = " + (cursorPosition == null ? "null" :
                   "(" + cursorPosition.x + ", " + cursorPosition.y + ")") + "\n");
        buf.append("  - textInputArea  = " + (textInputArea == null ? "null" :
                   "(" + textInputArea.left + ", " + textInputArea.top +
                   ") - ("+ textInputArea.right + ", " + textInputArea.bottom + ")") + "\n");
        return buf.toString();
    }
}
