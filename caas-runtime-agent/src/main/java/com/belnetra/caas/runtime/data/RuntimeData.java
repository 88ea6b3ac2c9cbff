/*
 * Wraps the shared execution data store; collect holds the store's monitor during the visit, so
 * two collect calls never overlap.
 */
package com.belnetra.caas.runtime.data;

public class RuntimeData {

	protected final ExecutionDataStore store = new ExecutionDataStore();

	public final void collect(
			final IExecutionDataVisitor executionDataVisitor) {
		synchronized (store) {
			store.accept(executionDataVisitor);
		}
	}

	public ExecutionData getExecutionData(String instrId, int probecount){
		return store.get(instrId, probecount);
	}
}
