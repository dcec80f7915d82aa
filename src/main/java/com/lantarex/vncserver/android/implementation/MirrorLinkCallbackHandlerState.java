/*
 * The steps of the MirrorLink requests that wait for the app's answer: a framebuffer blocking
 * notification received and handled, an event mapping request received and replied to, and the
 * reset at the end of a session. The server and the *Callback classes mark each step here;
 * nothing in the SDK reads the marks, so no state is kept.
 */
package com.lantarex.vncserver.android.implementation;

class MirrorLinkCallbackHandlerState
{
    void markBlockingReceived()
    {
    }

    void markBlockingHandled()
    {
    }

    void markEventMappingRequested()
    {
    }

    void markEventMappingReplied()
    {
    }

    void reset()
    {
    }
}
