/*
 * Runs a subclass's pumpData() as the thread's work. An IOException ends the work with an info log
 * instead of propagating, while a VncException still propagates to the caller.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.core.VncException;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * DataPump is abstract baseclass for data-moving threads.
 */

abstract class DataPump extends VncThread {
  private static final Logger LOG = Logger.getLogger("com.lantarex.serversdk");

  DataPump(ServerThread owner) {
    super(owner);
  }

  abstract void pumpData() throws IOException, VncException;

  @Override
  protected void doWork() throws VncException {
    try {
      pumpData();
    } catch (IOException ex) {
      LOG.info("Data pump, " + getClass().getName() + ", caught IOException");
    }
  }

}
