package com.lanritec.belvarex.authorization.context;

import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.authorization.access.AccessCacheEntry;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.authorization.ContextHash;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.RulesetList;

import java.util.List;
import java.util.Map;

/**
 * This class contains a localized copy of an instance of the BasicApplicationContext class.
 * 
 */

public class LocalizedApplicationContext implements IContextInternal 
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION =
        ModuleVersion.register("$Id: LocalizedApplicationContext.java,v 1.7 2007/03/15 17:28:56 devuser Exp $");

    // The parent context that backs this localized edition
    private BasicApplicationContext mParent;

    // The locale being used by this context
    private String mLocale;

    // List of RuleSets, under access group or personal list
    private RulesetList mRuleSetList;

    // Change count of the parent when the RuleSet list was last built
    private int mChangeCount;

    // Cached hash
    private final ContextHash mLocalizedContext = new ContextHash();

    // In-use count for the context; as long as it's GTE 1, it will remain localized
    private int mInUseCount = 0;
    

    /**
     * Constructor
     * @param aBasicContext The basic context to be the source of the localized context
     * @param aLocale The locale to localize to
     * @throws InvalidLocaleException
     */
    public LocalizedApplicationContext(BasicApplicationContext aBasicContext, String aLocale)
        throws InvalidLocaleException
    {
        super();
        
        mParent = aBasicContext;

        // This is built from the parent's list as it is now; the parent's change count is recorded
        // below, so a later parent change triggers a rebuild.
        mRuleSetList = RulesetList.getReadOnlyList(mParent.getRuleSetList(), aLocale);
        
        // Build cached Localized hash
        mLocalizedContext.setHash(PRCryptoUtils.digestString(mRuleSetList.toString()));
        
        mLocale = aLocale;

        mChangeCount = mParent.getChangeCount();
    }

    /**
     * Return the effective RuleSet list to use to determine rule access and locking.
     * @return the effective RuleSet list to use in determine rule access and locking.
     */
    public RulesetList getRuleSetList()
    {
        // This is called for its side effect: if the parent has changed, mRuleSetList is rebuilt
        // before it is returned.
        getChangeCount();
        return mRuleSetList;
    }

    /**
     * Return the effective access group name to use in determine rule access and locking.
     * @return the effective access group name to use in determine rule access and locking.
     */
    public String getAccessGroupName()
    {
        return mParent.getAccessGroupName();
    }

    /**
     * Returns the locale in effect for this context.
     * @return The locale in effect for this context.
     */
    public String getLocale()
    {
        return mLocale;
    }
    
    /**
     * For a specified class, return the access cache entry of the parent context
     * @param aClassName The class that access is being requested for
     * @return the access cache entry for the class
     */
    public AccessCacheEntry getAccess(String aClassName)
    {
        return mParent.getAccess(aClassName);
    }

    /**
     * Returns the Application Name of this context
     * @return String The name of the application
     */
    public String getApplicationName()
    {
        return mParent.getApplicationName();
    }

    /**
     * Returns the Application Version of this context
     * @return String The version of the application
     */
    public String getApplicationVersion()
    {
        return mParent.getApplicationVersion();
    }
    
    /**
     * Returns the Application Key of this context
     * @return String The key of the application
     */
    public String getApplicationKey()
    {
        return mParent.getApplicationKey();
    }
    
    /**
     * Dump the content of the Access Cache to a Page structure
     * @param aThread The thread serving as the requestor
     * @return A page with subpages containing the cache data
     */
    public ClipboardPage getAccessCacheSnapshot(PRThread aThread)
    {
        return mParent.getAccessCacheSnapshot(aThread);
    }

    /**
     * Return a true if the specified Role is part of this context.
     * @param aRoleName The Role name to consider.
     * @return <code>true</code> if the Role is in the list.
     */
    public boolean hasRole(String aRoleName)
    {
        return mParent.hasRole(aRoleName);
    }

    /**
     * Tell if the context supports being wholesale reset.
     * @return <code>false</code>
     */
    public boolean reset()
    {
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean alterRuleSetList(int aAlterMode, List aInput, boolean aKeepPersonal)
    {
        throw new IllegalStateException("LocalizedApplicationContent instances may not be modified");
    }

    /**
     * {@inheritDoc}
     */
    public boolean alterRoleList(int aAlterMode, List aInput)
    {
        throw new IllegalStateException("LocalizedApplicationContent instances may not be modified");
    }

    /**
     * Provides read-only access to the current Roles list.
     * @return The Roles list
     */
    public List getRoles()
    {
        return mParent.getRoles();
    }

    /**
     * Debugger-friendly string representation
     * @return Human-readable string representation of an instance
     */
    public String toString()
    {
        return new StringBuffer().append("LocalizedApplicationContext for ")
            .append(getAccessGroupName()).append("(").append(getApplicationName())
            .append(" ").append(getApplicationVersion()).append(") in locale ")
            .append(mLocale).append("; RuleSets = ").append(mRuleSetList.toString())
            .append("; Roles = ").append(getRoles().toString()).toString();
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean alterRuleSetEntry(String aOriginal, String aReplacement)
    {
       throw new IllegalStateException("BasicApplicationContent instances may not be modified");
    }

    /**
     * Turn the application properties into context data for use in the properties. 
     * @param aThread The thread currently assigned for work serving.
     */
    public void applyApplicationProperties(PRThread aThread) 
    {
        mParent.applyApplicationProperties(aThread);
    }

    /**
     * Return the parent's change count. If it differs from the one last seen, rebuild the localized
     * RuleSet list and refresh the current thread's authorization context.
     * @return The parent's change count.
     */
    public synchronized int getChangeCount()
    {
        // The change count is read from the parent twice, so a change made between the two reads
        // can be counted without being reflected in the rebuild. The method is synchronized, so
        // only one rebuild runs at a time.
        if (mParent.getChangeCount() != mChangeCount) 
        {
            mChangeCount = mParent.getChangeCount();
            
            // The parent's alteration level has changed; recompile
            try
            {
                mRuleSetList = RulesetList.getReadOnlyList(mParent.getRuleSetList(), mLocale);
            }
            catch (InvalidLocaleException ilEx)
            {
                throw new PRRuntimeException("Invalid locale " + mLocale + " when updating a RuleSet list");
            }

            // The localized hash must follow the rebuilt list, or callers would key on the stale
            // list.
            mLocalizedContext.setHash(PRCryptoUtils.digestString(mRuleSetList.toString()));
    
            // Refresh the authorization context of the current thread
            PRThread prtHandle = ThreadContainer.get();
            ((Authorization) prtHandle.getRequestor().getAuthorizationHandle()).refreshAuthorizationContext(prtHandle);
        }
        
        return mChangeCount;
    }

    /**
     * Return an appropriate context hash structure for this context
     * @param aLevel The scope of the desired hash set; 1 selects the localized hash.
     * @return The ContextHash for the scope requested.
     */
    public ContextHash getContextHash(int aLevel)
    {
        // Only level 1 is answered locally; the personal and common levels come from the parent.
        if (aLevel == 1)
        {
            getChangeCount();
            return mLocalizedContext;
        }
        
        return mParent.getContextHash(aLevel);
    }

    /**
     * Register use of a context; on first use, register this localized edition with the parent.
     * @return <code>true</code> if the context is still valid.
     */
    public boolean registerUse()
    {
        boolean bSuccessful = true;

        synchronized (this)
        {
            // Only the first use registers with the parent. If the parent refuses, the count stays
            // at 0 and the next call tries again.
            if (mInUseCount == 0)
            {
                bSuccessful = mParent.registerLocalizedEdition(this);
            }
            
            if (bSuccessful)
            {
                mInUseCount++;
            }
        }
        
        return bSuccessful;
    }
    
    /**
     * Register retirement from use of a context; if the in-use count drops to zero, deregister the
     * localized edition. 
     */
    public void deregisterUse()
    {
        synchronized (this)
        {
            // Calls must pair with successful registerUse calls. An extra deregister drives the
            // count below zero, and the parent is not told again.
            mInUseCount -= 1;
            
            if (mInUseCount == 0)
            {
                mParent.deregisterLocalizedEdition(this);
            }
        }
    }

    /**
     * Return null.
     * @return null
     */
    public Map passivateData()
    {
        // Localized editions are not passivated; only the parent context carries the state.
        return null;
    }

    /**
     * Return the effective production RuleSet list, if any, to use to determine rule access and locking.
     * @return the effective production RuleSet list to use in determine rule access and locking.
     */
    public List getProductionRuleSetList() 
    {
        return mParent.getProductionRuleSetList();
    }
    
    /**
     * Retrieve the application path from the parent
     * @return The Application Path
     */
    public String getApplicationPath() {
        return mParent.getApplicationPath();
    }
    
}
