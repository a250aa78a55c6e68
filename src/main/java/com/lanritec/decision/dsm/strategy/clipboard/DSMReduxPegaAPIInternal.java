package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.modules.PRModulesProvider;

/**
 * Custom implementation of {@link PegaAPI}.
 *
 */
public class DSMReduxPegaAPIInternal extends DSMPegaAPIInternal
{

  public static final String  COPYRIGHT           = "Copyright (c) 2014  Pegasystems Inc.";

  public static final String  VERSION             = ModuleVersion.register("$Id: DSMReduxPegaAPIInternal.java 0 2019-10-10 14:59:40Z - $");

  /**
   * The delegate must implement IExecutable, as required by the superclass.
   */
  public DSMReduxPegaAPIInternal(PegaAPI aExecutable) {
    super(aExecutable);
  }

  /*
   * Creates a page through the legacy page adapter factory with tree traversal and ancestor link features.
   */
  @Override
  public ClipboardPage createPage(final String pageClass, final String pageName)
  {
    // The factory is looked up on each call rather than cached.
    final LegacyPageAdapterFactory cp = PRModulesProvider.get().getLegacyPageAdapterFactory();

    // New pages get tree traversal and ancestor links, so a child page can reach its parents.
    return cp.createPage(pageClass, pageName, new Feature[]{Feature.TREETRAVERSAL, Feature.ANCESTORLINK});
  }


  /*
   * Wraps a legacy clipboard page with tree traversal and error reporting features.
   */
  public ClipboardPage convertPage(final ClipboardPage source) {
    final LegacyPageAdapterFactory cp = PRModulesProvider.get().getLegacyPageAdapterFactory();

    // The source page is wrapped, not copied; this feature set adds error reporting and leaves out
    // ancestor links.
    return cp.createPageWithLegacyPage(source, true, false, new Feature[]{Feature.TREETRAVERSAL, Feature.ERROR_REPORTING});
  }
}
