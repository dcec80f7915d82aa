/*
 * Converts between Java strings and a byte format that alternates Latin-1 runs with UTF-16BE runs,
 * switching at fixed escape sequences; the byte stream always starts in Latin-1. decode walks the
 * bytes and uses skipToEscape, which is built on startsWith, to find the next switch marker. It
 * decodes the run before that marker with the current decoder, then swaps decoders. encode goes
 * the other way: it grows a Latin-1 chunk up to the first char Latin-1 cannot encode, then grows a
 * UTF-16 chunk until a long enough Latin-1 stretch follows, writing each chunk through encodeChunk
 * with an escape after it. Both directions cap the text at 16384 chars and return null on coder
 * errors.
 */
package com.lantarex.vncserver.android.implementation;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Logger;

/**
 * Converts between strings and bytes made of Latin-1 and UTF-16BE runs, separated by escape
 * sequences.
 */
class MixedStringCodec implements ByteStringCodec {
    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    /**
     * Marks the switch from a Latin-1 run to a UTF-16 run: encode writes it before each UTF-16
     * chunk, and decode searches for it byte by byte while in Latin-1 mode.
     */
    private static final byte[] latin1Escape = { 0x1b, '%', 'g' };
    /**
     * Marks the switch from UTF-16 back to Latin-1 and is written after every UTF-16 chunk. It is
     * six bytes long so that it can be matched on two-byte boundaries inside UTF-16 data.
     */
    private static final byte[] utf16Escape = { 0x00, 0x1b, 0x00, '%', 0x00, '@' };

    /** Combined length of both escape sequences, less one (8). */
    private static final int escapeLookahead = latin1Escape.length + utf16Escape.length - 1;

    /**
     * Test whether the first few bytes of the buffer matches the sequence.  
     * @return True if so; false otherwise.
     */
    static boolean startsWith(ByteBuffer b, byte[] sequence) {
        // Too few bytes left means no match, and this check also keeps the slice reads below
        // within the limit.
        if (b.remaining() < sequence.length) {
            return false;
        }

        // The slice starts at b's position but has its own position, so reading from it leaves b
        // unchanged.
        final ByteBuffer slice = b.slice();
        for (int i = 0; i < sequence.length; ++i) {
            if (slice.get() != sequence[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Look for an escape sequence in the byte buffer.
     * @param b The buffer to search; its position should be the start of the data.
     * @param sequence The byte sequence to search for.
     * @param incByOne If true, look at every byte; if false, look at every other byte.
     * @return The position of the byte offset of the sequence if found; the position of the byte 
     * where the data ends (the limit) if not found.  (Variable b's position is unchanged.)
     */
    static int skipToEscape(ByteBuffer b, byte[] sequence, boolean incByOne) {
        // mark and reset put the position back where it was, because callers rely on b still
        // pointing at the start of the run.
        b.mark();
        
        // UTF-16 runs are scanned in two-byte steps, so an escape is matched only at a character
        // boundary and never across the halves of two chars.
        final int inc = incByOne ? 1 : 2;
        // The loop stops at the first offset where the whole sequence matches, or at the limit. A
        // partial match at the very end does not count, because startsWith needs the full length.
        // A step never passes the limit, so an odd byte left in a UTF-16 run ends at the limit.
        while (b.position() != b.limit() && !startsWith(b, sequence)) {
            b.position(Math.min(b.position() + inc, b.limit()));
        }
        
        final int pos = b.position();
        b.reset();
        return pos;
    }

    @Override
    public String decode(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes);

        // New decoders are made on every call because a CharsetDecoder keeps state between decode,
        // flush and reset. Malformed input keeps the default REPORT action, so an odd byte left at
        // the end of a UTF-16 run is an error and the method returns null.
        CharsetDecoder utf16Decoder = Charset.forName("UTF-16BE").newDecoder();
        CharsetDecoder latin1Decoder = Charset.forName("ISO-8859-1").newDecoder();
        
        // Use substitution characters to replace unmappable characters in these encodings.
        utf16Decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        utf16Decoder.replaceWith("?");
        latin1Decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        latin1Decoder.replaceWith("?");

        // Latin-1 decodes one char per byte and UTF-16 one char per two bytes, so the
        // bytes array length is an upper bound.
        CharBuffer out = CharBuffer.allocate(bytes.length * 1);

        // mainDecoder decodes the current run, and nextDecoder is swapped in at each escape.
        boolean inLatin1 = true;
        CharsetDecoder mainDecoder = latin1Decoder;
        CharsetDecoder nextDecoder = utf16Decoder;

        while (b.hasRemaining()) {
            byte[] escape = (inLatin1 ? latin1Escape : utf16Escape);

            // Example: for the bytes 'A','B',0x1b,'%','g',0x00,'C',0x00,0x1b,0x00,'%',0x00,'@',
            // the escape is found at 2 in Latin-1 mode, which decodes "AB". It is then found at 7
            // in UTF-16 mode, which decodes "C". The position then reaches the limit, and the
            // result is "ABC".
            int escapePosition = skipToEscape(b, escape, inLatin1);
            int limit = b.limit();
            
            // The limit is narrowed for now so that the decoder sees only this run; the saved
            // limit is put back after flushing.
            b.limit(escapePosition);

            // endOfInput is true because each run is complete on its own, so a run with a trailing
            // partial unit is reported here rather than carried into the next run.
            CoderResult result = mainDecoder.decode(b, out, true);

            if (result.isError()) {
                logger.severe("Failed to decode: " + result);
                return null;
            }

            // Both flush and the reset below are needed before the decoder can take a later run.
            // Without reset, the next decode call would throw IllegalStateException.
            result = mainDecoder.flush(out);

            if (result.isError()) {
                logger.severe("Failed to flush when swapping mode: " + result);
                return null;
            }

            mainDecoder.reset();
            b.limit(limit);
            
            // escapePosition equals the restored limit only when no escape was found; in that case
            // this run reached the end of the data and the loop finishes.
            if (escapePosition != limit) {
                // The escape bytes are skipped so that they are not decoded as text.
                b.position(escapePosition + escape.length);
                inLatin1 = !inLatin1;

                // Switch between the decoders.
                CharsetDecoder temp = mainDecoder;
                mainDecoder = nextDecoder;
                nextDecoder = temp;
            }
        }

        // Ending in UTF-16 mode means the data had no closing utf16Escape. This is only logged,
        // and the decoded text is still returned.
        if (!inLatin1) {
            logger.warning("Didn't finish in Latin-1");
        }

        out.flip();

        String result = out.toString();

        // The output is capped at 16384 chars, the same cap that encode applies to its input
        // string.
        if (result.length() > 16384) {
            result = result.substring(0, 16384);
        }

        return result;
    }

    /**
     * Encodes exactly charLength chars from cb's position into out as one complete input and moves
     * cb past them. It returns UNDERFLOW on success, or the first OVERFLOW or error result from
     * encode or flush. A length below 1 writes nothing.
     */
    static final CoderResult encodeChunk(CharsetEncoder encoder, CharBuffer cb, int charLength,
            ByteBuffer out) {
        if (charLength < 1) { 
            return CoderResult.UNDERFLOW;
        }

        final int limit = cb.limit();

        try {
            // The rest of cb is hidden so that endOfInput=true applies to this chunk only; the
            // original limit is put back in finally.
            cb.limit(cb.position() + charLength);
            {
                final CoderResult result = encoder.encode(cb, out, true);
                if (result != CoderResult.UNDERFLOW) {
                    return result;
                }
            }

            {
                final CoderResult result = encoder.flush(out);
                if (result != CoderResult.UNDERFLOW) {
                    return result;
                }
            }
        } finally {
            // Resetting in finally leaves the encoder ready for the next chunk even after an early
            // return, since a flushed encoder rejects further encode calls until it is reset.
            encoder.reset();
            cb.limit(limit);
        }

        return CoderResult.UNDERFLOW;
    }

    @Override
    public byte[] encode(String s) {
        try {
            // The input is cut before the buffer is sized, so the capacity below is based on the
            // capped length.
            if (s.length() > 16384) {
                s = s.substring(0, 16384);
            }

            final CharBuffer cb = CharBuffer.wrap(s);

            final CharsetEncoder utf16Encoder = Charset.forName("UTF-16BE").newEncoder();
            utf16Encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            // Unmappable chars become '?' in the matching encoding. Malformed input keeps the
            // default REPORT action, so an unpaired surrogate makes encodeChunk return an error
            // and this method return null.
            utf16Encoder.replaceWith("?".getBytes("UTF-16BE"));

            final CharsetEncoder latin1Encoder = Charset.forName("ISO-8859-1").newEncoder();
            latin1Encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            latin1Encoder.replaceWith("?".getBytes("ISO-8859-1"));

            // At most, each character will produce 4 bytes. But with escape sequences, it may be more.
            // To ensure that we avoid overflow, make space for an additional escape sequence.
            final ByteBuffer b = ByteBuffer.allocate(4 * s.length() + latin1Escape.length + utf16Escape.length);

            b.clear();

            // Each pass writes one Latin-1 chunk, which may be empty. If chars remain, it then
            // writes latin1Escape, one UTF-16 chunk and utf16Escape, so the output always ends in
            // Latin-1 mode.
            while (cb.hasRemaining()) {
                // Ask for a chunk of characters that can all be encoded with Latin-1.
                int encodeCapacity = 0;
                // encodeCapacity counts the leading remaining chars that Latin-1 can encode and
                // stops at the first one it cannot. subSequence indexes from cb's current
                // position.
                while (encodeCapacity < cb.remaining()) {
                    int charLength = 1; // characters we will try to encode through CharsetEncoder.canEncode

                    // A surrogate is checked together with the char that follows it, so the pair
                    // is tested as one code point rather than as a lone half.
                    boolean isSurrogate = Character.getType(cb.charAt(encodeCapacity)) 
                            == Character.SURROGATE; 

                    // if we have enough remaining, try to include the following character.
                    if (isSurrogate && cb.remaining() - encodeCapacity > 1) {
                        charLength++; 
                    }

                    if (!latin1Encoder.canEncode(cb.subSequence(0, encodeCapacity + charLength))) {
                        break;
                    }

                    encodeCapacity++;
                }

                // encode the chunk of Latin-1.
                {
                    final CoderResult result = encodeChunk(latin1Encoder, cb, encodeCapacity, b);
                    if (result != CoderResult.UNDERFLOW) {
                        logger.severe("Failed to Latin-1 encode: " + result);
                        return null;
                    }
                }

                // The rest of the text was all Latin-1, so no escape is written and the output
                // ends here.
                if (!cb.hasRemaining()) {
                    break;
                }

                // Write the Latin-1 escape sequence.
                b.put(latin1Escape);
                
                // Ask for a chunk of characters that need UTF-16 encoding.
                int escapeIndex = 1; 
                while (escapeIndex < cb.remaining() &&  
                // Check whether the characters starting at escapeIndex (up to escapeLookahead + 1
                // of them) are all Latin-1 encodable.
                        !latin1Encoder
                                .canEncode(cb.subSequence(escapeIndex, // starting index
                                        escapeIndex
                                                + Math.min(escapeLookahead + 1,
                                                        cb.remaining() - escapeIndex)))) {
                    escapeIndex++;
                }

                // Encode the chunk of UTF-16.
                {
                    final CoderResult result = encodeChunk(utf16Encoder, cb, escapeIndex, b);
                    if (result != CoderResult.UNDERFLOW) {
                        logger.severe("Failed to UTF-16 encode: " + result);
                        return null;
                    }
                }

                // Write the UTF-16 escape sequence.
                b.put(utf16Escape);
            }

            // flip sets the limit to the number of bytes written, so the returned array holds
            // exactly the encoded output.
            b.flip();

            final byte[] buff = new byte[b.limit()];
            b.get(buff);
            return buff;
        } catch (IllegalStateException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
