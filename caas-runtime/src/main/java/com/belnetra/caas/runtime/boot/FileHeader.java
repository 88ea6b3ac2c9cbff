package com.belnetra.caas.runtime.boot;

/**
 * Provides access to meta-data from a ZIP (or JAR) file header.
 */
interface FileHeader {

	/**
	 * The suffix lets a caller match a name followed by one extra character without building a new
	 * string.
	 */
	boolean hasName(CharSequence name, char suffix);

	long getLocalHeaderOffset();

	long getCompressedSize();

	long getSize();

	int getMethod();

}
