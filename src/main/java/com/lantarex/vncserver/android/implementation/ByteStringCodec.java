/*
 * Converts between the bytes of a text on the wire and a Java String: encode turns bytes into a
 * String and decode turns a String into bytes. The implementations return null where they cannot
 * convert.
 */
package com.lantarex.vncserver.android.implementation;

interface ByteStringCodec
{
    String encode(byte[] data);

    byte[] decode(String data);
}
