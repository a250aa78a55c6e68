/*
 * Caches every database instance found for one property name and, on each lookup, picks the
 * instance that applies to a given class and ruleset list. initialize runs one list query with
 * three thread switches turned off: property info lookup, auto chaining and the inference engine.
 * It then fills parallel per-instance arrays plus views grouped by ruleset and by class. getIndex
 * is the resolver behind the class-and-ruleset getters: it gathers instances whose ruleset is in
 * the caller's list, keeps those at the smallest class distance, breaks ties by ruleset order and
 * hides a blocked winner. Custom serialization writes the string and index arrays and rebuilds
 * ruleset objects, property infos and table edit rows on read.
 */
package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.ClassMap;
import com.lanritec.belvarex.engine.database.InstanceName;
import com.lanritec.belvarex.engine.factory.ThreadLocalIntArrayFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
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
import com.lanritec.belvarex.util.PRRandom;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;
import com.lanritec.belvarex.util.collections.StringPool;

import java.util.HashSet;

class PropertyInfoConclusion implements com.lanritec.belvarex.priv.dictionary.Conclusion
{
   public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor";
   public static final String VERSION = ModuleVersion.register("$Id: PropertyInfoConclusion.java,v 1.28 2006/05/09 19:09:15 devuser Exp $");

   private static final LogHelper oLog = new LogHelper(PropertyInfoConclusion.class);


   private static final long serialVersionUID = 3208573459760846163L;
   static final java.lang.String sVersion     = "5";
   static final java.lang.String sType        = "Property";
   static final int sTypeID                   = 0;

   /**
    * Per-thread int array pool for getIndex's candidate buffer. It is acquired with the instance
    * count and released before getIndex returns, so the same thread can reuse it on its next
    * lookup.
    */
   private static final ThreadLocalIntArrayFactory gLocalIntArrayFactoryForCandidates = new ThreadLocalIntArrayFactory("PropertyInfoConclusion-Candidates",
                                                                                                                     32);

   /**
    * Per-thread pool for the class-distance buffer in getIndex. It is acquired with the unique
    * class count and released as soon as the distance pass ends.
    */
   private static final ThreadLocalIntArrayFactory gLocalIntArrayFactoryForClassCalculations = new ThreadLocalIntArrayFactory("PropertyInfoConclusion-ClassCalculations",
                                                                                                                             32);

   /**
    * Column positions within each three-element row of mTableEditInfo, the rows that
    * getTableEditInfo hands back.
    */
   static final int TABLEEDITINFO_INDEX_ENTRYCODE             = 0;
   static final int TABLEEDITINFO_INDEX_TABLEOPTION           = 1;
   static final int TABLEEDITINFO_INDEX_FIELDNAME             = 2;

   /**
    * This private field is set only by setReflectedInDatabase, which switches it from false to
    * true. The serialization methods do not write it.
    */
   private boolean mReflectedInDatabase = false;

   /**
    * Holds one row per instance: entry code, table option and field name. initializeTableEditInfo
    * rebuilds it after initialize and after deserialization. Cells hold null where the optional
    * field was absent from the instance page.
    */
   private String[][] mTableEditInfo;

   private long mLastAccessTime;

   /**
    * For each instance, the position of its defining class in mUniqueClassList. After
    * deserialization its length is the only source of the instance count.
    */
   private int[] mClassList;
   public String mName;
   public String mFamilyName;
   /**
    * Number of instances found. Zero means the property has no instances, and getIndex then always
    * returns -1.
    */
   protected int mNumProperties;
   private String[] mPropertyNameList;

   /**
    * Distinct defining classes in the iteration order of the HashMap used to group them. The
    * positions mean nothing beyond the mapping held in mClassList.
    */
   private String[] mUniqueClassList;
   /**
    * For each unique class, the instance indexes defined on it, in HashSet order.
    */
   private int[][] mInstancesInClasses;

   /**
    * Single-element array holding the dependency key. It comes from the first query result or,
    * when there are no results, from a page naming only the class and the property name.
    */
   private String[] mDependencyKeyList = new String[1];
   protected String[] mInstanceKeyList;
   /**
    * For each unique ruleset, the instance indexes in that ruleset. getIndex copies these out for
    * every ruleset that appears in the caller's list.
    */
   private int[][] mInstancesInRuleSets;

   /**
    * True where the instance's availability value is exactly Blocked. getIndex turns such a winner
    * into -1 instead of falling back to the next best instance.
    */
   private boolean[] mIsBlocked;
   /**
    * Property info objects fetched from DictionaryCache by entry code. They are not serialized and
    * are fetched again on read.
    */
   private ImmutablePropertyInfo[] mPropInfoList;
   protected String[] mEntryCodeList;
   /**
    * Ruleset object for each instance, compared by getIndex to break ties. It is not serialized
    * and is rebuilt from mRuleSetAndVersionStringList on read.
    */
   private RuleSet[] mRuleSetList;

   /**
    * String form of each instance's ruleset object. Deserialization passes it back to
    * RuleSetSpecificationImpl.getInstance, so this form must parse back into a usable ruleset.
    */
   private String[] mRuleSetAndVersionStringList;
   /**
    * The ruleset name alone as read from the instance page; getRuleSet returns it.
    */
   private String[] mRuleSetStringList;
   /**
    * Distinct ruleset objects in HashMap iteration order, which is the outer loop order in
    * getIndex.
    */
   private RuleSet[] mUniqueRuleSetList;

   private String[] mUniqueRuleSetStringList;
   private int mNumUniqueClasses;
   private int mNumUniqueRuleSets;

   private String[] mEditValidateList;
   private String[] mTableOptionList;
   private String[] mFieldNameList;
   private String[] mStreamNameList;
   /**
    * For each instance, a map from qualifier name to string value. The entry is null when the
    * instance had no qualifiers.
    */
   private java.util.HashMap[] mQualifierList;

   private boolean[] mIsLightweightList;
   /**
    * TRUE when all instances share one entry code, FALSE otherwise. It stays null until initialize
    * finds at least one instance, and it feeds the early-stop decision in getIndex.
    */
   private Boolean mIdenticalEntryCodes;

   private String[] mLabelList;
   /**
    * Raw update timestamps for each instance. Unlike most per-instance strings, they are not
    * passed through StringPool.
    */
   private String[] mUpdateDateTimeList;

   public String getName()
   {
      return mName;
   }

   public String getType()
   {
      return PropertyInfoConclusion.sType;
   }

   public int getTypeID()
   {
      return PropertyInfoConclusion.sTypeID;
   }

   public String getVersion()
   {
      return PropertyInfoConclusion.sVersion;
   }

   /**
    * Returns the internal array itself, whose single element is the dependency key.
    */
   public String[] getDependencies()
   {
      return this.mDependencyKeyList;
   }

   public long getLastAccessTime()
   {
      return this.mLastAccessTime;
   }

   public boolean isReflectedInDatabase()
   {
      return this.mReflectedInDatabase;
   }

   public void setReflectedInDatabase()
   {
      this.mReflectedInDatabase = true;
   }

   public void setLastAccessTime(long aLastAccessTime)
   {
      this.mLastAccessTime = aLastAccessTime;
   }

   public long getPruneAtAge()
   {
      return 3600000L;
   }

   /**
    * Writes a comma-separated table with one line per instance, each line starting with an empty
    * cell. Each instance's class is resolved through mClassList. Absent optional values and a null
    * entry code print as the text null.
    */
   public void dump(java.io.PrintWriter aWriter)
   {
      java.io.PrintWriter out = aWriter;
      out.print(",Class,Name,Ruleset,Key,Entry Code,Edit Validate,Is Blocked,Is Lightweight,StreamName,Table Option\n");
      for (int i = 0; i < this.mNumProperties; i++)
      {
         out.print(",");
         out.print(this.mUniqueClassList[this.mClassList[i]]);
         out.print(",");
         out.print(this.mPropertyNameList[i]);
         out.print(",");
         out.print(this.mRuleSetAndVersionStringList[i]);
         out.print(",");
         out.print(this.mInstanceKeyList[i]);
         out.print(",");
         out.print(this.mEntryCodeList[i]);
         out.print(",");
         out.print(this.mEditValidateList[i]);
         out.print(",");
         out.print(this.mIsBlocked[i]);
         out.print(",");
         out.print(this.mIsLightweightList[i]);
         out.print(",");
         out.print(this.mStreamNameList[i]);
         out.print(",");
         out.print(this.mTableOptionList[i]);
         out.print(",");
         out.print(this.mFieldNameList[i]);
         out.print("\n");
      }
   }

   /**
    * Java serialization hook. The protected writer it delegates to can also be called from a
    * subclass's own hook.
    */
   private void writeObject(java.io.ObjectOutputStream os) throws java.io.IOException
   {
      writePropertyInfoConclusion(os);
   }

   /**
    * Writes only the string, index and flag arrays. Ruleset objects, property infos, table edit
    * rows, counts, the access time and the reflected flag are left out. The order must match
    * readPropertyInfoConclusion exactly, because each read casts the next object to the type
    * expected at that position.
    */
   protected void writePropertyInfoConclusion(java.io.ObjectOutputStream aStream) throws java.io.IOException
   {
      aStream.writeObject(this.mName);
      aStream.writeObject(this.mClassList);
      aStream.writeObject(this.mDependencyKeyList);
      aStream.writeObject(this.mEditValidateList);
      aStream.writeObject(this.mFamilyName);
      aStream.writeObject(this.mIdenticalEntryCodes);
      aStream.writeObject(this.mInstanceKeyList);
      aStream.writeObject(this.mInstancesInClasses);
      aStream.writeObject(this.mInstancesInRuleSets);
      aStream.writeObject(this.mIsBlocked);
      aStream.writeObject(this.mIsLightweightList);
      aStream.writeObject(this.mEntryCodeList);
      aStream.writeObject(this.mLabelList);
      aStream.writeObject(this.mPropertyNameList);
      aStream.writeObject(this.mQualifierList);
      aStream.writeObject(this.mRuleSetAndVersionStringList);
      aStream.writeObject(this.mRuleSetStringList);
      aStream.writeObject(this.mStreamNameList);
      aStream.writeObject(this.mTableOptionList);
      aStream.writeObject(this.mUniqueClassList);
      aStream.writeObject(this.mUniqueRuleSetStringList);
      aStream.writeObject(this.mUpdateDateTimeList);
      aStream.writeObject(this.mFieldNameList);
   }

   protected void readPropertyInfoConclusion(java.io.ObjectInputStream aStream) throws java.io.IOException, ClassNotFoundException
   {
      // Reordering either side breaks a cast or silently swaps two arrays of the same type, such
      // as the label and property name lists.
      this.mName = StringPool.add((String)aStream.readObject());
      this.mClassList = (int[])aStream.readObject();
      this.mDependencyKeyList = (String[])aStream.readObject();
      this.mEditValidateList = (String[])aStream.readObject();
      this.mFamilyName = StringPool.add((String)aStream.readObject());
      this.mIdenticalEntryCodes = (Boolean)aStream.readObject();
      this.mInstanceKeyList = (String[])aStream.readObject();
      this.mInstancesInClasses = (int[][])aStream.readObject();
      this.mInstancesInRuleSets = (int[][])aStream.readObject();
      this.mIsBlocked = (boolean[])aStream.readObject();
      this.mIsLightweightList = (boolean[])aStream.readObject();
      this.mEntryCodeList = (String[])aStream.readObject();
      this.mLabelList = (String[])aStream.readObject();
      this.mPropertyNameList = (String[])aStream.readObject();
      this.mQualifierList = (java.util.HashMap[])aStream.readObject();
      this.mRuleSetAndVersionStringList = (String[])aStream.readObject();
      this.mRuleSetStringList = (String[])aStream.readObject();
      this.mStreamNameList = (String[])aStream.readObject();
      this.mTableOptionList = (String[])aStream.readObject();
      this.mUniqueClassList = (String[])aStream.readObject();
      this.mUniqueRuleSetStringList = (String[])aStream.readObject();
      this.mUpdateDateTimeList = (String[])aStream.readObject();
      this.mFieldNameList = (String[])aStream.readObject();

      // The instance count is not stored in the stream. It is recovered from the class index
      // array, and a null array gives zero.
      if (this.mClassList == null)
      {
         this.mNumProperties = 0;
      }
      else
      {
         this.mNumProperties = this.mClassList.length;
      }

      // Runs the per-instance strings through StringPool as initialize does. Each listed array is
      // indexed up to the count taken from mClassList, so each must be at least that long.
      for (int i=0; i<this.mNumProperties; i++)
      {
         mEditValidateList[i] = StringPool.add(mEditValidateList[i]);
         mEntryCodeList[i] = StringPool.add(mEntryCodeList[i]);
         mLabelList[i] = StringPool.add(mLabelList[i]);
         mPropertyNameList[i] = StringPool.add(mPropertyNameList[i]);
         mRuleSetAndVersionStringList[i] = StringPool.add(mRuleSetAndVersionStringList[i]);
         mRuleSetStringList[i] = StringPool.add(mRuleSetStringList[i]);
         mStreamNameList[i] = StringPool.add(mStreamNameList[i]);
         mTableOptionList[i] = StringPool.add(mTableOptionList[i]);
         mFieldNameList[i] = StringPool.add(mFieldNameList[i]);
      }

      // Property infos are fetched fresh from DictionaryCache by entry code rather than carried in
      // the stream.
      this.mPropInfoList = new ImmutablePropertyInfo[this.mNumProperties];

      for (int i=0; i < this.mNumProperties; i++)
      {
         this.mPropInfoList[i] = DictionaryCache.getPropertyInfo(mEntryCodeList[i]);
      }

      // Ruleset objects are rebuilt from their stored string form. A string that no longer parses
      // aborts the whole read with an unchecked exception.
      this.mRuleSetList = new RuleSet[this.mNumProperties];

      for (int i=0; i<this.mNumProperties; i++)
      {
         try
         {
            this.mRuleSetList[i] = RuleSetSpecificationImpl.getInstance(mRuleSetAndVersionStringList[i]);
         }
         catch (BadRulesetException ex)
         {
            throw new PRRuntimeException("caught bad ruleset exception: " + ex.getMessage());
         }
      }

      // Unique class and ruleset counts come from the array lengths, with null meaning zero, the
      // same way the instance count is recovered.
      if (this.mUniqueClassList == null)
      {
         this.mNumUniqueClasses = 0;
      }
      else
      {
         this.mNumUniqueClasses = this.mUniqueClassList.length;
      }

      if (this.mUniqueRuleSetStringList == null)
      {
         this.mNumUniqueRuleSets = 0;
      }
      else
      {
         this.mNumUniqueRuleSets = this.mUniqueRuleSetStringList.length;
      }

      for (int i=0; i<this.mNumUniqueClasses; i++)
      {
         this.mUniqueClassList[i] = StringPool.add(this.mUniqueClassList[i]);
      }

      for (int i=0; i<this.mNumUniqueRuleSets; i++)
      {
         this.mUniqueRuleSetStringList[i] = StringPool.add(this.mUniqueRuleSetStringList[i]);
      }

      // Distinct ruleset objects are rebuilt in stored order, so position k stays aligned with
      // mInstancesInRuleSets[k].
      this.mUniqueRuleSetList = new RuleSet[this.mNumUniqueRuleSets];

      for (int i=0; i<this.mNumUniqueRuleSets; i++)
      {
         try
         {
            this.mUniqueRuleSetList[i] = RuleSetSpecificationImpl.getInstance(this.mUniqueRuleSetStringList[i]);
         }
         catch (BadRulesetException ex)
         {
            throw new PRRuntimeException("caught bad ruleset exception: " + ex.getMessage());
         }
      }

      // Must run last, once the entry code, table option and field name arrays and the instance
      // count are back in place.
      initializeTableEditInfo();
   }

   private void readObject(java.io.ObjectInputStream aStream) throws java.io.IOException, ClassNotFoundException
   {
      readPropertyInfoConclusion(aStream);
   }

   /**
    * Queries the database for all instances of aPropertyClassName whose instance id matches the
    * property name, and fills every per-instance and grouped array from the results. Returns the
    * list page, which holds the raw results under pxResults. Needs an active thread context;
    * without one it throws after setting only mName.
    */
   protected ClipboardPage initialize(String aPropertyClassName,
                                    String aPropertyName)
   {
      this.mName = aPropertyName;

      ClipboardPage outputPage = com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory.acquire();

      //* disable property info lookup while the property info chain is built
      PRThreadImpl thread = (PRThreadImpl)ThreadContainer.get();
      if (thread == null)
      {
         throw new PRRuntimeException("no active thread during PropertyInfoConclusion construction");
      }
      // This switch is turned off before the outer try, so the outermost finally always turns it
      // back on. The other two switches are saved and restored in nested finally blocks, undone in
      // the reverse order they were changed.
      thread.setPropertyInfoLookupEnabled(false);

      try
      {
         //* disable auto chaining for the lookup
         boolean previousAutoChainSetting = false;
         previousAutoChainSetting = thread.getDisableAutoChaining();

         thread.setDisableAutoChaining(true);

         try
         {
            //* disable the inference engine for the lookup
            boolean previousInfEngineEnabled = thread.getInferenceEngineEnabled();
            thread.setInferenceEngineEnabled(false);

            try
            {
               //* build the list condition page
               outputPage.putString("pxObjClass", "Code-Pega-List");
               outputPage.putString("pyObjClass", aPropertyClassName);
               //* no maximum records
               outputPage.putString("pyMaxRecords", "0");
               ClipboardProperty conditionListProperty = outputPage.getProperty("pyCondition");

               //* match instance ids of the form "!XXXXXX" where X is the property name
               ClipboardPage nameConditionPage = com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory.acquire();
               StringBuffer insId = StringBufferFactory.acquire();
               // For a property named Foo, the condition value becomes !Foo, matched with a like
               // operation against pxInsId.
               insId.append('!').append(this.mName);
               nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
               nameConditionPage.putString("pyConditionFieldName", "pxInsId");
               nameConditionPage.putString("pyConditionOperation", "like");
               nameConditionPage.putString("pyConditionValue1", StringBufferFactory.exchangeForString(insId));
               conditionListProperty.add(nameConditionPage);

               //* skip instances whose pyRuleAvailable is "No"
               nameConditionPage = com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory.acquire();
               nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
               nameConditionPage.putString("pyConditionFieldName", "pyRuleAvailable");
               nameConditionPage.putString("pyConditionOperation", "notLike");
               nameConditionPage.putString("pyConditionValue1", "No");
               conditionListProperty.add(nameConditionPage);

               //* call the database
               int resultCount;
               try
               {
                  // The list call fills pxResults on outputPage and returns the result count,
                  // which sizes every array. A database failure is rethrown unchecked, and the
                  // finally blocks still restore all three thread switches.
                  resultCount = thread.getDatabase().list(outputPage, false);
               }
               catch (DatabaseException ex)
               {
                  throw new PRRuntimeException("caught db exception: " + ex.getMessage());
               }

               // Every per-instance array is sized by resultCount and filled at the same index
               // count, so index i in any of them describes the same instance.
               if (resultCount > 0)
               {
                  String[] classList = new String[resultCount];
                  this.mInstanceKeyList = new String[resultCount];
                  this.mRuleSetList = new RuleSet[resultCount];
                  this.mRuleSetStringList = new String[resultCount];
                  this.mRuleSetAndVersionStringList = new String[resultCount];
                  this.mPropInfoList = new ImmutablePropertyInfo[resultCount];
                  this.mEntryCodeList = new String[resultCount];
                  this.mLabelList = new String[resultCount];
                  this.mIsLightweightList = new boolean[resultCount];
                  this.mIsBlocked = new boolean[resultCount];
                  this.mEditValidateList = new String[resultCount];
                  this.mTableOptionList = new String[resultCount];
                  this.mFieldNameList = new String[resultCount];
                  this.mPropertyNameList = new String[resultCount];
                  this.mStreamNameList = new String[resultCount];
                  this.mUpdateDateTimeList = new String[resultCount];
                  this.mQualifierList = new java.util.HashMap[resultCount];
                  // Starts TRUE and flips to FALSE at the first entry code that differs from the
                  // code just before it.
                  this.mIdenticalEntryCodes = java.lang.Boolean.TRUE;

                  // These maps group instance indexes by ruleset object and by class name. After
                  // the loop they become the unique ruleset and unique class arrays.
                  java.util.HashMap ruleSets = new java.util.HashMap();
                  java.util.HashMap classes = new java.util.HashMap();

                  ClipboardProperty listProp = outputPage.getProperty("pxResults");
                  java.util.Iterator iter = listProp.iterator();
                  int count = 0;

                  boolean firstTime = true;

                  while (iter.hasNext())
                  {
                     ClipboardProperty propElem = (ClipboardProperty)iter.next();
                     ClipboardPage propDef = propElem.getPageValue();

                     classList[count] = propDef.getString("pyClassName");

                     this.mInstanceKeyList[count] = propDef.getString("pzInsKey");

                     // The family name and dependency key are taken from the first result only.
                     if (firstTime)
                     {
                        String objClass = propDef.getString("pxObjClass");
                        ClassDefinitionImpl thisClass = ClassDefinitionImpl.getClass(objClass);
                        this.mFamilyName = InstanceName.getFamilyName(thisClass, propDef);

                        this.mDependencyKeyList[0] = ConclusionCache.deriveDependencyKeyFromInstanceKeys(propDef, false);
                        firstTime = false;
                     }

                     this.mPropertyNameList[count] = propDef.getString("pyPropertyName");

                     // collect the data for the agregates in ruleSets and classes

                     this.mRuleSetStringList[count] = StringPool.add(propDef.getString("pyRuleSet"));
                     // The ruleset object combines name and version. Its string form, not the raw
                     // page fields, is what serialization stores and later parses back.
                     try
                     {
                        this.mRuleSetList[count] = RuleSetSpecificationImpl.getInstance(propDef.getString("pyRuleSet"), propDef.getString("pyRuleSetVersion"));
                     }
                     catch (BadRulesetException ex)
                     {
                        throw new PRRuntimeException("caught bad ruleset exception: " + ex.getMessage());
                     }
                     this.mRuleSetAndVersionStringList[count] = ((RuleSetSpecificationImpl)this.mRuleSetList[count]).toString();

                     // Each instance index lands in exactly one ruleset set and one class set, so
                     // the grouped lists together hold every index exactly once.
                     HashSet usesRuleSets = (HashSet)ruleSets.get(this.mRuleSetList[count]);
                     if (usesRuleSets == null)
                     {
                        usesRuleSets = new HashSet();
                        ruleSets.put(this.mRuleSetList[count], usesRuleSets);
                     }
                     usesRuleSets.add(IntegerPool.get(count));

                     HashSet usesClass = (HashSet)classes.get(classList[count]);
                     if (usesClass == null)
                     {
                        usesClass = new HashSet();
                        classes.put(classList[count], usesClass);
                     }
                     usesClass.add(IntegerPool.get(count));

                     // get the entry code from the conclusion and map to the info

                     String entryCode = propDef.getString("pzEntryCode");
                     // When an instance has an empty entry code, one is computed onto its page,
                     // which is why the code is read from the page again afterwards.
                     if (entryCode.length() == 0)
                     {
                        ClassInfoImpl.setEntryCodeWithoutSideEffects(propDef);
                     }

                     this.mEntryCodeList[count] = StringPool.add(propDef.getString("pzEntryCode"));

                     // Example: entry codes A, A, B keep TRUE through the second instance and give
                     // FALSE at the third. Once the value is FALSE, the comparison is skipped by
                     // short-circuit.
                     if (this.mIdenticalEntryCodes   &&
                         (count > 0)                 &&
                         !this.mEntryCodeList[count].equals(this.mEntryCodeList[count-1]))
                     {
                        this.mIdenticalEntryCodes = java.lang.Boolean.FALSE;
                     }

                     this.mPropInfoList[count] = DictionaryCache.getPropertyInfo(this.mEntryCodeList[count]);

                     // The query already excluded instances whose availability is No. Blocked
                     // instances are kept and flagged, so they can still shadow other instances in
                     // getIndex.
                     this.mIsBlocked[count] = propDef.getString("pyRuleAvailable").equals("Blocked");

                     this.mLabelList[count] = StringPool.add(propDef.getString("pyLabel"));

                     this.mUpdateDateTimeList[count] = propDef.getString("pxUpdateDateTime");

                     // Optional fields stay null in their arrays when the page lacks them. The
                     // matching getter then returns null for that instance.
                     String editValidate = propDef.getStringIfPresent("pyEditValidate");
                     if (editValidate != null)
                     {
                        this.mEditValidateList[count] = StringPool.add(editValidate);
                     }

                     String tableOption = propDef.getStringIfPresent("pyTableOption");
                     if (tableOption != null)
                     {
                        this.mTableOptionList[count] = StringPool.add(tableOption);
                     }

                     String fieldName = propDef.getStringIfPresent("pyFieldName");
                     if (fieldName != null)
                     {
                        this.mFieldNameList[count] = StringPool.add(fieldName);
                     }

                     String streamName = propDef.getStringIfPresent("pyStreamName");
                     if (streamName != null)
                     {
                        this.mStreamNameList[count] = StringPool.add(streamName);
                     }

                     // A map is created only for a non-empty group. A missing or empty qualifier
                     // group leaves a null entry, which getQualifier reports as no value.
                     ClipboardProperty qualifierGroup = propDef.getIfPresent("pyQualifier");
                     if (qualifierGroup != null && qualifierGroup.size() > 0)
                     {
                        java.util.Iterator groupIter = qualifierGroup.iterator();
                        java.util.HashMap map = new java.util.HashMap(qualifierGroup.size());
                        mQualifierList[count] = map;
                        while (groupIter.hasNext())
                        {
                           ClipboardProperty prop = (ClipboardProperty)groupIter.next();
                           map.put(prop.getName(), prop.getStringValue());
                        }
                     }

                     this.mIsLightweightList[count] = com.lanritec.belvarex.pub.util.StringUtils.interpretBoolean(propDef.getString("pyIsLightweight"));

                     count++;
                  }

                  // convert the ruleset and class maps into arrays

                  this.mNumUniqueRuleSets = ruleSets.size();
                  // Converts the ruleset grouping map into parallel arrays. Position k of
                  // mUniqueRuleSetList, mUniqueRuleSetStringList and mInstancesInRuleSets
                  // describes the same ruleset, ordered by HashMap iteration rather than query
                  // order.
                  this.mUniqueRuleSetList = new RuleSet[this.mNumUniqueRuleSets];
                  this.mUniqueRuleSetStringList = new String[this.mNumUniqueRuleSets];
                  this.mInstancesInRuleSets = new int[this.mNumUniqueRuleSets][];
                  java.util.Iterator rsIter = ruleSets.entrySet().iterator();
                  count = 0;

                  while (rsIter.hasNext())
                  {
                     java.util.Map.Entry entry = (java.util.Map.Entry)rsIter.next();

                     this.mUniqueRuleSetList[count] = (RuleSet)entry.getKey();
                     this.mUniqueRuleSetStringList[count] = ((RuleSetSpecificationImpl)this.mUniqueRuleSetList[count]).toString();

                     // collect the indexes of the instances in this ruleset
                     HashSet useThisRuleSet = (HashSet)entry.getValue();
                     // Indexes come out in HashSet order, so a list of instances need not be
                     // ascending.
                     int[] usesList = new int[useThisRuleSet.size()];
                     java.util.Iterator usesIter = useThisRuleSet.iterator();
                     int usesIndex = 0;
                     while (usesIter.hasNext())
                     {
                        usesList[usesIndex++] = ((Integer)usesIter.next()).intValue();
                     }

                     this.mInstancesInRuleSets[count] = usesList;

                     count++;
                  }

                  // Same conversion for classes: position k of mUniqueClassList and
                  // mInstancesInClasses describes the same class.
                  this.mNumUniqueClasses = classes.size();
                  this.mUniqueClassList = new String[this.mNumUniqueClasses];
                  this.mInstancesInClasses = new int[this.mNumUniqueClasses][];
                  java.util.Iterator classIter = classes.entrySet().iterator();
                  count = 0;

                  while (classIter.hasNext())
                  {
                     java.util.Map.Entry entry = (java.util.Map.Entry)classIter.next();

                     this.mUniqueClassList[count] = (String)entry.getKey();

                     HashSet useThisClass = (HashSet)entry.getValue();
                     int[] usesList = new int[useThisClass.size()];
                     java.util.Iterator usesIter = useThisClass.iterator();
                     int usesIndex = 0;
                     while (usesIter.hasNext())
                     {
                        usesList[usesIndex++] = ((Integer)usesIter.next()).intValue();
                     }

                     this.mInstancesInClasses[count] = usesList;

                     count++;
                  }

                  // we need to make an int[] that maps instance to uniqueClass
                  this.mClassList = new int[resultCount];
                  // Maps each instance's class name back to its position in mUniqueClassList.
                  // Example: classes X, Y, X with unique list Y, X give 1, 0, 1. Every name is
                  // found, because the unique list was built from these same names.
                  for (int i=0; i<classList.length; i++)
                  {
                     for (int j=0; j<this.mNumUniqueClasses; j++)
                     {
                        if (classList[i].equals(this.mUniqueClassList[j]))
                        {
                           this.mClassList[i] = j;
                           break;
                        }
                     }
                  }
               }
               else
               {
                  //* no instances of this property were found, so
                  //* register a dummy dependency key for it
                  ClipboardPage dummyInstance = com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory.acquire();
                  // With no results, only mName and the dependency key are set. The arrays stay
                  // null and mNumProperties becomes zero, so the getters return null or false.
                  dummyInstance.putString("pxObjClass", aPropertyClassName);
                  dummyInstance.putString("pyPropertyName", aPropertyName);
                  this.mDependencyKeyList[0] = ConclusionCache.deriveDependencyKeyFromInstanceKeys(dummyInstance, false);
               }

               // Set only after the arrays exist, because getIndex, dump and
               // initializeTableEditInfo all loop up to this count.
               this.mNumProperties = resultCount;

               //* initialize tableEditInfo
               initializeTableEditInfo();
            }
            finally
            {
               //* restore inference engine setting
               thread.setInferenceEngineEnabled(previousInfEngineEnabled);
            }
         }
         finally
         {
            //* restore auto chaining
            thread.setDisableAutoChaining(previousAutoChainSetting);
         }
      }
      finally
      {
         //* restore propertyInfoLookupEnabled
         thread.setPropertyInfoLookupEnabled(true);
      }

      return outputPage;
   }

   private void initializeTableEditInfo()
   {
      // Bundles the three table-edit values per instance so that one getIndex call serves
      // getTableEditInfo. With zero instances it yields an empty array, not null.
      this.mTableEditInfo = new String[this.mNumProperties][3];
      for (int i = 0; i < this.mNumProperties; i++)
      {
         this.mTableEditInfo[i][TABLEEDITINFO_INDEX_ENTRYCODE] = this.mEntryCodeList[i];
         this.mTableEditInfo[i][TABLEEDITINFO_INDEX_TABLEOPTION] = this.mTableOptionList[i];
         this.mTableEditInfo[i][TABLEEDITINFO_INDEX_FIELDNAME] = this.mFieldNameList[i];
      }
   }

   /**
    * Creates an instance with no lookup data. mNumProperties stays zero until initialize or
    * readPropertyInfoConclusion runs.
    */
   protected PropertyInfoConclusion()
   {
   }

   /**
    * Queries immediately against the fixed property rule class, so construction needs an active
    * thread context and can throw on database or ruleset errors.
    */
   public PropertyInfoConclusion(String aPropertyName)
   {
      initialize("Rule-Obj-Property", aPropertyName);
   }


   /**
    * Recognises dependency keys for the same rule class the public constructor queries. It returns
    * their property name, and null for any other class.
    */
   public String getNameFromDependency(StringMap aPotentialDependencyKeys)
   {
      if (aPotentialDependencyKeys.getString("pxObjClass").equals("Rule-Obj-Property"))
      {
         return aPotentialDependencyKeys.getString("pyPropertyName");
      }

      return null;
   }

   /**
    * Picks a defining class for testing. It walks the caller's ruleset names and the instances,
    * each in a direction chosen at random per call, and returns the class of the first instance
    * whose ruleset name equals the current input name. When several instances match, repeated
    * calls can return different classes. It throws when nothing matches, including when there are
    * no instances or no input names.
    */
   String getTestClass(String[] aRuleSetList)
   {
      boolean countInputRuleSetUp = PRRandom.getInstance().nextBoolean();
      boolean countPropRuleSetUp  = PRRandom.getInstance().nextBoolean();

      for (int inputRuleSetsCompared=0; inputRuleSetsCompared<aRuleSetList.length; inputRuleSetsCompared++)
      {
         int curInput;
         if (countInputRuleSetUp)
         {
            curInput = inputRuleSetsCompared;
         }
         else
         {
            // Counting down, step 0 maps to the last index: with length 3 the order is 2, 1, 0.
            curInput = aRuleSetList.length - inputRuleSetsCompared - 1;
         }

         for (int propRuleSetsCompared=0; propRuleSetsCompared<this.mNumProperties; propRuleSetsCompared++)
         {
            int curProp;
            if (countPropRuleSetUp)
            {
               curProp = propRuleSetsCompared;
            }
            else
            {
               curProp = this.mNumProperties - propRuleSetsCompared - 1;
            }

            // Compares ruleset names only, so versions play no part here, unlike in getIndex,
            // where whole ruleset objects are tested against the list.
            if (this.mRuleSetList[curProp].getName().equals(aRuleSetList[curInput]))
            {
               System.out.println("assembled prop " + this.mName + " contains " + this.mNumProperties + " instances.  Using test class " + this.mClassList[curProp]);
               return this.mUniqueClassList[this.mClassList[curProp]];
            }
         }
      }

      throw new PRRuntimeException("could not find matching class");
   }

   /**
    * Returns the position of the instance that applies to aClassName under aRuleSetList, or -1.
    * Only getPropertyInfo passes true for aLookingForPropertyInfo; every other caller passes false
    * and so always sees all matching rulesets.
    */
   protected int getIndex(String aClassName, RulesetList aRuleSetList, boolean aLookingForPropertyInfo)
   {
      // * this is the rule lookup code that is shared by all
      // * of the get methods for the property conclusion
      // * it will return a -1 with out error if the input is invalid

      if ((aClassName == null)      ||
          (aClassName.length() == 0) ||
          (aRuleSetList == null))
      {
         if (PropertyInfoConclusion.oLog.isDebugEnabled())
         {
            PropertyInfoConclusion.oLog.debug("attempted to get index using class " + aClassName + " and ruleset list " + aRuleSetList);
         }
         return -1;
      }

      //* Case zero - the property doesn't exist.
      if (this.mNumProperties == 0)
      {
         return -1;
      }

      //* shortcut: if there is only one property with only
      //* one ruleset in the system, just return the associated
      //* value
      //* if the property is blocked we should still return it
      if (this.mNumProperties == 1)
      {
         // The single-instance path skips the buffers and the ranking. The instance wins when its
         // ruleset is in the list and its class distance to aClassName is zero or more.
         if (aRuleSetList.isRulesetInList(this.mRuleSetList[0]) &&
             (ClassMap.getClassMap().getRelationshipDistance(this.mUniqueClassList[this.mClassList[0]], aClassName) > -1))
         {
            return 0;
         }
         return -1;
      }

      // find correct return value
      int winner = -1;
      // As built by initialize, each instance index sits in exactly one ruleset group, so copying
      // the groups writes at most mNumProperties entries.
      int[] candidate = gLocalIntArrayFactoryForCandidates.acquire(this.mNumProperties);
      int matchingCandidates = 0;

      // Stopping at the first matching ruleset is only valid when every instance resolves to the
      // same property info, lives in one class and none is blocked, so any surviving candidate
      // gives the same answer. Other lookups must see all matching rulesets to rank them by class
      // distance and ruleset order.
      boolean stopOnFirstMatch = (aLookingForPropertyInfo &&
                                  this.mIdenticalEntryCodes   &&
                                  (this.mNumUniqueClasses == 1) &&
                                  !anyBlocked());

      //* Only the rulesets used by this property are tested.
      //* For property info lookups where all entry codes are the same
      //* and there is a single class, the first matching ruleset is
      //* enough.
      for (int i=0; i<this.mNumUniqueRuleSets; i++)
      {
         // Groups are visited in mUniqueRuleSetList order. With the early stop, the group taken is
         // the first in that order whose ruleset is in the list, not necessarily the one the list
         // ranks highest.
         if (aRuleSetList.isRulesetInList(this.mUniqueRuleSetList[i]))
         {
            for (int j=0; j<this.mInstancesInRuleSets[i].length; j++)
            {
               candidate[matchingCandidates++] = this.mInstancesInRuleSets[i][j];
            }
            if (stopOnFirstMatch)
            {
               break;
            }
         }
      }

      if (matchingCandidates > 0)
      {
         // The second pass filters candidate in place. The write position matchingCandidates never
         // passes the read position i, so no unread entry is overwritten.
         int numInRulesetList = matchingCandidates;
         matchingCandidates = 0;

         //* smallest class distance seen so far
         int currentSmallestDistance = Integer.MAX_VALUE;

         //* get the class name(s) and the classes they match against
         //* one per class (lazy calculated)
         //* MIN_VALUE here means not calculated.
         //* -1 means not in the inheritance tree
         //* a positive number means the inheritance distance.
         int[] classDistanceResults = gLocalIntArrayFactoryForClassCalculations.acquire(this.mNumUniqueClasses);
         for (int i=0; i<this.mNumUniqueClasses; i++)
         {
            classDistanceResults[i] = Integer.MIN_VALUE;
         }

         for (int i=0; i<numInRulesetList; i++)
         {
            int thisUniqueClassIndex = this.mClassList[candidate[i]];
            // Distance is computed at most once per unique class per call, however many candidates
            // share that class.
            if (classDistanceResults[thisUniqueClassIndex] == Integer.MIN_VALUE)
            {
               classDistanceResults[thisUniqueClassIndex] = ClassMap.getClassMap().getRelationshipDistance(this.mUniqueClassList[thisUniqueClassIndex], aClassName);
            }

            int thisDistance = classDistanceResults[thisUniqueClassIndex];
            // Example: candidates 4, 7 and 9 at distances 2, 0 and 0 leave 7 and 9. Candidate 4 is
            // kept first and is then dropped when 7 restarts the list at slot 0 with a smaller
            // distance. Candidates at distance -1 never enter.
            if (thisDistance != -1)
            {
               if (thisDistance == currentSmallestDistance)
               {
                  candidate[matchingCandidates++] = candidate[i];
               }
               else if (thisDistance < currentSmallestDistance)
               {
                  currentSmallestDistance = thisDistance;
                  candidate[0] = candidate[i];
                  matchingCandidates = 1;
               }
               // otherwise classDist[...] must be >
            }
         }

         gLocalIntArrayFactoryForClassCalculations.release(classDistanceResults);

         if (matchingCandidates == 1)
         {
            // done
            winner = candidate[0];
         }
         else if (matchingCandidates > 1)
         {
            // pick the candidate ranked highest by the ruleset list
            int currentWinner= candidate[0];
            // The best so far is kept unless compare of it against the next candidate is negative,
            // in which case the next candidate takes over. Each tied candidate is checked once
            // against the current best.
            for (int i=1; i<matchingCandidates; i++)
            {
               if (aRuleSetList.compare(this.mRuleSetList[currentWinner], this.mRuleSetList[candidate[i]]) < 0)
               {
                  currentWinner = candidate[i];
               }
            }
            winner = currentWinner;
         }

         // A blocked winner gives -1 rather than the next best candidate, so a blocked instance
         // still hides lower-ranked ones. Winner is also still -1 when no candidate was related by
         // class.
         if ((winner < 0) ||
             this.mIsBlocked[winner])
         {
            winner = -1;
         }
      }

      // Released on every path that acquired it; the earlier returns leave before acquiring.
      gLocalIntArrayFactoryForCandidates.release(candidate);

      return winner;
   }

   /**
    * Like the other getters below, this returns null both when the array was never filled and when
    * getIndex finds no applicable instance. The stored element itself may also be null when the
    * instance lacked the field.
    */
   public String getEditValidate(String aClassName, RulesetList aRuleSetList)
   {
      if (this.mEditValidateList == null)
      {
         return null;
      }

      int index = this.getIndex(aClassName, aRuleSetList, false);
      if (index == -1)
      {
         return null;
      }

      return this.mEditValidateList[index];
   }

   public String getTableOption(String aClassName, RulesetList aRuleSetList)
   {
      if (this.mTableOptionList == null)
      {
         return null;
      }

      int index = this.getIndex(aClassName, aRuleSetList, false);
      if (index == -1)
      {
         return null;
      }

      return this.mTableOptionList[index];
   }

   /**
    * The row returned is the array held in mTableEditInfo, read through the TABLEEDITINFO_INDEX
    * constants.
    */
   public String[] getTableEditInfo(String aClassName, RulesetList aRuleSetList)
   {
      if (this.mTableEditInfo == null)
      {
         return null;
      }

      int index = this.getIndex(aClassName, aRuleSetList, false);
      if (index == -1)
      {
         return null;
      }

      return this.mTableEditInfo[index];
   }

   public String getFieldName(String aClassName, RulesetList aRuleSetList)
   {
      if (this.mFieldNameList == null)
      {
         return null;
      }

      int index = this.getIndex(aClassName, aRuleSetList, false);
      if (index == -1)
      {
         return null;
      }

      return this.mFieldNameList[index];
   }

   public String getStreamName(String aClassName, RulesetList aRuleSetList)
   {
      if (this.mStreamNameList == null)
      {
         return null;
      }

      int index = this.getIndex(aClassName, aRuleSetList, false);
      if (index == -1)
      {
         return null;
      }

      return this.mStreamNameList[index];
   }

   public String getRuleSet(String aClassName, RulesetList aRuleSetList)
   {
      if (this.mRuleSetStringList == null)
      {
         return null;
      }

      int index = this.getIndex(aClassName, aRuleSetList, false);
      if (index == -1)
      {
         return null;
      }

      return this.mRuleSetStringList[index];
   }

   public String getUpdateDateTime(String aClassName, RulesetList aRuleSetList)
   {
      if (this.mUpdateDateTimeList == null)
      {
         return null;
      }

      int index = this.getIndex(aClassName, aRuleSetList, false);
      if (index == -1)
      {
         return null;
      }

      return this.mUpdateDateTimeList[index];
   }

   /**
    * Has no null-array guard. A zero-instance conclusion is still covered, because getIndex
    * returns -1 when mNumProperties is zero.
    */
   public String getClass(String aClassName, RulesetList aRuleSetList)
   {
      int index = this.getIndex(aClassName, aRuleSetList, false);
      if (index == -1)
      {
         return null;
      }
      return this.mUniqueClassList[this.mClassList[index]];
   }

   public String getLabel(String aClassName, RulesetList aRuleSetList)
   {
      if (this.mLabelList == null)
      {
         return null;
      }
      int index = this.getIndex(aClassName, aRuleSetList, false);

      if (index == -1)
      {
         return null;
      }

      return this.mLabelList[index];
   }

   /**
    * Returns false both for a non-lightweight instance and when no instance applies.
    */
   public boolean isLightweight(String aClassName, RulesetList aRuleSetList)
   {
      int index = this.getIndex(aClassName, aRuleSetList, false);

      if (index == -1)
      {
         return false;
      }

      return this.mIsLightweightList[index];
   }

   public String getInstanceKey(String aClassName, RulesetList aRuleSetList)
   {
      int index = this.getIndex(aClassName, aRuleSetList, false);
      if (index == -1)
      {
         return null;
      }
      return this.mInstanceKeyList[index];
   }

   public String getPropertyName(String aClassName, RulesetList aRuleSetList)
   {
      int index = this.getIndex(aClassName, aRuleSetList, false);
      if (index == -1)
      {
         return null;
      }
      return this.mPropertyNameList[index];
   }

   /**
    * Null when no instance applies, when that instance has no qualifiers, or when aQualifierName
    * is not in its map.
    */
   public String getQualifier(String aClassName, RulesetList aRuleSetList, String aQualifierName)
   {
      if (this.mQualifierList == null)
      {
         return null;
      }

      int index = this.getIndex(aClassName, aRuleSetList, false);
      if (index == -1)
      {
         return null;
      }

      if (this.mQualifierList[index] == null)
      {
         return null;
      }

      return (java.lang.String)mQualifierList[index].get(aQualifierName);
   }

   /**
    * The only caller passing true to getIndex, and so the only lookup that can take the early stop
    * at the first matching ruleset.
    */
   public com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo getPropertyInfo(String aClassName, RulesetList aRuleSetList)
   {
      int index = this.getIndex(aClassName, aRuleSetList, true);

      if (index == -1)
      {
         return null;
      }

      return this.mPropInfoList[index];
   }

   public String getFamilyName()
   {
      return this.mFamilyName;
   }

   /**
    * True whenever getIndex returns an index. In the single-instance case that includes a blocked
    * instance.
    */
   public boolean isVisible(String aClassName, RulesetList aRuleSetList)
   {
      int index = this.getIndex(aClassName, aRuleSetList, false);
      return (index >= 0);
   }

   /**
    * Reached only when the other early-stop conditions already hold, because of the short-circuit
    * order of the && chain in getIndex.
    */
   private boolean anyBlocked()
   {
      for (int k=0; k<this.mNumProperties; k++)
      {
         if (this.mIsBlocked[k]) return true;
      }
      return false;
   }

   public String[] getClassesDefinedOn()
   {
      // Returns a copy so callers cannot alter the shared array. With no instances there are no
      // classes.
      if (this.mUniqueClassList == null) return new String[0];
      return (String[])this.mUniqueClassList.clone();
   }
}
