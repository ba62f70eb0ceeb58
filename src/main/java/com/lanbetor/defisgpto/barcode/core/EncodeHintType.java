package com.lanbetor.defisgpto.barcode.core;

/**
 * Keys for Writer hints; the trailing comments give each key's value type.
 */
public enum EncodeHintType {
	/** Specifies what degree of error correction to use, for example in QR Codes. */
	ERROR_CORRECTION, // ErrorCorrectionLevel
	/** Specifies what character encoding to use where applicable. */
	CHARACTER_SET, // String
}
