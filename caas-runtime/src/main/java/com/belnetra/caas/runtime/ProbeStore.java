/*
 * Builds one Sandbox in the static initializer from the library URLs ExecutedJarTracker finds, and
 * getProbes forwards each request to it. If setup fails, the JVM exits with status 100, logging
 * only the cause's message for configuration causes and printing a full stack trace otherwise.
 */
package com.belnetra.caas.runtime;

import com.belnetra.caas.runtime.probe.ExecutedJarTracker;
import com.belnetra.caas.runtime.probe.Sandbox;
import com.belnetra.caas.runtime.util.Logger;
import com.belnetra.caas.runtime.util.LoggerFactory;

public class ProbeStore {

	private static Sandbox sandbox;
	private static final Logger log = LoggerFactory.getLogger();

	static {
		try {
			sandbox = new Sandbox(ExecutedJarTracker.findEmbededLibrary());
		} catch (Exception e) {
			if (isConfigException(e)) {
				log.error(e.getCause().getMessage());
				System.exit(100);
			}
			e.printStackTrace();
			System.exit(100);
		}
	}

	/**
	 * Matching by class-name suffix needs no compile-time reference to either exception type.
	 */
	private static boolean isConfigException(Exception e) {
		if (e.getCause() == null)
			return false;

		String name = e.getCause().getClass().getName();
		if (!name.endsWith("NotFoundCaaSConfigException") && !name.endsWith("InvalidChecksumException"))
			return false;

		return true;
	}

	public static boolean[] getProbes(String instrId, int probecount) throws Exception {
		return sandbox.invokeGetProbeMethod(instrId, probecount);
	}

}
