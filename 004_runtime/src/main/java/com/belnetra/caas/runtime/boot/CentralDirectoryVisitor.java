package com.belnetra.caas.runtime.boot;

/**
 * Visitor implemented to walk a central directory.
 *
 */
interface CentralDirectoryVisitor {

	/**
	 * Called at the start of visit.
	 * @param endRecord the "End of central directory" record
	 * @param centralDirectoryData central directory data
	 */
	void visitStart(CentralDirectoryEndRecord endRecord,
			RandomAccessData centralDirectoryData);

	/**
	 * Called for each file header.
	 * @param fileHeader the file header
	 * @param dataOffset the offset of data within the underlying archive file
	 */
	void visitFileHeader(CentralDirectoryFileHeader fileHeader, int dataOffset);

	/**
	 * Called at the end of visit.
	 */
	void visitEnd();

}
