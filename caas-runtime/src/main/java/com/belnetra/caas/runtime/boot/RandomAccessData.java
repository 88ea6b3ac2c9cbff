package com.belnetra.caas.runtime.boot;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides random access to data.
 *
 */
public interface RandomAccessData {

	/**
	 * Return an {@link InputStream} for reading the data.
	 * @return the input stream
	 * @throws IOException in case of I/O errors
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * Returns a new {@link RandomAccessData} for a specific section of this data.
	 * @param offset the offset of the section
	 * @param length the length of the section
	 * @return the section data
	 */
	RandomAccessData getSubsection(long offset, long length);

	/**
	 * Return the data content.
	 * @return the data bytes
	 * @throws IOException in case of I/O errors
	 */
	byte[] read() throws IOException;

	/**
	 * Read a section of the data.
	 * @param offset the offset of the section
	 * @param length the length of the section
	 * @return the data bytes
	 * @throws IOException in case of I/O errors
	 */
	byte[] read(long offset, long length) throws IOException;

	/**
	 * Return the size of the data in bytes.
	 * @return the size of the data
	 */
	long getSize();

}
