/*
 * Parses a command string of the form vnccmd: followed by semicolon-separated token=value pairs
 * into a table of fields, then serves typed lookups on that table. parse clears the table, strips
 * the prefix and hands each pair to parsePair, which sends the version and type tokens to stricter
 * validators. It finishes by checking that version 1 and a type are present. The getters read the
 * same table, so they reflect the last parse, including one that failed partway. Subclasses supply
 * only the Base64 decoder.
 */
package com.lantarex.vncserver.core;

import java.util.Hashtable;

public abstract class VncCommandStringBase {

    /**
     * Token names of the two fields that validate requires after every parse.
     */
    public static String TYPE = "t";
    public static String VERSION = "v";

    /**
     * Punctuation allowed in tokens and values besides ASCII letters and digits; it includes '=',
     * so after the first '=' splits a pair, the value may still contain further '=' characters.
     */
    private static String ALLOWED_CHARS = "$-_.+!*'(),=";

    /**
     * Maps each token to its raw value text; getInt, getBoolean and getBase64Value reparse this
     * text on every call.
     */
    protected Hashtable<String, String> fields = new Hashtable<String, String>();

    private void throwError(int errorCode) throws VncException {
        throw new VncException(errorCode);
    }

    private void throwInvalidCommand() throws VncException {
        throwError(VncServerCoreErrors.VNCSERVER_ERR_INVALID_COMMAND_STRING);
    }

    private boolean isSafeString(String str) {
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);

            if ((ch >= 'a') && (ch <= 'z'))
                continue;

            if ((ch >= 'A') && (ch <= 'Z'))
                continue;

            if ((ch >= '0') && (ch <= '9'))
                continue;

            if (ALLOWED_CHARS.indexOf(ch) == -1)
                return false;
        }

        return true;
    }

    protected void putField(String token, String value) throws VncException {
        // Rejects a repeated token and any character outside the allowed set; an empty token or
        // value passes, because the check loop runs zero times on an empty string.
        if (fields.containsKey(token) || !isSafeString(token) || !isSafeString(value)) {
            throwInvalidCommand();
        }
        fields.put(token, value);
    }

    private void putTypeField(String token, String value) throws VncException {
        int len = value.length();
        // Type values are 1 to 16 characters of upper-case letters, digits and underscore, so
        // "MY_TYPE2" passes and "my_type" or a 17-character value fails.
        if ((len < 1) || (len > 16)) {
            throwInvalidCommand();
        }

        for (--len; len >= 0; len--) {
            char c = value.charAt(len);
            if ((c < 'A' || c > 'Z') &&
                    (c < '0' || c > '9') &&
                    (c != '_'))
            {
                throwInvalidCommand();
            }
        }
        putField(token, value);
    }

    private void putRangedIntField(String token, String value, int minimum, int maximum, int errorCode) throws VncException {
        try {
            // parseInt accepts a leading sign, so "v=+1" parses to 1 but is stored as the text
            // "+1", which getInt reparses later.
            int valueInt = Integer.parseInt(value);
            if ((valueInt < minimum) || (valueInt > maximum)) {
                // This VncException is not a NumberFormatException, so it passes the catch below
                // unchanged.
                throwError(errorCode);
            }
            putField(token, value);
        } catch (final NumberFormatException e) {
            throwError(errorCode);
        }
    }

    private void putIntField(String token, String value) throws VncException {
        putRangedIntField(token, value, Integer.MIN_VALUE, Integer.MAX_VALUE, VncServerCoreErrors.VNCSERVER_ERR_INVALID_COMMAND_STRING);
    }

    private void validate() throws VncException {
        // Any VncException here, from a missing field or non-numeric version text, is replaced by
        // the invalid-command code in the catch below.
        try {
            if (getInt(VERSION) != 1) {
                throwInvalidCommand();
            }
            if (getString(TYPE) == null) {
                throwInvalidCommand();
            }
        } catch (final VncException e) {
            throwInvalidCommand();
        }
    }

    private void parsePair(String pair) throws VncException, NumberFormatException, IndexOutOfBoundsException {
        int equalsSign = pair.indexOf('=');
        if (equalsSign != -1) {
            String token = pair.substring(0, equalsSign);
            String value = pair.substring(equalsSign + 1);
            // The version pair must come first, since any stored field makes it invalid:
            // "vnccmd:v=1;t=X" is accepted while "vnccmd:t=X;v=1" is rejected.
            if (token.equals("v")) {
                if (fields.size() != 0)
                    throwInvalidCommand();
                putIntField(token, value);
            } else if (token.equals(TYPE)) {
                if (fields.containsKey(TYPE)) {
                    throwInvalidCommand();
                }
                putTypeField(token, value);
            } else {
                putField(token, value);
            }
        } else {
            throwInvalidCommand();
        }
    }

    public void parse(String str) throws VncException {
        String original = str;
        try {
            int offset = 0;
            // Cleared before any check, so a failed parse leaves behind whatever pairs were stored
            // before the failure.
            fields.clear();

            // check for vnccmd: prefix
            if (str == null) {
                throwInvalidCommand();
            }

            // Surrounding whitespace is removed before the prefix test; the 7 stripped below is
            // the length of "vnccmd:".
            str = str.trim();
            if (!str.startsWith("vnccmd:")) {
                throwInvalidCommand();
            }

            // split string into key-value pairs by searching for ';'
            try {
                str = str.substring(7);

                int semicolon;
                // Each ';' ends one pair and the text after the last ';' becomes the final pair,
                // so a trailing ';' or a bare "vnccmd:" yields an empty pair with no '=' and
                // fails.
                while ((semicolon = str.indexOf(';', offset)) != -1) {
                    parsePair(str.substring(offset, semicolon));
                    offset = semicolon + 1;
                }
                parsePair(str.substring(offset));
            } catch (final IndexOutOfBoundsException x) {
                throwInvalidCommand();
            } catch (final NumberFormatException x) {
                throwInvalidCommand();
            }
            validate();
        }
        catch (VncException e) {
            // Keeps the inner error code but replaces the message with the untrimmed input string.
            throw new VncException(e.errorCode, original);
        }
    }

    public boolean parameterPresent(String parameterName) {
        return fields.containsKey(parameterName);
    }

    public int getInt(String parameterName) throws VncException {
        try {
            // getString has already thrown for a missing field, so only non-numeric text reaches
            // the catch and becomes an invalid-parameter error.
            return Integer.parseInt(getString(parameterName));
        } catch (final NumberFormatException e) {
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_PARAMETER, e.getMessage());
        }
    }

    public boolean getBoolean(String parameterName) throws VncException {
        int value = getInt(parameterName);
        // Only 1 is true; 0, 2 or -1 all give false, while non-numeric text throws.
        return value == 1;
    }

    public String getString(String parameterName) throws VncException {
        String value = fields.get(parameterName);

        if (value == null)
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_COMMAND_STRING);
        
        return value;
    }

    public byte[] getBase64Value(String parameterName) throws VncException {
        String base64 = getString(parameterName);

        try {
            // Any exception from the subclass decoder is wrapped as an invalid-parameter error
            // that keeps its message.
            return decodeBase64(base64);
        } catch (final Exception e) {
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_PARAMETER, e.getMessage());
        }
    }

    protected abstract byte[] decodeBase64(final String base64String) throws Exception;
}
