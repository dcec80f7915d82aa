/*
 * An encoder that the native server core hands framebuffer rectangles to, for an encoding given by
 * its fourcc. The core asks whether an encoding is supported and at what resolution, selects it
 * with setCursor and deselects it with release, asks for each encoded rectangle with updateRegion
 * and collects it with getBuffer, and checks with flush that none is left. Blanking, the
 * framebuffer transformation and the framebuffer size are set separately. The method names are
 * the ones the native layer calls.
 */
package com.lantarex.vncserver.android.implementation;

import java.nio.ByteBuffer;

/**
 * An encoder that encodes the framebuffer for a MirrorLink connection.
 */
public interface ExternalEncoder
{
	/**
	 * Test whether the encoder supports the encoding with the given fourcc.
	 *
	 * @param fourcc
	 *            the encoding's four characters packed into an int
	 *
	 * @return whether the encoding is supported
	 */
	public boolean isSupported(int fourcc);

	/**
	 * Query the status of the encoder.
	 *
	 * @return the status flags of the encoder
	 */
	public int getStatus();

	/**
	 * Query the priority of the encoding with the given fourcc.
	 *
	 * @return the priority of the encoding
	 */
	public Priority getPriority(int fourcc);

	/**
	 * Query the window mode of the encoding with the given fourcc.
	 *
	 * @return the window mode of the encoding
	 */
	public WindowMode getWindowMode(int fourcc);

	/**
	 * Query whether the encoding with the given fourcc can encode at the given resolution.
	 *
	 * @return whether the resolution is supported
	 */
	public boolean setMode(int fourcc, int width, int height);

	/**
	 * Selects the encoding with the given fourcc.
	 */
	public void setCursor(int fourcc);

	/**
	 * Deselects the encoding and stops the encoder.
	 */
	public void release();

	/**
	 * Blank or unblank the framebuffer.
	 *
	 * @param blanked
	 *            whether frames are drawn black
	 */
	public void setEnabled(boolean blanked);

	/**
	 * Set the transformation the framebuffer is drawn with.
	 *
	 * @param transformation
	 *            new framebuffer transformation
	 */
	public void setOrientation(int transformation);

	/**
	 * Encode the current frame as one rectangle, which getBuffer then returns.
	 *
	 * @param width
	 *            width of the rectangle
	 * @param height
	 *            height of the rectangle
	 * @param x
	 *            left coordinate of the rectangle
	 * @param y
	 *            top coordinate of the rectangle
	 * @param bufferSize
	 *            size of the core's output buffer
	 * @param rectsLeft
	 *            number of rectangles still to come in this update
	 *
	 * @return the size of the encoded rectangle in bytes
	 */
	public int updateRegion(long width, long height, long x, long y, int bufferSize, int rectsLeft);

	/**
	 * Return the rectangle that updateRegion encoded.
	 *
	 * @return the encoded rectangle, or null when none is pending
	 */
	public ByteBuffer getBuffer();

	/**
	 * Check that every rectangle from updateRegion() has been collected.
	 */
	public void flush();

	/**
	 * Set the framebuffer size.
	 *
	 * @param width
	 *            the framebuffer width
	 * @param height
	 *            the framebuffer height
	 */
	public void setTimeout(long width, long height);

	/**
	 * Value returned by getPriority. How setMode's int priority maps onto these constants is not
	 * defined in this interface.
	 */
	enum Priority
	{
		/**
		 * Default drawing priority.
		 */
		NORMAL,
		/**
		 * Higher of the two drawing priorities.
		 */
		HIGHEST
	}

	/**
	 * Value returned by getWindowMode. The int passed to setMode is not tied to these constants
	 * here.
	 */
	enum WindowMode
	{
		/**
		 * Default window mode.
		 */
		NORMAL,
		/**
		 * Full-screen window mode.
		 */
		FULLSCREEN
	}
}
