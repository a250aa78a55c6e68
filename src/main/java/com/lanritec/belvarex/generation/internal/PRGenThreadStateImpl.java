/*
 * Keeps per-thread state for the generation layer: four ShowMe block flags, a static-assembly
 * flag, a cache of rule implementations and in-use flags grouped by access group, the set of input
 * property references taken from requests, and the rule keys that have filtering turned on.
 * passivate copies the flags and the input properties into a map, and activate reads that map back
 * in. The rule cache and the filter set are not part of that map. clearForReuse empties the
 * containers and keeps them for the next use, while clearForDisposal sets them to null. Each cache
 * method looks up the thread's current access group on every call, so entries saved under one
 * group are not visible under another.
 */
package com.lanritec.belvarex.generation.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.PRGenThreadState;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.engineinterface.input.InputProperties;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRThreadStateImpl;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Thread state relevant to the generation layer.
 * 
 * @see PRThreadStateImpl
 */

public class PRGenThreadStateImpl extends PRThreadStateImpl implements PRGenThreadState
{
    private static final String VERSION = ModuleVersion.register("$Id: PRGenThreadStateImpl.java 179421 2016-03-02 09:40:02Z devuser $");

    //
    // Member Fields
    //
    protected boolean mIsShowMeInsertBlocked = false;
    protected boolean mIsShowMePropertyBlocked = false;
    protected boolean mIsShowMeDeclarativeBlocked = false;
    protected boolean mIsShowMeFieldValueBlocked = false;
    protected boolean mStaticAssembly = false;
    /**
     * Outer keys are access groups. Each inner map holds String rule keys mapped to FUAReusable or
     * Constructor entries, and Integer hashes mapped to Boolean in-use flags.
     */
    protected HashMap mRuleImpl = null;
    /**
     * Holds the rule keys for which setRuleFilterStateForRule was last called with true.
     */
    protected Set<String> mRulesWithFilterOn = null;

    /**
     * Passed by reference through passivate and activate, so the stored object and this field are
     * the same instance.
     */
    public InputProperties mInputProperties;

    //
    // Constructor
    //

    public PRGenThreadStateImpl(IPRThread aThread)
    {
        super(aThread);

        mStaticAssembly = false;

        mIsShowMeDeclarativeBlocked = false;
        mIsShowMeInsertBlocked = false;
        mIsShowMePropertyBlocked = false;

        mRuleImpl = new HashMap(32);
        // Each thread state gets its own InputProperties instance, created by the session.
        mInputProperties = PREngineProvider.getSession().ctorInputProperties();
        mRulesWithFilterOn = new HashSet<String>();
    }

    //
    // Thread State Methods
    //

    @Override
    public void activate(Map aContext)
    {
        // The context must contain every Boolean key that passivate writes. A missing key gives
        // null, and unboxing null into a boolean field throws NullPointerException. The rule cache
        // and the filter set are left untouched.
        mIsShowMeInsertBlocked = (Boolean)aContext.get("mIsShowMeInsertBlocked");
        mIsShowMePropertyBlocked = (Boolean)aContext.get("mIsShowMePropertyBlocked");
        mIsShowMeDeclarativeBlocked = (Boolean)aContext.get("mIsShowMeDeclarativeBlocked");
        mIsShowMeFieldValueBlocked = (Boolean)aContext.get("mIsShowMeFieldValueBlocked");

        // The object passivate stored is restored as is, not copied.
        mInputProperties = (InputProperties)aContext.get("mInputProperties");

        mStaticAssembly = (Boolean)aContext.get("mStaticAssembly"); 

    }


    @Override
    public void clearForDisposal()
    {
        // After disposal, getRuleImpl returns null and getRuleImplInUseState returns false,
        // because both check this field for null first.
        if (mRuleImpl != null)
        {
            mRuleImpl.clear();
            mRuleImpl = null;
        }

        if (mInputProperties != null)
        {
            // The entries are walked only when debug logging is on, so disposal does no extra
            // iteration otherwise.
            if (oLog.isDebugEnabled())
            {
                Iterator<String> inputPropertyIter = mInputProperties.iterator();
                while (inputPropertyIter.hasNext())
                {
                    oLog.debug("test clearing map " + inputPropertyIter.next() +" for thread " + mThread.getName());
                }
            }
            // Clearing affects the shared instance, so any map returned earlier by passivate that
            // still holds it also sees it empty.
            mInputProperties.clear();
            mInputProperties = null;
        }
        mRulesWithFilterOn = null;
    }


    @Override
    public void clearForReuse()
    {
        mStaticAssembly = false;
        mIsShowMeInsertBlocked = false;
        mIsShowMePropertyBlocked = false;
        mIsShowMeDeclarativeBlocked = false;

        // The existing maps are emptied rather than replaced. The null guards cover a state that
        // was already disposed.
        if (mRuleImpl != null)
        {
            mRuleImpl.clear();
        }

        if (mInputProperties != null)
        {
            mInputProperties.clear();
        }
        // A fresh set is created rather than cleared, so this also restores the set after
        // clearForDisposal has set it to null.
        mRulesWithFilterOn = new HashSet<String>();
    }


    @Override
    public Map passivate()
    {
        // Holds exactly the keys that activate reads back.
        Map map = new HashMap();
        map.put("mStaticAssembly", new Boolean(mStaticAssembly));
        map.put("mIsShowMeInsertBlocked", new Boolean(mIsShowMeInsertBlocked));
        map.put("mIsShowMePropertyBlocked", new Boolean(mIsShowMePropertyBlocked));
        map.put("mIsShowMeDeclarativeBlocked", new Boolean(mIsShowMeDeclarativeBlocked));
        map.put("mIsShowMeFieldValueBlocked", new Boolean(mIsShowMeFieldValueBlocked));
        map.put("mInputProperties", mInputProperties);

        return map;
    }

    //
    // Thread State Accessors
    //

    @Override
    public boolean getStaticAssembly()
    {
        return mStaticAssembly;
    }

    @Override
    public void setStaticAssembly(boolean isStaticAssembly)
    {
        mStaticAssembly = isStaticAssembly;
    }

    @Override
    public boolean blockShowMeInsert(boolean aIsBlocked)
    {
        // The previous value is returned so a caller can put it back, e.g. old =
        // blockShowMeInsert(true) ... blockShowMeInsert(old).
        boolean old = mIsShowMeInsertBlocked;
        mIsShowMeInsertBlocked = aIsBlocked;

        return old;
    }


    @Override
    public boolean blockShowMeProperty(boolean aIsBlocked)
    {
        boolean old = mIsShowMePropertyBlocked;
        mIsShowMePropertyBlocked = aIsBlocked;

        return old;
    }


    @Override
    public boolean blockShowMeDeclarative(boolean aIsBlocked)
    {
        boolean old = mIsShowMeDeclarativeBlocked;
        mIsShowMeDeclarativeBlocked = aIsBlocked;

        return old;
    }


    @Override
    public boolean blockShowMeFieldValue(boolean aIsBlocked)
    {
        boolean old = mIsShowMeFieldValueBlocked;
        mIsShowMeFieldValueBlocked = aIsBlocked;

        return old;
    }


    @Override
    public boolean isShowMeInsertBlocked()
    {
        return mIsShowMeInsertBlocked;
    }

    @Override
    public boolean isShowMePropertyBlocked()
    {
        return mIsShowMePropertyBlocked;
    }

    @Override
    public boolean isShowMeDeclarativeBlocked()
    {
        return mIsShowMeDeclarativeBlocked;
    }

    @Override
    public boolean isShowMeFieldValueBlocked()
    {
        return mIsShowMeFieldValueBlocked;
    }



    @Override
    public final void resetRuleImpl()
    {
        // Drops every access group at once, including the cached implementations and their in-use
        // flags.
        mRuleImpl.clear();
    }

    /**
     * Save an impl for reuse under the current access group.
     *
     * @param aKeys key data for this item
     * @param aImpl a FUAReusable or a Constructor
     */
    @Override
    public final void saveRuleImpl(StringMap aKeys, Object aImpl)
    {
        // A null key map or a null implementation is ignored without error.
        if (aKeys == null || aImpl == null)
            return;

        // Transient objects are not saved for reuse
        if (aImpl instanceof FUASupport)
        {
            // Transient FUASupport objects are never cached.
            if (((FUASupport)aImpl).isTransient())
                return;
        }
       
        // The inner map for the current access group is created on first use with an initial
        // capacity of 32.
        HashMap hmRuleImpl = (HashMap)mRuleImpl.get(((IAuthorization)mThread.getAuthorization()).getCurrentAccessGroup());
       
        if (hmRuleImpl == null)
        {
            hmRuleImpl = new HashMap(32);
            mRuleImpl.put(((IAuthorization)mThread.getAuthorization()).getCurrentAccessGroup(), hmRuleImpl);
        }
        
        // A key map without pxObjClass is rejected with InvalidParameterException before anything
        // is stored.
        String specifiedKeyClass = aKeys.getString("pxObjClass");
          //Throw major exception
            if (specifiedKeyClass == null)
            {
              throw new InvalidParameterException("Database-BadClassDef");
            }
            // The class definition is cast to EngineClassDefinition.I to get its upper-case name,
            // which feeds the key derivation below.
            ClassDefinition keyClass = mThread.getDatabase().getClassDef(specifiedKeyClass);
            String upperCaseDefiningClassName = ((EngineClassDefinition.I) keyClass).getUCName();

        // Reusable objects take their aspect from the object itself, so this cast requires each
        // FUAReusable passed in to also be a FUASupport.
        if(aImpl instanceof FUAReusable) {

            // Handle the aspect in the key
            
           List<String> keyStrings = FUAUtil.getKeyStringsForRuleAssembly(keyClass, upperCaseDefiningClassName, aKeys,  ((FUASupport)aImpl).getAspect(), false);

            // Only the first derived key string is used. If that key already exists, the earlier
            // entry is kept and the new one is discarded.
            if(!hmRuleImpl.containsKey(keyStrings.get(0)))
                hmRuleImpl.put(keyStrings.get(0), aImpl);
      }
        else if(aImpl instanceof Constructor ){
            // Constructors carry no aspect of their own, so the aspect is read from the pxAspect
            // key instead.
            List<String> keyStrings = FUAUtil.getKeyStringsForRuleAssembly(keyClass, upperCaseDefiningClassName, aKeys, aKeys.getString("pxAspect"), false);
            if(!hmRuleImpl.containsKey(keyStrings.get(0)))
                hmRuleImpl.put(keyStrings.get(0), aImpl);
        }
        else {
            // Unsupported types are logged and not stored. By this point the class lookup has
            // already run, so its exceptions can still occur.
            oLog.error("Attempting to save for reuse but Rule not FUAReusable or Constructor " + aImpl.toString());
        }


    }


    /**
     * Save an impl for reuse under the current access group.
     *
     * @param reusableKey key for this item
     * @param aImpl a FUAReusable or a Constructor
     */
    @Override
    public final void saveRuleImpl(String reusableKey, Object aImpl)
    {
        // Unlike the StringMap overload, this one uses the caller's key directly and does no
        // transient check.
        if (reusableKey == null || aImpl == null)
            return;


        HashMap hmRuleImpl = (HashMap)mRuleImpl.get(((IAuthorization)mThread.getAuthorization()).getCurrentAccessGroup());

        if (hmRuleImpl == null)
        {
            hmRuleImpl = new HashMap(32);
            mRuleImpl.put(((IAuthorization)mThread.getAuthorization()).getCurrentAccessGroup(), hmRuleImpl);
        }

        // First save wins here as well, and later saves under the same key are ignored.
        if(aImpl instanceof FUAReusable || aImpl instanceof Constructor) {
            if (!hmRuleImpl.containsKey(reusableKey))
                hmRuleImpl.put(reusableKey, aImpl);
        }
        else {
            oLog.error("Attempting to save for reuse but Rule not FUAReusable or Constructor " + aImpl.toString());
        }
    }

     /**
     * Get a previously saved impl for the current access group.
     *
     * @param aFUAKey The key for this item.
     * @return The saved item, or null if none
     */
      @Override
      public final Object  getRuleImpl(String aFUAKey)
    {
        // Returns null after disposal, when no group map exists, or when the group map is empty.
        if (mRuleImpl == null)
            return null;

        HashMap hmRuleImpl = (HashMap)mRuleImpl.get(((IAuthorization)mThread.getAuthorization()).getCurrentAccessGroup());
        if (hmRuleImpl == null || hmRuleImpl.size() == 0)
            return null;

        Object result = hmRuleImpl.get(aFUAKey);

        if (result == null)
        {
           return null;
        }
        else
        {
            GeneratedJava genjava = null;

            // GeneratedJava results are returned directly.
            if (result instanceof GeneratedJava) {
                genjava = (GeneratedJava)result;
                return genjava;
            }

            // Any other type is logged as unexpected but still returned to the caller.
            if (! (result instanceof Constructor)  ) {
                oLog.error(" found unknown Object cached in Thread " + result.getClass().getName());
            }

            return result;

        }

    }

    /**
     * Save the in-use state of an impl for the current access group.
     *
     * @param genJavaHash hash identifying the impl
     * @param bInUse whether the impl is in use
     */
    @Override
    public final void saveRuleImplInUseState(Integer genJavaHash, Boolean bInUse)
    {
        // Null arguments are ignored. The flag shares the inner map with implementations, using an
        // Integer key where implementations use String keys.
        if (genJavaHash == null || bInUse == null)
            return;

        HashMap hmRuleImpl = (HashMap)mRuleImpl.get(((IAuthorization)mThread.getAuthorization()).getCurrentAccessGroup());

        if (hmRuleImpl == null)
        {
            hmRuleImpl = new HashMap(32);
            mRuleImpl.put(((IAuthorization)mThread.getAuthorization()).getCurrentAccessGroup(), hmRuleImpl);
        }

        // Unlike saveRuleImpl, this overwrites any earlier flag for the same hash.
        hmRuleImpl.put(genJavaHash, bInUse);
    }

    /**
     * Get the saved in-use state of an impl for the current access group.
     *
     * @param genJavaHash hash identifying the impl
     * @return the saved state, or false if none
     */
    @Override
    public final boolean getRuleImplInUseState(Integer genJavaHash)
    {
        if (mRuleImpl == null)
            return false;

        HashMap hmRuleImpl = (HashMap)mRuleImpl.get(((IAuthorization)mThread.getAuthorization()).getCurrentAccessGroup());

        if (hmRuleImpl == null || hmRuleImpl.size() == 0)
            return false;

        // A hash never saved, or one whose map is missing or empty, reads as false.
        Boolean result = (Boolean)hmRuleImpl.get(genJavaHash);

        return result == null ? false : result.booleanValue();
    }


    @Override
    public void noteInputProperty(String aInputProperty)
    {
        // if the input property is an entry handle, use its reference
        if (BasicReference.isEntryHandle(aInputProperty))
            aInputProperty = BasicReference.entryHandle2Reference(aInputProperty);
        // Entry handles are converted to references before storing, so checkPropertyFromRequest
        // finds them only when asked with the reference form.
        mInputProperties.add(aInputProperty);
        if (oLog.isDebugEnabled())
        {
            oLog.debug("test property is added to map  " + aInputProperty +" is " + mInputProperties.contains(aInputProperty)
                    + "for thread " + mThread.getName());
        }
    }

    @Override
    public boolean checkPropertyFromRequest(String aProperty)
    {
        if(oLog.isDebugEnabled()){
            oLog.debug("test property check for " + aProperty +" is " + mInputProperties.contains(aProperty)
                    + "for thread " + mThread.getName());
        }

        // The lookup is exact: the argument is not converted the way noteInputProperty converts
        // its input.
        return mInputProperties.contains(aProperty);
    }

    /**
     * Remove input properties with the given page prefix
     */
    @Override
    public void clearAuthorizedInputRefsForPage(String aPage)
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Clearing inputs for page " + aPage + " on Thread " + mThread.getName());
        }

        Iterator<String> inputPropertyIter = mInputProperties.iterator();
        // The trailing dot keeps similar page names apart. For page "A" the prefix is "A.", so
        // "A.x" is removed and "AB.x" is kept.
        String pagePrefix = StringUtils.concat(0, aPage, ".");

        while (inputPropertyIter.hasNext())
        {
            String inputProperty = inputPropertyIter.next();
            if (inputProperty.startsWith(pagePrefix))
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("test removing property " + inputProperty + " for thread " + mThread.getName());
                }
                // Removal goes through the iterator so the loop can continue over the remaining
                // entries.
                inputPropertyIter.remove();
            }
        }
    }

    @Override
    public InputProperties getInputProperties()
    {
        return mInputProperties;
    }

    /**
     * Rename the page prefix of input properties from the old page name to the new one
     */
    @Override
    public void renameAuthorizedInputRefsForPage(String aOldPageName, String aNewPageName)
    {
        // Entries under the old name are moved to the new name, and entries already under the new
        // name are dropped.
        Iterator<String> inputPropertyIter = mInputProperties.iterator();
        String oldPagePrefix = StringUtils.concat(0, aOldPageName, ".");
        String newPagePrefix = StringUtils.concat(0, aNewPageName, ".");

        List<String> newInputRefs = new ArrayList<String>();

        while (inputPropertyIter.hasNext())
        {
            String inputRef = inputPropertyIter.next();
            // Matching entries are collected here and removed from the set, then re-added after
            // the loop.
            if (inputRef.startsWith(oldPagePrefix))
            {
                newInputRefs.add(inputRef);
                inputPropertyIter.remove();
            }
            else if (inputRef.startsWith(newPagePrefix))
            {
                // Any existing entries under the new page prefix are removed, so after the rename
                // only the moved entries carry that prefix.
                inputPropertyIter.remove();
            }
        }

        if (newInputRefs.size()>0)
        {
            for (String oldRef : newInputRefs)
            {
                // Only the page name is swapped and the dot is kept, so old "P1" and new "P2" turn
                // "P1.a.b" into "P2" + ".a.b" = "P2.a.b".
                mInputProperties.add(StringUtils.concat(0, aNewPageName, oldRef.substring(aOldPageName.length())));
            }
        }

    }

    @Override
    public void setRuleFilterStateForRule(String aRuleKey, boolean aState)
    {
        // either add or remove aRuleKey to the set based on value of aState
        if (aState)
        {
            // Adding the same key twice leaves one entry, and removing a key that is absent does
            // nothing.
            mRulesWithFilterOn.add(aRuleKey);
        }
        else
        {
            mRulesWithFilterOn.remove(aRuleKey);
        }

    }

    @Override
    public boolean isRuleFilterEnabledForRule(String aRuleKey)
    {
        // Returns false for any key not currently turned on, including keys never set.
        return mRulesWithFilterOn.contains(aRuleKey);
    }
}
