/*
 * Wraps zstd streams behind the shared compressor base, turning the stored level into a zstd
 * numeric level each time an output stream is created.
 */
package com.fennerix.compression.zstd;

import com.github.luben.zstd.ZstdInputStream;
import com.github.luben.zstd.ZstdOutputStream;
import com.fennerix.compression.Level;
import com.fennerix.compression.Type;
import com.fennerix.compression.impl.AbstractCompressor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ZstdCompressor extends AbstractCompressor {

	public ZstdCompressor(Level level) {
		super(Type.ZSTD, level);
	}

	@Override
	public OutputStream getCompressionOutputStream(OutputStream stream, long size) throws IOException {
		// The level comes from getZstdLevel; decompression needs no level.
		return new ZstdOutputStream(stream, getZstdLevel());
	}

	@Override
	public InputStream getDecompressionInputStream(InputStream stream) throws IOException {
		return new ZstdInputStream(stream);
	}
	

	/**
	 * FAST maps to 1, HIGH to 9, and any other level to 3.
	 */
	private int getZstdLevel() {
		switch (getLevel()) {
		case FAST:
			return 1;
		case HIGH:
			return 9;
		default:
			return 3;
		}
	}
	
	
}
