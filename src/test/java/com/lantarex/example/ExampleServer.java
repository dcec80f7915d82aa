/*
 * The start of the SDK: the app's part and no more. It creates an AutomotiveVncServer with a
 * listener that logs the callbacks and a Handler on its own thread, sets a desktop name and listens
 * on a TCP port until the viewer disconnects or the time limit passes. Robolectric is the Android
 * host, its clock moved on with real time as a device's is; the device stand-in
 * (android.os.RemoteControl) gives the framebuffer and the native stand-in (stubs/native) speaks
 * RFB. Not part of the test run (it waits for a viewer):
 *
 *   mvn -B -q test -Dtest=ExampleServer -Dexample.port=5900 -Dexample.seconds=60
 */
package com.lantarex.example;

import android.os.Handler;
import android.os.HandlerThread;

import com.lantarex.vncserver.android.VncServer;
import com.lantarex.vncserver.android.VncServerListener;
import com.lantarex.vncserver.android.implementation.AutomotiveVncServer;
import com.lantarex.vncserver.android.implementation.SessionSupport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExampleServer {
    private static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");

    @Test
    public void main() throws Exception {
        int port = Integer.getInteger("example.port", 5900);
        long seconds = Long.getLong("example.seconds", 60);
        final CountDownLatch ended = new CountDownLatch(1);

        VncServerListener listener = new VncServerListener() {
            public void listeningCb(VncServer server, String address) {
                LOGGER.info("Example: listening on " + address);
            }

            public void connectingCb(VncServer server) {
                LOGGER.info("Example: connecting");
            }

            public void acceptRequested(VncServer server, String address) {
                LOGGER.info("Example: accepting " + address);
                try {
                    server.accept(true);
                } catch (Exception e) {
                    LOGGER.warning("Example: accept failed: " + e);
                }
            }

            public void connectedCb(VncServer server, String remoteAddress) {
                LOGGER.info("Example: connected to " + remoteAddress);
            }

            public void runningCb(VncServer server) {
                LOGGER.info("Example: running");
            }

            public void disconnectedCb(VncServer server) {
                LOGGER.info("Example: disconnected");
                ended.countDown();
            }

            public void errorCb(VncServer server, int errorCode, Exception exception) {
                LOGGER.info("Example: error " + errorCode + " " + exception);
                ended.countDown();
            }

            public void authCb(VncServer server, String userName, String credential) {
                LOGGER.info("Example: authentication of " + userName);
            }

            public void loginCb(VncServer server, boolean success, boolean secure) {
                LOGGER.info("Example: login " + success + " secure " + secure);
            }

            public void remoteKeyCb(VncServer server, byte[] keyId, byte[] remoteKey) {
                LOGGER.info("Example: remote key");
            }

            public void keygenCb(VncServer server, byte[] keyData) {
                LOGGER.info("Example: key generated");
            }

            public void desktopSizeRequested(VncServer server, int width, int height) {
                LOGGER.info("Example: desktop size " + width + "x" + height + " requested");
            }

            public void remoteControlAvailableCb(VncServer server, int errorCode) {
                LOGGER.info("Example: remote control available, code " + errorCode);
            }
        };

        Thread clock = SessionSupport.runClock();
        HandlerThread callbackThread = new HandlerThread("ExampleCallbacks");
        callbackThread.start();
        VncServer server = new AutomotiveVncServer(RuntimeEnvironment.getApplication(), listener,
                null, null, null, null, new Handler(callbackThread.getLooper()));
        server.setDesktopName("VNC Automotive example");
        server.listen(port);
        if (!ended.await(seconds, TimeUnit.SECONDS)) {
            LOGGER.info("Example: " + seconds + " s passed");
        }
        server.destroy();
        callbackThread.quitSafely();
        clock.interrupt();
    }
}
