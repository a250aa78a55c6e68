/*
 * Represents an application's complete define-time context: its name and version, the apps it
 * builds on flattened into one list from the top app down to the root, and its production rule
 * sets. findOwningApp scans that list from the root end upward to find which app owns a given rule
 * set. When no app owns it, a production rule-set match credits the first, top app. The hash joins
 * the hash of each listed app in list order and digests the result; it is computed on first
 * request and then cached.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.DefineTimeAppInfo;
import com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper;

import java.util.Collections;
import java.util.List;

/**
 * Object encapsulating APP/VERSION DefineTime data.
 * Composed of the build-on tree flattened to a linear list, the APP version number,
 * and the production RuleSets.
 *
 */
public class DefineTimeWrapperImpl implements DefineTimeWrapper
{
    private static final String VERSION = ModuleVersion.register("$Id: DefineTimeWrapperImpl.java 172368 2016-01-23 17:47:32Z JohnRoe $");

    /**
     * The two separators give the same "name!version$digest" layout as DefineTimeAppInfoImpl's
     * hash.
     */
    private static final char CLEAR_SEPARATOR='!';
    private static final char HASH_SEPARATOR='$';

    private String appName;
    private String appVersion;

    private String hash;

    /**
     * Ordered as from top app down all dependencies to root.
     */
    private List<DefineTimeAppInfo> flattenedList;
    private List<RuleSetSpecification> productionRuleSets;

    /*
     * Package-private constructor.
     */
    DefineTimeWrapperImpl(String appName, String appVersion, List<DefineTimeAppInfo> flattenedList, List<RuleSetSpecification> productionRuleSets)
    {
        this.appName = appName;
        this.appVersion = appVersion;
        this.flattenedList = flattenedList;

        // A null production list is replaced with an empty one so the production search can loop
        // without a check; flattenedList gets no such default, and findOwningApp and toString need
        // it non-null.
        if (productionRuleSets == null)
        {
            this.productionRuleSets = Collections.emptyList();
        }
        else
        {
            this.productionRuleSets = productionRuleSets;
        }
    }

    @Override
    public String getAppName()
    {
        return appName;
    }

    @Override
    public String getAppVersion()
    {
        return appVersion;
    }

    @Override
    public String getHash()
    {
      if (hash == null)
      {
        hash();
      }
      return hash;
    }

    @Override
    public List<DefineTimeAppInfo> getFlattenedBuildOnList()
    {
        return flattenedList;
    }

    @Override
    public List<RuleSetSpecification> getProductionRuleSets()
    {
        return productionRuleSets;
    }

    /**
     * A branch rule set never returns early: owningApp becomes the app nearest the root that has a
     * rule set named like the branch origin, and appWithBranchId the nearest that has the branch's
     * own name. Any other rule set returns as soon as an app includes it, with no branch app.
     */
    @Override
    public OwningApps findOwningApp(RuleSetSpecification ruleset)
    {
      DefineTimeAppInfo owningApp = null;
      DefineTimeAppInfo appWithBranchId = null;

      // Start at base of flattened list and work our way up
      for (int rsNdx = flattenedList.size() - 1; rsNdx > -1; rsNdx--)
      {
        DefineTimeAppInfo dtAppInfo = flattenedList.get(rsNdx);
        for (RuleSetSpecification appRuleSet : dtAppInfo.getAppRuleSets())
        {
          if (ruleset.isTypeBranch())
          {
            // The null checks keep the first match found, which is the one closest to the root.
            if (appRuleSet.getName().equals(ruleset.getBranchOriginName()) && owningApp == null)
            {
              owningApp = dtAppInfo;
            }
            if (appRuleSet.getName().equals(ruleset.getName()) && appWithBranchId == null)
            {
              appWithBranchId = dtAppInfo;
            }
          }
          // included ruleset, or same name with blank version: this app owns it
          else if (appRuleSet.isRulesetIncluded(ruleset) || (appRuleSet.getName().equals(ruleset.getName()) && ruleset.getVersionString().isEmpty()))
          {
            return new OwningApps(dtAppInfo, null);
          }
        }
      }

      // if owning app not found in the flattened apps, check against production ruleset list
      if (owningApp == null)
      {
        if (isOwningAppProductionSynthetic(ruleset))
        {
          // Index 0 is the top app, so the list must be non-empty here; this fallback also covers
          // a branch whose origin was not found.
          owningApp = getFlattenedBuildOnList().get(0);
        }
      }

      return new OwningApps(owningApp, appWithBranchId);
    }

    /**
     * Searches the production ruleset list
     *
     * @return true if the ruleset matches a production ruleset
     */
    @Override
    public boolean isOwningAppProductionSynthetic(RuleSetSpecification ruleset)
    {
      // included ruleset, or same name with blank version
      for (RuleSetSpecification prodRuleSet : productionRuleSets)
      {
        if (prodRuleSet.isRulesetIncluded(ruleset) || (prodRuleSet.getName().equals(ruleset.getName()) && ruleset.getVersionString().isEmpty()))
        {
          return true;
        }
      }
      return false;
    }

    private void hash()
    {
      // The pooled builder is returned in the finally block even if the digest throws, so the
      // string is taken from it before release.
      StringBuilder sb = StringBuilderFactory.acquire();
      try
      {
        if (flattenedList != null)
        {
          for (DefineTimeAppInfo defineTimeAppInfo : flattenedList)
          {
            sb.append(defineTimeAppInfo.getHash());
          }
        }

        String hashStr = sb.toString();

        // Unlike the per-app hash, this one always uses the engine's crypto utility.
        this.hash = appName + CLEAR_SEPARATOR + appVersion + HASH_SEPARATOR + PREngineProvider.getExec().getPRCryptoUtils().digestString(hashStr);
      }
      finally
      {
        StringBuilderFactory.release(sb);
      }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("DefineTimeWrapper ").append(getAppName()).append(':').append(getAppVersion());
        sb.append("\nFlattened apps\n");
        for (DefineTimeAppInfo one : getFlattenedBuildOnList())
        {
            sb.append(one).append('\n');
        }
        return sb.toString();
    }

}
