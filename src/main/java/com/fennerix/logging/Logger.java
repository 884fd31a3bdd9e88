package com.fennerix.logging;

import java.util.logging.Level;

/**
 * Hands log lines on to java.util.logging under the name of the class the logger was made for,
 * and names that class as the source of each record.
 */
public class Logger {

	private final String className;

	private final java.util.logging.Logger logger;

	Logger(Class<?> clazz) {
		this.className = clazz.getName();
		this.logger = java.util.logging.Logger.getLogger(className);
	}

	public void debug(String msg) {
		logger.logp(Level.FINE, className, null, msg);
	}

	public void warn(String msg) {
		logger.logp(Level.WARNING, className, null, msg);
	}

	public void warn(String msg, Throwable exc) {
		logger.logp(Level.WARNING, className, null, msg, exc);
	}

}
