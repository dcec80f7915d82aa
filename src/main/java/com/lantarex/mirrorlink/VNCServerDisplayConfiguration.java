/*
 * Holds the display parameters a MirrorLink server reports: its version, framebuffer
 * configuration, relative pixel size and pixel format support. Every value is fixed by the
 * constructor and afterwards only read through the getters or dumped by toString.
 */
package com.lantarex.mirrorlink;

/**
 * Contains information about the framebuffer data that a MirrorLink server
 * will use to communicate with the local viewer.
 * 
 * @see DisplayConfiguration
 *
 */
public class VNCServerDisplayConfiguration extends DisplayConfiguration {
	/**
	 * All six fields are private with no setters, so an instance keeps the values it was built
	 * with.
	 */
	private int serverMajorVersion;
	private int serverMinorVersion;
	private int framebufferConfiguration;
	private int relativePixelWidth;
	private int relativePixelHeight;
	private int pixelFormatSupport;

	/**
	 * @return the MirrorLink major version number.
	 */
	public int getServerMajorVersion() {
		return serverMajorVersion;
	}

	/**
	 * @return the MirrorLink minor version number.
	 */
	public int getServerMinorVersion() {
		return serverMinorVersion;
	}

	/**
	 * @return the framebuffer configuration supported by the MirrorLink server.
	 */
	public int getFramebufferConfiguration() {
		return framebufferConfiguration;
	}

	/**
	 * @return the relative pixel width reported by the MirrorLink server.
	 */
	public int getRelativePixelWidth() {
		return relativePixelWidth;
	}

	/**
	 * @return the relative pixel height reported by the MirrorLink server.
	 */
	public int getRelativePixelHeight() {
		return relativePixelHeight;
	}

	/**
	 * @return the pixel format supported by the MirrorLink server.
	 */
	public int getPixelFormatSupport() {
		return pixelFormatSupport;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("VNCServerDisplayConfiguration\n");
		buf.append("    - serverMajorVersion       = " + serverMajorVersion + "\n");
		buf.append("    - serverMinorVersion       = " + serverMinorVersion + "\n");
		// The two bitmask fields print in unpadded hex through Integer.toHexString, so 255 shows
		// as 0xff and a negative value such as -1 as 0xffffffff; the other fields print in
		// decimal.
		buf.append("    - framebufferConfiguration = 0x" + Integer.toHexString(framebufferConfiguration) + "\n");
		buf.append("    - relativePixelWidth       = " + relativePixelWidth + "\n");
		buf.append("    - relativePixelHeight      = " + relativePixelHeight + "\n");
		buf.append("    - pixelFormatSupport       = 0x" + Integer.toHexString(pixelFormatSupport) + "\n");
		return buf.toString();
	}

	/**
	 * Stores each argument unchanged with no range checks. All six parameters are int, so swapping
	 * two of them, for example width and height, compiles without complaint.
	 */
	public VNCServerDisplayConfiguration(int serverMajorVersion, int serverMinorVersion,
			int framebufferConfiguration, int relativePixelWidth, int relativePixelHeight,
			int pixelFormatSupport) {
		this.serverMajorVersion = serverMajorVersion;
		this.serverMinorVersion = serverMinorVersion;
		this.framebufferConfiguration = framebufferConfiguration;
		this.relativePixelWidth = relativePixelWidth;
		this.relativePixelHeight = relativePixelHeight;
		this.pixelFormatSupport = pixelFormatSupport;
	}
}
