/*
 * Serializes two entries, one of them with no probes, and reads them back with
 * ExecutionDataStreamReader, checking that writer and reader agree on the format entry by entry.
 */
package com.belnetra.caas.runtime.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExecutionDataSerializerTest {
	@Test
	void serializedDataReadsBackEntryByEntry() throws Exception {
		byte[] bytes = new ExecutionDataSerializer().serialize(Arrays.asList(
				new ExecutionData("p/A.java", new boolean[] { true, false, true }),
				new ExecutionData("p/B.java", new boolean[0])));

		ExecutionDataStreamReader reader = new ExecutionDataStreamReader();
		reader.read(new ByteArrayInputStream(bytes));

		Map<String, ExecutionData> read = reader.getExecutionDataCollector().getExecutionDataMap();
		assertEquals(2, read.size());
		assertArrayEquals(new boolean[] { true, false, true }, read.get("p/A.java").getProbes());
		assertEquals(0, read.get("p/B.java").getProbes().length);
	}
}
