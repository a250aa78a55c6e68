package com.lanritec.belvarex.authorization.context;

import com.lanritec.belvarex.authorization.IAuthorizationContext;
import com.lanritec.belvarex.authorization.access.AccessCacheEntry;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.authorization.ContextHash;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class contains an effective set of RuleSets and Roles for authorization purposes.
 * 
 */

public class LegacyContext implements IAuthorizationContext 
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION =
        ModuleVersion.register("$Id: LegacyContext.java,v 1.12 2007/03/15 17:28:57 devuser Exp $");

    // Logging member variable
    private static final LogHelper oLog = new LogHelper(LegacyContext.class);

    // Access Group Name
    private String mAccessGroupName;

    // Personal RuleSet name
    private String mPersonalRuleSetName;
    
    // List of RuleSets, under access group or personal list
    private RulesetList mRuleSetList;
    
    // List of RuleSets, read-only copy
    private RulesetList mReadOnlyCopy;

    // List of Roles
    private List mRoles;
    
    // Access Cache, keyed by class name
    private Map mAccessCache;
    
    // Personal ContextHash for this context
    private ContextHash mPersonalContext;
    
    // Common ContextHash for this context
    private ContextHash mCommonContext;

    // Application Path
    private String mApplicationPath;
    
    //**************************************************************
    // Construction and Initialization
    //**************************************************************
    
    /**
     * Default constructor
     */
    LegacyContext()
    {
        mAccessGroupName = "_deprecated";
        mPersonalRuleSetName = null;
        mReadOnlyCopy = null;
        mAccessCache = new HashMap();
        mPersonalContext = new ContextHash();
        mCommonContext = new ContextHash();
        mApplicationPath = "webwb";
    }
    
    /**
     * Creates an empty context
     * @param aLocale The locale to create as default
     * @param aPersonalRuleSetName the name of the personal ruleSet
     * @throws InvalidLocaleException 
     */
    public LegacyContext(String aLocale, String aPersonalRuleSetName) throws InvalidLocaleException 
    {
        this();
        
        mPersonalRuleSetName = aPersonalRuleSetName;

        mRuleSetList = new RulesetList(aLocale);
        mRuleSetList.makeSureBaseRulesetIsIncluded();

        // Build cached Common hash
        mCommonContext.setHash(PRCryptoUtils.digestString(mRuleSetList.toString()));

        // A null personal name leaves the list without a personal entry. A malformed name is only
        // logged, so the context is still built without one.
        if (mPersonalRuleSetName != null)
        {
            try
            {
                mRuleSetList.addToTop(RuleSetSpecificationImpl.getInstance(mPersonalRuleSetName));
            }
            catch (BadRulesetException brsEx)
            {
                // Threw error during method; add message to log
                oLog.error("Error preprending personal RuleSet to the top of the user's list", brsEx);
            }
        }  
        
        mRoles = new ArrayList();

        // Build cached Personal hash
        mPersonalContext.setHash(PRCryptoUtils.digestString(mRuleSetList.toString()));
        // Any read-only copy built during construction is dropped, so the first getRuleSetList()
        // call builds it from the final list, personal RuleSet included.
        mReadOnlyCopy = null;
    }

    /**
     * Allows a context structure to be rebuilt from the content that came from passivatedData().
     * @param aPassivatedContext The Map-packed content.
     */
    public void restorePassivatedData(Map aPassivatedContext)
    {
        mAccessGroupName = (String) aPassivatedContext.get("mAccessGroupName");
        mRuleSetList = new RulesetList((Map) aPassivatedContext.get("mRuleSetList"));
        mRoles = (List) aPassivatedContext.get("mRoles");
        
        // Build cached Personal hash
        mPersonalContext.setHash(PRCryptoUtils.digestString(mRuleSetList.toString()));
        
        // Build cached Common hash
        List lstCommonSet = new ArrayList();
        // The common hash covers only the non-personal localized entries, so contexts that differ
        // only in their personal RuleSet share the same common hash.
        for (int i = 0; i<mRuleSetList.sizeLocalized(); i++) 
        {
            RuleSetSpecification rssEntry = mRuleSetList.getLocalized(i);
            if ( ! rssEntry.isPersonal() )
            {
                lstCommonSet.add(rssEntry);
            }
        } 
        
        // Finally, create the common set
        mCommonContext.setHash(ContextUtils.generateHashForList(lstCommonSet));

        // The personal name is restored after the hashes are built; the hashes come from the
        // restored list, not from this name.
        mPersonalRuleSetName = (String) aPassivatedContext.get("mPersonalRuleSetName");
        
        mReadOnlyCopy = null;
    }
    
    /**
     * Return the Map instance used to preserve the changes in this context.
     * @return The Map instance used to preserve the changes in this context.
     */
    public Map passivateData()
    {
        // The keys written here must match those read in restorePassivatedData. The "mContextType"
        // tag is written but is not read back by this class.
        HashMap hmContext = new HashMap();

        hmContext.put("mContextType", "Legacy");
        hmContext.put("mAccessGroupName", mAccessGroupName);
        hmContext.put("mRuleSetList", mRuleSetList.passivateData());
        // The roles list goes into the map as the same object, not a copy, so later role changes
        // on this context show up in the passivated map.
        hmContext.put("mRoles", mRoles);
        hmContext.put("mPersonalRuleSetName", mPersonalRuleSetName);
        
        return hmContext;
    }

    /**
     * Return a read-only copy of the RuleSet list of this context.
     * @return a read-only copy of the RuleSet list of this context.
     */
    public RulesetList getRuleSetList()
    {
        // The read-only copy is built lazily and cached. Every method that alters mRuleSetList
        // sets it back to null so that the next call rebuilds it.
        if (mReadOnlyCopy == null)
        {
            try
            {
                mReadOnlyCopy = RulesetList.getReadOnlyList(mRuleSetList, mRuleSetList.getLocale());
            }
            catch (InvalidLocaleException ilEx)
            {
                // shouldn't happen if we've been building up our context correctly
                throw new PRRuntimeError("Unable to create read-only RuleSet list; previously correct locale " + 
                                         "is now invalid", ilEx);
            }
        }
        return mReadOnlyCopy;
    }

    /**
     * Return the effective access group name to use in determine rule access and locking.
     * @return the effective access group name to use in determine rule access and locking.
     */
    public String getAccessGroupName()
    {
        return mAccessGroupName;
    }

    /**
     * Allow the desired access group to be set.
     * @param aName The new access group name to set.
     */
    public void setAccessGroupName(String aName)
    {
        mAccessGroupName = aName;
    }
    
    /**
     * For a specified class, return the access cache entry built from the Roles of this context
     * @param aClassName The class that access is being requested for
     * @return the access cache entry for the class
     */
    public AccessCacheEntry getAccess(String aClassName)
    {
        // Entries are built on first request per class name and kept until alterRoleList clears
        // the whole cache. A null result from build() would be stored and rebuilt on every call.
        AccessCacheEntry aceClass = (AccessCacheEntry) mAccessCache.get(aClassName);
        
        if (aceClass != null)
        {
            return aceClass;
        }
        
        aceClass = AccessCacheEntry.build(aClassName, mRoles);
        mAccessCache.put(aClassName, aceClass);
        
        return aceClass;
    }

    /**
     * Returns the Application Name of this context
     * @return String The name of the application
     */
    public String getApplicationName()
    {
        return "";
    }

    /**
     * Returns the Application Key of this context
     * @return String The key of the application
     */
    public String getApplicationKey()
    {
        return "";
    }

    /**
     * Returns the Application Version of this context
     * @return String The version of the application
     */
    public String getApplicationVersion()
    {
        return "";
    }
    
    /**
     * Dump the content of the Access Cache to a Page structure
     * @param aThread The thread serving as the requestor
     * @return A page with subpages containing the cache data
     */
    public ClipboardPage getAccessCacheSnapshot(PRThread aThread)
    {
        ClipboardPage cpCache = aThread.getPage("");

        Iterator iter = mAccessCache.keySet().iterator();
        int idx = 0;
        
        while (iter.hasNext())
        {
            String className = (String) iter.next();
            // A null key is skipped. Subpage names are numbered from 1 in iteration order, for
            // example "Class_1" and "Class_2", so the numbers are not stable across calls.
            if (className != null)
            {
                String cn = new StringBuffer().append("Class_").append(++idx).toString();
                ClipboardPage classPage = aThread.getPage("");

                classPage.putString("className", className);
                
                AccessCacheEntry act = (AccessCacheEntry) mAccessCache.get(className);
                act.dump(aThread.getRequestor(), classPage);

                cpCache.putPage(cn, classPage);
            }
        }
        
        return cpCache;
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
     * Return a true if the specified Role is part of this context.
     * @param aRoleName The Role name to consider.
     * @return <code>true</code> if the Role is in the list.
     */
    public boolean hasRole(String aRoleName)
    {
        return mRoles.contains(aRoleName);
    }

    /**
     * Modify the RuleSet list in this context per the specified rules. 
     * @param aAlterMode - Manipulation Mode
     * @param aInput - The list of changes to apply
     * @param aKeepPersonal - If true, during replace mode keeps the personal RuleSet in place.
     * Is ignored in any other mode.
     */
    public boolean alterRuleSetList(int aAlterMode, List aInput, boolean aKeepPersonal)
    {
        boolean bResult = false;

        // Modes are 0 prepend, 1 append, 2 delete, 3 delete up to, and 4 replace. Any other value
        // is logged and then raised as a security exception, before the list is changed.
        switch (aAlterMode)
        {
            case 0: 
                bResult = mRuleSetList.prepend(aInput);
                break;
            
            case 1: 
                bResult = mRuleSetList.append(aInput);
                break;
            
            case 2:
                bResult = mRuleSetList.delete(aInput);
                break;
            
            case 3: 
                bResult = mRuleSetList.deleteUpTo(aInput);
                break;
            
            case 4: 
                bResult = mRuleSetList.replace(aInput, aKeepPersonal);
                break;
            
            default:
                oLog.error("Could not execute alterRuleSetList, the aAlterMode parameter has invalid value: " + aAlterMode);
                throw new PRSecurityException("Could not execute alterRuleSetList, the aAlterMode parameter has invalid value: " + aAlterMode);
        }

        // Whatever the mode did, the base RuleSet must end up present and in last place. If it is
        // missing it is appended; if it is elsewhere it is moved to the end.
        int idx = mRuleSetList.indexOfAnyVersion("Pega-RULES");

        if (idx == -1)
        {
            // The base rule set is present nowhere. Put it in last place.
            mRuleSetList.makeSureBaseRulesetIsIncluded();
        }
        else
        {
            // The base rule set is present. Make sure it's in last place.
            if (idx != mRuleSetList.size()-1)
            {
                // Removing the entry and adding it again moves it to the tail. For example, in a
                // list of size 5 with the base at index 2, it ends up at index 4.
                mRuleSetList.add(mRuleSetList.remove(idx));
            }
        }

        // Build cached Personal hash
        mPersonalContext.setHash(PRCryptoUtils.digestString(mRuleSetList.toString()));
        
        // Build cached Common hash
        List lstCommonSet = new ArrayList();
        for (int i = 0; i<mRuleSetList.sizeLocalized(); i++) 
        {
            RuleSetSpecification rssEntry = mRuleSetList.getLocalized(i);
            if ( ! rssEntry.isPersonal() )
            {
                lstCommonSet.add(rssEntry);
            }
        } 
        
        // Finally, create the common set
        mCommonContext.setHash(ContextUtils.generateHashForList(lstCommonSet));

        // Blow away the read-only copy
        mReadOnlyCopy = null;
        
        return bResult;
    }

    /**
     * Modify the Role list in this context per the specified rules. 
     * @param aAlterMode - Manipulation Mode
     * @param aInput - The list of changes to apply
     */
    public boolean alterRoleList(int aAlterMode, List aInput)
    {

        switch (aAlterMode)
        {
            case 0:
                // Going in reverse and inserting at index 0 keeps the input order at the front.
                // Input [A,B] on roles [C,A] gives [A,B,C]; each role is removed first so it is
                // not duplicated.
                for (int i=aInput.size()-1; i>=0; i--)
                {
                    mRoles.remove(aInput.get(i));
                    mRoles.add(0, aInput.get(i));
                }
                break;
            
            case 1:
                // Append adds only roles that are missing, so duplicates are skipped and existing
                // positions are kept.
                for (int i=0; i<aInput.size(); i++)
                {
                    if ( ! mRoles.contains(aInput.get(i)) )
                    {
                        mRoles.add(aInput.get(i));
                    }
                }
                break;
            
            case 2:
                for (int i=0; i<aInput.size(); i++)
                {
                    mRoles.remove(aInput.get(i));
                }
                break;
            
            // There is no mode 3 for roles; it falls through to the exception like any unknown
            // value.
            case 4:
                mRoles.clear();
                mRoles.addAll(aInput);
                break;
            
            default:
                oLog.error("Could not execute alterRoleList, the aAlterMode parameter has invalid value: " + aAlterMode);
                throw new PRSecurityException("Could not execute alterRoleList, the aAlterMode parameter has invalid value: " + aAlterMode);
        }
        
        // Clear the internal cache.
        this.mAccessCache.clear();
        
        return true;
    }

    /**
     * Provides read-only access to the current Roles list.
     * @return The Roles list
     */
    public List getRoles()
    {
        return Collections.unmodifiableList(mRoles);
    }
    
    /**
     * Replace one entry of the RuleSet list with another
     * @param aOriginal The original RuleSet spec (with version)
     * @param aReplacement The replacement RuleSet spec (with version)
     * @return <code>true</code> if the entry was replaced
     */
    public boolean alterRuleSetEntry(String aOriginal, String aReplacement)
    {
       // A null or blank argument is a soft failure: it is logged at debug level and returns
       // false, leaving the list and hashes untouched.
       if (aOriginal == null || aOriginal.trim().equals(""))
       {
           oLog.debug("Attempted to alter RuleSet list, but no original specified.");
           return false;
       }

       if (aReplacement == null || aReplacement.trim().equals(""))
       {
           oLog.debug("Attempted to alter RuleSet list, but no replacement specified.");
           return false;
       }

       RuleSetSpecificationImpl rssiOriginal = null;
       
       try
       {
           rssiOriginal = RuleSetSpecificationImpl.getInstance(aOriginal);

           int nOrigIndex = mRuleSetList.indexOf(rssiOriginal);
           
           if (nOrigIndex == -1)
           {
               if (oLog.isDebugEnabled())
               {
                   oLog.debug("RuleSet " + aOriginal + " not found in RuleSet list");
               }
               
               return false;
           }
           
           // The replacement goes into the original's index, so the order of the list is kept. A
           // malformed spec on either side is raised as a security exception, and the hashes are
           // then left unrefreshed.
           mRuleSetList.replaceEntry(nOrigIndex, RuleSetSpecificationImpl.getInstance(aReplacement));
       }
       catch (BadRulesetException brEx)
       {
           // Cannot continue; an entry is not properly formed
           throw new PRSecurityException("Bad RuleSet Exception during replace: " + brEx.getMessage());
       }
       
       // Build cached Personal hash
       mPersonalContext.setHash(PRCryptoUtils.digestString(mRuleSetList.toString()));
       
       // Build cached Common hash
       List lstCommonSet = new ArrayList();
       for (int i = 0; i<mRuleSetList.sizeLocalized(); i++) 
       {
           RuleSetSpecification rssEntry = mRuleSetList.getLocalized(i);
           if ( ! rssEntry.isPersonal() )
           {
               lstCommonSet.add(rssEntry);
           }
       } 
       
       // Finally, create the common set
       mCommonContext.setHash(ContextUtils.generateHashForList(lstCommonSet));

       // Blow away the read-only copy
       mReadOnlyCopy = null;

       return true;
    }

    /**
     * Turn the application properties into context data for use in the properties. 
     * @param aThread The thread currently assigned for work serving.
     */
    public void applyApplicationProperties(PRThread aThread) 
    {
        ClipboardPage cpRequestor = aThread.getRequestorPage();
        
        cpRequestor.putString("pxHomeDirectory", "/" + mApplicationPath);
    }


    /**
     * Not applicable to Legacy contexts, always returns 0.
     * @return 0
     */
    public int getChangeCount()
    {
        return 0;
    }
    
    /**
     * Return an appropriate context hash structure for this context
     * @param aLevel The scope of the desired hash set; 0 selects the personal hash.
     * @return The ContextHash for the scope requested.
     */
    public ContextHash getContextHash(int aLevel)
    {
        // Only level 0 picks the personal hash. Every other level, including 1, gets the common
        // hash.
        if (aLevel == 0)
        {
            return mPersonalContext;
        }
        
        // No such thing as 'Localized' context in a legacy context
        return mCommonContext;
    }

    /**
     * Not applicable for this particular object type.
     * @return null
     */
    public List getProductionRuleSetList() 
    {
        return null;
    }

    /**
     * Set the field for the personal RuleSet
     * @param aPersonalRuleSetName the name of the personal RuleSet
     */
    public void setPersonalRuleSetName(String aPersonalRuleSetName)
    {
        mPersonalRuleSetName = aPersonalRuleSetName;
       
        // This assumes the unlocalized list has at least one entry; the base RuleSet is always
        // kept, so it does. A personal entry can only be in first place.
        RuleSetSpecification rssFirstEntry = mRuleSetList.getUnlocalized(0);
        
        if (rssFirstEntry.isPersonal())
        {
            if (mPersonalRuleSetName == null)
            {
                mRuleSetList.removeFromUnlocalized(0);
            }
            else if ( ! rssFirstEntry.getName().equals(mPersonalRuleSetName))
            {

                mRuleSetList.removeFromUnlocalized(0);

                try
                {
                    mRuleSetList.addToTop(RuleSetSpecificationImpl.getInstance(mPersonalRuleSetName + ":"));
                }
                catch (BadRulesetException brsEx)
                {
                    throw new PRRuntimeException("Malformed Personal RuleSet Name", brsEx);
                }
            }
        }
        else if (mPersonalRuleSetName != null)
        {
            try
            {
                mRuleSetList.addToTop(RuleSetSpecificationImpl.getInstance(mPersonalRuleSetName + ":"));
            }
            catch (BadRulesetException brsEx)
            {
                throw new PRRuntimeException("Malformed Personal RuleSet Name", brsEx);
            }
        }
        
        // Build cached Personal hash
        mPersonalContext.setHash(PRCryptoUtils.digestString(mRuleSetList.toString()));
        
        // Build cached Common hash
        List lstCommonSet = new ArrayList();
        for (int i = 0; i<mRuleSetList.sizeLocalized(); i++) 
        {
            RuleSetSpecification rssEntry = mRuleSetList.getLocalized(i);
            if ( ! rssEntry.isPersonal() )
            {
                lstCommonSet.add(rssEntry);
            }
        } 
        mCommonContext.setHash(ContextUtils.generateHashForList(lstCommonSet));

        // Blow away the read-only copy
        mReadOnlyCopy = null;
    }
 
    /**
     * Allow the Application Path for the bootstrap files to be overridden from the default <code>/webwb</code>
     * @param aAppDir The new Application Path
     */
    public void setApplicationPath(String aAppDir) 
    {
        mApplicationPath = aAppDir;
    }
 
    /**
     * Retrieve the Application Path from the context
     * @return The Application Path
     */
    public String getApplicationPath() {
        return mApplicationPath;
    }
 
}
