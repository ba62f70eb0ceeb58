package com.lanbetor.defisgpto.barcode.core.client.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;

/**
 * Parses a "url to" result of a barcode, of the form "URLTO:title:uri".
 * An empty title yields a null title.
 */
public final class URLTOResultParser extends ResultParser {

  @Override
  public URIParsedResult parse(Result result) {
    String rawText = result.getText();
    if (rawText.startsWith("urlto:") || rawText.startsWith("URLTO:")) {
      // The search starts past the six-character prefix. For example, "URLTO::x" gives titleEnd 6,
      // a null title and the uri "x".
      int titleEnd = rawText.indexOf(':', 6);
      if (titleEnd >= 0) {
        String title = titleEnd > 6 ? rawText.substring(6, titleEnd) : null;
        String uri = rawText.substring(titleEnd + 1);
        return new URIParsedResult(uri, title);
      }
    }
    // Null means the prefix or the second colon is missing.
    return null;
  }

}
