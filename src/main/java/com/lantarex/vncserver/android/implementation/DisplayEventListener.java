package com.lantarex.vncserver.android.implementation;

import android.os.RemoteControl;

import com.lantarex.vncserver.core.VncPixelFormat;

/**
 * DisplayEventListener is an interface implemented by objects that
 * are told about remote control and pixel format changes.
 */

public interface DisplayEventListener {
  /** Handles a new remote control.
   * @param remoteControl_ is the new remote control, which may be null.
   */
  void onRemoteControlChanged(RemoteControl remoteControl_);

  /** Handles changes to the pixel format.
   * @param pixelFormat is the new pixel format.
   */
  void onPixelFormatChanged(VncPixelFormat pixelFormat);
}
