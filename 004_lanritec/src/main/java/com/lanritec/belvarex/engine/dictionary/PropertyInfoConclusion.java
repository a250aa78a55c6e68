/*
 * Reads from the database the property rule instances whose key matches one property name and that
 * are not marked unavailable, and caches them for fast lookup by class and ruleset list. The data
 * is kept in parallel per-instance arrays, one slot per kept instance. Two inverted indexes go
 * with them: one maps unique rulesets to slot indexes and one maps unique classes to slot indexes.
 * getIndex combines the caller's ruleset list with these indexes, keeps the candidates whose
 * defining class is nearest the requested class, breaks ties by ruleset precedence and retries
 * when the winner is withdrawn; every per-field accessor reads one array at the slot it returns.
 * Custom serialization writes the stored arrays, and reading re-pools the strings and rebuilds the
 * ruleset objects, property info and table-edit rows that are not written.
 */
package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.ClassMap;
import com.lanritec.belvarex.engine.database.InstanceName;
import com.lanritec.belvarex.engine.factory.ThreadLocalIntArrayFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRRandom;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;
import com.lanritec.belvarex.util.collections.StringPool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//------------------------------------------------------------------------------------------------------------------------------
//   components required for use in a ConclusionCache
//------------------------------------------------------------------------------------------------------------------------------

class PropertyInfoConclusion
  implements Conclusion
{
	public static final String COPYRIGHT           = "Copyright (c) 2006  Example Corp.";
	static public final String VERSION             = ModuleVersion.register("$Id: PropertyInfoConclusion.java,v 1.40 2007/04/20 13:44:18 builduser Exp $"); 
	static private final LogHelper oLog            = new LogHelper(PropertyInfoConclusion.class);
	private static final long serialVersionUID     = 3208573459760846163L; 

    /**
     * Reported to the cache through getVersion; the value is only returned here.
     */
    static final String sVersion                   = "9";

    /**
     * Type name and numeric type id reported through getType and getTypeID.
     */
    static final String sType                      = "Property";
    static final int sTypeID                       = 0;

    /**
     * Per-thread scratch buffer for candidate slot indexes in the private getIndex; it is acquired
     * there with room for mNumProperties entries and released before that method returns.
     */
    private static final ThreadLocalIntArrayFactory gLocalIntArrayFactoryForCandidates            = new ThreadLocalIntArrayFactory("PropertyInfoConclusion-Candidates",32);
    /**
     * Per-thread scratch buffer that memoizes class relationship distances in the private
     * getIndex, acquired with room for mNumUniqueClasses entries and released once the distances
     * are used.
     */
    private static final ThreadLocalIntArrayFactory gLocalIntArrayFactoryForClassCalculations     = new ThreadLocalIntArrayFactory("PropertyInfoConclusion-ClassCalculations",32);

    /**
     * Column positions inside each mTableEditInfo row, filled by initializeTableEditInfo.
     */
    static final int TABLEEDITINFO_INDEX_ENTRYCODE          = 0;
    static final int TABLEEDITINFO_INDEX_TABLEOPTION        = 1;
    static final int TABLEEDITINFO_INDEX_FIELDNAME          = 2;

    //-----------------------------------------------------------------------
    //  member variables
    //-----------------------------------------------------------------------

    private       boolean        mReflectedInDatabase   = false; 
    /**
     * One three-string row per slot (entry code, table option, field name), so getTableEditInfo
     * returns all three after a single getIndex call.
     */
    private       String[][]     mTableEditInfo;
    /**
     * Only stored and returned here; the value is supplied from outside through setLastAccessTime.
     */
    private       long           mLastAccessTime;
    /**
     * One entry per kept slot; after deserialization its length is what sets mNumProperties.
     */
    private       int[]          mClassList;               // indexes into mUniqueClassList
    public        String         mName;
    /**
     * Taken from the first harvested result only.
     */
    public        String         mFamilyName;
    /**
     * Slots at or beyond this count are not valid even when an array is longer, which happens when
     * initialize drops results whose property info failed to load.
     */
    protected     int            mNumProperties;           // number of defined properties
    private       String[]       mPropertyNameList;        // pyPropertyNames
    private       String[]       mUniqueClassList;
    /**
     * For each unique class index, the slot indexes of the instances defined on that class.
     */
    private       int[][]        mInstancesInClasses;
    /**
     * Holds exactly one key; getDependencies hands out this array itself.
     */
    private       String[]       mDependencyKeyList = new String[1];       // Cached dependency key list
    protected     String[]       mInstanceKeyList;
    /**
     * For each unique ruleset index, the slot indexes of the instances in that ruleset; a slot
     * appears in exactly one of these lists.
     */
    private       int[][]        mInstancesInRuleSets;
    /**
     * True when the instance's pyRuleAvailable is exactly "Blocked".
     */
    private       boolean[]      mIsBlocked;
    /**
     * Not serialized; rebuilt on read by looking each entry code up again in DictionaryCache.
     */
    private       ImmutablePropertyInfo[]    mPropInfoList;
    protected     String[]       mEntryCodeList;           // entry code (opaque identifier of property details)
    /**
     * Not serialized; rebuilt on read from mRuleSetAndVersionStringList.
     */
    private       RuleSet[]      mRuleSetList;             // parsed out
    private       String[]       mRuleSetAndVersionStringList; // all the rulesets and versions
    private       String[]       mRuleSetStringList;           // all the rulesets but no versions
    /**
     * Parallel to mUniqueRuleSetStringList and mInstancesInRuleSets; the same index names the same
     * ruleset in all three.
     */
    private       RuleSet[]      mUniqueRuleSetList;
    private       String[]       mUniqueRuleSetStringList;
    private       int            mNumUniqueClasses;
    private       int            mNumUniqueRuleSets;
    /**
     * Entries stay null for instances that had no pyEditValidate value, and the accessor returns
     * that null.
     */
    private       String[]       mEditValidateList;
    private       String[]       mTableOptionList;
    private       String[]       mFieldNameList;
    private       String[]       mStreamNameList;
    /**
     * Name-to-string maps per slot, null when the instance's group was absent or empty.
     */
    private       HashMap[]      mHTMLPropertyParams;
    private       HashMap[]      mQualifierList;
    private       boolean[]      mIsLightweightList;
    /**
     * TRUE while each harvested entry code equals the one before it. It stays null when the query
     * returned nothing, which getIndex never reads because it returns -1 first when there are no
     * slots.
     */
    private       Boolean        mIdenticalEntryCodes;
    private       String[]       mLabelList;
    private       String[]       mUpdateDateTimeList;
    private       boolean[]      mIsReference;
    private       boolean[]      mIsWithdrawn;
    /**
     * Set when any valid slot is withdrawn; together with anyBlocked it decides whether getIndex
     * may stop at the first matching ruleset.
     */
    private       boolean        mAnyWithdrawn;           // optimization

    public String getName() 
    {
        return mName;
    }        

    public String getType() 
    {
        return sType;
    }

    public int getTypeID() 
    {
        return sTypeID;
    }

    public String getVersion() 
    {
        return sVersion;
    }

    /**
     * Returns the stored array itself, so a caller writing into it changes this conclusion's key.
     */
    public String[] getDependencies() 
    {
        return mDependencyKeyList;
    }

    public long getLastAccessTime()
    {
      return mLastAccessTime;
    }

    public boolean isReflectedInDatabase()
    {
      return mReflectedInDatabase;
    }

    /**
     * initialize calls this only when the query returned no instances; the flag is never cleared
     * here.
     */
    public void setReflectedInDatabase()
    {
      mReflectedInDatabase = true;
    }

    public void setLastAccessTime(long aLastAccessTime)
    {
      mLastAccessTime = aLastAccessTime;
    }

    public long getPruneAtAge()
    {
      return 3600000;  // 60 minutes
    }

    //-----------------------------------------------------------------------
    //  Debug printing
    //-----------------------------------------------------------------------

    public void dump(PrintWriter aWriter)
    {
        int i;

        // Writes a comma-separated header; each field is printed with a leading comma, so every
        // line starts with an empty first column.
        aWriter.print(",Class");
        aWriter.print(",Name");
        aWriter.print(",Ruleset");
        aWriter.print(",Key");
        aWriter.print(",Entry Code");
        aWriter.print(",Edit Validate");
        aWriter.print(",Is Blocked");
        aWriter.print(",Is Withdrawn");
        aWriter.print(",Is Lightweight");
        aWriter.print(",StreamName");
        aWriter.print(",Table Option");
        aWriter.print(",Is Reference");
        aWriter.print("\n");

        // One row per valid slot; the class column is resolved through mClassList into
        // mUniqueClassList, and absent optional strings print as "null".
        for (i=0; i<mNumProperties; i++)
        {
          aWriter.print(",");
          aWriter.print(mUniqueClassList[mClassList[i]]);
          aWriter.print(",");
          aWriter.print(mPropertyNameList[i]);
          aWriter.print(",");
          aWriter.print(mRuleSetAndVersionStringList[i]);
          aWriter.print(",");
          aWriter.print(mInstanceKeyList[i]);
          aWriter.print(",");
          aWriter.print(mEntryCodeList[i]);
          aWriter.print(",");
          aWriter.print(mEditValidateList[i]);
          aWriter.print(",");
          aWriter.print(mIsBlocked[i]);
          aWriter.print(",");
          aWriter.print(mIsWithdrawn[i]);
          aWriter.print(",");
          aWriter.print(mIsLightweightList[i]);
          aWriter.print(",");
          aWriter.print(mStreamNameList[i]);
          aWriter.print(",");
          aWriter.print(mTableOptionList[i]);
          aWriter.print(",");
          aWriter.print(mFieldNameList[i]);
          aWriter.print(",");
          aWriter.print(mIsReference[i]);
          aWriter.print("\n");

        }
    }

    /**
     * Java serialization hook; it delegates to a protected method so subclasses can reuse the same
     * format.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
      writePropertyInfoConclusion(out);
    }

    /**
     * The write order here is the stream format and must match readPropertyInfoConclusion field
     * for field. Derived state (property info, parsed rulesets, counts, mAnyWithdrawn, table-edit
     * rows) is not written, nor are the access time and the database-reflected flag.
     */
    protected void writePropertyInfoConclusion(ObjectOutputStream out) throws IOException
    {
      out.writeObject(mName);
      out.writeObject(mClassList);
      out.writeObject(mDependencyKeyList);
      out.writeObject(mEditValidateList);
      out.writeObject(mFamilyName);
      out.writeObject(mIdenticalEntryCodes);
      out.writeObject(mInstanceKeyList);
      out.writeObject(mInstancesInClasses);
      out.writeObject(mInstancesInRuleSets);
      out.writeObject(mIsBlocked);
      out.writeObject(mIsLightweightList);
      out.writeObject(mEntryCodeList);
      out.writeObject(mLabelList);
      out.writeObject(mPropertyNameList);
      out.writeObject(mQualifierList);
      out.writeObject(mRuleSetAndVersionStringList);
      out.writeObject(mRuleSetStringList);
      out.writeObject(mStreamNameList);
      out.writeObject(mHTMLPropertyParams);
      out.writeObject(mTableOptionList);
      out.writeObject(mUniqueClassList);
      out.writeObject(mUniqueRuleSetStringList);
      out.writeObject(mUpdateDateTimeList);
      out.writeObject(mFieldNameList);
      out.writeObject(mIsReference);
      out.writeObject(mIsWithdrawn);
    }

    protected void readPropertyInfoConclusion(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
      int i;

      // Each string read is replaced by what StringPool.add returns, as on the harvest path in
      // initialize.
      mName = (String)StringPool.add((String)in.readObject());
      mClassList = (int[])in.readObject();
      mDependencyKeyList = (String[])in.readObject();
      mEditValidateList = (String[])in.readObject();
      mFamilyName = (String)StringPool.add((String)in.readObject());
      mIdenticalEntryCodes = (Boolean)in.readObject();
      mInstanceKeyList = (String[])in.readObject();
      mInstancesInClasses = (int[][])in.readObject();
      mInstancesInRuleSets = (int[][])in.readObject();
      mIsBlocked = (boolean[])in.readObject();
      mIsLightweightList = (boolean[])in.readObject();
      mEntryCodeList = (String[])in.readObject();
      mLabelList = (String[])in.readObject();
      mPropertyNameList = (String[])in.readObject();
      mQualifierList = (HashMap[])in.readObject();
      mRuleSetAndVersionStringList = (String[])in.readObject();
      mRuleSetStringList = (String[])in.readObject();
      mStreamNameList = (String[])in.readObject();
      mHTMLPropertyParams = (HashMap[])in.readObject();
      mTableOptionList = (String[])in.readObject();
      mUniqueClassList = (String[])in.readObject();
      mUniqueRuleSetStringList = (String[])in.readObject();
      mUpdateDateTimeList = (String[])in.readObject();
      mFieldNameList = (String[])in.readObject();
      mIsReference = (boolean[])in.readObject();
      mIsWithdrawn = (boolean[])in.readObject();

      // The property count is not written, so it is derived from mClassList. That array is null
      // when the written conclusion had zero results, because initialize never assigns it on that
      // branch.
      if (mClassList==null)
      {
        mNumProperties = 0;
      }
      else
      {
        mNumProperties = mClassList.length;
      }
      // Only the first mNumProperties slots are pooled; the per-slot arrays are assumed to be at
      // least that long.
      for (i=0; i<mNumProperties; i++)
      {
        mEditValidateList[i] = (String)StringPool.add(mEditValidateList[i]);
        mEntryCodeList[i] = (String)StringPool.add(mEntryCodeList[i]);
        mLabelList[i] = (String)StringPool.add(mLabelList[i]);
        mPropertyNameList[i] = (String)StringPool.add(mPropertyNameList[i]);
        mRuleSetAndVersionStringList[i] = (String)StringPool.add(mRuleSetAndVersionStringList[i]);
        mRuleSetStringList[i] = (String)StringPool.add(mRuleSetStringList[i]);
        mStreamNameList[i] = (String)StringPool.add(mStreamNameList[i]);
        mTableOptionList[i] = (String)StringPool.add(mTableOptionList[i]);
        mFieldNameList[i] = (String)StringPool.add(mFieldNameList[i]);
      }

      // Property info is fetched again by entry code rather than serialized; unlike initialize, a
      // RuntimeException here is not caught and ends the read.
      mPropInfoList = new ImmutablePropertyInfo[mNumProperties];
      for (i=0; i<mNumProperties; i++)
      {
        mPropInfoList[i] = DictionaryCache.getPropertyInfo(mEntryCodeList[i]);
      }

      // Rulesets are re-parsed from the combined name-and-version strings written earlier; a
      // BadRulesetException is rethrown as PRRuntimeException and ends the read.
      mRuleSetList = new RuleSet[mNumProperties];
      for (i=0; i<mNumProperties; i++)
      {
        try
        {
          mRuleSetList[i] = RuleSetSpecificationImpl.getInstance(mRuleSetAndVersionStringList[i]);
        }
        catch (BadRulesetException ex)
        {
          throw new PRRuntimeException("caught bad ruleset exception: "+ex.getMessage());
        }
      }

      // Both unique-list counts come from array lengths, with null (the zero-result case) giving
      // zero.
      if (mUniqueClassList==null)
      {
        mNumUniqueClasses = 0;
      }
      else
      {
        mNumUniqueClasses = mUniqueClassList.length;
      }

      if (mUniqueRuleSetStringList==null)
      {
        mNumUniqueRuleSets = 0;
      }
      else
      {
        mNumUniqueRuleSets = mUniqueRuleSetStringList.length;
      }

      for (i=0; i<mNumUniqueClasses; i++)
      {
        mUniqueClassList[i] = (String)StringPool.add(mUniqueClassList[i]);
      }

      for (i=0; i<mNumUniqueRuleSets; i++)
      {
        mUniqueRuleSetStringList[i] = (String)StringPool.add(mUniqueRuleSetStringList[i]);
      }

      // Rebuilt in the same order as mUniqueRuleSetStringList, so mInstancesInRuleSets[i] still
      // pairs with mUniqueRuleSetList[i].
      mUniqueRuleSetList = new RuleSet[mNumUniqueRuleSets];
      for (i=0; i<mNumUniqueRuleSets; i++)
      {
        try
        {
          mUniqueRuleSetList[i] = RuleSetSpecificationImpl.getInstance(mUniqueRuleSetStringList[i]);
        }
        catch (BadRulesetException ex)
        {
          throw new PRRuntimeException("caught bad ruleset exception: "+ex.getMessage());
        }
      }

      // setup optimizing flag
      for (i=0; i<mNumProperties; i++)
      {
        // Stops at the first withdrawn slot; if none is found the flag keeps its default false,
        // since it was not written.
        if (mIsWithdrawn[i])
        {
          mAnyWithdrawn = true;
          break;
        }
      }

      // Must run after the entry code, table option and field name lists have all been read.
      initializeTableEditInfo();
    }

    /**
     * Java serialization hook paired with writeObject.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
      readPropertyInfoConclusion(in);
    }

    //-----------------------------------------------------------------------
    //  initialize(className,propertyName)
    //
    //  returns the page holding the list results
    //
    //-----------------------------------------------------------------------

    protected ClipboardPage initialize(String aPropertyClassName, String aPropertyName)
    {
      // Set first because the name is used to build the key condition of the query.
      mName = aPropertyName;
      // This page collects the query results and is returned to the caller without being released
      // here.
      ClipboardPage outputPage = ClipboardPageFactory.acquire();

      boolean previousAutoChainSetting = false;
      boolean previousInfEngineEnabled = false;
      // Without a current thread nothing has been changed yet, so failing here needs no restoring.
      PRThreadImpl thread = (PRThreadImpl)ThreadContainer.get();
      if (thread==null)
      {
        throw new PRRuntimeException("no active thread during PropertyInfoConclusion construction");
      }
      // Property-info lookup stays off during the query; the outermost finally turns it back on
      // unconditionally rather than restoring an earlier value.
      thread.setPropertyInfoLookupEnabled(false);
      try
      {
        // Each setting is saved before it is changed and restored in its own finally, in reverse
        // order, so an exception at any depth restores every flag changed before it.
        previousAutoChainSetting = thread.getDisableAutoChaining();
        thread.setDisableAutoChaining(true);
        try
        {
          previousInfEngineEnabled = thread.getInferenceEngineEnabled();
          thread.setInferenceEngineEnabled(false);
          try
          {
            int resultCount;
            // Builds a list request on the output page: the class to search comes from the caller
            // and the conditions go into the pyCondition page list.
            outputPage.putString("pxObjClass","Code-Pega-List");
            outputPage.putString("pyObjClass",aPropertyClassName);
            outputPage.putString("pyMaxRecords","0");
    
            // First condition: pxInsId like '!' followed by the name, so for the name "Amount" the
            // value is "!Amount". Second condition: pyRuleAvailable notLike "No".
            ClipboardProperty conditionListProperty = outputPage.getProperty("pyCondition");
            ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
            StringBuffer insId = StringBufferFactory.acquire();
            insId.append('!').append(mName);
            nameConditionPage.putString("pxObjClass","Embed-WhenConditions");
            nameConditionPage.putString("pyConditionFieldName","pxInsId");
            nameConditionPage.putString("pyConditionOperation","like");
            nameConditionPage.putString("pyConditionValue1",StringBufferFactory.exchangeForString(insId));
            conditionListProperty.add(nameConditionPage);
            nameConditionPage = ClipboardPageFactory.acquire();
            nameConditionPage.putString("pxObjClass","Embed-WhenConditions");
            nameConditionPage.putString("pyConditionFieldName","pyRuleAvailable");
            nameConditionPage.putString("pyConditionOperation","notLike");
            nameConditionPage.putString("pyConditionValue1","No");
            conditionListProperty.add(nameConditionPage);
    
            try
            {
              // The list call fills pxResults on the output page and returns how many results it
              // found; a DatabaseException is rethrown unchecked.
              resultCount = thread.getDatabase().list(outputPage,false);
            }
            catch (DatabaseException ex)
            {
              throw new PRRuntimeException("caught db exception: "+ex.getMessage());
            }
    
            // NOTE: resultCount could be zero
    
            if (resultCount>0)
            {
              String objClass;
              ClipboardProperty listProp;
              ClipboardProperty propElem;
              ClipboardPage propDef;
              int count;
              String entryCode;
              String editValidate;
              String tableOption;
              String fieldName;
              String streamName;
              ClipboardProperty qualifierGroup;
              ClipboardProperty streamParamsGroup;
              Map.Entry entry;
              String[] classList;
              boolean firstTime;
              ClassDefinitionImpl thisClass;
    
              // Every per-slot array is sized to the raw result count; slots past the final kept
              // count stay null or false when results are dropped below.
              mInstanceKeyList = new String[resultCount];
              classList = new String[resultCount];
              mRuleSetList = new RuleSet[resultCount];
              mRuleSetStringList = new String[resultCount];
              mRuleSetAndVersionStringList = new String[resultCount];
              mPropInfoList = new ImmutablePropertyInfo[resultCount];
              mEntryCodeList = new String[resultCount];
              mLabelList = new String[resultCount]; 
              mIsLightweightList = new boolean[resultCount];
              mIsBlocked = new boolean[resultCount];
              mIsWithdrawn = new boolean[resultCount];
              mEditValidateList = new String[resultCount];
              mTableOptionList = new String[resultCount];
              mFieldNameList = new String[resultCount];
              mPropertyNameList = new String[resultCount];
              mStreamNameList = new String[resultCount];
              mUpdateDateTimeList = new String[resultCount];
              mQualifierList = new HashMap[resultCount];
              mHTMLPropertyParams = new HashMap[resultCount];
              mIsReference = new boolean[resultCount];
              // Assumed TRUE and cleared at the first adjacent pair of different entry codes.
              mIdenticalEntryCodes = Boolean.TRUE;
    
              // build additional data structures while harvesting the clipboard data
      
              HashMap ruleSets = new HashMap();
              HashMap classes = new HashMap();
      
              listProp = outputPage.getProperty("pxResults");
              java.util.Iterator iter = listProp.iterator();
              count = 0;
              firstTime = true;
              while (iter.hasNext())
              {
                propElem = (ClipboardProperty)iter.next();
                propDef = propElem.getPageValue();
    
                // Written before the property info is loaded; if that load fails, the next result
                // overwrites this slot because count does not advance.
                classList[count] = propDef.getString("pyClassName");
                mInstanceKeyList[count] = propDef.getString("pzInsKey");
                // Family name and dependency key are derived from the first result only.
                if (firstTime)
                {
                  objClass = propDef.getString("pxObjClass");
                  thisClass = ClassDefinitionImpl.getClass(objClass);             
                  mFamilyName = (String)InstanceName.getFamilyName(thisClass,propDef);
                  mDependencyKeyList[0] = ConclusionCache.deriveDependencyKeyFromInstanceKeys(propDef,false);  
                  firstTime = false;
                }
                mPropertyNameList[count] = propDef.getString("pyPropertyName");
                mRuleSetStringList[count] = (String)StringPool.add(propDef.getString("pyRuleSet"));
                try
                {
                  // Parsed from the separate ruleset name and version fields; its toString form is
                  // what gets serialized and re-parsed on read.
                  mRuleSetList[count] = RuleSetSpecificationImpl.getInstance(propDef.getString("pyRuleSet"),propDef.getString("pyRuleSetVersion"));
                }
                catch (BadRulesetException ex)
                {
                  throw new PRRuntimeException("caught bad ruleset exception: "+ex.getMessage());
                }
                mRuleSetAndVersionStringList[count] = ((RuleSetSpecificationImpl)mRuleSetList[count]).toString();
        
                // cache classes and rulesets
        
                HashSet usesRuleSets = (HashSet)ruleSets.get(mRuleSetList[count]);
                if (usesRuleSets==null)
                {
                  usesRuleSets = new HashSet();
                  ruleSets.put(mRuleSetList[count],usesRuleSets);
                }
                usesRuleSets.add(IntegerPool.get(count));
        
                HashSet usesClass = (HashSet)classes.get(classList[count]);
                if (usesClass==null)
                {
                  usesClass = new HashSet();
                  classes.put(classList[count],usesClass);
                }
                usesClass.add(IntegerPool.get(count));
      
                // more properties
      
                entryCode = propDef.getString("pzEntryCode");
                if (entryCode.length() == 0) {
                	ClassInfoImpl.setEntryCodeWithoutSideEffects(propDef);
                }
                mEntryCodeList[count] = (String)StringPool.add(propDef.getString("pzEntryCode"));
                // Compares with the previous slot only: codes A, A, B stay TRUE after slot 1 and
                // turn FALSE at slot 2.
                if (mIdenticalEntryCodes.booleanValue() && count>0 && !mEntryCodeList[count].equals(mEntryCodeList[count-1]))
                {
                  mIdenticalEntryCodes = Boolean.FALSE;
                }
                try
                {
                  mPropInfoList[count] = DictionaryCache.getPropertyInfo(mEntryCodeList[count]);
                }
                catch (RuntimeException re)
                {
                  oLog.warn(StringUtils.concat(0, "Error loading property info; this property will be ignored: ",
                      mInstanceKeyList[count], ", messsage: ", re.getMessage()));
                  // the slot is reused by the next instance, so drop it from the lookup sets
                  usesRuleSets.remove(IntegerPool.get(count));
                  usesClass.remove(IntegerPool.get(count));
                  // The slot is given up by not advancing count; the final resultCount is taken
                  // from count after the loop anyway.
                  resultCount--;
                  continue;
                }
                // Both flags come from the same field; any value other than exactly "Blocked" or
                // "Withdrawn" leaves both false.
                mIsBlocked[count] = propDef.getString("pyRuleAvailable").equals("Blocked");
                mIsWithdrawn[count] = propDef.getString("pyRuleAvailable").equals("Withdrawn");
                if (mIsWithdrawn[count])
                {
                  mAnyWithdrawn = true;
                }
                mLabelList[count] = (String)StringPool.add(propDef.getString("pyLabel"));
                mUpdateDateTimeList[count] = propDef.getString("pxUpdateDateTime");
      
                // Optional fields: when a value is absent the slot stays null and the matching
                // accessor returns null.
                editValidate = propDef.getStringIfPresent("pyEditValidate");
                if (editValidate!=null)
                {
                  mEditValidateList[count] = (String)StringPool.add(editValidate);
                }
      
                tableOption = propDef.getStringIfPresent("pyTableOption");
                if (tableOption!=null)
                {
                  mTableOptionList[count] = (String)StringPool.add(tableOption);
                }
      
                fieldName = propDef.getStringIfPresent("pyFieldName");
                if (fieldName!=null)
                {
                  mFieldNameList[count] = (String)StringPool.add(fieldName);
                }

                streamName = propDef.getStringIfPresent("pyStreamName");
                if (streamName!=null)
                {
                  mStreamNameList[count] = (String)StringPool.add(streamName);
                }
      
                // Each child property of the qualifier group becomes a name-to-string entry; an
                // absent or empty group leaves the slot null.
                qualifierGroup = propDef.getIfPresent("pyQualifier");
                if (qualifierGroup!=null && qualifierGroup.size()>0)
                {
                  java.util.Iterator groupIter = qualifierGroup.iterator();
                  HashMap map = new HashMap(qualifierGroup.size());
                  mQualifierList[count] = map;
                  while (groupIter.hasNext())
                  {
                    ClipboardProperty prop = (ClipboardProperty)(groupIter.next());
                    map.put(prop.getName(),prop.getStringValue());
                  }
                }
                
                streamParamsGroup = propDef.getIfPresent("pyHTMLPropertyParams");
                if (streamParamsGroup!=null && streamParamsGroup.size()>0)
                {
                  java.util.Iterator paramsGroupIter = streamParamsGroup.iterator();
                  HashMap sMap = new HashMap(streamParamsGroup.size());
                  mHTMLPropertyParams[count] = sMap;
                  while (paramsGroupIter.hasNext())
                  {
                    ClipboardProperty prop = (ClipboardProperty)(paramsGroupIter.next());
                    String propName = prop.getName();
                    // The placeholder name is skipped in any letter case, so a group holding only
                    // the placeholder yields an empty, non-null map.
                    if (!"pyTempPlaceHolder".equalsIgnoreCase(propName))
                      sMap.put(propName,prop.getStringValue());
                  }
                }
                
                // Both flags are read as strings and converted with StringUtils.interpretBoolean.
                mIsLightweightList[count] = StringUtils.interpretBoolean(propDef.getString("pyIsLightweight"));
                mIsReference[count] = StringUtils.interpretBoolean(propDef.getString("pyIsReference"));
      
                count++;
              }
              // From here on only the first resultCount slots are valid.
              resultCount = count;
      
              // build unique ruleset lists
      
              mNumUniqueRuleSets = ruleSets.size();
              mUniqueRuleSetList = new RuleSet[mNumUniqueRuleSets];
              mUniqueRuleSetStringList = new String[mNumUniqueRuleSets];
              mInstancesInRuleSets = new int[mNumUniqueRuleSets][];
              int[] usesList;
              Iterator rsIter = ruleSets.entrySet().iterator();
              count = 0;
              while (rsIter.hasNext())
              {
                entry = (Map.Entry)rsIter.next();
                mUniqueRuleSetList[count] = (RuleSet)entry.getKey();
                mUniqueRuleSetStringList[count] = ((RuleSetSpecificationImpl)(mUniqueRuleSetList[count])).toString();
                HashSet useThisRuleSet = (HashSet)entry.getValue();
                usesList = new int[useThisRuleSet.size()];
                Iterator usesIter = useThisRuleSet.iterator();
                int i = 0;
                while (usesIter.hasNext())
                {
                  usesList[i++] = ((Integer)usesIter.next()).intValue();
                }
                mInstancesInRuleSets[count] = usesList;
                count++;
              }
      
              // build unique class lists
      
              mNumUniqueClasses = classes.size();
              mUniqueClassList = new String[mNumUniqueClasses];
              mInstancesInClasses = new int[mNumUniqueClasses][];
              Iterator classIter = classes.entrySet().iterator();
              count = 0;
              while (classIter.hasNext())
              {
                entry = (Map.Entry)classIter.next();
                mUniqueClassList[count] = (String)(entry.getKey());
                HashSet useThisClass = (HashSet)entry.getValue();
                usesList = new int[useThisClass.size()];
                Iterator usesIter = useThisClass.iterator();
                int i = 0;
                while (usesIter.hasNext())
                {
                  usesList[i++] = ((Integer)usesIter.next()).intValue();
                }
                mInstancesInClasses[count] = usesList;
                count++;
              }
      
              // reverse classList
      
              mClassList = new int[resultCount];
              for (int i=0; i<resultCount; i++)
              {
                for (int j=0; j<mNumUniqueClasses; j++)
                {
                  if (classList[i].equals(mUniqueClassList[j]))
                  {
                    mClassList[i] = j;
                    break;
                  }
                }
              }
            }
            else
            {
              // zero instances -- derive the dependency key from a generated instance
              ClipboardPage dummyInstance = ClipboardPageFactory.acquire();
              // A synthetic page with just the class and property name stands in for the first
              // result when deriving the key.
              dummyInstance.putString("pxObjClass",aPropertyClassName);
              dummyInstance.putString("pyPropertyName",aPropertyName);
              mDependencyKeyList[0] = ConclusionCache.deriveDependencyKeyFromInstanceKeys(dummyInstance,false);
              // Only this branch marks the conclusion as reflected in the database.
              setReflectedInDatabase();
            }
            
            // Set on both branches; with zero results the per-slot arrays and unique lists stay
            // null.
            mNumProperties = resultCount;
            // With zero slots this builds an empty array and reads none of the lists, which are
            // still null.
            initializeTableEditInfo();
          }
          finally
          {
            thread.setInferenceEngineEnabled(previousInfEngineEnabled);
          }
        }
        finally
        {
          thread.setDisableAutoChaining(previousAutoChainSetting);
        }
      }
      finally
      {
        thread.setPropertyInfoLookupEnabled(true);
      }

      return outputPage;
    }

    private void initializeTableEditInfo() {
      // Rows share the same string objects as the source lists; an absent table option or field
      // name leaves null in the row.
      mTableEditInfo = new String[mNumProperties][3];
      for (int iIndex = 0; iIndex < mNumProperties; iIndex++) {
          mTableEditInfo[iIndex][TABLEEDITINFO_INDEX_ENTRYCODE] = mEntryCodeList[iIndex];
          mTableEditInfo[iIndex][TABLEEDITINFO_INDEX_TABLEOPTION] = mTableOptionList[iIndex];
          mTableEditInfo[iIndex][TABLEEDITINFO_INDEX_FIELDNAME] = mFieldNameList[iIndex];
      }
    }

    /**
     * Leaves every array null until readPropertyInfoConclusion fills them.
     */
    protected PropertyInfoConclusion()
    {
      // intended to be used with readObject
    }

    PropertyInfoConclusion(String aPropertyName)
    {
      // Queries property rule instances for the name; the result page returned by initialize is
      // not kept.
      initialize("Rule-Obj-Property",aPropertyName); 
    }

    // implements interface Conclusion
    public String getNameFromDependency(StringMap aPotentialDependencyKeys) 
    {
        // Turns a candidate dependency key map back into the property name when its class is
        // "Rule-Obj-Property"; any other class gives null.
        if (aPotentialDependencyKeys.getString("pxObjClass").equals("Rule-Obj-Property")) 
        {
            return aPotentialDependencyKeys.getString("pyPropertyName");
        }
        return null;
    }

    //-----------------------------------------------------------------------
    //  getTestClass
    //
    //  Return a class name to use for a test instance: the class of the
    //  first instance whose ruleset matches an entry of the given ruleset
    //  list.  Both lists are walked in a randomly chosen direction.
    //
    //-----------------------------------------------------------------------

    String getTestClass(String[] aRuleSetList)
    {
        int j;
        int k;
        int theInputRuleSet;
        // The two walk directions are chosen independently at random, so repeated calls can pick
        // different matching instances.
        boolean countInputRuleSetUp = PRRandom.getInstance().nextBoolean();
        boolean countPropRuleSetUp  = PRRandom.getInstance().nextBoolean();

        // Input rulesets are taken in the chosen order and the first instance whose ruleset
        // matches wins, so the scan ends at the first hit.
        for (j=0; j<aRuleSetList.length; j++)
        {
            if (countInputRuleSetUp)
            {
                theInputRuleSet = j;
            }
            else
            {
                theInputRuleSet = aRuleSetList.length-j-1;
            }
            for (k=0; k<mNumProperties; k++)
            {
                int theProp;
                if (countPropRuleSetUp)
                {
                    theProp = k;
                }
                else
                {
                    theProp = mNumProperties-k-1;
                }
                // Matches on ruleset name only; the version of the instance's ruleset is ignored.
                if (mRuleSetList[theProp].getName().equals(aRuleSetList[theInputRuleSet]))
                {
                    // Prints the unique class index of the chosen slot to standard output before
                    // returning its class name.
                    System.out.println("assembled prop "+mName+" contains "+mNumProperties+" instances.  Using test class "+mClassList[theProp]); 
                    return mUniqueClassList[mClassList[theProp]];
                }
            }
        }

        // Reached when no instance's ruleset name appears in the list, including when there are no
        // instances at all.
        throw new PRRuntimeException("could not find matching class");

    }

    //-----------------------------------------------------------------------
    //  getIndex(className,ruleSetList,aLookingForPropertyInfo)
    //
    //-----------------------------------------------------------------------

    protected int getIndex(String aClassName, RulesetList aRuleSetList, boolean aLookingForPropertyInfo)
    {
        // A null or empty class name, or a null ruleset list, gives -1 with only a debug log.
        if ((aClassName==null || aClassName.length()==0) || aRuleSetList==null)
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("attempted to get index using class "+aClassName+" and ruleset list "+aRuleSetList);
            }
            return -1;
        }

        if (mNumProperties==0)
        {
            return -1;
        }
        else if (mNumProperties==1)
        {
            // With a single instance there is no retry: blocked or withdrawn means not visible at
            // all.
            if (mIsBlocked[0] || mIsWithdrawn[0])
            {
                return -1;
            }
            else
            {
                // Visible only when its ruleset is in the caller's list and the relationship
                // distance from its defining class to the requested class is not negative.
                if (aRuleSetList.isRulesetInList(mRuleSetList[0]))
                {
                    // Check to see whether the specified class is a subclass of the class
                    // on which the property is defined.
                    if (ClassMap.getClassMap().getRelationshipDistance(mUniqueClassList[mClassList[0]], aClassName) > -1)
                    {
                        return 0;
                    } 
                }
                return -1;
            }
        }

        // Two or more instances take the general path, starting with no class-ruleset pairs to
        // ignore.
        return getIndex(aClassName, aRuleSetList, aLookingForPropertyInfo, null);
    }

    private int getIndex(String aClassName, RulesetList aRuleSetList, boolean aLookingForPropertyInfo, Map aClassRuleSetCombosToIgnore)
    {
        int ret = -1;
        int theWinner = -1;

        // Each slot belongs to exactly one unique ruleset, so the candidates collected can never
        // exceed mNumProperties.
        int[] candidate = gLocalIntArrayFactoryForCandidates.acquire(mNumProperties);
        int numCandidates = 0;

        // join operation based on iterating over rulesets in ruleset list in order and seeing if any
        // instances were there

        int i,j;

        // Stopping at the first matching ruleset is allowed only when every instance has the same
        // entry code, all are on one class and none is blocked or withdrawn. Any match then yields the same
        // property info, so ruleset precedence no longer changes the result. Callers asking for
        // other fields pass false, because labels, rulesets and keys still differ per instance.
        boolean stopOnFirstMatch = ((aLookingForPropertyInfo) && 
                                    mIdenticalEntryCodes.booleanValue() && 
                                    mNumUniqueClasses == 1 &&
                                    !mAnyWithdrawn &&
                                    !anyBlocked());
        // Rulesets are visited in unique-list order, not list precedence; precedence is applied
        // later by aRuleSetList.compare, except when stopOnFirstMatch ends the scan early.
        for (i=0; i<mNumUniqueRuleSets; i++)
        {
            if (aRuleSetList.isRulesetInList(mUniqueRuleSetList[i]))
            {
                for (j=0; j<mInstancesInRuleSets[i].length; j++)
                {
                    candidate[numCandidates++] = mInstancesInRuleSets[i][j];
                }

                // optimization - if all instances have the same entrycode for the single class of this property,
                // any match yields the same property info
                if (stopOnFirstMatch)
                {
                    break;
                }
            }
        }

        if (numCandidates > 0)
        {
            // select among (potentially many) classes on distance from the desired
            // and prefer to select within the given ruleset list

            // if there's only one candidate then it is the winner
            // if there's more than one candidate then compare and know which is better

            int numInRulesetList = numCandidates;
            // The second pass compacts candidates in place: it reads position i and writes at
            // numCandidates, which is never greater than i, so no unread entry is overwritten.
            numCandidates = 0;

            int currentSmallestDistance = Integer.MAX_VALUE;

            int[] classDistanceResults = gLocalIntArrayFactoryForClassCalculations.acquire(mNumUniqueClasses);

            // use a flag to denote the fact we have not yet calculated 
            // the result for the given class
            for (i = 0; i < mNumUniqueClasses; i++)
            {
                // Integer.MIN_VALUE marks a class whose distance is not computed yet, so each
                // class is looked up at most once per call.
                classDistanceResults[i] = Integer.MIN_VALUE;
            }

            for (i=0; i<numInRulesetList; i++)
            {
                int thisUniqueClassIndex = mClassList[candidate[i]];
                // Now check to see whether the aClassName is well-defined w.r.t.
                // the class hierarchy.
                if (classDistanceResults[thisUniqueClassIndex] == Integer.MIN_VALUE)
                {
                    classDistanceResults[thisUniqueClassIndex] = 
                        ClassMap.getClassMap().getRelationshipDistance(
                                mUniqueClassList[thisUniqueClassIndex], 
                                aClassName
                        );
                }
                int thisDistance = classDistanceResults[thisUniqueClassIndex];
                // A distance of -1 means the defining class is not related to the requested class,
                // and the candidate is dropped. Distances 2, 1, 1 keep [c0] with distance 2, then
                // reset to [c1] with distance 1, then append c2, leaving two tied candidates.
                if (thisDistance != -1)
                {
                    // Check to see whether this class and ruleset are in the
                    // classRuleSetCombosToIgnore Map
                    if (aClassRuleSetCombosToIgnore != null)
                    {
                        Set rulesetsToIgnore = (Set)aClassRuleSetCombosToIgnore.get(mUniqueClassList[thisUniqueClassIndex]);
                        // Skips class and ruleset-name pairs recorded by earlier withdrawn winners
                        // in this lookup chain.
                        if (rulesetsToIgnore != null && rulesetsToIgnore.contains(mRuleSetStringList[candidate[i]]))
                        {
                            // This combination should be ignored.
                            continue;
                        }
                    }
                                        
                    if (thisDistance == currentSmallestDistance)
                    {
                        candidate[numCandidates++] = candidate[i];
                    }
                    else if (thisDistance < currentSmallestDistance)
                    {
                        currentSmallestDistance = thisDistance;
                        candidate[0] = candidate[i];
                        numCandidates = 1;
                    }
                }
            }
            // Released once distances are used; the recursive call below acquires its own.
            gLocalIntArrayFactoryForClassCalculations.release(classDistanceResults);

            if (numCandidates == 1)
            {
                // found unique candidate
                theWinner = candidate[0];
            }
            else if (numCandidates > 1)
            {
                int currentWinner = candidate[0];
                for (i=1; i<numCandidates; i++)
                {
                    // A negative comparison of the current winner against a candidate makes the
                    // candidate the new winner, so a single pass settles every tie.
                    if (aRuleSetList.compare(mRuleSetList[currentWinner],mRuleSetList[candidate[i]]) < 0)
                    {
                        currentWinner = candidate[i];
                    }
                }
                theWinner = currentWinner;
            }

            // Handle special cases (blocked, withdrawn, etc).
            if (theWinner >= 0 && !mIsBlocked[theWinner])
            {
                if (mIsWithdrawn[theWinner])
                {
                    // Ignore any matching class-ruleset combinations
                    // for the withdrawn property.
                    if (aClassRuleSetCombosToIgnore == null)
                    {
                        aClassRuleSetCombosToIgnore = new HashMap();
                    }
                    // The withdrawn winner's class and ruleset name are added to the ignore map,
                    // and the lookup is repeated. That pair was not ignored before, so each
                    // recursion adds a new pair and the depth is bounded by the number of distinct
                    // pairs.
                    String className = mUniqueClassList[mClassList[theWinner]];
                    Set setOfRulesetsToIgnore = (Set)aClassRuleSetCombosToIgnore.get(className);
                    if (setOfRulesetsToIgnore == null)
                    {
                        // Create the set of rulesets to ignore for the given class
                        setOfRulesetsToIgnore = new HashSet();
                        aClassRuleSetCombosToIgnore.put(className, setOfRulesetsToIgnore);
                    }
                    setOfRulesetsToIgnore.add(mRuleSetStringList[theWinner]);
                    // Because pairs hold ruleset names without versions, every instance of that
                    // class in any version of the ruleset is also skipped on the retry.
                    theWinner = getIndex(aClassName, aRuleSetList, aLookingForPropertyInfo, aClassRuleSetCombosToIgnore);
                }
            }
            else
            {
                theWinner = -1;
            }
        }

        // Released on both the found and not-found paths before returning.
        gLocalIntArrayFactoryForCandidates.release(candidate);

        ret = theWinner;

        return ret;
    }

    //-----------------------------------------------------------------------
    //  accessors
    //-----------------------------------------------------------------------

    public String getEditValidate(String aClassName, RulesetList aRuleSetList)
    {
        // The list is null when the query returned nothing; getIndex would return -1 in that case
        // anyway.
        if (mEditValidateList==null) return null;
        // Passes false, so getIndex scans every matching ruleset and never takes the first-match
        // shortcut.
        int index = getIndex(aClassName,aRuleSetList,false);
        if (index==-1) return null;
        return mEditValidateList[index];
    }

    public String getTableOption(String aClassName, RulesetList aRuleSetList)
    {
        if (mTableOptionList==null) return null;
        int index = getIndex(aClassName,aRuleSetList,false);
        if (index==-1) return null;
        return mTableOptionList[index];
    }

    // returns entry code, table option and field name in one lookup
    public String[] getTableEditInfo(String aClassName, RulesetList aRuleSetList)
    {
      // Returns the stored row itself, holding entry code, table option and field name.
      if (mTableEditInfo==null) return null;
      int index = getIndex(aClassName,aRuleSetList,false);
      if (index==-1) return null;
      return mTableEditInfo[index];
    }

    public String getFieldName(String aClassName, RulesetList aRuleSetList)
    {
        if (mFieldNameList==null) return null;
        int index = getIndex(aClassName,aRuleSetList,false);
        if (index==-1) return null;
        return mFieldNameList[index];
    }

    public String getStreamName(String aClassName, RulesetList aRuleSetList)
    {
        if (mStreamNameList==null) return null;
        int index = getIndex(aClassName,aRuleSetList,false);
        if (index==-1) return null;
        return mStreamNameList[index];
    }

    public HashMap getHTMLPropertyParams(String aClassName, RulesetList aRuleSetList)
    {
        if (mHTMLPropertyParams==null) return null;
        int index = getIndex(aClassName,aRuleSetList,false);
        if (index==-1) return null;
        if (mHTMLPropertyParams[index] == null) return null;
        return mHTMLPropertyParams[index];
    }


    public String getRuleSet(String aClassName, RulesetList aRuleSetList)
    {
        // Returns the ruleset name without its version.
        if (mRuleSetStringList==null) return null;
        int index = getIndex(aClassName,aRuleSetList,false);
        if (index==-1) return null;
        return mRuleSetStringList[index];
    }

    public String getUpdateDateTime(String aClassName, RulesetList aRuleSetList)
    {
        if (mUpdateDateTimeList==null) return null;
        int index = getIndex(aClassName,aRuleSetList,false);
        if (index==-1) return null;
        return mUpdateDateTimeList[index];
    }

    public String getClass(String aClassName, RulesetList aRuleSetList)
    {
        // Returns the class that defines the winning instance, which can be an ancestor of the
        // requested class.
        int index = getIndex(aClassName,aRuleSetList,false);
        if (index==-1) return null;
        return mUniqueClassList[mClassList[index]];
    }

    public String getLabel(String aClassName, RulesetList aRuleSetList)
    {
        if (mLabelList==null) return null;
        int index = getIndex(aClassName,aRuleSetList,false);
        if (index==-1) return null;
        return mLabelList[index];
    }

    public boolean isLightweight(String aClassName, RulesetList aRuleSetList)
    {
        // A lookup that finds no visible instance reports false.
        int index = getIndex(aClassName,aRuleSetList,false);
        if (index==-1)
        {
          return false;
        }
        return mIsLightweightList[index];
    }

    public String getInstanceKey(String aClassName, RulesetList aRuleSetList)
    {
        int index = getIndex(aClassName,aRuleSetList,false);
        if (index==-1) return null;
        return mInstanceKeyList[index];
    }

    public String getPropertyName(String aClassName, RulesetList aRuleSetList)
    {
        int index = getIndex(aClassName,aRuleSetList,false);
        if (index==-1) return null;
        return mPropertyNameList[index];
    }

    public String getQualifier(String aClassName, RulesetList aRuleSetList, String aQualifierName)
    {
        if (mQualifierList==null) return null;
        int index = getIndex(aClassName,aRuleSetList,false);
        if (index==-1) return null;
        if (mQualifierList[index]==null) return null;
        return (String)mQualifierList[index].get(aQualifierName);
    }

    public ImmutablePropertyInfo getPropertyInfo(String aClassName, RulesetList aRuleSetList)
    {
        // The only caller passing true, so it alone may stop at the first matching ruleset when
        // all instances share one entry code and class and none is blocked or withdrawn.
        int index = getIndex(aClassName,aRuleSetList,true);
        if (index==-1) return null;
        return mPropInfoList[index];
    }

    public String getFamilyName()
    {
        return mFamilyName;
    }

    public boolean isVisible(String aClassName, RulesetList aRuleSetList)
    {
        // Visible exactly when some instance wins the lookup; blocked winners and withdrawn
        // instances with no fallback count as not visible.
        return (getIndex(aClassName,aRuleSetList,false) >= 0);
    }

    private boolean anyBlocked()
    {
        // Scans every valid slot on each general-path lookup, since no blocked flag is cached.
        for (int k=0; k<mNumProperties; k++)
        {
            if (mIsBlocked[k]) return true;
        }
        return false;
    }

    public String[] getClassesDefinedOn() 
    {
        try 
        {
          // Returns an empty array when there were no results; otherwise the caller gets a copy,
          // so the cached list cannot be changed through it.
          if (mUniqueClassList==null) return new String[0];
          return (String[]) mUniqueClassList.clone();
        } 
        catch (Throwable e) 
        {
          throw e;
        }
    }

    public boolean isReference(String aClassName, RulesetList aRuleSetList)
    {
        // A lookup that finds no visible instance reports false.
        int index = getIndex(aClassName,aRuleSetList,false);
        if (index==-1) return false;
        return mIsReference[index];
    }

}
