package com.belnetra.caas.runtime.data;

/**
 * Runtime execution data for a single class.
 */
public final class ExecutionData {

	private final String instrId;

	private final boolean[] probes;

	/**
	 * Creates new runtime data.
	 *
	 * @param instrId instrument id
	 * @param probes execution data probes
	 */
	public ExecutionData(final String instrId, final boolean[] probes) {
		// The array is kept as given, not copied; the caller and this object share it.
		this.instrId = instrId;
		this.probes = probes;
	}

	/**
	 * Creates new empty runtime data.
	 *
	 * @param instrId instrument id
	 * @param probeCount number of probes
	 */
	public ExecutionData(final String instrId, final int probeCount) {
		this.instrId = instrId;
		this.probes = new boolean[probeCount];
	}

	/**
	 * Returns the class id.
	 *
	 * @return class id
	 */
	public String getInstrId() {
		return instrId;
	}

	/**
	 * Returns the probe data.
	 *
	 * @return probe data
	 */
	public boolean[] getProbes() {
		return probes;
	}

	/**
	 * Checks whether this probe data describes the same class as the data
	 * given.
	 *
	 * @param instrId additional class id
	 * @param probecount additional probe count
	 * @throws IllegalStateException Thrown in case of incompatible data
	 */
	public void assertCompatibility(final String instrId,
	                                final int probecount)
			throws IllegalStateException {
		// Ids are compared first so a mismatch is reported as an id error even when counts also
		// differ.
		if (!this.instrId.equals(instrId)) {
			throw new IllegalStateException(
					"Different ids (" + this.instrId + " and " + instrId
							+ ").");
		}
		// A length mismatch means the class was instrumented differently, e.g. 12 stored probes
		// against a request for 14.
		if (this.probes.length != probecount) {
			throw new IllegalStateException(
					"Incompatible execution data with id " + instrId + ".");
		}
	}

}
