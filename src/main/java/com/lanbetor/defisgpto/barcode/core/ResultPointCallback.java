package com.lanbetor.defisgpto.barcode.core;

import com.google.zxing.ResultPoint;

/**
 * Callback which is invoked when a possible result point (significant
 * point in the barcode image such as a corner) is found.
 *
 */
public interface ResultPointCallback {
  /**
   * Called for each candidate point as it is found; a candidate may be a false lead.
   */
  void foundPossibleResultPoint(ResultPoint point);
}
