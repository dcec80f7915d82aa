/*
 * Describes a display that content is drawn to. Callers write pixels straight into the ByteBuffer
 * from getBuffer, report each changed region with updateRegion, and push the accumulated regions
 * with flush. Priority and window mode are kept per position: setMode takes plain ints, while the
 * getters return the Priority and WindowMode enums. Enable state, orientation, cursor, and read
 * and write timeouts are set separately, and release gives the display up.
 */
package com.lantarex.vncserver.android.implementation;

import java.nio.ByteBuffer;

/**
 * A display that is drawn to over a MirrorLink connection.
 */
public interface ExternalEncoder
{
	/**
	 * Test whether the display supports the features in flagsToTest.
	 *
	 * @param flagsToTest
	 *            bitmask of the features to query
	 *
	 * @return whether the features are supported
	 */
	public boolean isSupported(int flagsToTest);

	/**
	 * Query the status of the display.
	 *
	 * @return the status flags of the display
	 */
	public int getStatus();

	/**
	 * Query the priority at which drawing will occur at the given position.
	 *
	 * @return the priority of the display
	 */
	public Priority getPriority(int position);

	/**
	 * Query the mode at which drawing will occur at the given position.
	 *
	 * @return the window mode of the display
	 */
	public WindowMode getWindowMode(int position);

	/**
	 * Set the priority and window mode at which drawing will occur at the given position.
	 *
	 * @return whether the mode was set
	 */
	public boolean setMode(int position, int priority, int windowMode);

	/**
	 * Sets the pointer icon to the drawable with the given resource identifier.
	 */
	public void setCursor(int id);

	/**
	 * Releases the display.
	 */
	public void release();

	/**
	 * Enable or disable the display.
	 *
	 * @param enabled
	 *            whether the display should be enabled or disabled
	 */
	public void setEnabled(boolean enabled);

	/**
	 * Set the orientation of the display.
	 *
	 * @param orientation
	 *            new display orientation
	 */
	public void setOrientation(int orientation);

	/**
	 * Inform the VNC Server about a region of the display that has been updated
	 * by writing directly to the buffer returned by getBuffer.
	 *
	 * @param left
	 *            left coordinate of the updated region
	 * @param top
	 *            top coordinate of the updated region
	 * @param width
	 *            width of the updated region
	 * @param height
	 *            height of the updated region
	 * @param interlace
	 *            interlacing of the frame content
	 * @param pack
	 *            packing of the region content
	 *
	 * @return frame buffer status code
	 */
	public int updateRegion(long left, long top, long width, long height, int interlace, int pack);

	/**
	 * Return the byte buffer that content is written to directly.
	 *
	 * @return a ByteBuffer for bitmap content to be written directly to
	 */
	public ByteBuffer getBuffer();

	/**
	 * Flush accumulated bitmap regions registered by updateRegion().
	 */
	public void flush();

	/**
	 * Set the read and write timeout times.
	 *
	 * @param readTimeout
	 *            the read timeout
	 * @param writeTimeout
	 *            the write timeout
	 */
	public void setTimeout(long readTimeout, long writeTimeout);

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
