package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.ClassMap;
import com.lanritec.belvarex.engine.database.InstanceName;
import com.lanritec.belvarex.engine.generator.RuleDependencyInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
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

/**
 * Caches field values.
 *
 */
public class FieldValueConclusion implements Conclusion
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";

  /** The version identifier. */
  public static final String VERSION = ModuleVersion.register("$Id: FieldValueConclusion.java,v 1.9 2006/05/25 16:30:01 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(FieldValueConclusion.class);

  private static final long serialVersionUID = 3208573459760846163L;
  /** The version identifier for conclusions. */
  static final String sVersion = "2";
  /** The conclusion type for FieldValue. */
  static final String sType = "FieldValue";
  /** The conclusion type id for FieldValue. */
  static final int sTypeID = 3;
  /** the last access time (parsed.) */
  private long mLastAccessTime;
  /**
   * Array that indicates which class applies to the field value for a given instance.
   * mUniqueClassList[mClassList[i]] will give the correct class for an instance.
   */
  private int[] mClassList;
  /** Number of field value instances. */
  protected int mNumFieldValues;

  private boolean mReflectedInDatabase = false;

  public String getName()
  {
    return mName;
  }

  public long getLastAccessTime()
  {
    return mLastAccessTime;
  }

  public void setLastAccessTime(long aLastAccessTime)
  {
    this.mLastAccessTime = aLastAccessTime;
  }

  /** this returns "FieldValue" */
  public String getType()
  {
    return sType;
  }

  /** this returns sTypeID */
  public int getTypeID()
  {
    return sTypeID;
  }

  public String getVersion()
  {
    return sVersion;
  }

  private String[] mDependencyKeyList = new String[1];

  public String[] getDependencies()
  {
    return mDependencyKeyList;
  }

  /** Age at which a FieldValueConclusion should be pruned as unused. */
  public long getPruneAtAge()
  {
    // 1000 * 60 * 60 = 3,600,000 ms, which is one hour.
    return 1000 * 60 * 60;
  }

  /**
   * Determines if the conclusion data will be reflected in the database.
   * @returns True if the data will be reflected in the database.
   */
  public boolean isReflectedInDatabase()
  {
    return mReflectedInDatabase;
  }

  /**
   * Set the reflected for DB flag.
   */
  public void setReflectedInDatabase()
  {
    this.mReflectedInDatabase = true;

  }

  public void dump(PrintWriter aWriter)
  {
    // Each row starts with an empty first column, to match the leading comma in the header.
    // Free-text columns are CSV-escaped.
    aWriter.print(",Class,Field Name,Field Value,Ruleset,Key,Is Blocked,Localized Value\n");
    for (int i = 0; i < mNumFieldValues; i++)
    {
      aWriter.print(",");
      aWriter.print(mUniqueClassList[mClassList[i]]); aWriter.print(",");
      aWriter.print(mFieldNameList[i]); aWriter.print(",");
      StringUtils.writeEscapedCSVEntry(mFieldValueNameList[i], aWriter); aWriter.print(",");
      aWriter.print(mRuleSetAndVersionStringList[i]); aWriter.print(",");
      StringUtils.writeEscapedCSVEntry(mInstanceKeyList[i], aWriter); aWriter.print(",");

      aWriter.print(mIsBlocked[i]); aWriter.print(",");
      StringUtils.writeEscapedCSVEntry(mLocalizedValueList[i], aWriter);
      aWriter.print("\n");
    }
  }

  /**
   * The name of the FieldValue.
   */
  public String mName;
  /**
   * The family name of this field value.
   */
  public String mFamilyName;
  /**
   * Array of field value names.
   */
  private String[] mFieldValueNameList;
  /**
   * Array of pre-localized (human readable) value names.
   */
  private String[] mLocalizedValueList;
  /**
   * Array of all unique class names.
   */
  private String[] mUniqueClassList;
  /**
   * const int[ mNumUniqueClasses ][]; mInstancesInClasses[ c ][ i ] < mNumFieldValues for i < sizeof( c ) give the class
   * in unique class list and thus the instance in all field values for a unique class list index.
   */
  private int[][] mInstancesInClasses;
  /** Array of unique RuleSet objects. */
  private RuleSet[] mUniqueRuleSetList;
  /**
   * Array of unique RuleSet names.
   */
  private String[] mUniqueRuleSetStringList;
  /**
   * Array of RuleSet names.
   */
  private String[] mRuleSetStringList;
  /**
   * Array of RuleSet names with version numbers.
   */
  private String[] mRuleSetAndVersionStringList;
  /**
   * Array of which unique RuleSet applies to the field value for a given instance.
   */
  private int[] mRuleSetList;
  /** Array of instances in each unique RuleSet. */
  private int[][] mInstancesInRuleSets;
  /**
   * Blocked status of field values. mIsBlocked[i] == true indicates that field value of instance [i] is blocked.
   */
  private boolean[] mIsBlocked;
  /** Array of instance keys for unique field values. */
  protected String[] mInstanceKeyList;
  /** Number of different classes. */
  private int mNumUniqueClasses;
  /** Number of possible rulesets. */
  private int mNumUniqueRuleSets;
  /** The number of unique field names. */
  private int mNumUniqueFieldNameList;
  /** The field name list. */
  private String[] mUniqueFieldNameList;
  /** Array of instances for field names. */
  private int[][] mInstancesForFieldName;
  /** Array of field names for each field value instance. */
  private String[] mFieldNameList;

  /** Array of update date/times. */
  private String[] mUpdateDateTimeList;


  /**
   * Serialization of the field value data.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    writeFieldValueConclusion(out);
  }


  /**
   * Writes the fieldValue to the given object stream.
   *
   * @param out The output stream to write to.
   * @throws IOException
   */
  protected void writeFieldValueConclusion(ObjectOutputStream out) throws IOException
  {
    // The field order here must match readFieldValueConclusion exactly. mUniqueRuleSetList and the
    // counts are not written; the reader rebuilds them.
    out.writeObject(mName);
    out.writeObject(mClassList);
    out.writeObject(mDependencyKeyList);
    out.writeObject(mFamilyName);
    out.writeObject(mInstanceKeyList);
    out.writeObject(mInstancesInClasses);
    out.writeObject(mInstancesInRuleSets);
    out.writeObject(mIsBlocked);
    out.writeObject(mFieldValueNameList);
    out.writeObject(mRuleSetAndVersionStringList);
    out.writeObject(mRuleSetStringList);
    out.writeObject(mUniqueClassList);
    out.writeObject(mUniqueRuleSetStringList);
    out.writeObject(mUpdateDateTimeList);
    out.writeObject(mUniqueFieldNameList);
    out.writeObject(mInstancesForFieldName);
    out.writeObject(mFieldNameList);
    out.writeObject(mLocalizedValueList);
    out.writeObject(mRuleSetList);
  }

  /**
   * Reads the field value from the given ObjectInputStream
   *
   * @param in The input stream to read the field value from
   * @throws IOException
   * @throws ClassNotFoundException
   */
  protected void readFieldValueConclusion(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // Reads in the same order as writeFieldValueConclusion. Names are pooled so that equal strings
    // share one instance.
    mName = StringPool.add((String) in.readObject());
    mClassList = (int[]) in.readObject();
    mDependencyKeyList = (String[]) in.readObject();
    mFamilyName = StringPool.add((String) in.readObject());
    mInstanceKeyList = (String[]) in.readObject();
    mInstancesInClasses = (int[][]) in.readObject();
    mInstancesInRuleSets = (int[][]) in.readObject();
    mIsBlocked = (boolean[]) in.readObject();
    mFieldValueNameList = (String[]) in.readObject();
    mRuleSetAndVersionStringList = (String[]) in.readObject();
    mRuleSetStringList = (String[]) in.readObject();
    mUniqueClassList = (String[]) in.readObject();
    mUniqueRuleSetStringList = (String[]) in.readObject();
    mUpdateDateTimeList = (String[]) in.readObject();
    mUniqueFieldNameList = (String[]) in.readObject();
    mInstancesForFieldName = (int[][]) in.readObject();
    mFieldNameList = (String[]) in.readObject();
    mLocalizedValueList = (String[]) in.readObject();
    mRuleSetList = (int[]) in.readObject();

    // Re-create the transient information

    if (mClassList == null)
    {
      mNumFieldValues = 0;
    }
    else {
      mNumFieldValues = mClassList.length;
    }

    if (mUniqueClassList == null)
    {
      mNumUniqueClasses = 0;
    }
    else {
      mNumUniqueClasses = mUniqueClassList.length;
    }

    if (mUniqueRuleSetStringList == null)
    {
      mNumUniqueRuleSets = 0;
    }
    else {
      mNumUniqueRuleSets = mUniqueRuleSetStringList.length;
    }

    if (mUniqueFieldNameList == null)
    {
      mNumUniqueFieldNameList = 0;
    }
    else {
      mNumUniqueFieldNameList = mUniqueFieldNameList.length;
    }


    // we need to use the string pool for all the following strings

    for (int i=0; i< mNumUniqueClasses; i++)
    {
      mUniqueClassList[i] = StringPool.add(mUniqueClassList[i]);
    }

    for (int i=0; i< mNumUniqueRuleSets; i++)
    {
      mUniqueRuleSetStringList[i] = StringPool.add(mUniqueRuleSetStringList[i]);
    }

    for (int i=0;  i<mNumUniqueFieldNameList; i++)
    {
      mUniqueFieldNameList[i] = StringPool.add(mUniqueFieldNameList[i]);
    }


    // pool the per-instance strings

    for (int i =0; i< mNumFieldValues; i++)
    {
      mFieldNameList[i] = StringPool.add(mFieldNameList[i]);
      mFieldValueNameList[i] = StringPool.add(mFieldValueNameList[i]);
      mRuleSetStringList[i] = StringPool.add(mRuleSetStringList[i]);
    }

    // rebuild the RuleSet objects from their names
    mUniqueRuleSetList = new RuleSet[mNumUniqueRuleSets];
    for (int i = 0; i < mNumUniqueRuleSets; i++)
    {
      try
      {
        mUniqueRuleSetList[i] = RuleSetSpecificationImpl.getInstance(mUniqueRuleSetStringList[i]);
      }
      catch (BadRulesetException ex)
      {
        throw new PRRuntimeException("caught bad ruleset exception: " + ex.getMessage());
      }
    }

  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    readFieldValueConclusion(in);
  }



  /**
   * Initialize the class based on the given field value.
   *
   * @param aClassName The class to list instances of.
   * @param aFieldValue The field value to initialize based on.
   * @return The page holding the list results.
   */
  protected ClipboardPage initialize(String aClassName, String aFieldValue)
  {
    mName = aFieldValue;

    ClipboardPage outputPage = ClipboardPageFactory.acquire();
    PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
    if (thread == null)
    {
      throw new PRRuntimeException("no active thread during FieldValueConclusion construction");
    }
    // Property-info lookup, auto chaining and the inference engine are switched off while the list
    // query runs. The nested finally blocks restore them in reverse order, even when the query
    // throws.
    thread.setPropertyInfoLookupEnabled(false);

    try
    {

      boolean previousAutoChainSetting = false;
      previousAutoChainSetting = thread.getDisableAutoChaining();
      thread.setDisableAutoChaining(true);
      try
      {
        boolean previousInfEngineEnabled = thread.getInferenceEngineEnabled();
        thread.setInferenceEngineEnabled(false);
        try
        {
          outputPage.putString("pxObjClass", "Code-Pega-List");
          outputPage.putString("pyObjClass", aClassName);
          // Passed to the list query as the record limit for the pxResults rows.
          outputPage.putString("pyMaxRecords", "0");

          ClipboardProperty conditionListProperty = outputPage.getProperty("pyCondition");
          ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
          StringBuffer insId = StringBufferFactory.acquire();
          // Prefix for the "like" match on pxInsId.
          insId.append("!%!").append(mName);

          nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
          nameConditionPage.putString("pyConditionFieldName", "pxInsId");
          nameConditionPage.putString("pyConditionOperation", "like");
          nameConditionPage.putString("pyConditionValue1", StringBufferFactory.exchangeForString(insId));
          conditionListProperty.add(nameConditionPage);
          nameConditionPage = ClipboardPageFactory.acquire();
          nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
          nameConditionPage.putString("pyConditionFieldName", "pyRuleAvailable");
          nameConditionPage.putString("pyConditionOperation", "notLike");
          nameConditionPage.putString("pyConditionValue1", "No");
          conditionListProperty.add(nameConditionPage);

          int resultCount;
          try
          {
            resultCount = thread.getDatabase().list(outputPage, false);
          }
          catch (DatabaseException ex)
          {
            throw new PRRuntimeException("caught db exception: " + ex.getMessage());
          }


          if (resultCount > 0)
          {

            String[] classList = new String[resultCount];
            String[] fieldNameList = new String[resultCount];
            RuleSet[] rulesetList = new RuleSet[resultCount];

            mInstanceKeyList = new String[resultCount];
            mRuleSetStringList = new String[resultCount];
            mRuleSetAndVersionStringList = new String[resultCount];

            mIsBlocked = new boolean[resultCount];
            mFieldValueNameList = new String[resultCount];
            mUpdateDateTimeList = new String[resultCount];

            mFieldNameList = new String[resultCount];
            mLocalizedValueList = new String[resultCount];

            HashMap ruleSets = new HashMap();
            HashMap classes = new HashMap();
            HashMap fieldNames = new HashMap();


            ClipboardProperty listProp = outputPage.getProperty("pxResults");
            Iterator iter = listProp.iterator();
            int count = 0;
            boolean firstTime=true;
            while (iter.hasNext())
            {

              ClipboardProperty propElem = (ClipboardProperty) iter.next();
              ClipboardPage propDef = propElem.getPageValue();

              classList[count] = propDef.getString("pyClassName");

              fieldNameList[count] = propDef.getString("pyFieldName");

              mInstanceKeyList[count] = propDef.getString("pzInsKey");

              // The family name and the dependency key are taken from the first result row only.
              // All rows share the same field value name, matched by the pxInsId condition.
              if (firstTime)
              {
                String objClass = propDef.getString("pxObjClass");
                ClassDefinitionImpl thisClass = ClassDefinitionImpl.getClass(objClass);
                mFamilyName = InstanceName.getFamilyName(thisClass, propDef);
                mDependencyKeyList[0] = ConclusionCache.deriveDependencyKeyForFieldValue(propDef);
                firstTime=false;
              }

              mFieldValueNameList[count] = StringPool.add(propDef.getString("pyFieldValue"));


              mRuleSetStringList[count] = StringPool.add(propDef.getString("pyRuleSet"));

              String rulesetVersion = propDef.getString("pyRuleSetVersion");

              try
              {
                rulesetList[count] = RuleSetSpecificationImpl.getInstance(mRuleSetStringList[count], rulesetVersion);
              }
              catch (BadRulesetException ex)
              {
                throw new PRRuntimeException("caught bad ruleset exception: " + ex.getMessage());
              }

              mRuleSetAndVersionStringList[count] = rulesetList[count].toString();

              // Each map goes from a key (ruleset, class or field name) to the set of row indices
              // that use it. IntegerPool supplies the Integer objects.
              HashSet usesRuleSets = (HashSet) (ruleSets.get(rulesetList[count]));
              if (usesRuleSets == null)
              {
                usesRuleSets = new HashSet();
                ruleSets.put(rulesetList[count], usesRuleSets);
              }
              usesRuleSets.add(IntegerPool.get(count));

              HashSet usesClass = (HashSet) (classes.get(classList[count]));
              if (usesClass == null)
              {
                usesClass = new HashSet();
                classes.put(classList[count], usesClass);
              }
              usesClass.add(IntegerPool.get(count));

              HashSet usesFieldName = (HashSet) (fieldNames.get(fieldNameList[count]));
              if (usesFieldName == null)
              {
                usesFieldName = new HashSet();
                fieldNames.put(fieldNameList[count], usesFieldName);
              }
              usesFieldName.add(IntegerPool.get(count));

              // Only an exact "Blocked" marks a row blocked. Rows marked "No" have already been
              // excluded by the pyRuleAvailable condition.
              mIsBlocked[count] = propDef.getString("pyRuleAvailable").equals("Blocked");
              mFieldNameList[count] = StringPool.add(propDef.getString("pyFieldName"));
              mLocalizedValueList[count] = propDef.getString("pyLocalizedValue");
              mUpdateDateTimeList[count] = propDef.getString("pxUpdateDateTime");

              count++;

            }

            // The unique index order comes from HashMap iteration, so it is arbitrary.
            // mRuleSetList and mClassList are then filled by an equality search against these
            // arrays, so they stay consistent with that order.
            mNumUniqueRuleSets = ruleSets.size();
            mUniqueRuleSetList = new RuleSet[mNumUniqueRuleSets];
            mUniqueRuleSetStringList = new String[mNumUniqueRuleSets];
            mInstancesInRuleSets = new int[mNumUniqueRuleSets][];
            Iterator rsIter = ruleSets.entrySet().iterator();
            count = 0;
            while (rsIter.hasNext())
            {
              Map.Entry entry = (Map.Entry) rsIter.next();
              mUniqueRuleSetList[count] = (RuleSet) entry.getKey();
              mUniqueRuleSetStringList[count] = ((RuleSetSpecificationImpl) (mUniqueRuleSetList[count])).toString();
              HashSet useThisRuleSet = (HashSet) entry.getValue();
              int[] usesList = new int[useThisRuleSet.size()];
              Iterator usesIter = useThisRuleSet.iterator();
              int i = 0;
              while (usesIter.hasNext())
              {
                usesList[i++] = ((Integer) usesIter.next()).intValue();
              }
              mInstancesInRuleSets[count] = usesList;
              count++;
            }
            mRuleSetList = new int[resultCount];
            // Maps each row to its unique ruleset index. Example: row rulesets X, Y, X with unique
            // order [Y, X] give mRuleSetList = [1, 0, 1].
            for (int i = 0; i < rulesetList.length; i++)
            {
              for (int j = 0; j < mNumUniqueRuleSets; j++)
              {
                if (rulesetList[i].equals(mUniqueRuleSetList[j]))
                {
                  mRuleSetList[i] = j;
                  break;
                }
              }
            }

            mNumUniqueClasses = classes.size();
            mUniqueClassList = new String[mNumUniqueClasses];
            mInstancesInClasses = new int[mNumUniqueClasses][];
            Iterator classIter = classes.entrySet().iterator();
            count = 0;
            while (classIter.hasNext())
            {
              Map.Entry entry = (Map.Entry) classIter.next();
              mUniqueClassList[count] = (String) entry.getKey();
              HashSet useThisClass = (HashSet) entry.getValue();
              int[] usesList = new int[useThisClass.size()];
              Iterator usesIter = useThisClass.iterator();
              int i = 0;
              while (usesIter.hasNext())
              {
                usesList[i++] = ((Integer) usesIter.next()).intValue();
              }
              mInstancesInClasses[count] = usesList;
              count++;
            }
            // Same mapping for classes. mUniqueClassList[mClassList[i]] gives row i's class name.
            mClassList = new int[resultCount];
            for (int i = 0; i < classList.length; i++)
            {
              for (int j = 0; j < mNumUniqueClasses; j++)
              {
                if (classList[i].equals(mUniqueClassList[j]))
                {
                  mClassList[i] = j;
                  break;
                }
              }
            }


            mNumUniqueFieldNameList = fieldNames.size();
            mUniqueFieldNameList = new String[mNumUniqueFieldNameList];
            mInstancesForFieldName = new int[mNumUniqueFieldNameList][];
            // Unique field names are pooled so that the strings match those read back through
            // readFieldValueConclusion, which also pools them.
            Iterator fnIter = fieldNames.entrySet().iterator();
            count = 0;
            while (fnIter.hasNext())
            {
              Map.Entry entry = (Map.Entry) fnIter.next();
              mUniqueFieldNameList[count] = StringPool.add((String) entry.getKey());
              HashSet useThisFieldName = (HashSet) entry.getValue();
              int[] usesList = new int[useThisFieldName.size()];
              Iterator usesIter = useThisFieldName.iterator();
              int i = 0;
              while (usesIter.hasNext())
              {
                usesList[i++] = ((Integer) usesIter.next()).intValue();
              }
              mInstancesForFieldName[count] = usesList;
              count++;
            }
          }
          else
          {
            // no instances found: derive the dependency key from a stand-in page
            ClipboardPage dummyInstance = ClipboardPageFactory.acquire();
            dummyInstance.putString("pxObjClass", aClassName);
            dummyInstance.putString("pyFieldValue", aFieldValue);
            mDependencyKeyList[0] = ConclusionCache.deriveDependencyKeyForFieldValue(dummyInstance);
          }

          // Zero when the query found nothing. The per-instance arrays are then left unset, and
          // getIndex returns -1 before it reads them.
          mNumFieldValues = resultCount;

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
    // The caller receives the list page, including pxResults.
    return outputPage;
  }


  protected FieldValueConclusion()
  {
  }


  /**
   * Create a field value conclusion based on the given field value.
   *
   * @param aFieldValue The field value to initialize based on.
   */
  public FieldValueConclusion(String aFieldValue)
  {
    // Always queries the Rule-Obj-FieldValue class.
    initialize("Rule-Obj-FieldValue", aFieldValue);
  }

  /** For Rule-Obj-FieldValue instances, return the value of pyFieldValue. */
  public String getNameFromDependency(StringMap aPotentialDependencyKeys)
  {
    // Only Rule-Obj-FieldValue instances name a conclusion of this type. Any other class gives
    // null.
    if (aPotentialDependencyKeys.getString("pxObjClass").equals("Rule-Obj-FieldValue"))
    {
      return aPotentialDependencyKeys.getString("pyFieldValue");
    }
    else
    {
      return null;
    }
  }


  /**
   * Get the index for a class and field name pair.
   *
   * @param aClassName The class to get the index for.
   * @param aFieldName The fieldName to get the index for.
   * @param aRuleSetList The rulesetList for the user.
   * @return The index for the class and field name pair.
   */
  protected int getIndex(String aClassName, String aFieldName, RulesetList aRuleSetList)
  {
    if (aClassName == null || aClassName.length() == 0 || aRuleSetList == null)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("attempted to get index using class " + aClassName + " and ruleset list " + aRuleSetList);
      }
      return -1;
    }

    // With no instances, every lookup misses.
    if (mNumFieldValues == 0)
    {
      return -1;
    }
    else if (mNumFieldValues == 1)
    {
      if (aFieldName.equalsIgnoreCase(mFieldNameList[0]) && !mIsBlocked[0]
        && aRuleSetList.isRulesetInList(mUniqueRuleSetList[mRuleSetList[0]])
        && ClassMap.getClassMap().getRelationshipDistance(mUniqueClassList[mClassList[0]], aClassName) > -1)
      {
        return 0;
      }
      return -1;
    }


    // Returns an index into the per-instance arrays, or -1. The filters run in this order: field
    // name (ignoring case), ruleset membership, closest class, then ruleset order as a
    // tie-breaker. A blocked winner gives -1; the next candidate is not tried.
    int winner = -1; // the winning index
    // Sized to mNumFieldValues because no filter can keep more candidates than there are
    // instances. Each filter compacts the array in place, which works because the write position
    // never passes the read position.
    int candidate[] = IntArrayFactory.acquire(mNumFieldValues);
    int matchingCandidates = 0;



    ////// scan the field name list to get all field values with this field name

    for (int fnIdx = 0; fnIdx < mNumUniqueFieldNameList; fnIdx++)
    {
      // Case is ignored, so "Status" and "STATUS" select the same instances. The loop stops at the
      // first match, which relies on field names being unique in mUniqueFieldNameList.
      if (aFieldName.equalsIgnoreCase(mUniqueFieldNameList[fnIdx]))
      {
        for (int j = 0; j < mInstancesForFieldName[fnIdx].length; j++)
        {
          candidate[matchingCandidates++] = mInstancesForFieldName[fnIdx][j];
        }
        break;
      }
    }


    // if none of the field values match, we're done (or if we fell off the end of the list)

    if (matchingCandidates <= 0)
    {
      IntArrayFactory.release(candidate);
      return winner;
    }


    ////// keep only the candidates whose ruleset is in the user's ruleset list



    char isRulesetVisible[] = CharArrayFactory.acquire(mNumUniqueRuleSets);

    for (int i = 0; i < mNumUniqueRuleSets; i++)
    {
      isRulesetVisible[i] = 'u';
    }

    int numCandidatesByFieldName = matchingCandidates;
    matchingCandidates = 0;

    for (int candIdx = 0; candIdx < numCandidatesByFieldName; candIdx++)
    {
      int thisCandidatesRuleSet = mRuleSetList[candidate[candIdx]];
      if (isRulesetVisible[thisCandidatesRuleSet] == 'u')
      {
        isRulesetVisible[thisCandidatesRuleSet] = (aRuleSetList.isRulesetInList(mUniqueRuleSetList[thisCandidatesRuleSet]) ? 'y' : 'n');
      }
      if (isRulesetVisible[thisCandidatesRuleSet] == 'y')
      {
        candidate[matchingCandidates++] = candidate[candIdx];
      }
    }
    CharArrayFactory.release(isRulesetVisible);

    if (matchingCandidates > 0)
    {
      int numInRulesetList = matchingCandidates;
      matchingCandidates = 0;

      int thisDistance;
      int currentSmallestDistance = Integer.MAX_VALUE;

      // keep the candidates whose class is closest to the requested class
      int classDistanceResults[] = IntArrayFactory.acquire(mNumUniqueClasses);
      for (int i = 0; i < mNumUniqueClasses; i++)
      {
        classDistanceResults[i] = Integer.MIN_VALUE;
      }
      for (int i = 0; i < numInRulesetList; i++)
      {
        int thisUniqueClassIndex = mClassList[candidate[i]];
        if (classDistanceResults[thisUniqueClassIndex] == Integer.MIN_VALUE)
        {
          classDistanceResults[thisUniqueClassIndex] =
            ClassMap.getClassMap().getRelationshipDistance(mUniqueClassList[thisUniqueClassIndex], aClassName);
        }
        thisDistance = classDistanceResults[thisUniqueClassIndex];
        if (thisDistance == -1)
        {
          continue;
        }
        // A strictly closer class restarts the list with this candidate alone. An equal distance
        // appends to it. Example: distances 2, 1, 1 leave the second and third candidates.
        if (thisDistance < currentSmallestDistance)
        {
          currentSmallestDistance = thisDistance;
          candidate[0] = candidate[i];
          matchingCandidates = 1;
        }
        else if (thisDistance == currentSmallestDistance)
        {
          candidate[matchingCandidates++] = candidate[i];
        }
      }
      IntArrayFactory.release(classDistanceResults);

      if (matchingCandidates == 1)
      {
        winner = candidate[0];
      }
      else if (matchingCandidates > 1)
      {
        // check the ruleset
        int currentWinner = candidate[0];
        // A ruleset the user's list ranks higher replaces the current winner, judged by compare()
        // < 0. On a full tie the earlier candidate in the array stays.
        for (int i = 1; i < matchingCandidates; i++)
        {
          if (aRuleSetList.compare(mUniqueRuleSetList[mRuleSetList[currentWinner]],
            mUniqueRuleSetList[mRuleSetList[candidate[i]]]) < 0)
          {
            currentWinner = candidate[i];
          }
        }
        winner = currentWinner;
      }

      if (winner >= 0)
      {
        // Blocking is checked only after the winner is chosen. A blocked rule therefore hides
        // every lower-ranked match for the same field rather than passing the lookup to it.
        if (mIsBlocked[winner])
        {
          winner = -1;
        }
      }

    }
    // Factory arrays are released on every return path after they are acquired, including the
    // early return when no field name matches.
    IntArrayFactory.release(candidate);
    return winner;

  }


  /**
   * Gets the localized value for a field value.
   *
   * @param aClassName The name of the class to lookup.
   * @param aFieldName The name of the field to lookup.
   * @param aRuleSetList The ruleset list of the user.
   * @param aDepInfo The RuleDependencyInformation.
   * @return The localized value for the string. Null if the localized value was not found.
   */
  public String getLocalizedValue(String aClassName, String aFieldName, RulesetList aRuleSetList,
                                  RuleDependencyInformation aDepInfo)
  {
    // aDepInfo is filled only on a hit, so on a miss it keeps whatever it held before.
    int index = getIndex(aClassName, aFieldName, aRuleSetList);
    if (index == -1)
    {
      return null;
    }

    if (aDepInfo != null)
    {
      aDepInfo.mObjClass = "Rule-Obj-FieldValue";
      aDepInfo.mInsKey = mInstanceKeyList[index];
      aDepInfo.mRuleSet = mRuleSetStringList[index];
      aDepInfo.mFamilyName = mFamilyName;
      aDepInfo.mUpdateDateTime = mUpdateDateTimeList[index];
    }

    return mLocalizedValueList[index];
  }

  /**
   * Determines if the field value is visible for the given class and ruleset list.
   *
   * @param aClassName The name of the class to lookup.
   * @param aFieldName The name of the field to lookup.
   * @param aRuleSetList The ruleset list of the user
   * @return True if the field is in the rulelist and not blocked.
   */
  public boolean isVisible(String aClassName, String aFieldName, RulesetList aRuleSetList)
  {
    int index = getIndex(aClassName, aFieldName, aRuleSetList);
    return (index >= 0);
  }

  /** Gets a FieldValueConclusion. */
  static FieldValueConclusion getFieldValueConclusion(String aFieldValue)
  {
    // Cache keys are upper-cased, so lookups that differ only in case share one conclusion.
    aFieldValue = StringUtils.toUpperCase(null, aFieldValue);
    FieldValueConclusion s = (FieldValueConclusion) ConclusionCache.get(sTypeID, aFieldValue, sVersion);
    if (s == null)
    {
      PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
      // Without a thread or database no conclusion can be built. The caller then gets null, and
      // nothing is cached.
      if (thread == null || thread.getDatabase() == null)
      {
        return null;
      }
      s = new FieldValueConclusion(aFieldValue);
      ConclusionCache.add(s);
    }
    return s;
  }
}
