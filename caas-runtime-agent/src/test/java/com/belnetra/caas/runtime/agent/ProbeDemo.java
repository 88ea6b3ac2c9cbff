package com.belnetra.caas.runtime.agent;

import com.belnetra.caas.runtime.ProbeStore;

/**
 * Gets its probes the way instrumented code does and sets some of them.
 */
public class ProbeDemo {
	public static void main(String[] args) throws Exception {
		// The IT looks up this id, and the size 3 matches its expected array.
		boolean[] probes = ProbeStore.getProbes("ProbeDemo", 3);
		probes[0] = true;
		probes[2] = true;
	}
}
