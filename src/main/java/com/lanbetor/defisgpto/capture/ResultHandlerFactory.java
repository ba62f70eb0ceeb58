package com.lanbetor.defisgpto.capture;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

/**
 * Manages functionality related to scanning barcodes in the capture Activity.
 * 
 */
public final class ResultHandlerFactory {

	/**
	 * Private so that the class is used only through its static methods.
	 */
	private ResultHandlerFactory() {
		// private ctor
	}

	/**
	 * Creates the appropriate subclass of ResultHandler for the given barcode contents.
	 * 
	 * @param activity
	 *            The Activity that created the result.
	 * @param rawResult
	 *            Contents and details of the barcode.
	 * @return
	 *         The ResultHandler for the parsed barcode contents.
	 */
	public static ResultHandler makeResultHandler(CaptureActivity activity, Result rawResult) {
		// A null parse result would throw NullPointerException at the switch below.
		ParsedResult result = parseResult(rawResult);
		ResultHandler resultHandler;
		// Only URI gets a dedicated handler; TEXT and any other type fall through to
		// TextResultHandler.
		switch (result.getType()) {
		case URI:
			resultHandler = new URIResultHandler(activity, result);
			break;
		default:
			resultHandler = new TextResultHandler(activity, result);
			break;
		}
		return resultHandler;
	}

	/**
	 * Parsing goes through ResultParser.
	 */
	private static ParsedResult parseResult(Result rawResult) {
		return ResultParser.parseResult(rawResult);
	}
}
