/*
 * Reports where the calling code came from. getCallerClass picks a class name from the current
 * stack, and getRootCodeSource loads that class through the context class loader and returns its
 * code-source location. If that fails, it returns the process-id part of the runtime name, or
 * "Unknown".
 */
package com.belnetra.caas.runtime.probe;

import java.lang.management.ManagementFactory;

public class RuntimeInfo {

	public static String getRootCodeSource() {
		try {
			String callerClassName = getCallerClass();
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			Class<?> callerClass = Class.forName(callerClassName, true, classLoader);
			return callerClass.getProtectionDomain().getCodeSource().getLocation().toURI().getSchemeSpecificPart();
		} catch (Exception e) {
			try {
				final String pidAndHost = ManagementFactory.getRuntimeMXBean().getName();
				// A runtime name like 1234@host yields 1234.
				return pidAndHost.substring(0, pidAndHost.indexOf("@"));
			} catch (Exception e1) {
				return "Unknown";
			}
		}
	}

	private static String getCallerClass() {
		StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
		// Both scans walk from the outermost frame inward and stop before index 0.
		for (int i = stElements.length - 1; i > 0; i--) {
			StackTraceElement ste = stElements[i];
			if (ste.getMethodName().startsWith("$belnetra_cover_coverage_buffer_init"))
				return ste.getClassName();
		}

		for (int i = stElements.length - 1; i > 0; i--) {
			StackTraceElement ste = stElements[i];
			if (!(ste.getClassName().startsWith("org.jacoco.agent.rt.internal") || ste.getClassName().indexOf("java.lang.Thread") == 0))
				return ste.getClassName();
		}

		return RuntimeInfo.class.getName();
	}

}
