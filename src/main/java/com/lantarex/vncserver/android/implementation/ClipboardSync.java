/*
 * Keeps the Android clipboard and the viewer's clipboard in step for one session. Text put on the
 * Android clipboard is passed to the Listener while the feature is enabled (setFeatureEnabled);
 * text from the viewer is put on the clipboard by setText and is not passed back. create gives
 * null when the device has no clipboard service.
 */
package com.lantarex.vncserver.android.implementation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

final class ClipboardSync implements ClipboardManager.OnPrimaryClipChangedListener {
    interface Listener {
        void onTextChanged(String text);
    }

    private final Listener listener;
    private final Context context;
    private final ClipboardManager clipboard;
    private volatile boolean featureEnabled;
    /**
     * The last text setText put on the clipboard; a change to this same text is not passed on.
     */
    private volatile String textFromViewer;

    private ClipboardSync(Listener listener, Context context, ClipboardManager clipboard) {
        this.listener = listener;
        this.context = context;
        this.clipboard = clipboard;
    }

    static ClipboardSync create(Listener listener, Context context) {
        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return null;
        }
        ClipboardSync sync = new ClipboardSync(listener, context, clipboard);
        clipboard.addPrimaryClipChangedListener(sync);
        return sync;
    }

    void setFeatureEnabled(boolean enabled) {
        this.featureEnabled = enabled;
    }

    void setText(String text) {
        this.textFromViewer = text;
        this.clipboard.setPrimaryClip(ClipData.newPlainText("VNC", text));
    }

    void release() {
        this.clipboard.removePrimaryClipChangedListener(this);
    }

    @Override
    public void onPrimaryClipChanged() {
        ClipData clip = this.clipboard.getPrimaryClip();
        if (!this.featureEnabled || clip == null || clip.getItemCount() == 0) {
            return;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(this.context);
        if (text == null || text.toString().equals(this.textFromViewer)) {
            return;
        }
        this.listener.onTextChanged(text.toString());
    }
}
