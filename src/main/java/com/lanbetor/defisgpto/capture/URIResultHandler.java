package com.lanbetor.defisgpto.capture;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;

/**
 * Handles barcodes holding a link, such as the codes of the game's locations.
 */
public final class URIResultHandler extends ResultHandler {

	public URIResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	/**
	 * @return the link alone, without the title that the code may give it
	 */
	@Override
	public CharSequence getDisplayContents() {
		return ((URIParsedResult) getResult()).getURI();
	}

	@Override
	public int getDisplayTitle() {
		// No title: the link speaks for itself.
		return -1;
	}
}
