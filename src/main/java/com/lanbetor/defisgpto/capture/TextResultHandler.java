/*
 * Wraps a parsed barcode result for the text case, handing the activity and result to the
 * ResultHandler base class.
 */
package com.lanbetor.defisgpto.capture;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

/**
 * Handles generic text results
 * 
 */
public final class TextResultHandler extends ResultHandler {

	public TextResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getDisplayTitle() {
		// Gives -1 rather than a resource id as the display title.
		return -1;
	}

}
