/*
 * Error codes held as plain int constants, grouped into numeric bands with gaps between them:
 * generic from 0, bearer and transport from 20, protocol and licensing from 40, parameter and
 * setup from 60, message-level from 80, and session, environment and capture codes from 100. The
 * values travel in VncException.errorCode and appear in its message as "(Code n)". In the
 * command-string parser, 44 marks a malformed string or a missing field and 60 a non-numeric or
 * undecodable value. VncLicenseNotValidException always carries 53.
 */
package com.lantarex.vncserver.core;

/**
 * Holds only constants, and the compiler does not check that two codes differ, so a new code must
 * take a number not already used, for instance one from a gap such as 28-29 or 57-59.
 */
public class VncServerCoreErrors {
    // Generic
    public final static int VNCSERVER_ERR_NONE = 0;
    /**
     * Generic codes start at 1 because 0 is reserved for no error; a VncException built with 0
     * would still read "Code 0".
     */
    public final static int VNCSERVER_ERR_RESOURCES = 1;
    public final static int VNCSERVER_ERR_STATE = 2;
    /**
     * The next assigned value, 20, opens the bearer band, so 4 to 19 are unassigned.
     */
    public final static int VNCSERVER_ERR_PERMISSIONS = 3;

    // Bearers
    // (20) Network Error
    public final static int VNCSERVER_ERR_NETWORK = 20;
    // (21) Host Unreachable
    public final static int VNCSERVER_ERR_HOST_UNREACHABLE = 21;
    // (22) Connection Refused
    public final static int VNCSERVER_ERR_CONNECTION_REFUSED = 22;
    // (23) Name Lookup failed
    public final static int VNCSERVER_ERR_NAME_LOOKUP_FAILED = 23;
    // (24) Port in use
    public final static int VNCSERVER_ERR_PORT_IN_USE = 24;
    // (25) Bad port
    public final static int VNCSERVER_ERR_BAD_PORT = 25;
    // (26) Network Connection Lost
    public final static int VNCSERVER_ERR_NETWORK_LOST = 26;
    // (27) Timed Out
    public final static int VNCSERVER_ERR_TIMED_OUT = 27;
    // (30) USB not connected
    public final static int VNCSERVER_ERR_USB_NOT_CONNECTED = 30;
    // (31) Underlying library not found
    public final static int VNCSERVER_ERR_UNDERLYING_LIBRARY_NOT_FOUND = 31;

    // Protocol
    // (40) Protocol Mismatch
    public final static int VNCSERVER_ERR_PROTOCOL_MISMATCH = 40;
    // (41) Login rejected
    public final static int VNCSERVER_ERR_LOGIN_REJECTED = 41;
    // (42) Viewer not licensed
    public final static int VNCSERVER_ERR_NOT_LICENSED_FOR_VIEWER = 42;
    // (43) Connection closed
    public final static int VNCSERVER_ERR_CONNECTION_CLOSED = 43;
    // (44) Invalid command string
    public final static int VNCSERVER_ERR_INVALID_COMMAND_STRING = 44;
    // (45) Unsupported authentication type
    public final static int VNCSERVER_ERR_UNSUPPORTED_AUTH = 45;
    // (46) Key too big
    public final static int VNCSERVER_ERR_KEY_TOO_BIG = 46;
    // (47) Bad encryption
    public final static int VNCSERVER_ERR_BAD_CRYPT = 47;
    // (48) No compatible encodings
    public final static int VNCSERVER_ERR_NO_ENCODINGS = 48;
    // (49) Bad pixel format
    public final static int VNCSERVER_ERR_BAD_PIXEL_FORMAT = 49;
    // (50) Bearer not found
    public final static int VNCSERVER_ERR_BEARER_NOT_FOUND = 50;
    //(51) Viewer's signature was rejected
    public final static int VNCSERVER_ERR_SIGNATURE_REJECTED = 51;
    //(52) Specified buffer is too small
    public final static int VNCSERVER_ERR_INSUFFICIENT_BUFFER_SPACE = 52;
    // (53) License is not valid
    public final static int VNCSERVER_ERR_LICENSE_NOT_VALID = 53;
    // (54) Feature not licensed
    public final static int VNCSERVER_ERR_FEATURE_NOT_LICENSED = 54;
    // (55) Critical capability unsupported
    public final static int VNCSERVER_ERR_CRITICAL_CAPABILITY_UNSUPPORTED = 55;
    // (56) Too many external encoders running.
    public final static int VNCSERVER_ERR_TOO_MANY_EXTERNAL_ENCODERS = 56;

    // (60) Invalid parameter
    public final static int VNCSERVER_ERR_INVALID_PARAMETER = 60;
    // (63) Key generation failed.
    public final static int VNCSERVER_ERR_KEY_GENERATION = 63;
    // (64) Unable to start service.
    public final static int VNCSERVER_ERR_UNABLE_TO_START_SERVICE = 64;
    // (65) Already exists
    public final static int VNCSERVER_ERR_ALREADY_EXISTS = 65;
    // (66) Too many extensions
    public final static int VNCSERVER_ERR_TOO_MANY_EXTENSIONS = 66;
    // (67) Reset
    public final static int VNCSERVER_ERR_RESET = 67;
    // (68) Use of deprecated field
    public final static int VNCSERVER_ERR_DEPRECATED_FIELD_USED = 68;

    // (80) Bad message
    public final static int VNCSERVER_ERR_BAD_MESSAGE = 80;
    // (81) Bad Session ID
    public final static int VNCSERVER_ERR_BAD_SESSION_ID = 81;
    // (82) Bad Challenge
    public final static int VNCSERVER_ERR_BAD_CHALLENGE = 82;
    // (83) Peer Timeout
    public final static int VNCSERVER_ERR_PEER_TIMEOUT = 83;

    // (100) User Refused Connection
    public final static int VNCSERVER_ERR_USER_REFUSED_CONNECTION = 100;
    // (101) Command Fetch Failed
    public final static int VNCSERVER_ERR_COMMAND_FETCH_FAILED = 101;
    // (102) Internal error
    public final static int VNCSERVER_ERR_INTERNAL_ERROR = 102;
    // (106) Command Superseded
    public final static int VNCSERVER_ERR_COMMAND_SUPERSEDED = 106;
    // (107) Environmental Error
    public final static int VNCSERVER_ERR_ENVIRONMENT = 107;
    // (120) Capture framebuffer not implemented
    public final static int VNCSERVER_ERR_CAPTURE_FRAME_BUFFER_NOT_IMPLEMENTED = 120;
    // (121) RCS library not found
    public final static int VNCSERVER_ERR_RCS_LIBRARY_NOT_FOUND = 121;
    // (122) No suitable RCS
    public final static int VNCSERVER_ERR_NO_SUITABLE_RCS = 122;
    // (123) RCS present but lacking necessary permissions
    public final static int VNCSERVER_ERR_RCS_LACKS_PERMISSIONS = 123;
    // (124) RCS present but disabled
    public final static int VNCSERVER_ERR_RCS_NOT_ENABLED = 124;
    // (125) RCS has exited
    public final static int VNCSERVER_ERR_RCS_EXITED = 125;
    // (130) Android version too low
    public final static int VNCSERVER_ERR_TOO_LOW_ANDROID_VERSION = 130;
    // (131) OpenGL ES version too low
    public final static int VNCSERVER_ERR_TOO_LOW_OPENGL_ES_VERSION = 131;
}
