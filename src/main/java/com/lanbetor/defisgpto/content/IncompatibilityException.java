package com.lanbetor.defisgpto.content;

/**
 * IncompatibilityException is a {@link RuntimeException} signalling an incompatibility.
 *
 */
public class IncompatibilityException extends RuntimeException {
	
	/**
	 * Constructs a new IncompatibilityException with {@code null}
	 * as its detail message. The cause is not initialized, and may subsequently
	 * be initialized by a call to {@link #initCause}.
	 *
	 */
	public IncompatibilityException() {
		// Unchecked, so methods need not declare it.
		super();
	}

	/**
	 * Constructs a new IncompatibilityException with a specified detailed message.
	 * @param detailMessage The detailed message for the exception.
	 */
	public IncompatibilityException(String detailMessage) {
		// The message may be null, in which case getMessage returns null.
		super(detailMessage);
	}

	/**
	 * Constructs a new IncompatibilityException with the current stack trace
	 * and the specified cause.
	 * @param cause The cause of this exception.
	 */
	public IncompatibilityException(Throwable cause) {
		// Throwable sets the message to cause.toString(), or to null when the cause is null.
		super(cause);
	}

}
