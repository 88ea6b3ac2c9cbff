/*
 * Encodes each visited entry in the same layout that ExecutionDataReader decodes, so the two must
 * change together.
 */
package com.belnetra.caas.runtime.data;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Writes each visited entry straight to the stream: instrument id, probe count, probes.
 */
public class ExecutionDataWriter implements IExecutionDataVisitor {

	private final DataOutputStream out;

	public ExecutionDataWriter(final OutputStream output) {
		this.out = new DataOutputStream(output);
	}

	@Override
	public void visitClassExecution(final ExecutionData data) {
		try {
			out.writeUTF(data.getInstrId());
			// The count comes first so the reader can size its array before reading the flags.
			out.writeInt(data.getProbes().length);
			for (boolean probe : data.getProbes()) {
				out.writeBoolean(probe);
			}
		} catch (IOException e) {
			// IOException is rethrown unchecked so the visitor method needs no throws clause.
			throw new UncheckedIOException(e);
		}
	}

}
