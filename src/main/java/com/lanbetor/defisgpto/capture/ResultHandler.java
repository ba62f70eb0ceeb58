package com.lanbetor.defisgpto.capture;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

/**
 * What the capture screen shows of a decoded barcode, by the kind of its contents.
 */
public abstract class ResultHandler {

	private final ParsedResult result;

	/**
	 * @param activity
	 *            the activity that decoded the barcode
	 * @param result
	 *            the parsed contents of the barcode
	 */
	ResultHandler(Activity activity, ParsedResult result) {
		this.result = result;
	}

	/**
	 * @return the parsed contents of the barcode
	 */
	public ParsedResult getResult() {
		return result;
	}

	/**
	 * @return the contents of the barcode as shown to the player
	 */
	public CharSequence getDisplayContents() {
		return result.getDisplayResult();
	}

	/**
	 * @return the string id of the title shown above the contents, or -1 for none
	 */
	public abstract int getDisplayTitle();
}
