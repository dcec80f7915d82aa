/*
 * Immutable major/minor version pair with equality and ordering tests that compare major first,
 * then minor; CURRENT holds 1.3.
 */
package com.lantarex.vncserver.android.implementation;

/// Represents a version number made of a major and a minor component.
public class MirrorLinkVersion
{
    public final int major;
    public final int minor;

    /// Constructs a MirrorLinkVersion instance with the specified major and minor components of the version number.
    public MirrorLinkVersion(int major, int minor)
    {
        this.major = major;
        this.minor = minor;
    }

    /// Returns true if this version is identical to another.
    public boolean equalsVersion(MirrorLinkVersion other)
    {
        // A null other throws NullPointerException, and so does every comparison built on this.
        return other.major == major && other.minor == minor;
    }

    /// Returns a string representing this version number in the form "<major>.<minor>".
    /// @return Version number string
    public String toString()
    {
        // The leading empty string makes + concatenate rather than add the ints: 1 and 3 give
        // "1.3".
        return "" + major + "." + minor;
    }

    /// Tests a version for being newer than another.<br>
    /// For example, version 1.3 is newer than version 1.2, and version 2.0 is newer than each of versions 1.2 and 1.3.
    /// @param other Version to compare
    /// @return True if the version is strictly newer than other; otherwise false
    public boolean isNewerThan(MirrorLinkVersion other)
    {
        // Minor counts only when majors match: 2.0 against 1.9 is true through the major test, 1.3
        // against 1.2 through the minor test.
        return other.major < major || (other.major == major && other.minor < minor);
    }

    /// Tests if a version is at least as new as another.<br>
    /// If the other version is older, the first version will be newer.<br>
    /// If the other version is newer, the first version will be older.
    /// If the other version is identical to the first version, the first version will be considered at least as new.
    /// @param other Version to compare
    /// @return True if the version is at least as new as other; otherwise false
    public boolean isAtLeast(MirrorLinkVersion other)
    {
        return equalsVersion(other) || isNewerThan(other);
    }

    /**
     * Version 1.3; isAtLeast(CURRENT) accepts it and anything newer.
     */
    public static final MirrorLinkVersion CURRENT = new MirrorLinkVersion(1, 3);
}
