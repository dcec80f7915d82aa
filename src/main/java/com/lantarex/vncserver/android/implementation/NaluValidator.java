/*
 * Checks an encoder output buffer for Annex B H.264 structure before it is sent. The data after
 * the 16-byte header must start with a start code, contain only SPS, PPS, IDR and non-IDR slice
 * NALUs in a sensible order, and match the frame type the encoder reported. isValidFrame walks the
 * NALUs with findNaluStart, logging and returning false at the first problem.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.android.VncH264Encoder;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Contains functionality to check a buffer of H264 NALUs for structural
 * correctness.
 */
public class NaluValidator {
    private static final Logger LOG = Logger.getLogger("H264NALUScanner");

    /**
     * Performs various checks on an output frame. Will log if there was an error.
     *
     * @param buffer The output buffer.
     * @param type   The frame type reported by the encoder.
     * @return true if the frame was as expected.
     */
    public static boolean isValidFrame(ByteBuffer buffer, VncH264Encoder.FrameType type) {
        // Skips the 16-byte header; only absolute gets are used, so the buffer's position and
        // limit are left unchanged.
        int pos = buffer.position() + 16;
        int zeroes = 0;

        // Leading bytes must all be zero up to the first 1, so both 00 00 01 and 00 00 00 01 pass,
        // while any other byte before the 1 fails.
        for (int i = pos; i < buffer.limit(); i++) {
            byte b = buffer.get(i);
            if (b == 1) {
                break;
            }
            if (b != 0) {
                LOG.severe(String.format(Locale.US,
                        "Unexpected byte 0x%02X at start of H.264 buffer", b));
                return false;
            }
            zeroes++;
        }

        // An all-zero buffer can pass this test, but it then holds no NALUs and fails the
        // frame-type check below.
        if (zeroes < 2) {
            LOG.severe("Not enough zeroes in first NALU start prefix");
            return false;
        }

        boolean foundIFrame = false;
        boolean foundPFrame = false;
        boolean foundSPS = false;
        boolean foundPPS = false;

        // Each search resumes one byte past the current NALU header, so the next start code found
        // lies after the current NALU.
        for (int naluStart = findNaluStart(buffer, pos); naluStart != -1;
                naluStart = findNaluStart(buffer, naluStart + 1)) {
            // A start code that ends exactly at the limit leaves no header byte.
            if (naluStart >= buffer.limit()) {
                LOG.severe("Zero length NALU");
                return false;
            }
            // The low five bits of the header byte are nal_unit_type; for example, header 0x67
            // gives 7 (SPS) and 0x65 gives 5 (IDR).
            int nalUnitType = buffer.get(naluStart) & 0x1F;
            switch (nalUnitType) {
            case 7:  // Sequence Parameter Set
                if (foundSPS) {
                    LOG.severe("Multiple SPS NALUs in one rectangle");
                    return false;
                }
                if (foundIFrame || foundPFrame) {
                    LOG.severe("Got SPS after slice data");
                    return false;
                }
                foundSPS = true;
                break;
            case 8:  // Picture Parameter Set
                if (foundPPS) {
                    LOG.severe("Multiple PPS NALUs in one rectangle");
                    return false;
                }
                if (foundIFrame || foundPFrame) {
                    LOG.severe("Got PPS after slice data");
                    return false;
                }
                foundPPS = true;
                break;
            case 1:  // Non-IDR slice
                if (foundPFrame) {
                    LOG.severe("Multiple P-frames in one rectangle");
                    return false;
                }
                foundPFrame = true;
                break;
            case 5:  // IDR slice
                if (foundIFrame) {
                    LOG.severe("Multiple I-frames in one rectangle");
                    return false;
                }
                // An IDR slice needs both parameter sets earlier in the same buffer.
                if (!foundSPS || !foundPPS) {
                    LOG.severe("Got I-frame before parameter sets");
                    return false;
                }
                foundIFrame = true;
                break;
            default:
                LOG.severe("Got unexpected NALU " + nalUnitType);
                return false;
            }
        }

        // Example: SPS, PPS and IDR pass as an I-frame; a lone non-IDR slice passes as a P-frame,
        // but fails if a parameter set comes with it.
        switch (type) {
        case FRAME_TYPE_IFRAME_AND_PS:
            if (!foundIFrame) {
                LOG.severe("Did not get required I-frame");
                return false;
            }
            if (foundPFrame) {
                LOG.severe("Got unexpected P-frame");
                return false;
            }
            break;
        case FRAME_TYPE_PFRAME:
            if (!foundPFrame) {
                LOG.severe("Did not get required P-frame");
                return false;
            }
            if (foundIFrame) {
                LOG.severe("Got unexpected I-frame");
                return false;
            }
            if (foundPPS || foundSPS) {
                LOG.severe("Got unexpected parameter sets");
                return false;
            }
            break;
        default:
            // Other frame types are not checked here; renderFrame has already rejected them before
            // calling.
            break;
        }

        return true;
    }

    /**
     * Returns the index just after the next 00 00 01 at or after offset, or -1 if there is none; a
     * longer run of zeros before the 1 also matches, and any other nonzero byte resets the zero
     * count.
     */
    private static int findNaluStart(ByteBuffer buffer, int offset) {
        if (offset < buffer.position()) {
            throw new RuntimeException("Start position less than buffer position");
        }

        int zeroes = 0;

        for (int i = offset; i < buffer.limit(); i++) {
            byte b = buffer.get(i);
            if (zeroes >= 2 && b == 1) {
                return i + 1;
            }
            if (b == 0) {
                zeroes++;
            } else {
                zeroes = 0;
            }
        }

        return -1;
    }
}
