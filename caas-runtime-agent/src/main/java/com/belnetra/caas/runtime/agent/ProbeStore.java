/*
 * Static access to probe arrays: startup must run before getProbes, which otherwise dereferences a
 * null field. The returned array is the stored entry's own, so writes to it update the shared
 * data.
 */
package com.belnetra.caas.runtime.agent;

import com.belnetra.caas.config.info.exception.InvalidChecksumException;
import com.belnetra.caas.config.info.exception.NotFoundCaaSConfigException;
import com.belnetra.caas.runtime.data.RuntimeData;

public class ProbeStore {

	private static RuntimeData DATA;

	public static void startup() throws NotFoundCaaSConfigException, InvalidChecksumException {
		DATA = Agent.getInstance().getData();
	}

	public static boolean[] getProbes(String instrId, int probecount) {
		return DATA.getExecutionData(instrId, probecount).getProbes();
	}

}
