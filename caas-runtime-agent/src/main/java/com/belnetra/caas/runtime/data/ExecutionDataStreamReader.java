/*
 * Reads execution data from a stream into one collector kept for the object's lifetime, so
 * repeated reads add to the same map and an id read again replaces its earlier entry.
 */
package com.belnetra.caas.runtime.data;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExecutionDataStreamReader {

	private final ExecutionDataCollector collector =
			new ExecutionDataCollector();

	public void read(final InputStream stream) throws IOException {
		ExecutionDataReader reader =
				new ExecutionDataReader(new BufferedInputStream(stream));
		reader.setExecutionDataVisitor(collector);
		reader.read();
	}

	public ExecutionDataCollector getExecutionDataCollector() {
		return collector;
	}

}
