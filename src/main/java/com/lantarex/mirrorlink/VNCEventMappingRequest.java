/*
 * Carries a client key symbol and a server key symbol for a mapping request, set once by the
 * constructor and exposed through getters. It has the same shape and printed layout as
 * VNCEventMapping.
 */
package com.lantarex.mirrorlink;

public class VNCEventMappingRequest 
{
    public static final int REQUEST_QUERY = 0;

    @Override
    public String toString()
    {
        StringBuffer string = new StringBuffer();
        string.append("VNCEventMappingRequest\n");
        string.append("  - clientKeySymbol = " + clientKeySymbol + "\n");
        string.append("  - serverKeySymbol = " + serverKeySymbol + "\n");
        return string.toString();
    }

    /**
     * Stores both arguments unchanged, client symbol first.
     */
    public VNCEventMappingRequest(int clientKeySymbol, int serverKeySymbol) {
        this.clientKeySymbol = clientKeySymbol;
        this.serverKeySymbol = serverKeySymbol;
    }
    
    private int clientKeySymbol;
    private int serverKeySymbol;

    
    /**
     * Returns the client side KeySymbol
     */
    public int getClientKeySymbol()
    {
        return clientKeySymbol;
    }
    
    /**
     * Returns the server side KeySymbol
     */
    public int getServerKeySymbol()
    {
        return serverKeySymbol;
    }
}
