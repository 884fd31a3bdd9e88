/*
 * Checks, for every compression type, that bytes written through a compressor's output stream come
 * back unchanged through its decompression input stream.
 */
package com.fennerix.compression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class CompressorBuilderTest {

	@ParameterizedTest
	@EnumSource(Type.class)
	void streamsReadBackWhatTheyWrite(Type type) throws Exception {
		byte[] data = "stream data\n".repeat(500).getBytes(StandardCharsets.UTF_8);
		Compressor compressor = CompressorBuilder.getCompressor(type, Level.HIGH);
		ByteArrayOutputStream packed = new ByteArrayOutputStream();

		// The try block closes the stream before the packed bytes are read back, so whatever the
		// format writes on close is already in the buffer; data.length is passed as the input
		// size.
		try (OutputStream os = compressor.getCompressionOutputStream(packed, data.length)) {
			os.write(data);
		}
		try (InputStream is = compressor.getDecompressionInputStream(new ByteArrayInputStream(packed.toByteArray()))) {
			assertArrayEquals(data, is.readAllBytes());
		}
	}
}
