/*
 * The clipboard codecs: Latin-1, UTF-8 and the mixed Latin-1/UTF-16 MirrorLink text
 * codec, each round trip and the way each one fails.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ByteStringCodecTest {
    @Test
    public void latin1RoundTripAndReplacement() {
        ByteStringCodec codec = new Latin1Codec();
        // 0xe9 is é in Latin-1, one byte per character both ways.
        byte[] bytes = { 'c', 'a', 'f', (byte) 0xe9 };
        assertEquals("caf\u00e9", codec.decode(bytes));
        assertArrayEquals(bytes, codec.encode("caf\u00e9"));
        // The euro sign lies outside Latin-1, so encode puts '?' in its place instead of failing.
        assertArrayEquals(new byte[] { (byte) 0xe9, '?' }, codec.encode("\u00e9\u20ac"));
        assertNull(codec.decode(null));
    }

    @Test
    public void utf8RoundTripAndMalformedInput() {
        ByteStringCodec codec = new Utf8Codec();
        // The last two chars are a surrogate pair, so four-byte UTF-8 sequences are covered too.
        String text = "\u00e9\u20ac\ud83d\ude00";
        assertEquals(text, codec.decode(codec.encode(text)));
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), codec.encode(text));
        // 0xc3 starts a two-byte sequence with no second byte, so decode gives null instead of
        // replacement characters.
        assertNull(codec.decode(new byte[] { 'a', (byte) 0xc3 }));
    }

    @Test
    public void mixedCodecSwitchesBetweenLatin1AndUtf16() {
        ByteStringCodec codec = new MixedStringCodec();
        // 'A' in Latin-1, ESC % g switching to UTF-16, the euro as big-endian 0x20AC, ESC % @
        // written in UTF-16 units switching back, then 'B'.
        byte[] bytes = { 'A', 0x1b, '%', 'g', 0x20, (byte) 0xac, 0, 0x1b, 0, '%', 0, '@', 'B' };
        assertArrayEquals(bytes, codec.encode("A\u20acB"));
        assertEquals("A\u20acB", codec.decode(bytes));
        String text = "caf\u00e9 \ud83d\ude00 \u20ac1 and more Latin-1";
        assertEquals(text, codec.decode(codec.encode(text)));
    }

    @Test
    public void mixedCodecRejectsBrokenInput() {
        ByteStringCodec codec = new MixedStringCodec();
        // A lone high surrogate has no valid encoding, so encode gives null.
        assertNull(codec.encode("A\ud800"));
        // The switch to UTF-16 is followed by one byte, half a code unit, so decode gives null.
        assertNull(codec.decode(new byte[] { 'A', 0x1b, '%', 'g', 0x20 }));
    }
}
