/*
 * Writes each entry of a collection, in its iteration order, through an ExecutionDataWriter into
 * an in-memory buffer and returns the buffered bytes.
 */
package com.belnetra.caas.runtime.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;

public class ExecutionDataSerializer {
	public byte[] serialize(Collection<ExecutionData> executionData) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ExecutionDataWriter writer = new ExecutionDataWriter(baos);
		for (ExecutionData data : executionData) {
			writer.visitClassExecution(data);
		}
		return baos.toByteArray();
	}
}
