/*
 * Tests the LZ4 compressor's array method directly: compressing into a roomy buffer must shrink
 * repetitive input and decode back through the LZ4 library's safe decompressor, while a
 * destination only as large as the input is refused.
 */
package com.fennerix.compression.lz4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.compression.CompressionException;
import com.fennerix.compression.CompressorBuilder;
import com.fennerix.compression.Level;
import com.fennerix.compression.Type;

import java.nio.charset.StandardCharsets;

import net.jpountz.lz4.LZ4Factory;

import org.junit.jupiter.api.Test;

class Lz4CompressorTest {

	@Test
	void compressesArrayAndRefusesTooSmallDestination() throws Exception {
		Lz4Compressor compressor = (Lz4Compressor) CompressorBuilder.getCompressor(Type.LZ4, Level.NORMAL);
		byte[] src = "abcd".repeat(1000).getBytes(StandardCharsets.UTF_8);
		// Twice the 4,000 input bytes, 8,000, is well above LZ4's worst-case output bound for this
		// length.
		byte[] dst = new byte[2 * src.length];

		int written = compressor.compress(src, dst);
		assertTrue(written > 0 && written < src.length);
		// src.length, 4,000, is passed as the bound on the decompressed size, and the result must
		// match the input exactly.
		assertArrayEquals(src, LZ4Factory.safeInstance().safeDecompressor().decompress(dst, 0, written, src.length));

		// A destination of exactly 4,000 bytes must be rejected with CompressionException.
		assertThrows(CompressionException.class, () -> compressor.compress(src, new byte[src.length]));
	}
}
