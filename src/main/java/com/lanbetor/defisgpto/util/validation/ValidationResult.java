package com.lanbetor.defisgpto.util.validation;

/**
 * A field that failed its check, with the message shown to the player.
 */
public class ValidationResult {

	private final String message;

	public ValidationResult(String message) {
		this.message = message;
	}

	/**
	 * @return the message shown to the player
	 */
	public String getMessage() {
		return message;
	}
}
