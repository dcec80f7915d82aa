/*
 * Converts between bytes and text using ISO-8859-1, capping text at 16384 characters in both
 * directions. decode turns bytes into a String and encode turns a String into bytes; on null input
 * or a coding error either returns null instead of throwing.
 */
package com.lantarex.vncserver.android.implementation;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.logging.Logger;

class Latin1Codec implements ByteStringCodec
{
    @Override
    public String decode(byte[] data)
    {
        try
        {
            ByteBuffer inputBuffer = ByteBuffer.wrap(data);
            // ISO-8859-1 maps each of the 256 byte values to one character, so decoding gives one
            // character per byte.
            Charset latin1 = Charset.forName("ISO-8859-1");
            CharsetDecoder decoder = latin1.newDecoder();

            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            decoder.replaceWith("?");
                
            CharBuffer decoded = decoder.decode(inputBuffer);
            String s = decoded.toString();
            
            // Truncation happens after decoding; with one character per byte this keeps the first
            // 16384 bytes.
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
        
        // Reached only through one of the catch blocks above.
        return null;
    }
    
    @Override
    public byte[] encode(String data)
    {
        byte[] converted = null;

        try
        {
            String d = data;
            // Truncation happens before encoding, so at most 16384 bytes come out.
            if(data.length() > 16384)
            {
                d = data.substring(0, 16384);
            }
            CharBuffer inputBuffer = CharBuffer.wrap(d);
            Charset latin1 = Charset.forName("ISO-8859-1");
            CharsetEncoder encoder = latin1.newEncoder();

            encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            // Characters outside ISO-8859-1 become the byte 0x3f ('?'): "é€" gives 0xE9 0x3F.
            byte replacement[] = { 0x3f };
            encoder.replaceWith(replacement);
            ByteBuffer b = encoder.encode(inputBuffer);
            // The encoder returns a buffer ready for reading, so limit() is the number of bytes
            // produced.
            converted = new byte[b.limit()];
            b.get(converted);
        }
        catch (IllegalStateException e)
        {
            // encoder in an unexpected state
        }
        catch (MalformedInputException e)
        {
            logger.severe("Malformed input in convert() encoding, ignoring");
        }
        catch (UnmappableCharacterException e)
        {
            logger.severe("Unmappable character in covert() encoding, ignoring");
        }
        catch (CharacterCodingException e)
        {
            logger.severe("convert(): encoding failed, ignoring");
        }
        catch (NullPointerException e)
        {
            // null input
        }

        return converted;
    }

    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");
}
