/*
 * Lets tests assemble a rule through the app-centric cache's own getGeneratedJava, changing the
 * cache's inline-extension setting for that call only. The cache is reached through the wrapper's
 * system-management view. The caller's personal ruleset name is passed on, so personal rules take
 * part in resolution.
 */
package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.Map;

/**
 * Hooks of the rule assembly cache for unit tests: assembling a rule without looking it up in or
 * adding it to the cache's maps.
 */
public class JUnitInterface
{
  static final String VERSION = ModuleVersion.register("$Id: JUnitInterface.java $");

  /**
   * Assembles (or loads the compiled class of) the rule of aFUA for aCaller, bypassing the
   * shortcut and entry maps of the app-centric cache. With aInlineExtensions false, extension
   * rules are not inlined during this assembly; the cache's setting is restored afterwards. The
   * application name and version are not applied: the rule resolves in the caller's own
   * application, as every caller passes none.
   *
   * @return the generated rule instance, or null when none could be built
   */
  public GeneratedJava findWithoutCache(IExecutable aCaller, Assembler aFUA, boolean aInlineExtensions,
                                        String aUseRuleAppName, String aUseRuleAppVersion)
    throws FirstUseAssemblerException
  {
    // The wrapper's system cache is cast to AssemblyCacheBase. Any other implementation makes this
    // line throw a ClassCastException.
    AssemblyCacheBase cache = (AssemblyCacheBase) AssemblyCacheWrapper.getWrapperInstance().getACCacheSysMgmt();
    String personalRSName = ((IAuthorization) aCaller.getThread().getAuthorization()).getPersonalRuleSetName();
    // The previous setting is saved so the finally block can restore it even when assembly throws.
    // Without that, a failed test would leave the cache's setting changed for later callers.
    boolean wasDisabled = cache.isInlineExtensionRulesDisabled();
    cache.setInlineExtensionRulesDisabled(!aInlineExtensions);
    try
    {
      Map result = cache.getGeneratedJava(new Object[] {aCaller}, aCaller, aFUA, personalRSName, null, null);
      // The instance is read from the returned map under this key. A map without that key gives
      // null.
      return (GeneratedJava) result.get("GeneratedJavaInstance");
    }
    finally
    {
      cache.setInlineExtensionRulesDisabled(wasDisabled);
    }
  }
}
