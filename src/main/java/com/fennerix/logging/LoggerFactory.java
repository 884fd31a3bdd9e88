/*
 * Builds a new Logger wrapper for the given class on every call.
 */
package com.fennerix.logging;

public class LoggerFactory {

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz);
	}

}
