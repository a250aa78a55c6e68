/*
 * Decides, from a set of rule class names, whether a rule class or one of its dash-separated
 * prefixes is to be filtered. The set is built once, either from the setting or from the default
 * list, and isRuleTypeToBeFiltered reads it through getRuleTypes.
 */
package com.lanritec.belvarex.generation.internal.filter;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Which rule types have their rule data filtered before assembly in a multi-tenant system: the
 * types whose instances carry Java source or markup that becomes Java. The setting
 * "assembly/ruleFilter/ruleTypes" (a comma list of rule classes) replaces the default list.
 */
public final class FilterConfiguration
{
  private static final String VERSION = ModuleVersion.register("$Id: FilterConfiguration.java $");

  static final String RULE_TYPES_SETTING = "assembly/ruleFilter/ruleTypes";

  private static final String[] DEFAULT_RULE_TYPES = {
    "Rule-Obj-Activity", "Rule-Utility-Function", "Rule-Edit-Validate", "Rule-Edit-Input",
    "Rule-Obj-JSP", "Rule-Stream", "Rule-HTML-Section", "Rule-HTML-Harness", "Rule-HTML-Fragment",
    "Rule-HTML-Property"
  };

  private static volatile Set<String> oRuleTypes;

  private FilterConfiguration()
  {
  }

  /**
   * True when rules of the class given are filtered; a class derived from a listed type by a
   * dash-separated suffix (Rule-Obj-Activity-Custom, say) is filtered as well.
   */
  public static boolean isRuleTypeToBeFiltered(String aRuleClass)
  {
    if (StringUtils.isBlank(aRuleClass))
      return false;
    Set<String> types = getRuleTypes();
    String name = aRuleClass;
    // One dash-separated suffix is stripped per pass. Rule-Obj-Activity-Custom fails and then
    // Rule-Obj-Activity matches; Rule-Obj-Foo tries itself, then Rule-Obj, then Rule, and then
    // stops. Matching is case-sensitive.
    while (true)
    {
      if (types.contains(name))
        return true;
      int dash = name.lastIndexOf('-');
      // This also stops for a name starting with a dash, which would otherwise leave an empty
      // prefix.
      if (dash <= 0)
        return false;
      name = name.substring(0, dash);
    }
  }

  private static Set<String> getRuleTypes()
  {
    // Built without a lock. Threads racing on first use each build an equal set, and either may be
    // kept. The setting is read only once, so later changes to it are not seen.
    Set<String> types = oRuleTypes;
    if (types == null)
    {
      types = new HashSet<String>();
      String configured = PREngineProvider.getExec().getSettings().getSetting(RULE_TYPES_SETTING);
      if (StringUtils.isBlank(configured))
      {
        for (String type : DEFAULT_RULE_TYPES)
          types.add(type);
      }
      else
      {
        // A configured list replaces the defaults entirely. Entries are trimmed and blank ones
        // dropped, so Rule-Stream, ,Rule-Obj-JSP gives two types.
        for (String type : configured.split(","))
        {
          if (!StringUtils.isBlank(type))
            types.add(type.trim());
        }
      }
      oRuleTypes = types;
    }
    return types;
  }
}
