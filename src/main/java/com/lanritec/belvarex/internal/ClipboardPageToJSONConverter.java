/*
 * Keeps one clipboard page and, on each call, returns the text that the page's getJSON gives when
 * passed false.
 */
package com.lanritec.belvarex.internal;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * The JSON form of a clipboard page, as a broadcast notification carries its context page.
 */
public class ClipboardPageToJSONConverter
{
  private final ClipboardPage mPage;

  public ClipboardPageToJSONConverter(ClipboardPage aPage)
  {
    mPage = aPage;
  }

  /** The page's properties as a JSON object text */
  public String getJSONString()
  {
    return mPage.getJSON(false);
  }
}
