package com.lanbetor.defisgpto.util.validation;

import android.graphics.drawable.Drawable;
import android.util.Patterns;
import android.widget.EditText;

/**
 * Checks that a field holds an email address, and puts the message on the field when it does not.
 */
public class SimpleEmailValidator extends Validator {

	private final EditText field;
	private final boolean required;
	private final String message;
	private final Drawable icon;

	/**
	 * @param required
	 *            false to let an empty field pass
	 * @param icon
	 *            shown with the message, or null
	 */
	public SimpleEmailValidator(EditText field, boolean required, String message, Drawable icon) {
		this.field = field;
		this.required = required;
		this.message = message;
		this.icon = icon;
	}

	@Override
	public ValidationResult validate() {
		String text = field.getText().toString().trim();
		if ((text.length() == 0 && !required) || Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
			field.setError(null);
			return null;
		}
		field.setError(message, icon);
		return new ValidationResult(message);
	}
}
