/*
 * Passed into compress and decompress calls to report whether work should stop.
 */
package com.fennerix.compression;

public interface CancelProvider {

	boolean isCancelled();
	
}
