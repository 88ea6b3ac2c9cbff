package com.belnetra.caas.runtime.data;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory storage for runtime execution data.
 */
public final class ExecutionDataStore {
	private final Map<String, ExecutionData> entries = new ConcurrentHashMap<>();

	/**
	 * Returns or creates the matching {@link ExecutionData} object for the
	 * given class.
	 *
	 * @param instrId instrument id
	 * @param probecount number of probes for this class
	 * @return existing or newly created execution data object
	 *
	 * @throws IllegalStateException in case of a differing probe count
	 */
	public ExecutionData get(final String instrId,
							 final int probecount) {
		// The get-then-put is not atomic; two threads creating the same id at once may each get a
		// different array, and only the last put remains.
		ExecutionData entry = entries.get(instrId);
		if (entry == null) {
			entry = new ExecutionData(instrId, probecount);
			entries.put(instrId, entry);
		} else {
			// Existing entries must match the requested probe count, otherwise
			// IllegalStateException is thrown.
			entry.assertCompatibility(instrId, probecount);
		}
		return entry;
	}

	/**
	 * Returns the entries in this store.
	 *
	 * @return entries in this store
	 */
	public Collection<ExecutionData> getContents() {
		// A live view of the map, not a snapshot.
		return entries.values();
	}

	/**
	 * Passes every entry in this store to the given visitor.
	 *
	 * @param visitor data visitor to collect the entries
	 */
	public void accept(final IExecutionDataVisitor visitor) {
		// Iteration over the concurrent map does not fail on concurrent inserts; entries added
		// meanwhile may or may not be visited.
		for (Iterator<ExecutionData> iterator = entries.values().iterator(); iterator
				.hasNext(); ) {
			ExecutionData data = iterator.next();
			visitor.visitClassExecution(data);
		}
	}

}
