/*
 * Holds an array of key event values and renders it in toString as a brace-enclosed,
 * comma-separated list.
 */
package com.lantarex.mirrorlink;

/**
 * VDR Key Event Listing.
 */
public class VNCKeyEventListing
{
    /**
     * The constructor keeps the caller's array by reference, and getEvents returns that same
     * array, so later changes to it show up here.
     */
    private int[] events;

    /**
     * Returns the keyboard event list.
     */
    public int[] getEvents()
    {
        return this.events;
    }

    /**
     * Returns a string representation of this class instance.
     */
    public String toString()
    {
        // Example: {1, 2} prints as "  - events = {1, 2}" and an empty array as "{}". A null array
        // makes the for-each loop throw NullPointerException.
        StringBuffer string = new StringBuffer();
        string.append("VNCKeyEventListing\n");
        string.append("  - events = {");
        for (int event: events)
            string.append(event + ", ");
        // Replace the trailing ", " separator, if any, with the closing brace
        if (events.length > 0)
            string.replace(string.length()-2, string.length(), "}\n");
        else
            string.append("}\n");
        return string.toString();
    }


    /**
     * Constructor.
     *
     * @param events the key event array
     */
    public VNCKeyEventListing(int [] events)
    {
        this.events = events;
    }
}
