/*
 * Bridges two page models: each page is made or looked up through the engine's older clipboard
 * API, on the thread or the tools object. It is then wrapped by the clipboard's legacy adapter
 * factory and converted into a clipboard-module page. All wrapping goes through asPage, so every
 * page handed out carries the same flags and features.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.ClipboardAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.Clipboard;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.rule.api.Page;

import java.util.Optional;

/**
 * The rule-facing clipboard of an Executable: pages are made and found on the thread's clipboard
 * as for the rest of the rule, and handed out as pages of the clipboard module, over the same
 * page data.
 */
class ClipboardAPIImpl implements ClipboardAPI
{
  private final Clipboard mClipboard;
  private final PRThread mThread;
  private final PublicAPI mTools;

  ClipboardAPIImpl(Clipboard aClipboard, PRThread aThread, PublicAPI aTools)
  {
    mClipboard = aClipboard;
    mThread = aThread;
    mTools = aTools;
  }

  /** An unnamed page of no class, not put on the thread */
  @Override
  public Page createPage()
  {
    // Unlike the other overloads, this one never passes through the legacy API; the page comes
    // straight from the clipboard's own page factory.
    return mClipboard.convertPage(mClipboard.getPageFactory().createPage());
  }

  /** An unnamed page of the class, not put on the thread */
  @Override
  public Page createPage(String pageClass)
  {
    return asPage(mTools.createPage(pageClass, ""));
  }

  /** A page of the class, put on the thread under the name */
  @Override
  public Page createPage(String pageClass, String pageName)
  {
    return asPage(mThread.createPage(pageClass, pageName));
  }

  @Override
  public Optional<Page> findPage(String pageName)
  {
    // A name the tools cannot find yields an empty Optional rather than null; a found page is
    // wrapped like a created one.
    return Optional.ofNullable(mTools.findPage(pageName)).map(this::asPage);
  }

  private Page asPage(ClipboardPage aLegacyPage)
  {
    // The two false flags and the MESSAGES and ERROR_REPORTING features are fixed here, so
    // changing them changes every page this class returns.
    return mClipboard.convertPage(mClipboard.getLegacyPageAdapterFactory().acquirePageUsingLegacyPage(aLegacyPage, false, false,
        Feature.MESSAGES, Feature.ERROR_REPORTING));
  }
}
