package com.lanbetor.defisgpto.barcode.core.client.result;

/**
 * Represents the type of data encoded by a barcode -- plain text or a URI.
 *
 */
public enum ParsedResultType {
  /**
   * ResultHandlerFactory gives only URI its own handler; any other type goes to TextResultHandler.
   */
  URI,
  TEXT,
}
