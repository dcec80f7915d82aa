package com.lantarex.vncserver.android.implementation;

/** Implemented by code that is interested to hear about device rotation. */
public interface RotationListener {
  /**
   * @param displayRotation The new display rotation.
   */
  void onRotationChanged(int displayRotation);
}
