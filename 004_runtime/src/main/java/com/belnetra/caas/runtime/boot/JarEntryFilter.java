package com.belnetra.caas.runtime.boot;

interface JarEntryFilter {

	/**
	 * Returns the name to use for the entry; the JarFileArchive that applies it is not shown.
	 */
	AsciiBytes apply(AsciiBytes name);

}
