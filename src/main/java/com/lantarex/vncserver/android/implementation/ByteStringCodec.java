/*
 * Converts between the bytes of a text on the wire and a Java String: decode turns bytes into a
 * String and encode turns a String into bytes. The implementations return null where they cannot
 * convert.
 */
package com.lantarex.vncserver.android.implementation;

interface ByteStringCodec
{
    String decode(byte[] data);

    byte[] encode(String data);
}
