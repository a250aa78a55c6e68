/*
 * Fills the "messages" section of a locale's localization map from the message instance names the
 * packagers recorded. For each name it strips the class part, asks the public API for the text
 * localized under the pyMessageLabel field, and stores any non-empty result under the full
 * instance name. It runs on the thread's current context, and merges into a messages map that may
 * already exist.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.localization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds to a locale's package the localized text of the messages that the packaged rules use
 * (recorded by the packagers as message instance names, "CLASS!MESSAGENAME"). The texts go under
 * "messages", keyed by instance name. A locale without localization rulesets gets none: the
 * client then shows the messages as they are.
 */
public class MessageLocalizations implements ILocalizations
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final String MESSAGES = "messages";
  /** The field value that localizes a message's text. */
  private static final String MESSAGE_LABEL = "pyMessageLabel";

  private final List<String> messageInsNames;
  private final List<String> localeRuleSets;

  public MessageLocalizations(List<String> messageInsNames, List<String> localeRuleSets)
  {
    this.messageInsNames = messageInsNames;
    this.localeRuleSets = localeRuleSets;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void addLocalizations(Map localizations)
  {
    // Returning before any lookup means no empty "messages" entry is added when there is nothing
    // to localize; a null message list would fail on isEmpty here.
    if (localeRuleSets == null || localeRuleSets.isEmpty() || messageInsNames.isEmpty())
    {
      return;
    }
    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    // An existing messages map is extended rather than replaced, so entries already put there are
    // kept unless a name repeats.
    Map<String, String> messages = (Map<String, String>) localizations.get(MESSAGES);
    if (messages == null)
    {
      messages = new LinkedHashMap<>();
      localizations.put(MESSAGES, messages);
    }
    for (String insName : messageInsNames)
    {
      if (insName == null)
      {
        continue;
      }
      // "MyClass!MyMessage" yields "MyMessage"; a name with no "!" gives lastIndexOf -1, so the
      // whole string is used.
      String messageName = insName.substring(insName.lastIndexOf('!') + 1);
      String localized = tools.getLocalizedTextForString(MESSAGE_LABEL, messageName);
      // Null or empty text leaves the message out, so the client keeps its unlocalized text for
      // it.
      if (localized != null && !localized.isEmpty())
      {
        messages.put(insName, localized);
      }
    }
  }
}
