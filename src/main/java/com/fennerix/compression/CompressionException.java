/*
 * Checked exception declared by the compress and decompress methods of both interfaces, optionally
 * wrapping a cause.
 */
package com.fennerix.compression;

public class CompressionException extends Exception {

	private static final long serialVersionUID = -4986874626153652187L;
	
	public CompressionException(String msg, Throwable exc) {
		super(msg, exc);
	}

	public CompressionException(String message) {
		super(message);
	}

}
