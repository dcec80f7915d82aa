/*
 * NaluValidator on encoder output (16-byte header, then Annex B NALUs): a parameter-set I-frame
 * and a P-frame pass; a missing start code, parameter sets out of place, a wrong frame type, an
 * unexpected NALU type and an empty last NALU fail.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantarex.vncserver.android.VncH264Encoder.FrameType;

import java.nio.ByteBuffer;

import org.junit.Test;

public class NaluValidatorTest {
    private static final int[] SPS = { 0, 0, 0, 1, 0x67, 0x42 };
    private static final int[] PPS = { 0, 0, 1, 0x68, 0xce };
    private static final int[] IDR = { 0, 0, 1, 0x65, 0x88, 0x84 };
    private static final int[] P = { 0, 0, 0, 1, 0x41, 0x9a };

    private static boolean valid(FrameType type, int[]... nalus) {
        ByteBuffer b = ByteBuffer.allocate(64);
        b.put(new byte[16]);
        for (int[] nalu : nalus) {
            for (int v : nalu) {
                b.put((byte) v);
            }
        }
        b.flip();
        return NaluValidator.isValidFrame(b, type);
    }

    @Test
    public void acceptsIFrameAndPFrame() {
        assertTrue(valid(FrameType.FRAME_TYPE_IFRAME_AND_PS, SPS, PPS, IDR));
        assertTrue(valid(FrameType.FRAME_TYPE_PFRAME, P));
    }

    @Test
    public void rejectsBrokenStreams() {
        assertFalse(valid(FrameType.FRAME_TYPE_PFRAME, new int[] { 0, 1, 0x41, 0x9a }));
        assertFalse(valid(FrameType.FRAME_TYPE_PFRAME, new int[] { 0, 0, 2, 0, 0, 1, 0x41 }));
        assertFalse(valid(FrameType.FRAME_TYPE_IFRAME_AND_PS, SPS, IDR, PPS));
        assertFalse(valid(FrameType.FRAME_TYPE_PFRAME, P, SPS));
        assertFalse(valid(FrameType.FRAME_TYPE_IFRAME_AND_PS, SPS, PPS));
        assertFalse(valid(FrameType.FRAME_TYPE_PFRAME, SPS, PPS, P));
        assertFalse(valid(FrameType.FRAME_TYPE_PFRAME, P, new int[] { 0, 0, 1, 0x06, 5 }));
        assertFalse(valid(FrameType.FRAME_TYPE_PFRAME, P, new int[] { 0, 0, 1 }));
    }
}
