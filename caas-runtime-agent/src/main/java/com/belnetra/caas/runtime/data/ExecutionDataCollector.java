/*
 * Gathers visited execution data into a map keyed by instrument id, and a later entry with the
 * same id replaces the earlier one.
 */
package com.belnetra.caas.runtime.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime data visitor implementation storing visited data in a map.
 */
public class ExecutionDataCollector implements IExecutionDataVisitor {

	private Map<String, ExecutionData> executionDataMap = new HashMap<>();

	@Override
	public void visitClassExecution(final ExecutionData data) {
		executionDataMap.put(data.getInstrId(), data);
	}

	public Map<String, ExecutionData> getExecutionDataMap() {
		return executionDataMap;
	}

	/**
	 * True once at least one entry was visited.
	 */
	public boolean hasExecutionData() {
		return (executionDataMap.size() > 0);
	}

}
