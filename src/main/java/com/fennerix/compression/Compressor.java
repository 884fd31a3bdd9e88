/*
 * Adds compression to the decompression contract: a stream wrapper told the expected source size,
 * and whole-file compression returning a long, with optional source deletion and cancellation.
 */
package com.fennerix.compression;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

public interface Compressor extends Decompressor {

	public OutputStream getCompressionOutputStream(OutputStream os, long srcSize) throws IOException;

	public long compress(Path srcPath, boolean srcDelete, CancelProvider canProv) throws CompressionException;

	public long compress(Path srcPath, Path destPath, boolean srcDelete, CancelProvider canProv) throws CompressionException;

}
