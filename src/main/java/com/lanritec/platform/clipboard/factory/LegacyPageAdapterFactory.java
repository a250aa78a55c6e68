package com.lanritec.platform.clipboard.factory;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Page;

/**
 * Factory that bridges legacy clipboard pages and the page model in this package. Each method
 * builds or reads one side from the other.
 */
public interface LegacyPageAdapterFactory
{
  public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";

  /**
   * Constructs a new {@link ClipboardPage} wrapping the {@link Page} associated with the legacy page
   * It also optionally brings over the ancestors and messages features.
   */
  public ClipboardPage createPageWithLegacyPage(ClipboardPage aLegacyPage, boolean aPullMessages, boolean aPullAncestors, Feature ... aFeatures);

  /**
   * Creates a new legacy page with the given features enabled.
   */
  public ClipboardPage createPage(Feature ... aFeatures);

  /**
   * Wraps an existing page in a legacy page.
   */
  public ClipboardPage createPage(Page aNGPage);

  /**
   * Get the page associated with the legacy page.
   * Optionally brings over the ancestors and messages features.
   */
  public Page acquirePageUsingLegacyPage(ClipboardPage aLegacyPage, boolean aPullMessages, boolean aPullAncestors, Feature ... aFeatures);

  /**
   * Creates a legacy page with the given name and class, with the given features enabled.
   */
  public ClipboardPage createPage(String aNameOfPage, String aClassOfPage, Feature ... aFeatures);

  /**
   * Copy messages from a {@link Page} to corresponding {@link ClipboardPage}
   */
  public void copyMessagesToLegacy(Page aPage, ClipboardPage aClipboardPage);


}
