package com.lanbetor.defisgpto.util.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks what the player typed in a field.
 */
public abstract class Validator {

	/**
	 * @return the failure, or null when the field is valid
	 */
	public abstract ValidationResult validate();

	/**
	 * Checks every field.
	 * 
	 * @return the failures, empty when every field is valid
	 */
	public static List<ValidationResult> validateAll(List<Validator> validators) {
		List<ValidationResult> failures = new ArrayList<ValidationResult>();
		for (Validator validator : validators) {
			ValidationResult result = validator.validate();
			if (result != null) {
				failures.add(result);
			}
		}
		return failures;
	}
}
