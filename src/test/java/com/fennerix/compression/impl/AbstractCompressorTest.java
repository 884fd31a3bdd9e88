/*
 * Exercises file compression and decompression for each type through the builder: round trips in
 * place and to chosen paths, cancellation, corrupt input and rejected paths. Each test writes the
 * same text into a fresh temporary directory, then checks which files exist afterwards and
 * compares the restored bytes with the original.
 */
package com.fennerix.compression.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.compression.CompressionException;
import com.fennerix.compression.Compressor;
import com.fennerix.compression.CompressorBuilder;
import com.fennerix.compression.Level;
import com.fennerix.compression.Type;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class AbstractCompressorTest {

	/**
	 * At 27 bytes per line, 2000 repeats give 54,000 bytes, which every test compares against the
	 * restored output.
	 */
	private static final byte[] DATA = "a line of text to compress\n".repeat(2000).getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path dir;

	/**
	 * Writes DATA to data.txt in this test's temporary directory and returns its path, so each
	 * test starts from the same file.
	 */
	private Path source() throws Exception {
		return Files.write(dir.resolve("data.txt"), DATA);
	}

	@ParameterizedTest
	@EnumSource(Type.class)
	void compressesAndDecompressesNextToItself(Type type) throws Exception {
		Path source = source();
		// The in-place result is expected at data.txt followed by a dot and the type's suffix.
		Path packed = dir.resolve("data.txt." + type.getSuffix());

		// Passing true makes the source disappear once the packed file exists; null stands where
		// the cancel tests pass their check.
		CompressorBuilder.getCompressor(type, Level.NORMAL).compress(source, true, null);
		assertFalse(Files.exists(source));
		assertTrue(Files.exists(packed));

		// In-place decompression strips the suffix to restore data.txt and removes the packed
		// file.
		CompressorBuilder.getDecompressor(type).decompress(packed, true, null);
		assertFalse(Files.exists(packed));
		assertArrayEquals(DATA, Files.readAllBytes(source));
	}

	@ParameterizedTest
	@EnumSource(Type.class)
	void compressesAndDecompressesToChosenDestination(Type type) throws Exception {
		Path source = source();
		Path packed = dir.resolve("packed");
		Path back = dir.resolve("back");
		Compressor compressor = CompressorBuilder.getCompressor(type, Level.HIGH);

		// compress returns the byte count written, which must equal the packed file's size, and
		// false keeps the source.
		long size = compressor.compress(source, packed, false, null);
		assertEquals(Files.size(packed), size);
		assertTrue(Files.exists(source));
		// decompress returns the restored byte count, here DATA.length, 54,000.
		assertEquals(DATA.length, compressor.decompress(packed, back, false, null));
		assertTrue(Files.exists(packed));
		assertArrayEquals(DATA, Files.readAllBytes(back));
	}

	@ParameterizedTest
	@EnumSource(Type.class)
	void cancelStopsAndRemovesOutput(Type type) throws Exception {
		Path source = source();
		Path packed = dir.resolve("packed");
		Path back = dir.resolve("back");
		Compressor compressor = CompressorBuilder.getCompressor(type, Level.FAST);

		// A check that always answers true makes compress throw with message Cancelled and leave
		// no output file behind.
		CompressionException e = assertThrows(CompressionException.class, () -> compressor.compress(source, packed, false, () -> true));
		assertEquals("Cancelled", e.getMessage());
		assertFalse(Files.exists(packed));

		// A real packed file is made first so the decompression cancel runs on valid input.
		compressor.compress(source, packed, false, null);
		e = assertThrows(CompressionException.class, () -> compressor.decompress(packed, back, false, () -> true));
		assertEquals("Cancelled", e.getMessage());
		assertFalse(Files.exists(back));
	}

	@ParameterizedTest
	@EnumSource(Type.class)
	void invalidDataFailsToDecompressAndLeavesNoOutput(Type type) throws Exception {
		// Plain text saved under the compressed name is not valid compressed data, so
		// decompressing it must throw.
		Path bad = Files.write(dir.resolve("data.txt." + type.getSuffix()), DATA);

		assertThrows(CompressionException.class, () -> CompressorBuilder.getDecompressor(type).decompress(bad, false, null));
		// After the failure no data.txt may be left, and the bad input must remain.
		assertFalse(Files.exists(dir.resolve("data.txt")));
		assertTrue(Files.exists(bad));
	}

	@Test
	void refusesBadPaths() throws Exception {
		Path source = source();
		// One type is enough here because only the path checks are exercised.
		Compressor compressor = CompressorBuilder.getCompressor(Type.LZ4, Level.FAST);

		// data.txt lacks the compression suffix, so in-place decompression cannot derive an output
		// name and is refused.
		CompressionException e = assertThrows(CompressionException.class, () -> compressor.decompress(source, false, null));
		assertTrue(e.getMessage().startsWith("Source file does not end with compression suffix"));
		e = assertThrows(CompressionException.class, () -> compressor.compress(source, source, false, null));
		assertEquals("Source cannot be the same as destination", e.getMessage());
		e = assertThrows(CompressionException.class, () -> compressor.compress(dir, false, null));
		assertEquals("Source is a directory", e.getMessage());
		// None of the refused calls may change the source file.
		assertArrayEquals(DATA, Files.readAllBytes(source));
	}
}
