package com.lantarex.mirrorlink;

/**
 * This class is no longer in use. Please use the subclass of
 * {@link EventConfiguration} provided by the implementation of the MirrorLink
 * viewer instead.
 * 
 * @see EventConfiguration
 * 
 * @deprecated This class is no longer in use.
 */
@Deprecated
public class VNCViewerEventConfiguration {

}
