/*
 * Picks one shared Logger when the class initializes, based on the caas.logging.level environment
 * variable matched case-insensitively. Unset or unrecognized values give INFO.
 */
package com.belnetra.caas.runtime.util;

public class LoggerFactory {

	private static final Logger logger;

	static {
		logger = initLogger();
	}

	private static Logger initLogger() {
		// This is read with System.getenv, so a system property of the same name has no effect.
		final String loggingLevel = System.getenv("caas.logging.level");
		if (loggingLevel == null)
			return Logger.INFO;
		if (loggingLevel.equalsIgnoreCase("DEBUG"))
			return Logger.DEBUG;
		if (loggingLevel.equalsIgnoreCase("INFO"))
			return Logger.INFO;
		if (loggingLevel.equalsIgnoreCase("ERROR"))
			return Logger.ERROR;

		return Logger.INFO;
	}

	public static Logger getLogger() {
		return logger;
	}

}
