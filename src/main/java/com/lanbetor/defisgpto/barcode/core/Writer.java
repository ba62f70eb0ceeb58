package com.lanbetor.defisgpto.barcode.core;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

/**
 * The base class for the barcode encoder API.
 *
 */
public interface Writer {

	/**
	 * Encode a barcode using the default settings.
	 *
	 * @param contents The contents to encode in the barcode
	 * @param format The barcode format to generate
	 * @param width The preferred width in pixels
	 * @param height The preferred height in pixels
	 * @return The generated barcode as a {@link BitMatrix}
	 * @throws WriterException
	 */
	BitMatrix encode(String contents, BarcodeFormat format, int width, int height)
			throws WriterException;

	/**
	 * @param contents The contents to encode in the barcode
	 * @param format The barcode format to generate
	 * @param width The preferred width in pixels
	 * @param height The preferred height in pixels
	 * @param hints Additional parameters to supply to the encoder
	 * @return The generated barcode as a {@link BitMatrix}
	 * @throws WriterException
	 */
	BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
			Map<EncodeHintType, ?> hints) throws WriterException;

}
