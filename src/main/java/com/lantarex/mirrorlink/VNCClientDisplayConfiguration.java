/*
 * Mutable holder for a client display's description: version numbers, pixel and physical size,
 * viewing distance, and three capability bit masks. The constructor fills every field, and each
 * field has a plain getter and setter with no checks or derived values. Callers therefore own the
 * ranges and must build the flag values from the inherited FRAMEBUFFER_CONFIGURATION_,
 * PIXELFORMAT_SUPPORT_ and RESIZE_FACTOR_ constants. toString prints the three masks in hex and
 * every other field in decimal.
 */
package com.lantarex.mirrorlink;

/**
 * The VNCClientDisplayConfiguration contains all the display configuration
 * on the connected client.
 */
public class VNCClientDisplayConfiguration extends DisplayConfiguration {

    private int clientMajorVersion;
    private int clientMinorVersion;
    /**
     * OR of FRAMEBUFFER_CONFIGURATION_ flags; for example 0x0C allows both upscaling and
     * downscaling.
     */
    private int framebufferConfiguration;
    /**
     * Pixel and millimetre sizes are separate fields, and nothing keeps them consistent. Together
     * they give density: for example, 800 px across 160 mm is 5 px per mm.
     */
    private int clientDisplayWidthPixels;
    private int clientDisplayHeightPixels;
    private int clientDisplayWidthMillimeters;
    private int clientDisplayHeightMillimeters;
    /**
     * Measured in the same unit as the physical width and height fields.
     */
    private int clientDistanceFromUserMillimeters;
    /**
     * OR of PIXELFORMAT_SUPPORT_ bits; 0 is the same as PIXELFORMAT_SUPPORT_NONE.
     */
    private int pixelFormatSupport;
    /**
     * OR of RESIZE_FACTOR_ bits; for example 0x0401 offers 1:1 plus 2:3.
     */
    private int resizeFactors;

    public int getClientMajorVersion() {
        return clientMajorVersion;
    }
    public void setClientMajorVersion(int clientMajorVersion) {
        this.clientMajorVersion = clientMajorVersion;
    }

    public int getClientMinorVersion() {
        return clientMinorVersion;
    }
    public void setClientMinorVersion(int clientMinorVersion) {
        this.clientMinorVersion = clientMinorVersion;
    }

    public int getFramebufferConfiguration() {
        return framebufferConfiguration;
    }
    /**
     * Replaces the whole mask. To add one flag, pass getFramebufferConfiguration() | flag.
     */
    public void setFramebufferConfiguration(int framebufferConfiguration) {
        this.framebufferConfiguration = framebufferConfiguration;
    }

    public int getClientDisplayWidthPixels() {
        return clientDisplayWidthPixels;
    }
    public void setClientDisplayWidthPixels(int clientDisplayWidthPixels) {
        this.clientDisplayWidthPixels = clientDisplayWidthPixels;
    }

    public int getClientDisplayHeightPixels() {
        return clientDisplayHeightPixels;
    }
    public void setClientDisplayHeightPixels(int clientDisplayHeightPixels) {
        this.clientDisplayHeightPixels = clientDisplayHeightPixels;
    }

    public int getClientDisplayWidthMillimeters() {
        return clientDisplayWidthMillimeters;
    }
    public void setClientDisplayWidthMillimeters(int clientDisplayWidthMillimeters) {
        this.clientDisplayWidthMillimeters = clientDisplayWidthMillimeters;
    }

    public int getClientDisplayHeightMillimeters() {
        return clientDisplayHeightMillimeters;
    }
    public void setClientDisplayHeightMillimeters(int clientDisplayHeightMillimeters) {
        this.clientDisplayHeightMillimeters = clientDisplayHeightMillimeters;
    }

    public int getClientDistanceFromUserMillimeters() {
        return clientDistanceFromUserMillimeters;
    }
    public void setClientDistanceFromUserMillimeters(int clientDistanceFromUserMillimeters) {
      this.clientDistanceFromUserMillimeters = clientDistanceFromUserMillimeters;
    }

    public int getPixelFormatSupport() {
        return pixelFormatSupport;
    }
    /**
     * Also replaces the whole mask rather than adding bits to it.
     */
    public void setPixelFormatSupport(int pixelFormatSupport) {
        this.pixelFormatSupport = pixelFormatSupport;
    }

    public int getResizeFactors() {
        return resizeFactors;
    }
    public void setResizeFactors(int resizeFactors) {
        this.resizeFactors = resizeFactors;
    }

    /**
     * Builds a multi-line report with one field per line. Integer.toHexString prints a negative
     * mask in unsigned two's-complement form, so -1 appears as ffffffff.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("VNCClientDisplayConfiguration\n");
        sb.append("    - clientMajorVersion                = " + this.clientMajorVersion                + "\n");
        sb.append("    - clientMinorVersion                = " + this.clientMinorVersion                + "\n");
        sb.append("    - framebufferConfiguration          = 0x" + Integer.toHexString(this.framebufferConfiguration)  + "\n");
        sb.append("    - clientDisplayWidthPixels          = " + this.clientDisplayWidthPixels          + "\n");
        sb.append("    - clientDisplayHeightPixels         = " + this.clientDisplayHeightPixels         + "\n");
        sb.append("    - clientDisplayWidthMillimeters     = " + this.clientDisplayWidthMillimeters     + "\n");
        sb.append("    - clientDisplayHeightMillimeters    = " + this.clientDisplayHeightMillimeters    + "\n");
        sb.append("    - clientDistanceFromUserMillimeters = " + this.clientDistanceFromUserMillimeters + "\n");
        sb.append("    - pixelFormatSupport                = 0x" + Integer.toHexString(this.pixelFormatSupport) + "\n");
        sb.append("    - resizeFactors                     = 0x" + Integer.toHexString(this.resizeFactors)      + "\n");
        
        return sb.toString();
    }

    /**
     * The ten ints are taken in field order. Because all of them are int, swapping two arguments,
     * such as width and height, still compiles and quietly stores the wrong values.
     */
    public VNCClientDisplayConfiguration(int clientMajorVersion,
            int clientMinorVersion,
            int framebufferConfiguration,
            int clientDisplayWidthPixels,
            int clientDisplayHeightPixels,
            int clientDisplayWidthMillimeters,
            int clientDisplayHeightMillimeters,
            int clientDistanceFromUserMillimeters,
            int pixelFormatSupport,
            int resizeFactors) {

        this.clientMajorVersion = clientMajorVersion;
        this.clientMinorVersion = clientMinorVersion;
        this.framebufferConfiguration = framebufferConfiguration;
        this.clientDisplayWidthPixels = clientDisplayWidthPixels;
        this.clientDisplayHeightPixels = clientDisplayHeightPixels;
        this.clientDisplayWidthMillimeters = clientDisplayWidthMillimeters;
        this.clientDisplayHeightMillimeters = clientDisplayHeightMillimeters;
        this.clientDistanceFromUserMillimeters = clientDistanceFromUserMillimeters;
        this.pixelFormatSupport = pixelFormatSupport;
        this.resizeFactors = resizeFactors;
    }
}
