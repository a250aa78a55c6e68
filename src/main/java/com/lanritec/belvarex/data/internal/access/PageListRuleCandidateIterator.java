package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Walks the pxResults page list of a list page in order, using the clipboard's one-based indexes.
 */
public class PageListRuleCandidateIterator {

  private static final String VERSION = ModuleVersion.register("$Id: PageListRuleCandidateIterator.java 16561 2011-11-02 14:00:45Z ChrisBrown $");

  ClipboardProperty mResults;

  int mCurrentResultIdx;

  boolean mUsesVirtualPages = false; // We'll set it to true if the list page has a pyMapping property.


  public PageListRuleCandidateIterator(ClipboardPage aListPage) {

    mResults = aListPage.getIfPresent("pxResults");
    // Clipboard page lists start at index 1, so hasNext compares with size inclusively.
    mCurrentResultIdx = 1;

    // if pyMapping is there, it means this list would use Virtual pages.
    if (aListPage.getProperty("pyMapping") != null)
        mUsesVirtualPages = true;
  }

  public boolean hasNext() {
    // When the list page has no pxResults, mResults is null and there is nothing to iterate.
    return (mResults != null && mCurrentResultIdx <= mResults.size());
  }

  public RuleCandidate next() {
    return new PageRuleCandidateImpl(mResults.getPageValue(mCurrentResultIdx++));
  }

  public void remove() {
    // removes the candidate last returned by next()
    mResults.remove(--mCurrentResultIdx);
    return;
  }

  /**
   * @return True if the rules in this list use Virtual Pages
   */
  public boolean usesVirtualPages() {
    return mUsesVirtualPages;
  }
}
