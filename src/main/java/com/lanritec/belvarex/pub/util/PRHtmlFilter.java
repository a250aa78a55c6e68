/*
 * Cleans HTML text with jsoup through one fixed whitelist, for callers in this package.
 */
package com.lanritec.belvarex.pub.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;

/**
 * Filters rich text (HTML) for display: formatting markup is kept, while scripts, event handler
 * attributes, embedded objects and script URLs are removed.
 */
final class PRHtmlFilter
{
  /**
   * jsoup's relaxed whitelist, widened so that class and style attributes are kept on every
   * element (":all").
   */
  private static final Whitelist RICH_TEXT = Whitelist.relaxed().addAttributes(":all", "class", "style");

  private PRHtmlFilter()
  {
  }

  static String filter(String aHtml)
  {
    // Null and empty input are returned unchanged, without calling jsoup.
    if (aHtml == null || aHtml.length() == 0)
    {
      return aHtml;
    }
    // With pretty printing off, jsoup does not reindent or rewrap the output, so its layout stays
    // close to the input.
    Document.OutputSettings settings = new Document.OutputSettings().prettyPrint(false);
    return Jsoup.clean(aHtml, "", RICH_TEXT, settings);
  }
}
