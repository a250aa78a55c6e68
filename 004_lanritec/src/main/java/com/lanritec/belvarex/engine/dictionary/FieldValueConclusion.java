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
import java.util.Set;

public class FieldValueConclusion implements Conclusion
{
	public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";

	public static final String VERSION = ModuleVersion.register(
			"$Id: FieldValueConclusion.java,v 1.17 2007/04/20 13:44:19 devuser Exp $");

	private static final LogHelper oLog = new LogHelper(FieldValueConclusion.class);

	private static final long serialVersionUID = 3208573459760846163L;

	static final String sVersion = "3";

    static final String sType = "FieldValue";
    
    static final int sTypeID = 3;

	private boolean mReflectedInDatabase = false;
	private long mLastAccessTime;
	private int[] mClassList;
    public String mName;
    private String[] mFamilyName;
    protected int mNumFieldValues;
    /**
     * This is a parallel array (mNumFieldValue items)
     * to mClassList and has values that are indexes
     * into their own array
     */
    private String[] mFieldValueNameList;
    private String[] mUniqueClassList;
    private int[][] mInstancesInClasses;
    private String[] mDependencyKeyList = new String[1];
    protected String[] mInstanceKeyList;
    /**
     * Tracks ruleset assignments for rules
     */
    private int[][] mInstancesInRuleSets;
    private boolean[] mIsBlocked;
    private String[] mLocalizedValueList;
    /**
     * This is a parallel array (mNumFieldValues items)
     * to mClassList and has values that are indexes
     * into their own array
     */
    private int[] mRuleSetList;
    private String[] mRuleSetAndVersionStringList;
    private String[] mRuleSetStringList;
    private RuleSet[] mUniqueRuleSetList;
    private String[] mUniqueRuleSetStringList;
    /**
     * Tracks number of classes
     */
    private int mNumUniqueClasses;
    private int mNumUniqueRuleSets;
    private int mNumUniqueFieldNameList;
    private String[] mUniqueFieldNameList;
    /**
     * reverse lookup into field name list to determine which
     * FieldValues are associated with a given field (mirrors mClassList)
     */
    private int[][] mInstancesForFieldName;
    /**
     * this tracks of the field name for each field value
     */
    private String[] mFieldNameList;
    /**
     * tracks update datetime for field values
     */
    private String[] mUpdateDateTimeList;
    private boolean[] mIsWithdrawn;
    private boolean mAnyWithdrawn;
    
    
	public String getName()
	{
		return mName;
	}

	public String getType()
	{
		return (sType);
	}
	
    public int getTypeID()
    {
        return(sTypeID);
    }

	public String getVersion()
	{
		return (sVersion);
	}

	public String[] getDependencies()
	{
		return mDependencyKeyList;
	}

	public long getLastAccessTime()
	{
		return mLastAccessTime;
	}

	public void setLastAccessTime(long aLastAccessTime)
	{
		mLastAccessTime = aLastAccessTime;
	}
	@SuppressWarnings("unused")
    public long getPruneAtAge()
	{
		// The prune age is one hour: 60 * 60 * 1000 = 3,600,000 ms.
		return 60 * 60 * 1000;
	}

	public boolean isReflectedInDatabase()
	{
		return mReflectedInDatabase;
	}

	public void setReflectedInDatabase()
	{
		mReflectedInDatabase = true;
	}

	public void dump(PrintWriter aWriter)
	{
		// The leading comma in the header and in each row leaves the first CSV column empty.
		aWriter.print(",Class,Field Name,Field Value,Ruleset,Key,Is Blocked,Is Withdrawn,Localized Value\n");
        for (int i = 0; i < mNumFieldValues; i++)
		{
			aWriter.print(",");
			// Class and ruleset columns are printed without CSV escaping; only the value, key and
			// localized text are escaped.
			aWriter.print(mUniqueClassList[mClassList[i]]);
			aWriter.print(",");
			aWriter.print(mFieldNameList[i]);
			aWriter.print(",");
			StringUtils.writeEscapedCSVEntry(mFieldValueNameList[i], aWriter);
			aWriter.print(",");
			aWriter.print(mRuleSetAndVersionStringList[i]);
			aWriter.print(",");
			StringUtils.writeEscapedCSVEntry(mInstanceKeyList[i], aWriter);
			aWriter.print(",");
			aWriter.print(mIsBlocked[i]);
            aWriter.print(",");
            aWriter.print(mIsWithdrawn[i]);
			aWriter.print(",");
			StringUtils.writeEscapedCSVEntry(mLocalizedValueList[i], aWriter);
			aWriter.print("\n");
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		writeFieldValueConclusion(out);
	}
	
	/**
	 * The order of the writes is the stream format. readFieldValueConclusion reads the same fields
	 * in the same order, so both must change together. mNumFieldValues and the other counts are
	 * not written and are derived from the array lengths on read.
	 */
	protected void writeFieldValueConclusion(ObjectOutputStream out) throws IOException
	{
		out.writeObject(this.mName);
		out.writeObject(this.mClassList);
		out.writeObject(this.mDependencyKeyList);
		out.writeObject(this.mFamilyName);
		out.writeObject(this.mInstanceKeyList);
		out.writeObject(this.mInstancesInClasses);
		out.writeObject(this.mInstancesInRuleSets);
		out.writeObject(this.mIsBlocked);
		out.writeObject(this.mFieldValueNameList);
		out.writeObject(this.mRuleSetAndVersionStringList);
		out.writeObject(this.mRuleSetStringList);
		out.writeObject(this.mUniqueClassList);
		out.writeObject(this.mUniqueRuleSetStringList);
		// mUniqueRuleSetList is not serialized, it is rebuilt on read
		out.writeObject(this.mUpdateDateTimeList);
		out.writeObject(this.mUniqueFieldNameList);
		out.writeObject(this.mInstancesForFieldName);
		out.writeObject(this.mFieldNameList);
		out.writeObject(this.mLocalizedValueList);
		out.writeObject(this.mRuleSetList);
		out.writeObject(this.mIsWithdrawn);
	}

	
	/**
	 * This method is reponsible for the actual reading of the FieldValueConclusion.
	 * It is factored this way so that subclasses can use this method in any
	 * overrides of the readObject method, since there is no direct super
	 * invocation in serialization.  If any or subclass needs to deserialize
	 * differently, create another protected method that each subclass can call.
	 * @param in The ObjectInputStream that contains the serialized object
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	protected void readFieldValueConclusion(ObjectInputStream in) throws IOException,ClassNotFoundException
	{
		this.mName = StringPool.add((String)in.readObject());
		this.mClassList = (int[])in.readObject();
		this.mDependencyKeyList = (String[])in.readObject();
		this.mFamilyName = (String[])in.readObject();
		this.mInstanceKeyList = (String[])in.readObject();
		this.mInstancesInClasses = (int[][])in.readObject();
		this.mInstancesInRuleSets = (int[][])in.readObject();
		this.mIsBlocked = (boolean[])in.readObject();
		this.mFieldValueNameList = (String[])in.readObject();
		this.mRuleSetAndVersionStringList = (String[])in.readObject();
		this.mRuleSetStringList = (String[])in.readObject();
		this.mUniqueClassList = (String[])in.readObject();
		this.mUniqueRuleSetStringList = (String[])in.readObject();
		this.mUpdateDateTimeList = (String[])in.readObject();
		this.mUniqueFieldNameList = (String[])in.readObject();
		this.mInstancesForFieldName = (int[][])in.readObject();
		this.mFieldNameList = (String[])in.readObject();
		this.mLocalizedValueList = (String[])in.readObject();
		this.mRuleSetList = (int[])in.readObject();
		this.mIsWithdrawn = (boolean[])in.readObject();
		// The counts are derived from the array lengths. A null array (an empty conclusion) gives
		// 0, so the loops below never index it.
		if( this.mClassList == null )
		{
			this.mNumFieldValues = 0;
		}
		else
		{
			this.mNumFieldValues = this.mClassList.length;
		}
		if( this.mUniqueClassList == null )
		{
			this.mNumUniqueClasses = 0;
		}
		else
		{
			this.mNumUniqueClasses = this.mUniqueClassList.length;
		}
		if( this.mUniqueRuleSetStringList == null )
		{
			this.mNumUniqueRuleSets = 0;
		}
		else
		{
			this.mNumUniqueRuleSets = this.mUniqueRuleSetStringList.length;
		}
		if( this.mUniqueFieldNameList == null )
		{
			this.mNumUniqueFieldNameList = 0;
		}
		else
		{
			this.mNumUniqueFieldNameList = this.mUniqueFieldNameList.length;
		}
		//pool strings
		for( int i=0; i<this.mNumUniqueClasses; i++ )
		{
			this.mUniqueClassList[i] = StringPool.add( this.mUniqueClassList[i] );
		}
		for( int i=0; i<this.mNumUniqueRuleSets; i++ )
		{
			this.mUniqueRuleSetStringList[i] = StringPool.add( this.mUniqueRuleSetStringList[i] );
		}
		for( int i=0; i<this.mNumUniqueFieldNameList; i++ )
		{
			this.mUniqueFieldNameList[i] = StringPool.add( this.mUniqueFieldNameList[i] );
		}
		// These three arrays are pooled only when mNumFieldValues > 0, which means they were
		// non-null when written.
		for( int i=0; i<this.mNumFieldValues; i++ )
		{
			this.mFieldNameList[i] = StringPool.add( this.mFieldNameList[i] );
			this.mFieldValueNameList[i] = StringPool.add( this.mFieldValueNameList[i] );
			this.mRuleSetStringList[i] = StringPool.add( this.mRuleSetStringList[i] );
			
		}
		//mUniqueRuleSetList is not serialized, rebuild it from the strings
		this.mUniqueRuleSetList = new RuleSet[this.mNumUniqueRuleSets];
		for( int i = 0; i<this.mNumUniqueRuleSets; i++ )
		{

			try
			{
				this.mUniqueRuleSetList[i] = 
					RuleSetSpecificationImpl.getInstance(this.mUniqueRuleSetStringList[i]);
			}
			catch (BadRulesetException ex)
			{
				throw new PRRuntimeException("caught bad ruleset exception: " + ex.getMessage());
			}
		}
		// mAnyWithdrawn is not serialized, so it is recomputed from the restored flags.
		for (int idx = 0; idx < this.mNumFieldValues; idx += 1)
		{
			if (this.mIsWithdrawn[idx])
			{
				this.mAnyWithdrawn = true;
				break;
			}
		}

	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException
	{
		readFieldValueConclusion(in);
	}
	
	/**
	  * Lists the field value instances from the database and builds the
	  * lookup structures and the dependency key from them.
	  * @param aClassName Name of the class that is listed
	  * @param aFieldValue Name of the field value for which this index is to be
	  * constructed
	  * @return the ClipboardPage that was initialized.  The caller must <CODE>release</CODE>
	  * it properly so that it can be reused if desired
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
		// Property lookup, auto-chaining and inference are turned off while the list runs. The
		// nested finally blocks restore them in reverse order, even when the query throws.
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
		            // pyMaxRecords "0" is passed to the list call as the row limit for this query.
		            outputPage.putString("pyMaxRecords", "0");
		
		            //condition
		            ClipboardProperty conditionListProperty = outputPage.getProperty("pyCondition");
		            //instance key where clause
		            ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
		            StringBuffer insId = StringBufferFactory.acquire();
		            // pxInsId is matched with LIKE against this suffix pattern, so every instance
		            // whose key ends with the field value name is listed, whatever its class or
		            // field.
		            insId.append("!%!").append(mName);
		            nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
		            nameConditionPage.putString("pyConditionFieldName", "pxInsId");
		            nameConditionPage.putString("pyConditionOperation", "like");
		            nameConditionPage.putString("pyConditionValue1", StringBufferFactory.exchangeForString(insId));
		            conditionListProperty.add(nameConditionPage);
		            //rule available where clause
		            nameConditionPage = ClipboardPageFactory.acquire();
		            nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
		            nameConditionPage.putString("pyConditionFieldName", "pyRuleAvailable");
		            // Rows whose pyRuleAvailable is "No" are excluded in the query. Blocked and
		            // withdrawn rows are kept because getIndex gives them their own meaning.
		            nameConditionPage.putString("pyConditionOperation", "notLike");
		            nameConditionPage.putString("pyConditionValue1", "No");
		            conditionListProperty.add(nameConditionPage);
		
		            int resultCount = 0;
		            try
		            {
			            resultCount = thread.getDatabase().list(outputPage,false);
		            }
		            catch (DatabaseException ex)
		            {
		                throw new PRRuntimeException( "caught db exception while build field value conclusion: " +
		                												aFieldValue +
		                												", ex: " +
		                												ex.getMessage() );
		            }
		
		            if( resultCount > 0 )
		            {
		                //create the list and corresponding name list
		                String[] classList = new String[resultCount];
		                String[] fieldNameList = new String[resultCount];
		                RuleSet[] rulesetList = new RuleSet[resultCount];
		                this.mInstanceKeyList = new String[resultCount];
		                mRuleSetStringList = new String[resultCount];
		                this.mRuleSetAndVersionStringList = new String[resultCount];
		                this.mIsBlocked = new boolean[resultCount];
						this.mIsWithdrawn = new boolean[resultCount];
		                this.mFieldValueNameList = new String[resultCount];
		                this.mUpdateDateTimeList = new String[resultCount];
		                mFieldNameList = new String[resultCount];
		                this.mLocalizedValueList = new String[resultCount];
		                this.mFamilyName = new String[resultCount];
		                //rulesets, classes and field names, each mapped to the instances using them
		                HashMap ruleSets = new HashMap();
		                HashMap classes = new HashMap();
		                HashMap fieldNames = new HashMap();
		                ClassDefinitionImpl fieldValueClassDef = ClassDefinitionImpl.getClass("Rule-Obj-FieldValue");
		
		                ClipboardProperty listProp = outputPage.getProperty("pxResults");
		                Iterator iter = listProp.iterator();
		                int count = 0;
		                boolean firstTime = true;
		                while (iter.hasNext())
		                {
		                    ClipboardProperty propElem = (ClipboardProperty)iter.next();
		                    ClipboardPage propDef = (ClipboardPage)propElem.getPageValue();
		                    //store the data in arrays
		                    classList[count] = propDef.getString("pyClassName");
		                    fieldNameList[count] = propDef.getString("pyFieldName");
		                    this.mInstanceKeyList[count] = propDef.getString("pzInsKey");
		                    if( firstTime )
		                    {
								// The dependency key is taken from the first row only. All rows
								// share the same pyFieldValue through the pxInsId filter, so one
								// key covers the conclusion.
								this.mDependencyKeyList[0] =
										ConclusionCache.deriveDependencyKeyForFieldValue( propDef );
		                        firstTime = false;
		                    }
		                    this.mFamilyName[count] = InstanceName.getFamilyName( fieldValueClassDef, propDef );
		                    this.mFieldValueNameList[count] = StringPool.add(propDef.getString("pyFieldValue"));
		                    mRuleSetStringList[count] = StringPool.add(propDef.getString("pyRuleSet"));
		                    String rulesetVersion = propDef.getString("pyRuleSetVersion");
		
		                    try
		                    {
		                    	rulesetList[count] = RuleSetSpecificationImpl.getInstance( mRuleSetStringList[count], rulesetVersion );
							}
							catch (BadRulesetException ex)
							{
								throw new PRRuntimeException("caught bad ruleset exception: " + ex.getMessage());
							}
		                    this.mRuleSetAndVersionStringList[count] = rulesetList[count].toString();
		                    HashSet usesRuleSets = (HashSet)ruleSets.get( rulesetList[count] );
		                    if (usesRuleSets == null)
		                    {
		                    	usesRuleSets = new HashSet();
		                        ruleSets.put(rulesetList[count], usesRuleSets);
		                    }
		                    usesRuleSets.add(IntegerPool.get(count));
		                    //assemble classes list
		                    HashSet usesClass = (HashSet)classes.get( classList[count] );
		                    if( usesClass == null )
		                    {
		                        usesClass = new HashSet();
		                        classes.put(classList[count], usesClass);
		                    }
		                    usesClass.add(IntegerPool.get(count));
		                    //assemble field names list
		                    HashSet usesFieldName = (HashSet)fieldNames.get( fieldNameList[count] );
		                    if( usesFieldName == null )
		                    {
		                        usesFieldName = new HashSet();
		                        fieldNames.put(fieldNameList[count], usesFieldName);
		                    }
		                    usesFieldName.add(IntegerPool.get(count));
		                    // Blocked and withdrawn are exclusive states from one pyRuleAvailable
		                    // value. This fails with a NullPointerException if a row has no
		                    // pyRuleAvailable.
		                    this.mIsBlocked[count] = propDef.getString("pyRuleAvailable").equals("Blocked");
		                    this.mIsWithdrawn[count] = propDef.getString("pyRuleAvailable").equals("Withdrawn");
		                    if (this.mIsWithdrawn[count]) {
		                        this.mAnyWithdrawn = true;
		                    }
		                    mFieldNameList[count] = StringPool.add(propDef.getString("pyFieldName"));
		                    this.mLocalizedValueList[count] = propDef.getString("pyLocalizedValue");
		                    this.mUpdateDateTimeList[count] = propDef.getString("pxUpdateDateTime");
		                    count++;
		                }
		
		                //now we can construct the rule set list
		                //first step is to set mUniqueRuleSetList
		                mNumUniqueRuleSets = ruleSets.size();
		                this.mUniqueRuleSetList = new RuleSet[mNumUniqueRuleSets];
		                this.mUniqueRuleSetStringList = new String[mNumUniqueRuleSets];
		                this.mInstancesInRuleSets = new int[mNumUniqueRuleSets][];
						Iterator rsIter = ruleSets.entrySet().iterator();
						count = 0;
						while (rsIter.hasNext())
						{
							Map.Entry entry = (Map.Entry) rsIter.next();
							this.mUniqueRuleSetList[count] = (RuleSet) entry.getKey();
							this.mUniqueRuleSetStringList[count] = mUniqueRuleSetList[count].toString();
							HashSet useThisRuleSet = (HashSet)entry.getValue();
							int[] usesList = new int[useThisRuleSet.size()];
							Iterator usesIter = useThisRuleSet.iterator();
							int i = 0;
							while( usesIter.hasNext() )
							{
								usesList[i++] = ((Integer)usesIter.next()).intValue();
							}
							this.mInstancesInRuleSets[count] = usesList;
							count++;
						}
		                //this next loop can be replaced with a hashmap if performance gets iffy
		                mRuleSetList = new int[resultCount];
		                for( int i=0; i<rulesetList.length; i++ )
		                {
		                	for (int j = 0; j < mNumUniqueRuleSets; j++)
		                	{
		                		if (rulesetList[i].equals( this.mUniqueRuleSetList[j]))
		                		{
		                			this.mRuleSetList[i] = j;
		                			break; // no sense searching further
		                		}
		                	}
		                }
		
						//now do the same for classes
		                mNumUniqueClasses = classes.size();
		                this.mUniqueClassList = new String[mNumUniqueClasses];
		                this.mInstancesInClasses = new int[mNumUniqueClasses][];
						Iterator classIter = classes.entrySet().iterator();
						count = 0;
						while (classIter.hasNext())
						{
							Map.Entry entry = (Map.Entry) classIter.next();
							this.mUniqueClassList[count] = (String) entry.getKey();
							HashSet useThisClass = (HashSet)entry.getValue();
							int[] usesList = new int[useThisClass.size()];
							Iterator usesIter = useThisClass.iterator();
							int i = 0;
							while( usesIter.hasNext() )
							{
								usesList[i++] = ((Integer)usesIter.next()).intValue();
							}
							this.mInstancesInClasses[count] = usesList;
							count++;
						}
		                //this next loop can be replaced with a hashmap if performance gets iffy
		                mClassList = new int[resultCount];
		                for( int i=0; i<classList.length; i++ )
		                {
		                	for (int j = 0; j < mNumUniqueClasses; j++)
		                	{
		                		if (classList[i].equals( mUniqueClassList[j]))
		                		{
		                			this.mClassList[i] = j;
		                			break; // no sense searching further
		                		}
		                	}
		                }
		
						//now do the same for field names
		                mNumUniqueFieldNameList = fieldNames.size();
		                this.mUniqueFieldNameList = new String[mNumUniqueFieldNameList];
		                this.mInstancesForFieldName = new int[mNumUniqueFieldNameList][];
						Iterator fnIter = fieldNames.entrySet().iterator();
						count = 0;
						while (fnIter.hasNext())
						{
							Map.Entry entry = (Map.Entry) fnIter.next();
							this.mUniqueFieldNameList[count] = StringPool.add((String) entry.getKey());
							HashSet useThisFieldName = (HashSet)entry.getValue();
							int[] usesList = new int[useThisFieldName.size()];
							Iterator usesIter = useThisFieldName.iterator();
							int i = 0;
							while( usesIter.hasNext() )
							{
								usesList[i++] = ((Integer)usesIter.next()).intValue();
							}
							this.mInstancesForFieldName[count] = usesList;
							count++;
						}
		            }
					else
		            {
						/*
						 * No instances were found; the dependency key is still
						 * derived from a stand-in page so the conclusion is tracked.
						 */
		            	ClipboardPage dummyInstance = ClipboardPageFactory.acquire();
		            	dummyInstance.putString("pxObjClass", aClassName);
		            	dummyInstance.putString("pyFieldValue", aFieldValue);
		            	this.mDependencyKeyList[0] = ConclusionCache.deriveDependencyKeyForFieldValue(dummyInstance);
		            }
		
		            // The count is set last, so the scan loops only see values once all the
		            // parallel arrays are filled.
		            this.mNumFieldValues = resultCount;
				}
				finally
				{
					thread.setInferenceEngineEnabled( previousInfEngineEnabled );
				}
			}
			finally
			{
				thread.setDisableAutoChaining( previousAutoChainSetting );
			}
		}
		finally
		{
			// Property info lookup is set back to true, not to an earlier value, because no
			// earlier value was saved.
			thread.setPropertyInfoLookupEnabled( true );
		}
		return outputPage;
	}

	protected FieldValueConclusion()
	{
	}

	/**
	 * Constructor for use by the conclusion cache
	 *
     * @param aFieldValue String
     */
    FieldValueConclusion( String aFieldValue )
    {
    	// Only instances of Rule-Obj-FieldValue are listed. The returned clipboard page is not
    	// released here.
    	initialize( "Rule-Obj-FieldValue", aFieldValue );
    }

	/**
	 * Returns the field value named by the dependency keys passed in.
	 *
	 * @param aPotentialDependencyKeys dependency keys that may belong to
	 *        this kind of Conclusion
	 * @return String field value from the dependency keys or null if the
	 *         keys do not belong to a field value
	 */
	public String getNameFromDependency(StringMap aPotentialDependencyKeys)
	{
		// This throws a NullPointerException if the map has no pxObjClass entry.
		if (aPotentialDependencyKeys.getString("pxObjClass").equals("Rule-Obj-FieldValue"))
		{
			return (aPotentialDependencyKeys.getString("pyFieldValue"));
		}
		else
		{
			return (null);
		}
	}

	/**
     * Get the index of the best candidate, a possible error case
     * requires checking of the result.
     *
     * If there is a single field value, it returns 0 unless it is
     * blocked or withdrawn, its ruleset is not in the ruleset list,
     * its class is not related to the requested class or its field
     * name does not match; in those cases it returns -1.
     * <br/>
     * If there are multiple candidates, the best one is chosen
     * by field name, ruleset visibility, class distance and
     * ruleset list precedence.
     *
     * @param aClassName Name of the class that we are localizing
     * the String for
     * @param aFieldName Name of the field to localize
     * @param aRuleSetList List of rulesets in effect
	 * @return index into current field values, -1 if not found
	 */
    protected int getIndex(String aClassName, String aFieldName, RulesetList aRuleSetList)
	{
		// A null or empty class, or a null ruleset list, cannot be matched, so -1 is returned
		// before any array is touched. A null aFieldName is not checked and would fail later.
		if (aClassName == null || aClassName.length() == 0 || aRuleSetList == null)
		{
	    	if (oLog.isDebugEnabled())
	    	{
	    		oLog.debug("attempted to get index using class " + aClassName + " and ruleset list " + aRuleSetList);
	    	}
			return -1;
		}
		if (mNumFieldValues == 0)
		{
			return -1;
		}
		if (mNumFieldValues == 1)
		{
			/*
			 * only one...use it if it is not blocked or withdrawn, is
			 * visible, its class is related and its field name matches
			 */
			if (mIsBlocked[0] || mIsWithdrawn[0])
			{
				return -1;
			}
			if (!aRuleSetList.isRulesetInList(mUniqueRuleSetList[mRuleSetList[0]]))
			{
				return -1;
			}
			// getRelationshipDistance returns -1 (or less) when the classes are not related.
			if (ClassMap.getClassMap().getRelationshipDistance(mUniqueClassList[mClassList[0]], aClassName) <= -1)
			{
				return -1;
			}
			// The single-entry shortcut compares against unique field name 0, which is this
			// entry's name only because there is exactly one value.
			if (! aFieldName.equalsIgnoreCase(mUniqueFieldNameList[0]))
			{
				return -1;
			}
			return 0; // everything passed, so return 0, the only possible index
		}
		else
		{
			// nothing to ignore on the first pass
			return getIndex( aClassName, aFieldName, aRuleSetList, null );
		}
	}

	/**
	 * Scans the field values for the best match.  The candidate list is
	 * sized to the maximum and filtered in place: first by field name,
	 * then by ruleset visibility, then by closest class, and finally by
	 * ruleset list precedence.  A blocked winner yields -1; a withdrawn
	 * winner causes its class and ruleset combination to be ignored and
	 * the scan to be repeated.
	 *
	 * @param aClassName Name of the class that we are localizing the String for
	 * @param aFieldName Name of the field to localize
	 * @param aRuleSetList List of rulesets in effect
	 * @param aClassRuleSetCombosToIgnore map from class name to the set of
	 * ruleset names to skip for that class, may be null
	 * @return index into current field values, -1 if not found
	 */
	private int getIndex(String aClassName, String aFieldName, RulesetList aRuleSetList,
			Map aClassRuleSetCombosToIgnore)
	{
		int winner = -1;
		// The array is sized to hold every field value, so the field-name pass cannot overflow. It
		// must be released on every path; the single release at the end covers them all.
		int[] candidate = IntArrayFactory.acquire(mNumFieldValues);
		int matchingCandidates = 0;
		//collect the instances for the requested field name
		for (int fnIdx = 0; fnIdx < mNumUniqueFieldNameList; fnIdx++)
		{
			if (aFieldName.equalsIgnoreCase(mUniqueFieldNameList[fnIdx]))
			{
				for (int j = 0; j < mInstancesForFieldName[fnIdx].length; j++)
				{
					candidate[matchingCandidates++] = mInstancesForFieldName[fnIdx][j];
				}
				// Unique field names come from HashMap keys, so at most one matches exactly.
				// Because the compare ignores case, the first case-insensitive match wins and
				// later spellings are ignored.
				break;
			}
		}
		if (matchingCandidates > 0)
		{
			//'u' = unknown, 'y' = in ruleset list, 'n' = not in ruleset list
			char[] isRulesetVisible = CharArrayFactory.acquire(mNumUniqueRuleSets);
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
					isRulesetVisible[thisCandidatesRuleSet] =
						aRuleSetList.isRulesetInList(mUniqueRuleSetList[thisCandidatesRuleSet]) ? 'y' : 'n';
				}
				if (isRulesetVisible[thisCandidatesRuleSet] == 'y')
				{
					candidate[matchingCandidates++] = candidate[candIdx];
				}
			}
			CharArrayFactory.release(isRulesetVisible);
			if (matchingCandidates > 0)
			{
				//keep only the candidates whose class is closest to the requested class
				int numInRulesetList = matchingCandidates;
				matchingCandidates = 0;
				int currentSmallestDistance = Integer.MAX_VALUE;
				int[] classDistanceResults = IntArrayFactory.acquire(mNumUniqueClasses);
				for (int i = 0; i < mNumUniqueClasses; i++)
				{
					classDistanceResults[i] = Integer.MIN_VALUE;
				}
				for (int i = 0; i < numInRulesetList; i++)
				{
					int thisUniqueClassIndex = mClassList[candidate[i]];
					// Integer.MIN_VALUE marks a class distance that has not been computed yet, so
					// the ClassMap lookup runs once per unique class.
					if (classDistanceResults[thisUniqueClassIndex] == Integer.MIN_VALUE)
					{
						classDistanceResults[thisUniqueClassIndex] = ClassMap.getClassMap()
							.getRelationshipDistance(mUniqueClassList[thisUniqueClassIndex], aClassName);
					}
					int thisDistance = classDistanceResults[thisUniqueClassIndex];
					// A distance of -1 or less means the stored class is not related to the requested
					// class, so the candidate is dropped.
					if (thisDistance > -1)
					{
						// Ignored pairs are skipped only after the distance check, so a withdrawn
						// entry hides only same-class, same-ruleset rivals and still lets other
						// classes compete.
						if (aClassRuleSetCombosToIgnore != null)
						{
							Set rulesetsToIgnore = (Set) aClassRuleSetCombosToIgnore.get(mUniqueClassList[thisUniqueClassIndex]);
							if (rulesetsToIgnore != null && rulesetsToIgnore.contains(mRuleSetStringList[candidate[i]]))
							{
								continue;
							}
						}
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
					}
				}
				IntArrayFactory.release(classDistanceResults);
				if (matchingCandidates == 1)
				{
					winner = candidate[0];
				}
				else if (matchingCandidates > 1)
				{
					//break the tie with the ruleset list precedence
					int currentWinner = candidate[0];
					for (int i = 1; i < matchingCandidates; i++)
					{
						// The tie is broken by the ruleset list order. A candidate replaces the
						// current winner when the list compares the current one as lower (result <
						// 0).
						if (aRuleSetList.compare(mUniqueRuleSetList[mRuleSetList[currentWinner]],
								mUniqueRuleSetList[mRuleSetList[candidate[i]]]) < 0)
						{
							currentWinner = candidate[i];
						}
					}
					winner = currentWinner;
				}
				// A blocked winner ends the search with -1 rather than falling back to a farther
				// class or a lower-precedence ruleset.
				if (winner >= 0 && !mIsBlocked[winner])
				{
					// A withdrawn winner is not returned. Its class and ruleset pair is hidden and
					// the scan runs again with the map, so each recursion adds at least one pair
					// and the depth is bounded by the number of distinct pairs.
					if (mIsWithdrawn[winner])
					{
						//hide this class and ruleset combination and search again
						if (aClassRuleSetCombosToIgnore == null)
						{
							aClassRuleSetCombosToIgnore = new HashMap();
						}
						String className = mUniqueClassList[mClassList[winner]];
						Set setOfRulesetsToIgnore = (Set) aClassRuleSetCombosToIgnore.get(className);
						if (setOfRulesetsToIgnore == null)
						{
							setOfRulesetsToIgnore = new HashSet();
							aClassRuleSetCombosToIgnore.put(className, setOfRulesetsToIgnore);
						}
						setOfRulesetsToIgnore.add(mRuleSetStringList[winner]);
						winner = getIndex(aClassName, aFieldName, aRuleSetList, aClassRuleSetCombosToIgnore);
					}
				}
				else
				{
					winner = -1;
				}
			}
		}
		IntArrayFactory.release(candidate);
		return winner;
	}

	/**
     * Returns the localized value of the best matching field value.
     *
     * @param aClassName Name of the class that we are localizing
     * the String for
     * @param aFieldName Name of the field to localize
     * @param aRuleSetList List of rulesets in effect
     * @param aDepInfo Dependency information is put here, may be null
     * @return The localized String, or null if no field value matches
     */
    public String getLocalizedValue(String aClassName, String aFieldName, RulesetList aRuleSetList,
			RuleDependencyInformation aDepInfo)
	{
		if (aDepInfo != null)
		{
			aDepInfo.mRequestedClassName = aClassName;
			aDepInfo.mRequestedFieldValue = mName;
			aDepInfo.mRequestedObjClass = "Rule-Obj-FieldValue";
			aDepInfo.mRequestedProperty = aFieldName;
		}
		int index = getIndex(aClassName, aFieldName, aRuleSetList);
		if (index == -1)
		{
			return null;
		}
		/*
		 * If aDepInfo is present, we populate it with the values for the field
		 * value we found.
		 */
		if (aDepInfo != null)
		{
			aDepInfo.mInsKey = this.mInstanceKeyList[index];
			aDepInfo.mRuleSet = this.mRuleSetStringList[index];
			aDepInfo.mFamilyName = this.mFamilyName[index];
			aDepInfo.mUpdateDateTime = this.mUpdateDateTimeList[index];
		}
		return this.mLocalizedValueList[index];
	}

	/**
	 * Returns whether the field with the fieldname on the class is visible in ruleset list
	 * @param aClassName The name of the class for which you need the visibility check
	 * @param aFieldName The name of the field whose visibility you need to check within the class
	 * @param aRuleSetList List of rulesets in effect
	 * @return true if a matching field value is found
	 */
	public boolean isVisible(String aClassName, String aFieldName, RulesetList aRuleSetList)
	{
		int index = getIndex(aClassName, aFieldName, aRuleSetList);
		return index >= 0;
	}

	/**
	 * Gets the field value conclusion from the conclusion cache, creating it if needed.
	 * @param aFieldValue name of the field value conclusion we need
	 */
	static FieldValueConclusion getFieldValueConclusion(String aFieldValue)
	{
    	// The name is upper-cased before the cache lookup, so field value names that differ only
    	// in case share one cached conclusion.
    	aFieldValue = StringUtils.toUpperCase(null, aFieldValue);
		return (FieldValueConclusion) ConclusionCache.getOrCreate( sTypeID, aFieldValue, sVersion );
	}

}
