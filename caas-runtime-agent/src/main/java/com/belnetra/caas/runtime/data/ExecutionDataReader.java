/*
 * Decodes a stream of entries, each a modified-UTF id, an int probe count and that many booleans,
 * and passes each as ExecutionData to the visitor, which must be set before read is called.
 */
package com.belnetra.caas.runtime.data;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads the entries that {@link ExecutionDataWriter} wrote until the stream ends.
 */
public class ExecutionDataReader {

	private final PushbackInputStream input;

	private final DataInputStream in;

	private IExecutionDataVisitor executionDataVisitor;

	public ExecutionDataReader(final InputStream input) {
		this.input = new PushbackInputStream(input);
		this.in = new DataInputStream(this.input);
	}

	public void setExecutionDataVisitor(final IExecutionDataVisitor visitor) {
		this.executionDataVisitor = visitor;
	}

	public void read() throws IOException {
		int next;
		while ((next = input.read()) != -1) {
			// The peeked byte is pushed back so readUTF sees the whole length prefix; a stream
			// that ends inside an entry throws EOFException.
			input.unread(next);
			String instrId = in.readUTF();
			boolean[] probes = new boolean[in.readInt()];
			for (int i = 0; i < probes.length; i++) {
				probes[i] = in.readBoolean();
			}
			executionDataVisitor.visitClassExecution(new ExecutionData(instrId, probes));
		}
	}

}
