/*
 * The command string parser of VncCommandStringBase with Base64 values decoded by
 * android.util.Base64, in its URL-safe alphabet: the parser lets '-' and '_' through but not '/'.
 */
package com.lantarex.vncserver.android;

import android.util.Base64;

import com.lantarex.vncserver.core.VncCommandStringBase;

public class VncCommandString extends VncCommandStringBase {
    @Override
    protected byte[] decodeBase64(final String base64String) throws Exception {
        return Base64.decode(base64String, Base64.URL_SAFE);
    }
}
