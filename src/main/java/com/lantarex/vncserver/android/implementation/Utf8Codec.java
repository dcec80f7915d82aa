/*
 * Converts between UTF-8 bytes and Java strings, capping text at 16384 characters. decode decodes
 * strictly and returns null on null or invalid input, while encode encodes with String.getBytes.
 */
package com.lantarex.vncserver.android.implementation;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.logging.Logger;

class Utf8Codec implements ByteStringCodec
{
    @Override
    public String decode(byte[] data)
    {
        try
        {
            ByteBuffer inputBuffer = ByteBuffer.wrap(data);
            Charset utf8 = Charset.forName("UTF-8");
            // The decoder keeps the default REPORT actions, so a malformed byte sequence throws
            // and decode returns null rather than substituting characters.
            final CharsetDecoder decoder = utf8.newDecoder();
            final CharBuffer decoded = decoder.decode(inputBuffer);
            String s = decoded.toString();

            // The limit counts chars after decoding, so more than 16384 input bytes can survive
            // when characters are multi-byte, up to 49152 for three-byte characters.
            if (s.length() > 16384)
            {
                s = s.substring(0, 16384);
            }

            return s;
        }
        catch (IllegalStateException e)
        {
            // decoder in an unexpected state
        }
        catch (MalformedInputException e)
        {
            logger.severe("Malformed input in convert(), ignoring");
        }
        catch (UnmappableCharacterException e)
        {
            logger.severe("Unmappable character in covert(), ignoring");
        }
        catch (CharacterCodingException e)
        {
            logger.severe("convert(): decoding failed, ignoring");
        }
        catch (NullPointerException e)
        {
            // null input
        }

        return null;
    }

    /// Converts the text to UTF-8 bytes, truncated to 16384 characters.
    @Override
    public byte[] encode(String data)
    {
        final int truncateNumberOfCharactersTo = 16384;
        final String truncatedData;

        // Unlike decode, a null string is not caught here and throws NullPointerException.
        if (data.length() > truncateNumberOfCharactersTo)
        {
            truncatedData = data.substring(0, truncateNumberOfCharactersTo);
        }
        else
        {
            truncatedData = data;
        }

        try
        {
            // Multi-byte characters mean the result can exceed 16384 bytes; "é" alone takes two.
            return truncatedData.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Unreachable.
            return null;
        }
    }

    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");
}
