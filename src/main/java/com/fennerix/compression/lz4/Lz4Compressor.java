/*
 * Wraps LZ4 behind the shared compressor base: the constructor picks one block compressor from the
 * level, and it serves both the byte-array call and the frame output streams. The frame reader
 * gets a safe decompressor and the same xxHash32 instance as the writer.
 */
package com.fennerix.compression.lz4;

import com.fennerix.compression.CompressionException;
import com.fennerix.compression.Level;
import com.fennerix.compression.Type;
import com.fennerix.compression.impl.AbstractCompressor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FrameInputStream;
import net.jpountz.lz4.LZ4FrameOutputStream;
import net.jpountz.lz4.LZ4FrameOutputStream.BLOCKSIZE;
import net.jpountz.lz4.LZ4FrameOutputStream.FLG;
import net.jpountz.lz4.LZ4FrameOutputStream.FLG.Bits;
import net.jpountz.lz4.LZ4SafeDecompressor;
import net.jpountz.xxhash.XXHash32;
import net.jpountz.xxhash.XXHashFactory;

public class Lz4Compressor extends AbstractCompressor {

	private final LZ4Factory factory;
	private final LZ4Compressor compressor;
	private final LZ4SafeDecompressor decompressor;
	private final XXHash32 hash;
	private final FLG.Bits[] bits;
	private final BLOCKSIZE blockSize;

	public Lz4Compressor(Level level) {
		super(Type.LZ4, level);
		factory = LZ4Factory.fastestJavaInstance();

		hash = XXHashFactory.fastestInstance().hash32();
		// Only block independence is flagged, so each 4 MB block decodes without earlier blocks;
		// no checksum bit is set.
		bits = new FLG.Bits[] { Bits.BLOCK_INDEPENDENCE };
		blockSize = BLOCKSIZE.SIZE_4MB;
		
		decompressor = factory.safeDecompressor();
		// Any level other than FAST or HIGH gets the high compressor at 5, below HIGH's 17.
		switch (level) {
		case FAST:			
			compressor = factory.fastCompressor();
			break;
		case HIGH:
			compressor = factory.highCompressor(17);
			break;
		default:
			compressor = factory.highCompressor(5);
		}
	}

	public synchronized int compress(byte[] src, byte[] dst) throws CompressionException {
		// This is the worst-case output size, checked before compressing; e.g. 100 input bytes
		// give 100 + 100/255 + 16 = 116, so a 100-byte dst throws.
		int maxCompressedLength = compressor.maxCompressedLength(src.length);
		if (maxCompressedLength > dst.length) {
			throw new CompressionException("Destination array too small: " + maxCompressedLength + " >  " + dst.length);
		}
		// This writes a raw LZ4 block at offset 0 with no frame header and returns the byte count.
		return compressor.compress(src, 0, src.length, dst, 0, maxCompressedLength);
	}
	
	@Override
	public OutputStream getCompressionOutputStream(OutputStream stream, long size) throws IOException {
		return new LZ4FrameOutputStream(stream, blockSize, size, compressor, hash, bits);
	}

	@Override
	public InputStream getDecompressionInputStream(InputStream stream) throws IOException {
		return new LZ4FrameInputStream(stream, decompressor,  hash);
	}
}
