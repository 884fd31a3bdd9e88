package com.fennerix.compression;

/**
 * Supported compression algorithms, each paired with its file suffix.
 */
public enum Type {

	LZ4("lz4"),
	ZSTD("zst");

	private final String suffix;

	private Type(String suffix) {
		this.suffix = suffix;
	}

	public String getSuffix() {
		return suffix;
	}
}
