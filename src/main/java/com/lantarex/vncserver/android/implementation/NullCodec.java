/*
 * Codec that converts nothing: encode and decode always return null, whatever the input.
 */
package com.lantarex.vncserver.android.implementation;

class NullCodec implements ByteStringCodec
{
    @Override
    public String decode(byte[] data)
    {
        return null;
    }

    @Override
    public byte[] encode(String data)
    {
        return null;
    }
}
