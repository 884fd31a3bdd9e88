/*
 * Base class for file compressors that turns one file into another through a codec-specific stream
 * and then checks the result. The two-argument path forms put the destination beside the source,
 * adding or stripping "." plus the type's suffix, and hand off to the four-argument forms. Those
 * check paths and free space, recreate an empty destination, and copy through 4 MiB buffers while
 * polling an optional CancelProvider. They then compare the SHA-256 of the raw file with the
 * SHA-256 of the compressed file read back through the decompressor. Any failure after the
 * destination is created deletes it before rethrowing, and the source is deleted only once the
 * hashes match.
 */
package com.fennerix.compression.impl;

import com.fennerix.compression.CancelProvider;
import com.fennerix.compression.CompressionException;
import com.fennerix.compression.Compressor;
import com.fennerix.compression.Level;
import com.fennerix.compression.Type;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

/**
 * Subclasses provide the codec streams through getCompressionOutputStream and
 * getDecompressionInputStream. Every public compress and decompress method is synchronized on the
 * instance, so one compressor runs one job at a time. The short forms re-enter the same monitor
 * when they delegate, which Java allows.
 */
public abstract class AbstractCompressor implements Compressor {

    /**
     * Built from getClass(), so log lines carry the concrete subclass's name rather than this base
     * class.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final Type type;

    private final Level level;

    /**
     * Read once from the type at construction and stored without a leading dot. Every derived file
     * name and the decompress name check add the "." themselves.
     */
    private final String suffix;

    /**
     * 4 MiB (4,194,304 bytes), used both as the internal size of each buffered file stream and as
     * the size of the copy and hash arrays. Each operation allocates its own arrays, so no buffer
     * is shared between calls.
     */
    protected static final int FILE_BUFFER_SIZE = 4 * 1024 * 1024;

    /**
     * Compared in bytes against the destination directory's usable space before anything is
     * written, whatever the source's size. The error message shows both values divided twice by
     * 1024, truncated to whole megabytes.
     */
    protected static final long MIN_DEST_SPACE = 4294967294L;

    /**
     * type must be non-null, because its suffix is read here. level is stored as given and is only
     * reported through getLevel and the log messages.
     */
    public AbstractCompressor(Type type, Level level) {
        this.type = type;
        this.level = level;
        this.suffix = type.getSuffix();
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getSuffix() {
        return suffix;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public synchronized long decompress(Path sourceFile, boolean deleteSourceOnSuccess, CancelProvider cancelProvider) throws CompressionException {
        if (!Files.isWritable(sourceFile.getParent())) {
            throw new CompressionException("Source directory is not writable");
        }

        // Only names that end with the dot plus suffix are accepted, so stripping the suffix
        // always leaves a name different from the source.
        if (!sourceFile.getFileName().toString().endsWith("." + getSuffix())) {
            throw new CompressionException("Source file does not end with compression suffix '." + getSuffix() + "'");
        }

        // The regex is anchored with $, so only the final occurrence is removed. For example, with
        // suffix gz, data.gz.log.gz becomes data.gz.log in the same directory.
        return decompress(sourceFile, sourceFile.getParent().resolve(sourceFile.getFileName().toString().replaceAll("\\." + getSuffix() + "$", "")), deleteSourceOnSuccess, cancelProvider);
    }

    @Override
    public synchronized long compress(Path sourceFile, boolean deleteSourceOnSuccess, CancelProvider cancelProvider) throws CompressionException {
        if (!Files.isWritable(sourceFile.getParent())) {
            throw new CompressionException("Source directory is not writable");
        }

        // The suffix is always appended, even if it is already present: data.log becomes
        // data.log.gz, and data.log.gz becomes data.log.gz.gz.
        return compress(sourceFile, sourceFile.getParent().resolve(sourceFile.getFileName() + "." + getSuffix()), deleteSourceOnSuccess, cancelProvider);
    }

    /**
     * Hashes the file's bytes exactly as stored on disk. Compression compares this against
     * sha256Compressed of its output, and decompression uses it on its output.
     */
    protected String sha256Uncompressed(Path sourceFile) throws CompressionException {
        if (Files.isDirectory(sourceFile)) {
            throw new CompressionException("Path is a directory");
        }

        if (!Files.isReadable(sourceFile)) {
            throw new CompressionException("Path is not readable");
        }

        try (BufferedInputStream sourceInputStream = new BufferedInputStream(new FileInputStream(sourceFile.toFile()), FILE_BUFFER_SIZE)) {
            byte[] buffer = new byte[FILE_BUFFER_SIZE];

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            int count;
            // Reads until end of stream, and zero-length reads add nothing to the digest.
            while ((count = sourceInputStream.read(buffer, 0, FILE_BUFFER_SIZE)) != -1) {
                if (count > 0) {
                    md.update(buffer, 0, count);
                }
            }
            byte[] digest = md.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // which keeps the zero padding. For example, byte 0x0a gives 10 + 256 = 266, then
                // "10a", then "0a". The 32 digest bytes yield 64 lowercase characters.
                hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }
            return hexString.toString();
        } catch (Exception e) {
            throw new CompressionException("Failed to calculate sha256 hash", e);
        }
    }

    @Override
    public synchronized long compress(Path sourceFile, Path destinationFile, boolean deleteSourceOnSuccess, CancelProvider cancelProvider) throws CompressionException {
        if (Files.isDirectory(sourceFile)) {
            throw new CompressionException("Source is a directory");
        }

        if (Files.isDirectory(destinationFile)) {
            throw new CompressionException("Destination is a directory");
        }

        if (!Files.isReadable(sourceFile)) {
            throw new CompressionException("Source is not readable");
        }

        if (!Files.isWritable(destinationFile.getParent())) {
            throw new CompressionException("Destination directory is not writable");
        }

        if (destinationFile.getParent().toFile().getUsableSpace() < MIN_DEST_SPACE) {
            throw new CompressionException("Destination directory '" + destinationFile.getParent() + "' does not have required usable space (" + ((destinationFile.getParent().toFile().getUsableSpace() / 1024 / 1024)) + " MB < " + (MIN_DEST_SPACE / 1024 / 1024) + " MB)");
        }

        if (sourceFile.equals(destinationFile)) {
            throw new CompressionException("Source cannot be the same as destination");
        }

        try {
            // Files.createFile fails if the file already exists, so any old output is removed
            // first and the create then succeeds.
            Files.deleteIfExists(destinationFile);
        } catch (IOException e) {
            throw new CompressionException("Failed to delete destination file " + destinationFile, e);
        }

        File destFilePath;
        try {
            destFilePath = Files.createFile(destinationFile).toFile();
        } catch (IOException e) {
            throw new CompressionException("Failed to create destination file " + destinationFile, e);
        }

        byte[] buffer = new byte[FILE_BUFFER_SIZE];

        long uncompressedSize;
        try {
            // The size is taken before streaming and drives both the progress steps and the final
            // ratio. It is also passed to the compressing stream.
            uncompressedSize = Files.size(sourceFile);
        } catch (IOException e) {
            throw new CompressionException("Failed to get source file size " + sourceFile, e);
        }

        // Progress is logged about every quarter of the input. For a 100 MB source the interval is
        // 25 MB, and lines appear at 25, 50, 75 and 100 MB. An empty source never enters the loop.
        // For a source under 4 bytes the interval is 0, so every read logs.
        long progressInterval = uncompressedSize / 4;
        long progressNext = progressInterval;

        long startTime = System.currentTimeMillis();
        try {
            // Try-with-resources closes in reverse order. The compressing stream closes first and
            // finishes its output into the buffered file stream, which then flushes and closes.
            // Only after that is the file size below final.
            try (BufferedInputStream sourceInputStream = new BufferedInputStream(new FileInputStream(sourceFile.toFile()), FILE_BUFFER_SIZE)) {
                try (BufferedOutputStream destinationOutputStream = new BufferedOutputStream(new FileOutputStream(destFilePath), FILE_BUFFER_SIZE)) {
                    try {
                        try (OutputStream compressedOutputStream = getCompressionOutputStream(destinationOutputStream, uncompressedSize)) {
                            int count;
                            long bytesCompressed = 0;

                            log.debug("Compressing '" + sourceFile + "': " + (uncompressedSize / 1024 / 1024) + " MB (Type: " + getType() + ") (Level: " + getLevel() + ") to '" + destinationFile + "'");

                            while ((count = sourceInputStream.read(buffer, 0, FILE_BUFFER_SIZE)) != -1) {
                                // Cancellation is polled after each read and before that chunk is
                                // written, so at most one buffer is read past the request. The
                                // thrown exception reaches the cleanup below.
                                if (cancelProvider != null && cancelProvider.isCancelled()) {
                                    throw new CompressionException("Cancelled");
                                }

                                bytesCompressed += count;
                                compressedOutputStream.write(buffer, 0, count);

                                // progressNext advances by one interval per log line, so a single
                                // large read that crosses several thresholds logs once and catches
                                // up on later reads.
                                if (bytesCompressed >= progressNext) {
                                    log.debug("Compressing '" + sourceFile + "': " + (bytesCompressed / 1024 / 1024) + " of " + (uncompressedSize / 1024 / 1024) + " MB (" + Math.round(bytesCompressed * 100.0 / uncompressedSize) + "%)");
                                    progressNext += progressInterval;
                                }
                            }
                            compressedOutputStream.flush();
                        }
                    } catch (IOException e) {
                        throw new CompressionException("Failed to initialize compression output stream", e);
                    }
                } catch (IOException e) {
                    throw new CompressionException("Failed to initialize file output stream", e);
                }
            } catch (IOException e) {
                throw new CompressionException("Failed to open source file " + sourceFile, e);
            }

            // Stays -1 if the size cannot be read. The value is only logged and returned, and does
            // not stop verification.
            long destinationFileSize = -1;

            try {
                destinationFileSize = Files.size(destinationFile);
            } catch (IOException e) {
                log.warn("Failed to get destination file size");
            }

            log.debug("Checking hash of '" + sourceFile + "' and '" + destinationFile + "'");

            // Comparing the raw source hash with the hash of the decompressed output proves that
            // the compressed file round-trips. The cancel checks between the passes stop before
            // the next full read of a large file.
            String sourceHash = sha256Uncompressed(sourceFile);
            if (cancelProvider != null && cancelProvider.isCancelled()) throw new CompressionException("Cancelled");

            String destHash = sha256Compressed(destinationFile);
            if (cancelProvider != null && cancelProvider.isCancelled()) throw new CompressionException("Cancelled");

            // A mismatch throws inside the outer try, so the unverified destination is deleted and
            // the source is kept.
            if (sourceHash == null || !Objects.equals(sourceHash, destHash)) {
                throw new CompressionException("Hash check of '" + sourceFile + "' failed. Source hash " + sourceHash + " != " + destHash);
            }

            log.debug("Hash check of '" + sourceFile + "' OK");

            // The source is removed only after verification. If this delete fails, the exception
            // also reaches the cleanup below, which removes the verified output as well.
            if (deleteSourceOnSuccess) {
                try {
                    Files.deleteIfExists(sourceFile);
                    log.debug("Deleted source file '" + sourceFile + "'");
                } catch (IOException e) {
                    throw new CompressionException("Failed to delete source file '" + sourceFile + "'", e);
                }
            }

            long endTime = System.currentTimeMillis();

            log.debug("Compression of '" + sourceFile + "' completed in " + (endTime - startTime) + " ms: " + (uncompressedSize / 1024 / 1024) + " MB -> " + (destinationFileSize / 1024 / 1024) + " MB (Ratio: " + Math.round(destinationFileSize * 100.0 / uncompressedSize) + "%)");

            return destinationFileSize;
        } catch (Exception e) {
            log.warn("Compression failed. Cleaning up");
            try {
                Files.deleteIfExists(destinationFile);
            } catch (IOException e2) {
                log.warn("Failed to clean up destination file", e2);
            }

            // Only CompressionException can reach here as a checked exception, so rethrowing the
            // caught Exception fits the throws clause.
            throw e;
        }
    }

    @Override
    public synchronized long decompress(Path sourceFile, Path destinationFile, boolean deleteSourceOnSuccess, CancelProvider cancelProvider) throws CompressionException {
        if (Files.isDirectory(sourceFile)) {
            throw new CompressionException("Source is a directory");
        }

        if (Files.isDirectory(destinationFile)) {
            throw new CompressionException("Destination is a directory");
        }

        if (!Files.isReadable(sourceFile)) {
            throw new CompressionException("Source is not readable");
        }

        if (!Files.isWritable(destinationFile.getParent())) {
            throw new CompressionException("Destination directory is not writable");
        }

        if (destinationFile.getParent().toFile().getUsableSpace() < MIN_DEST_SPACE) {
            throw new CompressionException("Destination directory '" + destinationFile.getParent() + "' does not have required usable space (" + ((destinationFile.getParent().toFile().getUsableSpace() / 1024 / 1024)) + " MB < " + (MIN_DEST_SPACE / 1024 / 1024) + " MB)");
        }

        if (sourceFile.equals(destinationFile)) {
            throw new CompressionException("Source cannot be the same as destination");
        }

        try {
            Files.deleteIfExists(destinationFile);
        } catch (IOException e) {
            throw new CompressionException("Failed to delete destination file " + destinationFile, e);
        }

        File destFilePath;
        try {
            destFilePath = Files.createFile(destinationFile).toFile();
        } catch (IOException e) {
            throw new CompressionException("Failed to create destination file " + destinationFile, e);
        }

        long compressedSize;
        try {
            compressedSize = Files.size(sourceFile);
        } catch (IOException e) {
            throw new CompressionException("Failed to get source file size " + sourceFile, e);
        }

        long progressInterval = compressedSize / 4;
        long progressNext = progressInterval;

        long startTime = System.currentTimeMillis();

        try {
            // The plain output stream is the outermost resource, so it is closed last, after the
            // decompressing and source streams.
            try (BufferedOutputStream destinationOutputStream = new BufferedOutputStream(new FileOutputStream(destFilePath), FILE_BUFFER_SIZE)) {
                try (BufferedInputStream sourceInputStream = new BufferedInputStream(new FileInputStream(sourceFile.toFile()), FILE_BUFFER_SIZE)) {
                    try {
                        try (InputStream decompressedInputStream = getDecompressionInputStream(sourceInputStream)) {
                            int count;
                            long bytesDecompressed = 0;

                            log.debug("Decompressing '" + sourceFile + "': " + compressedSize / 1024 / 1024 + " MB (Type: " + getType() + " ) (Level: " + getLevel() + ") to '" + destinationFile + "'");

                            byte[] buffer = new byte[FILE_BUFFER_SIZE];
                            // Each read returns decompressed bytes, which are written directly to
                            // the buffered file stream.
                            while ((count = decompressedInputStream.read(buffer, 0, FILE_BUFFER_SIZE)) != -1) {
                                if (cancelProvider != null && cancelProvider.isCancelled()) {
                                    throw new CompressionException("Cancelled");
                                }

                                bytesDecompressed += count;
                                destinationOutputStream.write(buffer, 0, count);

                                // The thresholds come from the compressed size while the counter
                                // counts decompressed bytes. For a 40 MB archive, a line is logged
                                // each time another 10 MB of output is written.
                                if (bytesDecompressed >= progressNext) {
                                    log.debug("Decompressing '" + sourceFile + "': " + (bytesDecompressed / 1024 / 1024) + " of " + (compressedSize / 1024 / 1024) + " MB (" + Math.round(bytesDecompressed * 100.0 / compressedSize) + "%)");
                                    progressNext += progressInterval;
                                }
                            }
                            destinationOutputStream.flush();
                        }
                    } catch (IOException e) {
                        throw new CompressionException("Failed to initialize decompression input stream", e);
                    }
                } catch (IOException e) {
                    throw new CompressionException("Failed to open source file " + sourceFile, e);
                }
            } catch (IOException e) {
                throw new CompressionException("Failed to initialize file output stream", e);
            }

            long destinationFileSize = -1;

            try {
                destinationFileSize = Files.size(destinationFile);
            } catch (IOException e) {
                log.warn("Failed to get destination file size");
            }

            log.debug("Checking hash of '" + sourceFile + "' and '" + destinationFile + "'");

            // The destination now holds raw data, so it gets the plain hash, and the archive
            // source gets the decompress-and-hash pass. Equality means the written file matches
            // what the archive decodes to.
            String destHash = sha256Uncompressed(destinationFile);
            if (cancelProvider != null && cancelProvider.isCancelled()) throw new CompressionException("Cancelled");

            String sourceHash = sha256Compressed(sourceFile);
            if (cancelProvider != null && cancelProvider.isCancelled()) throw new CompressionException("Cancelled");

            if (sourceHash == null || !Objects.equals(sourceHash, destHash)) {
                throw new CompressionException("Hash check of '" + sourceFile + "' failed. Source hash " + sourceHash + " != " + destHash);
            }

            log.debug("Hash check of '" + sourceFile + "' OK");

            if (deleteSourceOnSuccess) {
                try {
                    Files.deleteIfExists(sourceFile);
                    log.debug("Deleted source file '" + sourceFile + "'");
                } catch (IOException e) {
                    throw new CompressionException("Failed to delete source file '" + sourceFile + "'", e);
                }
            }

            long endTime = System.currentTimeMillis();

            log.debug("Decompression of '" + sourceFile + "' completed in " + (endTime - startTime) + " ms: " + (compressedSize / 1024 / 1024) + " MB -> " + (destinationFileSize / 1024 / 1024) + " MB (Ratio: " + Math.round(destinationFileSize * 100.0 / compressedSize) + "%)");

            return destinationFileSize;
        } catch (Exception e) {
            log.warn("Compression failed. Cleaning up");
            try {
                Files.deleteIfExists(destinationFile);
            } catch (IOException e2) {
                log.warn("Failed to clean up destination file", e2);
            }

            throw e;
        }
    }

    /**
     * Hashes the bytes produced by decompressing the file, not the stored bytes, so it can be
     * compared with sha256Uncompressed of the raw data. Both the decompressing stream and the file
     * stream are closed by try-with-resources.
     */
    protected String sha256Compressed(Path sourceFile) throws CompressionException {
        if (Files.isDirectory(sourceFile)) {
            throw new CompressionException("Path is a directory");
        }

        if (!Files.isReadable(sourceFile)) {
            throw new CompressionException("Path is not readable");
        }

        try (BufferedInputStream sourceInputStream = new BufferedInputStream(new FileInputStream(sourceFile.toFile()), FILE_BUFFER_SIZE)) {
            try (InputStream compressedInputStream = getDecompressionInputStream(sourceInputStream)) {
                byte[] buffer = new byte[FILE_BUFFER_SIZE];

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                int count;
                while ((count = compressedInputStream.read(buffer, 0, FILE_BUFFER_SIZE)) != -1) {
                    if (count > 0) {
                        md.update(buffer, 0, count);
                    }
                }
                byte[] digest = md.digest();

                StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
                }
                return hexString.toString();
            } catch (IOException e) {
                throw new CompressionException("Failed to initialize decompression input stream", e);
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new CompressionException("Failed to calculate sha256 hash", e);
        }
    }
}
