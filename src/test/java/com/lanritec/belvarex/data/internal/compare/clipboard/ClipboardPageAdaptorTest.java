/*
 * Compares two pages that are built alike except for one value in their embedded Address page. The
 * comparison runs through the adaptor's content difference score and is checked against the
 * threshold the collection container gives.
 */
package com.lanritec.belvarex.data.internal.compare.clipboard;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.compare.AbstractCollectionContainer;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class ClipboardPageAdaptorTest
{
  /**
   * Builds a page whose Address property holds an embedded page, with City taken from the argument
   * and Street always Main, and wraps it in an adaptor with a null first argument and the name
   * Line.
   */
  private static ClipboardPageAdaptor line(String aCity)
  {
    ClipboardPage page = ClipboardPageFactoryImpl.acquire();
    ClipboardPage address = page.getProperty("Address").getPageValue();
    address.putString("City", aCity);
    address.putString("Street", "Main");
    return new ClipboardPageAdaptor(null, page, "Line");
  }

  /** A page whose embedded page changed in one value scores as the same page changed, not as a replacement. */
  @Test
  public void pageWithAPartlyChangedEmbeddedPageScoresAsChanged()
  {
    float score = line("Köln").caluculateContentDifference(line("Bonn"));
    // The score must reach the delete threshold; when it falls short, the message shows the score
    // that was reached.
    assertTrue("score " + score, score >= AbstractCollectionContainer.getPageDeleteThreshold());
  }
}
