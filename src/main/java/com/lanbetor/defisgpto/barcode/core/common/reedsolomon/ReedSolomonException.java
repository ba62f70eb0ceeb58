package com.lanbetor.defisgpto.barcode.core.common.reedsolomon;

/**
 * Thrown when an exception occurs during Reed-Solomon decoding, such as when
 * there are too many errors to correct.
 *
 */
public final class ReedSolomonException extends Exception {
  
  /**
   * Carries only a message; no cause is attached.
   */
  public ReedSolomonException(String message) {
    super(message);
  }
  
}
