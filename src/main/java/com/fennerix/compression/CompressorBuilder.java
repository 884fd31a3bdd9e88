/*
 * Factory that maps a Type to its LZ4 or ZSTD compressor built at the given Level.
 */
package com.fennerix.compression;

import com.fennerix.compression.lz4.Lz4Compressor;
import com.fennerix.compression.zstd.ZstdCompressor;

public class CompressorBuilder {

	public static Compressor getCompressor(Type type, Level level) {
		switch (type) {
			case LZ4: return new Lz4Compressor(level);
			case ZSTD: return new ZstdCompressor(level);
		}

		// Any Type constant without a case above ends here.
		throw new RuntimeException("Unknown compression type: "+type);
	}

	public static Decompressor getDecompressor(Type type) {
		return getCompressor(type, Level.FAST);
	}

}
