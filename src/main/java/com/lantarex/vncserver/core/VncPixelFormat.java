/*
 * Describes how a pixel is laid out: depth and bits per pixel, byte order, whether it is true
 * colour, and for true colour each channel's bit shift and maximum value. Instances are mutable.
 * They are built either through the ten-argument constructor or by chaining setters, each of which
 * returns the same object, and the predefined constants are made that way. equals compares only
 * the fields that matter for the colour mode, while hashCode sums all fields.
 */
package com.lantarex.vncserver.core;

public class VncPixelFormat {
    /**
     * Shared mutable instance, so a setter called on it changes it for every user; copy it with
     * the copy constructor before altering it. Red, green and blue occupy bits 16-23, 8-15 and 0-7
     * of a 32-bit pixel, leaving 8 bits above depth 24 unused.
     */
    public final static VncPixelFormat RGB_888 = new VncPixelFormat()
            .setDepth(24)
            .setBitsPerPixel(32)
            .setBigEndianFlag(false)
            .setTrueColorFlag(true)
            .setRedShift(16)
            .setGreenShift(8)
            .setBlueShift(0)
            .setRedMax(255)
            .setGreenMax(255)
            .setBlueMax(255);

    /**
     * The channel widths follow from the maxima: 31 needs 5 bits and 63 needs 6, so red spans bits
     * 11-15, green bits 5-10 and blue bits 0-4, filling all 16 bits.
     */
    public final static VncPixelFormat RGB_565 = new VncPixelFormat()
            .setDepth(16)
            .setBitsPerPixel(16)
            .setBigEndianFlag(false)
            .setTrueColorFlag(true)
            .setRedShift(11)
            .setGreenShift(5)
            .setBlueShift(0)
            .setRedMax(31)
            .setGreenMax(63)
            .setBlueMax(31);

    /**
     * Red max 7 at shift 5 covers bits 5-7, green max 7 at shift 2 covers bits 2-4, and blue max 3
     * covers bits 0-1, exactly 8 bits.
     */
    public final static VncPixelFormat RGB_332 = new VncPixelFormat()
            .setDepth(8)
            .setBitsPerPixel(8)
            .setBigEndianFlag(false)
            .setTrueColorFlag(true)
            .setRedShift(5)
            .setGreenShift(2)
            .setBlueShift(0)
            .setRedMax(7)
            .setGreenMax(7)
            .setBlueMax(3);

    /**
     * Only true colour is switched off; the shifts and maxima keep their default 0, and equals
     * ignores them in this mode.
     */
    public final static VncPixelFormat PAL_8 = new VncPixelFormat()
            .setDepth(8)
            .setBitsPerPixel(8)
            .setBigEndianFlag(false)
            .setTrueColorFlag(false);

    private int depth;
    private int bitsPerPixel;
    private boolean bigEndianFlag;
    private boolean trueColorFlag;
    private int redShift;
    private int greenShift;
    private int blueShift;
    private int redMax;
    private int greenMax;
    private int blueMax;

    public VncPixelFormat(int depth, int bitsPerPixel, boolean bigEndianFlag, boolean trueColorFlag, int redShift, int greenShift, int blueShift, int redMax, int greenMax, int blueMax) {
        this.depth = depth;
        this.bitsPerPixel = bitsPerPixel;
        this.bigEndianFlag = bigEndianFlag;
        this.trueColorFlag = trueColorFlag;
        this.redShift = redShift;
        this.greenShift = greenShift;
        this.blueShift = blueShift;
        this.redMax = redMax;
        this.greenMax = greenMax;
        this.blueMax = blueMax;
    }

    /**
     * All fields are zero and both flags false; the chained setters then fill in what a format
     * needs.
     */
    public VncPixelFormat() {
        depth = 0;
        bitsPerPixel = 0;
        bigEndianFlag = false;
        trueColorFlag = false;
        redShift = 0;
        greenShift = 0;
        blueShift = 0;
        redMax = 0;
        greenMax = 0;
        blueMax = 0;
    }

    /**
     * Field-by-field copy that gives an independent instance; a null source throws
     * NullPointerException.
     */
    public VncPixelFormat(VncPixelFormat src) {
        depth = src.depth;
        bitsPerPixel = src.bitsPerPixel;
        bigEndianFlag = src.bigEndianFlag;
        trueColorFlag = src.trueColorFlag;
        redShift = src.redShift;
        redMax = src.redMax;
        greenShift = src.greenShift;
        greenMax = src.greenMax;
        blueShift = src.blueShift;
        blueMax = src.blueMax;
    }

    /**
     * Overwrites all ten fields in place, so every holder of this reference sees the new format.
     */
    public void set(VncPixelFormat src) {
        depth = src.depth;
        bitsPerPixel = src.bitsPerPixel;
        bigEndianFlag = src.bigEndianFlag;
        trueColorFlag = src.trueColorFlag;
        redShift = src.redShift;
        redMax = src.redMax;
        greenShift = src.greenShift;
        greenMax = src.greenMax;
        blueShift = src.blueShift;
        blueMax = src.blueMax;
    }

    /**
     * Setters return this so that calls can be chained, as the constants above do.
     */
    public VncPixelFormat setDepth(int depth) {
        this.depth = depth;
        return this;
    }

    public int getDepth() {
        return depth;
    }

    public VncPixelFormat setBitsPerPixel(int bitsPerPixel) {
        this.bitsPerPixel = bitsPerPixel;
        return this;
    }

    public int getBitsPerPixel() {
        return bitsPerPixel;
    }

    public VncPixelFormat setBigEndianFlag(boolean bigEndianFlag) {
        this.bigEndianFlag = bigEndianFlag;
        return this;
    }

    public boolean getBigEndianFlag() {
        return bigEndianFlag;
    }

    public VncPixelFormat setTrueColorFlag(boolean trueColorFlag) {
        this.trueColorFlag = trueColorFlag;
        return this;
    }

    public boolean getTrueColorFlag() {
        return trueColorFlag;
    }

    public VncPixelFormat setRedShift(int redShift) {
        this.redShift = redShift;
        return this;
    }

    public int getRedShift() {
        return redShift;
    }

    public VncPixelFormat setGreenShift(int greenShift) {
        this.greenShift = greenShift;
        return this;
    }

    public int getGreenShift() {
        return greenShift;
    }

    public VncPixelFormat setBlueShift(int blueShift) {
        this.blueShift = blueShift;
        return this;
    }

    public int getBlueShift() {
        return blueShift;
    }

    public VncPixelFormat setRedMax(int redMax) {
        this.redMax = redMax;
        return this;
    }

    public int getRedMax() {
        return redMax;
    }

    public VncPixelFormat setGreenMax(int greenMax) {
        this.greenMax = greenMax;
        return this;
    }

    public int getGreenMax() {
        return greenMax;
    }

    public VncPixelFormat setBlueMax(int blueMax) {
        this.blueMax = blueMax;
        return this;
    }

    public int getBlueMax() {
        return blueMax;
    }

    /**
     * With true colour on, all ten fields must match; with it off, byte order is ignored as well
     * as shifts and maxima, so two palette formats that differ only in endianness compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (!(o instanceof VncPixelFormat))
            return false;

        VncPixelFormat p = (VncPixelFormat) o;

        /*
         * Bits per pixel, depth and the true-colour flag must always
         * match, whether true colour is enabled or not.
         */
        if ((bitsPerPixel != p.bitsPerPixel) ||
                (depth != p.depth) ||
                (trueColorFlag != p.trueColorFlag)) {
            return false;
        }

        // If true colour is disabled, nothing more to check.

        if (!trueColorFlag)
            return true;

        // Check the remaining True Colour fields.

        if ((bigEndianFlag != p.bigEndianFlag) ||
                (redMax != p.redMax) ||
                (greenMax != p.greenMax) ||
                (blueMax != p.blueMax) ||
                (redShift != p.redShift) ||
                (greenShift != p.greenShift) ||
                (blueShift != p.blueShift)) {
            return false;
        }

        return true;
    }

    /**
     * Plain sum of the fields that equals compares, with flags counted as 0 or 1; RGB_888 gives
     * 24+32+1+0+16+8+0+255*3 = 846, and a palette format sums only depth, bits per pixel and the
     * flag. Layouts that only swap values between fields, such as the red and blue shifts,
     * produce the same sum.
     */
    @Override
    public int hashCode() {
        int result = 0;
        result += depth;
        result += bitsPerPixel;
        result += trueColorFlag ? 1 : 0;
        if (!trueColorFlag)
            return result;
        result += bigEndianFlag ? 1 : 0;
        result += redShift;
        result += greenShift;
        result += blueShift;
        result += redMax;
        result += greenMax;
        result += blueMax;
        return result;
    }
}
