/*
 * Holds one application's name, version and rule-set list, and produces a hash string that
 * identifies that combination. The constructor merges the branch rule sets into the application's
 * rule sets once, placing each branch just ahead of the rule set it branches from, and stores the
 * result as an unmodifiable list. getHash computes the hash from that ordered list on its first
 * call and then caches it. The digest comes from the crypto utility given to the constructor, or
 * from the engine's utility when none was given.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRCryptoUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.DefineTimeAppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DefineTimeAppInfoImpl implements DefineTimeAppInfo
{
    private static final String VERSION = ModuleVersion.register("$Id: DefineTimeAppInfoImpl.java 140406 2015-06-16 18:47:42Z JaneDoe $");

    private String mAppName;
    private String mAppVersion;
    private List<RuleSetSpecification> mAppRuleSets;
    private String mHash;

    /**
     * May be null; getCrypto then falls back to the engine's utility each time a hash is computed.
     */
    private PRCryptoUtils mCrypto;

    public DefineTimeAppInfoImpl(String name, String version, List<RuleSetSpecification> appRuleSets, List<RuleSetSpecification> branchRuleSets, PRCryptoUtils useCrypto)
    {
        this(name, version, appRuleSets, branchRuleSets);
        // This is set only after the delegated constructor has ordered the lists, which does not
        // need the crypto utility.
        mCrypto = useCrypto;
    }

    public DefineTimeAppInfoImpl(String name, String version, List<RuleSetSpecification> appRuleSets, List<RuleSetSpecification> branchRuleSets)
    {
        mAppName = name;
        mAppVersion = version;
        // Both lists must be non-null, because their sizes are read unconditionally; entries of
        // branchRuleSets that get matched are removed from the caller's list.
        List<RuleSetSpecification> fullList = prioritizeBranchRuleSets(appRuleSets, branchRuleSets);
        mAppRuleSets = Collections.unmodifiableList(fullList);
    }

    public String getAppName()
    {
        return mAppName;
    }

    public String getAppVersion()
    {
        return mAppVersion;
    }

    public String getHash()
    {
      // The cached value stays valid because the rule-set list is an unmodifiable view of a list
      // built only here.
      if (mHash == null)
      {
        hash();
      }
      return mHash;
    }

    public List<RuleSetSpecification> getAppRuleSets()
    {
        if (mAppRuleSets!=null)
        {
            return mAppRuleSets;
        }
        else
        {
            return Collections.emptyList();
        }
    }

    /**
     * Example: app [A, B] with branches [X from b, Y from Z] gives [A, X, B, Y], since origin
     * names are matched ignoring case and unmatched branches go last. Each branch is placed at
     * most once, because a match removes it from branchRuleSets.
     */
    private List<RuleSetSpecification> prioritizeBranchRuleSets(List<RuleSetSpecification> appRuleSets, List<RuleSetSpecification> branchRuleSets)
    {
        int totalSize = appRuleSets.size() + branchRuleSets.size();
        List<RuleSetSpecification> prioritizedStack = new ArrayList<RuleSetSpecification>(totalSize);

        for (RuleSetSpecification appRuleSet : appRuleSets)
        {
            Iterator<RuleSetSpecification> iter = branchRuleSets.iterator();
            while (iter.hasNext())
            {
                RuleSetSpecification branchRuleSet = iter.next();
                if (branchRuleSet.getBranchOriginName().equalsIgnoreCase(appRuleSet.getName()))
                {
                    prioritizedStack.add(branchRuleSet);
                    iter.remove();
                }
            }
            // Adding the app rule set after its branches gives those branches priority in the
            // stack.
            prioritizedStack.add(appRuleSet);
        }
        // append remaining branches
        prioritizedStack.addAll(branchRuleSets);
        return prioritizedStack;
    }

    private void hash()
    {
        char delim = '|';
        StringBuilder sb = new StringBuilder("");

        for (RuleSetSpecification rss : getAppRuleSets())
        {
            // Each entry adds "|name version", so the digest depends on both the order and the
            // versions of the rule sets.
            sb.append(delim).append(rss.getName()).append(" ").append(rss.getVersionString());
        }

        String hashStr = sb.toString();

        // The result has the form "name!version$digest", with the application name and version
        // kept readable.
        mHash = mAppName + '!' + mAppVersion + '$' + getCrypto().digestString(hashStr);
      }

      private PRCryptoUtils getCrypto()
      {
          return mCrypto==null ? PREngineProvider.getExec().getPRCryptoUtils() : mCrypto;
      }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("DefineTimeAppInfoImpl ").append(getAppName()).append(':').append(getAppVersion());
        sb.append("\nrulesets\n");
        for (RuleSetSpecification one : getAppRuleSets())
        {
            sb.append(one).append(", ");
        }
        sb.append("\n");
        return sb.toString();
    }

}
