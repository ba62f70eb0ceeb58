package com.lanbetor.defisgpto.barcode.core;

/**
 * Encapsulates a type of hint that a caller may pass to a barcode reader to help it more quickly
 * or accurately decode it. It is up to implementations to decide what, if anything, to do with the
 * information that is supplied.
 */
public enum DecodeHintType {

	/** Unspecified, application-specific hint. */
	OTHER, // Object
	/** Image is a pure monochrome image of a barcode. */
	PURE_BARCODE,
	/** Image is known to be of one of a few possible formats. Maps to a List of BarcodeFormats. */
	POSSIBLE_FORMATS, // List<BarcodeFormat>
	/** Spend more time to try to find a barcode; optimize for accuracy, not speed. */
	TRY_HARDER, // none
	/** Specifies what character encoding to use when decoding, where applicable. */
	CHARACTER_SET, // String
	/** Specifies the allowed lengths of the encoded data. */
	ALLOWED_LENGTHS, // int[]
	/** Assume Code 39 codes employ a check digit. */
	ASSUME_CODE_39_CHECK_DIGIT, // Boolean
	/** Specifies a callback to be notified when a possible result point of the barcode is found. */
	NEED_RESULT_POINT_CALLBACK, // ResultPointCallback

}
