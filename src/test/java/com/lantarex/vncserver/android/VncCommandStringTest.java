/*
 * Command strings parsed through VncCommandString: typed lookups on a good string, and the
 * error codes of a malformed string (44) and of an undecodable Base64 value (60).
 */
package com.lantarex.vncserver.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lantarex.vncserver.core.VncException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VncCommandStringTest {
    @Test
    public void parsesGoodString() throws VncException {
        VncCommandString cmd = new VncCommandString();
        // The string has spaces at both ends and is still accepted; the value of k uses '-' and
        // '_' with one '=' of padding, so the URL-safe Base64 alphabet must decode to the two
        // bytes asserted below.
        cmd.parse(" vnccmd:v=1;t=C;a=localhost;p=5900;k=-_8= ");
        assertEquals("C", cmd.getString(VncCommandString.TYPE));
        assertEquals("localhost", cmd.getString("a"));
        assertEquals(5900, cmd.getInt("p"));
        assertArrayEquals(new byte[] { (byte) 0xfb, (byte) 0xff }, cmd.getBase64Value("k"));
    }

    @Test
    public void malformedStringGivesInvalidCommandString() {
        // Each string must fail with 44: v not first, a trailing ';', and a lowercase type letter.
        assertParseError("vnccmd:t=L;v=1", 44);
        assertParseError("vnccmd:v=1;t=L;", 44);
        assertParseError("vnccmd:v=1;t=l", 44);
    }

    @Test
    public void undecodableBase64GivesInvalidParameter() throws VncException {
        VncCommandString cmd = new VncCommandString();
        // Parsing succeeds here; one Base64 character carries only six bits, too few for a byte,
        // so the 60 comes from getBase64Value.
        cmd.parse("vnccmd:v=1;t=D;k=a");
        try {
            cmd.getBase64Value("k");
            fail();
        } catch (VncException e) {
            assertEquals(60, e.errorCode);
        }
    }

    private static void assertParseError(String str, int code) {
        // fail throws an AssertionError, not a VncException, so a string that parses escapes the
        // catch and fails the test.
        try {
            new VncCommandString().parse(str);
            fail(str);
        } catch (VncException e) {
            assertEquals(code, e.errorCode);
        }
    }
}
