/*
 * Records which MirrorLink requests from the client are waiting for the app's answer: a
 * framebuffer blocking notification received and not yet handled, and an event mapping request
 * not yet replied to. The server marks each step as the request is delivered and answered;
 * reset clears both at the end of a session.
 */
package com.lantarex.vncserver.android.implementation;

class MirrorLinkCallbackHandlerState
{
    private boolean blockingPending = false;
    private boolean eventMappingPending = false;

    synchronized void markBlockingReceived()
    {
        blockingPending = true;
    }

    synchronized void markBlockingHandled()
    {
        blockingPending = false;
    }

    synchronized void markEventMappingRequested()
    {
        eventMappingPending = true;
    }

    synchronized void markEventMappingReplied()
    {
        eventMappingPending = false;
    }

    synchronized void reset()
    {
        blockingPending = false;
        eventMappingPending = false;
    }
}
