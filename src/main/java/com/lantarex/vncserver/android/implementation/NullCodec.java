/*
 * Codec that converts nothing: encode and decode always return null, whatever the input.
 */
package com.lantarex.vncserver.android.implementation;

class NullCodec implements ByteStringCodec
{
    @Override
    public String encode(byte[] data)
    {
        return null;
    }

    @Override
    public byte[] decode(String data)
    {
        return null;
    }
}
