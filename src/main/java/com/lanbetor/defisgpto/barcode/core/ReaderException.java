package com.lanbetor.defisgpto.barcode.core;

/**
 * The general exception class throw when something goes wrong during decoding of a barcode. This includes,
 * but is not limited to, failure to find a barcode in the image, partially obstructed barcode,
 * unsupported barcode formats, and checksum failure.
 *
 */
public abstract class ReaderException extends Exception {

	/**
	 * Package-private, so only classes in this package can subclass it.
	 */
	ReaderException() {
	}

	// stack traces are not collected
	@SuppressWarnings("sync-override")
	@Override
	public final Throwable fillInStackTrace() {
		// Returning null instead of this leaves the exception without a stack trace.
		return null;
	}

}
