/*
 * Scales the captured framebuffer to the size AutomotiveVncServer configures when the remote
 * control service cannot scale. The scaled frame is kept in a file of its own, which the core maps
 * in place of the service's framebuffer: configure and update (called after every remap) point
 * the core at it. onRegionUpdated rescales a changed region of the service's framebuffer (given in
 * its coordinates; nearest pixel) and marks the scaled region as updated in the core. disable
 * points the core back at the service's framebuffer and has the display re-read. Everything runs
 * under the core monitor, the lock the callers already share.
 */
package com.lantarex.vncserver.android.implementation;

import android.graphics.Rect;
import android.os.ParcelFileDescriptor;
import android.os.RemoteControl;

import com.lantarex.vncserver.core.VncException;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

final class SoftwareScaler {
    private static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");

    private final AutomotiveVncServer server;
    /** Between a successful configure and disable or release. */
    private boolean enabled;
    /** True while the core maps the scaled frame. */
    private boolean attached;
    private int width;
    private int height;
    private int stride;
    private int bpp;
    private int format;
    private int sourceWidth;
    private int sourceHeight;
    private int sourceStride;
    private File file;
    private ParcelFileDescriptor scaledFd;
    private FileChannel scaled;
    private FileDescriptor sourceFd;
    private FileChannel source;

    SoftwareScaler(AutomotiveVncServer server) {
        this.server = server;
    }

    /**
     * A size of 0 on either axis is no scaling: false.
     */
    boolean configure(RemoteControl.DeviceInfo info, int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        synchronized (this.server.core) {
            this.width = width;
            this.height = height;
            this.enabled = true;
            if (!this.update(info)) {
                this.enabled = false;
                return false;
            }
            return true;
        }
    }

    /**
     * Takes the service's new framebuffer description and points the core at the scaled frame;
     * without a mapped framebuffer this waits for the next mapping. False when not enabled or when
     * the core refuses the scaled frame.
     */
    boolean update(RemoteControl.DeviceInfo info) {
        synchronized (this.server.core) {
            if (!this.enabled) {
                return false;
            }
            this.bpp = AutomotiveVncServer.bytesPerPixel(info);
            this.format = AutomotiveVncServer.framebufferFormat(info);
            this.sourceWidth = AutomotiveVncServer.framebufferWidth(info);
            this.sourceHeight = AutomotiveVncServer.framebufferHeight(info);
            this.sourceStride = AutomotiveVncServer.getPixelRowLength(info);
            this.stride = this.width * this.bpp;
            if (this.server.getFileDescriptor() == null) {
                return true;
            }
            int size = this.stride * this.height;
            try {
                if (this.file == null || this.file.length() != size) {
                    this.closeFile();
                    this.file = File.createTempFile("scaled", ".raw");
                    RandomAccessFile raf = new RandomAccessFile(this.file, "rw");
                    raf.setLength(size);
                    this.scaled = raf.getChannel();
                    this.scaledFd = ParcelFileDescriptor.open(this.file,
                            ParcelFileDescriptor.MODE_READ_WRITE);
                }
                this.server.core.setFrameBuffer(this.width, this.height, this.bpp, this.format,
                        this.stride, size, this.scaledFd.getFileDescriptor());
            } catch (IOException | VncException e) {
                LOGGER.log(Level.SEVERE, "Software scaler cannot provide the scaled frame", e);
                return false;
            }
            this.attached = true;
            this.onRegionUpdated(new Rect(0, 0, this.sourceWidth, this.sourceHeight));
            return true;
        }
    }

    void onRegionUpdated(Rect rect) {
        synchronized (this.server.core) {
            FileDescriptor fd = this.server.getFileDescriptor();
            if (!this.attached || fd == null) {
                return;
            }
            // One stream per descriptor: it is never closed, since the descriptor is the server's.
            if (fd != this.sourceFd) {
                this.sourceFd = fd;
                this.source = new FileInputStream(fd).getChannel();
            }
            int left = rect.left * this.width / this.sourceWidth;
            int top = rect.top * this.height / this.sourceHeight;
            int right = Math.min(this.width,
                    (rect.right * this.width + this.sourceWidth - 1) / this.sourceWidth);
            int bottom = Math.min(this.height,
                    (rect.bottom * this.height + this.sourceHeight - 1) / this.sourceHeight);
            if (left >= right || top >= bottom) {
                return;
            }
            ByteBuffer sourceRow = ByteBuffer.allocate(this.sourceWidth * this.bpp);
            ByteBuffer scaledRow = ByteBuffer.allocate((right - left) * this.bpp);
            try {
                for (int y = top; y < bottom; y++) {
                    long position = (long) (y * this.sourceHeight / this.height) * this.sourceStride;
                    sourceRow.clear();
                    while (sourceRow.hasRemaining()
                            && this.source.read(sourceRow, position + sourceRow.position()) > 0) {
                    }
                    scaledRow.clear();
                    for (int x = left; x < right; x++) {
                        scaledRow.put(sourceRow.array(), x * this.sourceWidth / this.width * this.bpp,
                                this.bpp);
                    }
                    scaledRow.flip();
                    this.scaled.write(scaledRow, (long) y * this.stride + left * this.bpp);
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Software scaler cannot scale the framebuffer", e);
                return;
            }
            this.server.core.screenUpdated(left, top, right - left, bottom - top);
        }
    }

    /**
     * Points the core back at the service's framebuffer (the part of it the server checked fits)
     * and has the display re-read.
     */
    void disable() {
        synchronized (this.server.core) {
            this.enabled = false;
            if (!this.attached) {
                return;
            }
            this.attached = false;
            FileDescriptor fd = this.server.getFileDescriptor();
            if (fd != null) {
                try {
                    this.server.core.setFrameBuffer(this.sourceWidth, this.sourceHeight, this.bpp,
                            this.format, this.sourceStride,
                            (this.sourceHeight - 1) * this.sourceStride + this.sourceWidth * this.bpp,
                            fd);
                } catch (VncException e) {
                    LOGGER.log(Level.SEVERE, "Cannot restore the unscaled framebuffer", e);
                }
            }
        }
        this.server.resendConnectionStatus();
    }

    void release() {
        synchronized (this.server.core) {
            this.enabled = false;
            this.attached = false;
            this.closeFile();
        }
    }

    int getWidth() {
        return this.width;
    }

    int getHeight() {
        return this.height;
    }

    int getStride() {
        return this.stride;
    }

    private void closeFile() {
        try {
            if (this.scaled != null) {
                this.scaled.close();
            }
            if (this.scaledFd != null) {
                this.scaledFd.close();
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Software scaler cannot close the scaled frame", e);
        }
        if (this.file != null) {
            this.file.delete();
        }
        this.file = null;
        this.scaled = null;
        this.scaledFd = null;
    }
}
