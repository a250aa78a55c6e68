/*
 * Contract for creating clipboard pages with or without a class and name, and for finding a page
 * by name. The lookup returns an Optional, so an absent page needs no null.
 */
package com.lanritec.belvarex.priv;

import com.lanritec.platform.clipboard.rule.api.Page;

import java.util.Optional;

public interface ClipboardAPI
{
  public static final String COPYRIGHT =
    "Copyright (c) 2019  Example Software Inc.";
  public static final String VERSION = ModuleVersion.register("$Id$");

  // create page methods
  public Page createPage();
  public Page createPage(final String pageClass);
  public Page createPage(final String pageClass, final String pageName);

  // find page methods
  public Optional<Page> findPage(final String pageName);
}
