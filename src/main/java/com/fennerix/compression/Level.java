package com.fennerix.compression;

/**
 * Generic compression levels for use with all
 * compression algorithms.  
 * 
 *  FAST - Usually referred to as level 1
 *  NORMAL - Balanced performance/compression
 *  HIGH - Highest/slowest compression
 *  
 */
public enum Level {

	/**
	 * Also the fixed level CompressorBuilder uses when it builds a decompressor.
	 */
	FAST,
	NORMAL, 
	HIGH
}
