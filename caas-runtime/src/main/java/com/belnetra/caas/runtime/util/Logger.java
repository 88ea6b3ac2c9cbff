/*
 * Minimal console logger that prints lines like "[CAAS INFO timestamp] message" to standard
 * output. Three shared instances set the threshold by overriding lower-level methods with no-ops.
 * DEBUG prints everything, INFO drops debug, and ERROR keeps only error output.
 */
package com.belnetra.caas.runtime.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Logger {

	public void debug(String msg) {
		logging(LogLevel.DEBUG, msg);
	}

	public void info(String msg) {
		logging(LogLevel.INFO, msg);
	}

	public void error(String msg) {
		logging(LogLevel.ERROR, msg);
	}

	public void error(String msg, Throwable error) {
		logging(LogLevel.ERROR, msg, error);
	}

	public static Logger DEBUG = new Logger() {

	};

	public static Logger INFO = new Logger() {

		@Override
		public void debug(String msg) {

		}

	};

	public static Logger ERROR = new Logger() {

		@Override
		public void debug(String msg) {

		}

		@Override
		public void info(String msg) {

		}

	};

	final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private static void logging(LogLevel level, String msg) {
		System.out.println(String.format("[CAAS %s %s] %s", level, formatter.format(LocalDateTime.now()), msg));
	}

	private static void logging(LogLevel level, String msg, Throwable error) {
		// Only the throwable's toString is appended, not its stack trace.
		System.out.println(String.format("[CAAS %s %s] %s: %s", level, formatter.format(LocalDateTime.now()), msg,
				error.toString()));
	}

	private enum LogLevel {
		DEBUG, INFO, ERROR
	}

}
