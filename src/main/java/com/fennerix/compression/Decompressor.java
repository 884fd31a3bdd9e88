/*
 * Contract shared by decompressors and, by extension, compressors: wrapping an input stream,
 * whole-file decompression returning a long, and reporting the suffix, algorithm Type and Level in
 * use.
 */
package com.fennerix.compression;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public interface Decompressor {

	public InputStream getDecompressionInputStream(InputStream input) throws IOException;

	public long decompress(Path srcPath, boolean srcDelete, CancelProvider canProv) throws CompressionException;

	public long decompress(Path srcPath, Path destPath, boolean srcDelete, CancelProvider canProv) throws CompressionException;

	public String getSuffix();

	public Type getType();

	public Level getLevel();

}
