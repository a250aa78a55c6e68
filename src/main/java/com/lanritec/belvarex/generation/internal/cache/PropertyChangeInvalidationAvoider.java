/*
 * Decides whether assembly cache entries can be kept when a property rule changes. The factory
 * hands out this filter only when the global property-filter flag is on and the changed rule's
 * class is Rule-Obj-Property; otherwise it returns the empty filter. Each candidate entry is
 * reduced to a package name, taken from the text before ':' in its description or from the class
 * of its pzRuleType, and checked against a fixed package set. A match gives RESULT_IGNORE,
 * anything else RESULT_CONTINUE, and a failed class lookup RESULT_ERROR. The static
 * ignoreDependency and propertyInvalidationFilter work on full rule type names instead of
 * packages.
 */
package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.cache.RAEntryBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Avoids invalidating entries for property rules whose definition changes as
 * long as the property change does not modify the entry code.
 */
public class PropertyChangeInvalidationAvoider implements AssemblyInvalidationFilter
{

  /**
   * Version header for this class.
   */
  private static final String VERSION = ModuleVersion.register("$Id: PropertyChangeInvalidationAvoider.java 43614 2013-01-14 16:39:36Z JohnRoe $"); //$NON-NLS-1$

  /**
   * These are the packages for which we will not invalidate assemblies if a property changes.
   */
  private static final Set<String> oRulePackagesThatOnlyCareAboutEntryCode = new HashSet<String>();

  private static final LogHelper oLog = new LogHelper(PropertyChangeInvalidationAvoider.class);

  /**
   * Shared stateless result whose ignore() is true, so the entry is kept.
   */
  private static final Result RESULT_IGNORE = new Result()
  {
    @Override
    public String getReason(String aObjectClass)
    {
      return "it only in-lines the entry code of the property";    //$NON-NLS-1$
    }

    @Override
    public boolean ignore()
    {
      return true;
    }
  };

  public static final Result RESULT_CONTINUE = new Result()
  {
    @Override
    public String getReason(String aObjectClass)
    {
      return "it may in-line property information other than the entry code";	//$NON-NLS-1$
    }

    @Override
    public boolean ignore()
    {
      return false;
    }
  };

  /**
   * Also reports false from ignore(), so a lookup failure still invalidates the entry rather than
   * keeping it.
   */
  public static final Result RESULT_ERROR = new Result()
  {
    @Override
    public String getReason(String aObjectClass)
    {
      return "an error occured resolving the type of this rule; enable debug for more information";   //$NON-NLS-1$
    }

    @Override
    public boolean ignore()
    {
      return false;
    }
  };

  /**
   * Full rule type names, read by ignoreDependency and joined into propertyInvalidationFilter; the
   * package set filled below is the one the instance ignore methods match against.
   */
  public static final Set<String> oRuleTypesThatOnlyCareAboutEntryCode = new HashSet<String>(
    Arrays.asList(
      "Rule-Access-When",  //$NON-NLS-1$
      "Rule-Declare-CaseMatch",  //$NON-NLS-1$
      "Rule-Decision-AdaptiveModel",  //$NON-NLS-1$
      "Rule-Decision-PredictiveModel",  //$NON-NLS-1$
      "Rule-Declare-Constraints",  //$NON-NLS-1$
      "Rule-Declare-DecisionTable",  //$NON-NLS-1$
      "Rule-Declare-DecisionTree",  //$NON-NLS-1$
      "Rule-Declare-Expressions",  //$NON-NLS-1$
      "Rule-Declare-Trigger",  //$NON-NLS-1$
      "Rule-Obj-Activity",  //$NON-NLS-1$
      "Rule-Obj-Flow",  //$NON-NLS-1$
      "Rule-Obj-MapValue",  //$NON-NLS-1$
      "Rule-Obj-Model",  //$NON-NLS-1$
      "Rule-Obj-When",  //$NON-NLS-1$
      "Rule-Obj-XML"));  //$NON-NLS-1$

  /**
   * Comma-separated list of single-quoted rule types, such as 'Rule-Obj-Flow','Rule-Obj-When'; the
   * order follows HashSet iteration, so it is not fixed.
   */
  public static final String propertyInvalidationFilter;


  static
  {
    StringBuilder sb = new StringBuilder();
    for (String val : oRuleTypesThatOnlyCareAboutEntryCode)
    {
      sb.append(",'").append(val).append("'");	//$NON-NLS-1$  //$NON-NLS-2$
    }
    // Each type adds a leading comma, so dropping the first character leaves a clean list; this
    // depends on the type set being non-empty.
    propertyInvalidationFilter = sb.toString().substring(1);
    oRulePackagesThatOnlyCareAboutEntryCode.add("when");  //$NON-NLS-1$
    oRulePackagesThatOnlyCareAboutEntryCode.add("casematch");  //$NON-NLS-1$
    oRulePackagesThatOnlyCareAboutEntryCode.add("constraints");  //$NON-NLS-1$
    oRulePackagesThatOnlyCareAboutEntryCode.add("decisiontable");  //$NON-NLS-1$
    oRulePackagesThatOnlyCareAboutEntryCode.add("decisiontree");  //$NON-NLS-1$
    oRulePackagesThatOnlyCareAboutEntryCode.add("expressions");  //$NON-NLS-1$
    oRulePackagesThatOnlyCareAboutEntryCode.add("trigger");  //$NON-NLS-1$
    oRulePackagesThatOnlyCareAboutEntryCode.add("activity");  //$NON-NLS-1$
    oRulePackagesThatOnlyCareAboutEntryCode.add("flow");  //$NON-NLS-1$
    oRulePackagesThatOnlyCareAboutEntryCode.add("mapvalue");  //$NON-NLS-1$
    oRulePackagesThatOnlyCareAboutEntryCode.add("model");  //$NON-NLS-1$
    oRulePackagesThatOnlyCareAboutEntryCode.add("when");  //$NON-NLS-1$
    oRulePackagesThatOnlyCareAboutEntryCode.add("xml");  //$NON-NLS-1$

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Property invalidation will skip invalidation of the following types: " + oRulePackagesThatOnlyCareAboutEntryCode);  //$NON-NLS-1$
    }
  }

  StringMap ruleBeingChanged;

  PropertyChangeInvalidationAvoider(StringMap ruleBeingChanged)
  {
    this.ruleBeingChanged = ruleBeingChanged;
  }

  @Override
  public Result ignore(String description, RAEntryBase fuaEntryBase)
  {
    return ignore(description);
  }

  @Override
  public Result ignore(String description, AssembledClassEntry assembledClassEntry)
  {
    return ignore(description);
  }

  /**
   * The match is an exact, case-sensitive lookup. For example, "activity:SomeRule" splits to
   * "activity", which is in the set, so RESULT_IGNORE; a description with no ':' is matched as a
   * whole.
   */
  private Result ignore(String description)
  {
    // the part before the first ':' names the invalidation candidate
    String[] descByParts = description.split(":");  //$NON-NLS-1$
    String classNameForInvalidationCandidate = descByParts[0];

    if (oRulePackagesThatOnlyCareAboutEntryCode.contains(classNameForInvalidationCandidate))
    {
      return RESULT_IGNORE;
    }

    return RESULT_CONTINUE;
  }

  @Override
  public Result ignore(ClipboardPage sysCacheEntry)
  {
    try
    {
      // The rule type string is resolved as a class so its package qualifier can be compared, much
      // as the description prefix is in the string variant.
      EngineClassDefinition.I instanceClass =
              PREngineProvider.getData().getClassMap().getDef(sysCacheEntry.getString("pzRuleType"));  //$NON-NLS-1$
      if (oRulePackagesThatOnlyCareAboutEntryCode.contains(StringUtils.getPackageQualifier(instanceClass)))
      {
        return RESULT_IGNORE;
      }
    }
    catch (BadClassDefinitionException e)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug(e);
      }
      // Debug logging only records the exception; the returned reason tells the reader to enable
      // it.
      return RESULT_ERROR;
    }
    return RESULT_CONTINUE;
  }

  /**
   * Returns false whenever the global filter flag is off, whatever the rule type.
   */
  public static boolean ignoreDependency(String topLevelRuleType)
  {
	if (AssemblyCacheBase.gUsePropertyInvalidationFilter) {
      return oRuleTypesThatOnlyCareAboutEntryCode.contains(topLevelRuleType);
	}
	return false;
  }

  @Override
  public boolean requires(FilterRequirements aRequirements)
  {
    // Only rule details are asked for; any other requirement gives false.
    return FilterRequirements.RULE_DETAILS == aRequirements;
  }

  /**
   * Both the global flag and the exact class Rule-Obj-Property must hold, so changes to any other
   * rule class never get this filter.
   */
  public static boolean apply(String ruleType)
  {
	if (!AssemblyCacheBase.gUsePropertyInvalidationFilter) {
		return false;
	}
	
	return "Rule-Obj-Property".equals(ruleType);  //$NON-NLS-1$
  }

  public static AssemblyInvalidationFilterFactory getFactory()
  {
    return new AssemblyInvalidationFilterFactory()
    {

      @Override
      public AssemblyInvalidationFilter create(StringMap ruleBeingChanged)
      {
        // The changed rule's pxObjClass decides between a new avoider bound to that rule and the
        // shared empty filter.
        if (PropertyChangeInvalidationAvoider.apply(ruleBeingChanged.getString("pxObjClass")))  //$NON-NLS-1$
        {
          return new PropertyChangeInvalidationAvoider(ruleBeingChanged);
        }
        return AssemblyInvalidationFilter.EMPTY_FILTER;
      }
    };
  }

}
