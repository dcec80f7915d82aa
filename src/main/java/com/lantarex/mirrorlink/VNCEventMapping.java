/*
 * Pairs a key symbol sent by the client with the server key symbol it maps to; both are fixed at
 * construction and read back through two getters.
 */
package com.lantarex.mirrorlink;

/**
 * Represents a single VNC Event Mapping from a client sent keycode to a server keycode
 */
public class VNCEventMapping 
{
    public static final int NOT_MAPPED = 0;
    
    /**
     * Returns the client side keycode
     */
    public int getClientKeySymbol()
    {
        return clientKeySymbol;
    }
    
    /**
     * Returns the server side keycode
     */
    public int getServerKeySymbol()
    {
        return this.serverKeySymbol;
    }
    
    
    /**
     * Returns a string representation of this class instance.
     */
    public String toString()
    {
        // Prints both symbols in decimal, each on its own line ending with a newline.
        StringBuffer string = new StringBuffer();
        string.append("VNCEventMapping\n");
        string.append("  - clientKeySymbol = " + clientKeySymbol + "\n");
        string.append("  - serverKeySymbol = " + serverKeySymbol + "\n");
        return string.toString();
    }
    
    /**
     * Constructor
     */
    public VNCEventMapping(int clientKeySymbol, int serverKeySymbol)
    {
        // Client symbol first, server second; both are plain ints, so swapped arguments compile
        // unnoticed.
        this.clientKeySymbol = clientKeySymbol;
        this.serverKeySymbol = serverKeySymbol;
    }
    
    private int clientKeySymbol;
    private int serverKeySymbol;
}
