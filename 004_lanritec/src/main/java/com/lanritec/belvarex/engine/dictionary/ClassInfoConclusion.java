/*
 * Builds and caches, for one class name, its immediate ancestor's name, the names of its available
 * properties and the subset backed by Java. It also builds two dependency keys that tie the cached
 * result to the class record and to the class's property records. The constructor does all the
 * work at once: it looks up the class definition, derives the keys through ConclusionCache, then
 * runs a database list query for property rules and classifies each through DictionaryCache.
 * Custom serialization writes five fields in a fixed order that readPropertiesInClassConclusion
 * reads back, recomputing the counts from the array lengths.
 */
package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class ClassInfoConclusion
	implements Conclusion
{
	public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: ClassInfoConclusion.java,v 1.15 2007/04/20 13:44:18 devuser Exp $");

	private static final LogHelper oLog = new LogHelper(ClassInfoConclusion.class);

	private static final long serialVersionUID = 3208583559861856264L;

	/**
	 * These constants are returned unchanged by getVersion, getType and getTypeID.
	 */
	static final String sVersion = "2";
	static final String sType = "Class";
	static final int sTypeID = 2;

	/**
	 * Only setReflectedInDatabase changes this flag, and it only sets it to true. It is not
	 * serialized, so a deserialized instance starts at false.
	 */
	private boolean mReflectedInDatabase = false;
	/**
	 * Not written by writeObject, so a deserialized instance starts at zero until
	 * setLastAccessTime is called.
	 */
	private long mLastAccessTime;

	public String mClassName;
	private String mAncestorClassName; // name of immediate ancestor class
	/**
	 * Slot 0 keys the class record and slot 1 the class's property records. Slot 1 stays null when
	 * the class has no definition, because the constructor returns early.
	 */
	private String[] mDependencyKeyList = new String[2];
	/**
	 * Kept equal to the lengths of the name arrays, since dump loops on these counts rather than
	 * on the arrays.
	 */
	protected int mNumProperties;
	protected int mNumJavaProperties;
	private String[] mPropertyNameList;
	private String[] mJavaPropertyNameList;



	public String getName()
	{
		return mClassName;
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


	public boolean isReflectedInDatabase()
	{
		return mReflectedInDatabase;
	}

	public void setReflectedInDatabase()
	{
		mReflectedInDatabase = true;
	}

	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	public long getPruneAtAge()
	{
		return 3600000L; // prune content more than one hour old
	}



			// ----------------  T e x t   S u p p o r t  ----------------------


	// Writes the ancestor and the property name lists to the given writer.
	public void dump(PrintWriter aWriter)
	{
		aWriter.print(",Ancestor: ");
		aWriter.print(null == mAncestorClassName ? "<none>" : mAncestorClassName);
		aWriter.print("\n");
		aWriter.print(",All Properties: ");
		aWriter.print(mNumProperties);
		aWriter.print("\n");
		// When the class has no definition the count is 0, so the null list is never indexed here.
		for (int i=0; i < mNumProperties; i++)
		{
			aWriter.print(",");
			aWriter.print(mPropertyNameList[i]);
			aWriter.print("\n");
		}
		aWriter.print(",Java Properties and Pages: ");
		aWriter.print(mNumJavaProperties);
		aWriter.print("\n");
		for (int i=0; i < mNumJavaProperties; i++)
		{
			aWriter.print(",");
			aWriter.print(mJavaPropertyNameList[i]);
			aWriter.print("\n");
		}
	}

		// ----------------  S e r i a l i z a t i o n  ----------------------

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// The order must match readPropertiesInClassConclusion: ancestor, class name, dependency
		// keys, Java names, all names. defaultWriteObject is not called, so no other field is
		// stored.
		out.writeObject(mAncestorClassName);
		out.writeObject(mClassName);
		out.writeObject(mDependencyKeyList);
		out.writeObject(mJavaPropertyNameList);
		out.writeObject(mPropertyNameList);
	}

	/**
	 * Maps a changed record back to a class name only for property or class rules, the two record
	 * kinds the dependency keys cover. Any other pxObjClass yields null.
	 */
	public String getNameFromDependency(StringMap aPotentialDependencyKeys)
	{
		//If the dependency is not on a Property object or ClassProperty object, return null
		String objClassName=aPotentialDependencyKeys.getString("pxObjClass");
		if (!(objClassName.equals("Rule-Obj-Property") || objClassName.equals("Rule-Obj-Class")))
			{return null;}
		return aPotentialDependencyKeys.getString("pyClassName");
	}

	protected void readPropertiesInClassConclusion(ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{
		mAncestorClassName = (String) in.readObject();
		mClassName = (String) in.readObject();
		mDependencyKeyList = (String[]) in.readObject();
		mJavaPropertyNameList = (String[]) in.readObject();
		mPropertyNameList = (String[]) in.readObject();
		// The counts are not serialized, so they are rebuilt here, with a null array counted as
		// empty.
		mNumJavaProperties = mJavaPropertyNameList == null ? 0 : mJavaPropertyNameList.length;
		mNumProperties = mPropertyNameList == null ? 0: mPropertyNameList.length;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The reader is protected, so subclasses can read the same fields in the same order.
		readPropertiesInClassConclusion(in);
	}


	ClassInfoConclusion(String aClassName)
	{
		mClassName = aClassName;

		// getPRClass may return null; the null case is handled below and skips the property query.
		ClassDefinitionImpl classDef = ((ClassInfoImpl)DictionaryImpl.getDictionary().getClassInfo(aClassName)).getPRClass();
		ClassDefinitionImpl ancestorDef = null;
        
		// The ancestor is the directed parent. With no definition or no parent, mAncestorClassName
		// stays null.
		if (classDef != null) ancestorDef = (ClassDefinitionImpl) classDef.getDirectedParent();
		if (ancestorDef == null) mAncestorClassName = null;
		else mAncestorClassName = ancestorDef.getName();

		// Without a definition, only slot 0 is filled and both name lists stay null with zero
		// counts.
		if (classDef == null)
		{
            ClipboardPage def = ClipboardPageFactory.acquire();
            def.putString("pxObjClass","Rule-Obj-Class");
            def.putString("pyClassName",aClassName);
			// The page carries only the pxObjClass and pyClassName fields, the same fields
			// getNameFromDependency reads back.
			mDependencyKeyList[0] = ConclusionCache.deriveDependencyKeyFromInstanceKeys(def,false);
			return;
		}
		
		// key to the class definition record for this class
		mDependencyKeyList[0] = ConclusionCache.deriveDependencyKeyFromInstanceKeys(classDef.getDefinition(), false);

		ClipboardPage def = ClipboardPageFactory.acquire();
		def.putString("pxObjClass","Rule-Obj-Property");
		def.putString("pyClassName",aClassName);
		// Keyed on the property rule class plus this class name, so the property records of this
		// class are tied to this conclusion.
		mDependencyKeyList[1] = ConclusionCache.deriveDependencyKeyFromInstanceKeys(def, true);

		PRThreadImpl thread;

		thread = (PRThreadImpl)ThreadContainer.get();

        // Sets drop duplicate property names. Their iteration order, and so the order of the final
        // arrays, is not defined.
        Set allProps = new HashSet(); 
        Set javaProps = new HashSet(); 
		// list the Property records whose pyClassName is this class
        ClipboardPage  outputPage   = ClipboardPageFactory.acquire();
        outputPage.putString("pxObjClass", "Code-Pega-List");
        outputPage.putString("pyObjClass", "Rule-Obj-Property");
        outputPage.putString("pyMaxRecords", "0");
        ClipboardProperty conditionListProperty = outputPage.getProperty("pyCondition");
        ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
        nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
        nameConditionPage.putString("pyConditionFieldName", "pyClassName");
        nameConditionPage.putString("pyConditionOperation", "=");
        nameConditionPage.putString("pyConditionValue1", aClassName);
        conditionListProperty.add(nameConditionPage);
        // only properties whose pyRuleAvailable is "Yes"
        nameConditionPage = ClipboardPageFactory.acquire();
        nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
        nameConditionPage.putString("pyConditionFieldName", "pyRuleAvailable");
        nameConditionPage.putString("pyConditionOperation", "=");
        nameConditionPage.putString("pyConditionValue1", "Yes");
        conditionListProperty.add(nameConditionPage);
        int resultCount; 
        try 
        {
            // A DatabaseException is rethrown as an unchecked PRRuntimeException carrying only its
            // message, so construction fails as a whole.
            resultCount = thread.getDatabase().list(outputPage, false);
        } catch (DatabaseException ex) {
            throw new PRRuntimeException("caught db exception: " + ex.getMessage());
        }
        if (resultCount > 0)
        {
            // Each result row is a page under pxResults, and its pzEntryCode selects the cached
            // property info.
            ClipboardProperty listProp = outputPage.getProperty("pxResults");
            Iterator iter = listProp.iterator();
            while(iter.hasNext()) 
            {
                ClipboardProperty propElem = (ClipboardProperty)iter.next();
				
				ImmutablePropertyInfo propInfo = null;
                ClipboardPage propDef = propElem.getPageValue();
                String entryCode = propDef.getString("pzEntryCode");
				// A blank pzEntryCode is filled in on the page, and the local entryCode is read
				// again so the lookup below uses the filled code.
				if (entryCode.length() == 0)
				{
					ClassInfoImpl.setEntryCodeWithoutSideEffects(propDef);
					entryCode = propDef.getString("pzEntryCode");
				}
				try
				{
					propInfo = DictionaryCache.getPropertyInfo(entryCode);
				} catch (RuntimeException re)
				{
					// A property whose info fails to load is logged by pzInsKey and skipped, so it
					// appears in neither list.
					oLog.error("Error loading property info for " + propDef.getString("pzInsKey"), re);
					continue;
				}
                String name = propDef.getString("pyPropertyName");
                allProps.add(name);
				
				// now check if this is a Java property
				char mode = propInfo.getMode();
				
				// This lookup runs for every row. When Embed-Java- is unknown, only the mode test
				// below can mark a Java property.
				ClassInfo embedJava = DictionaryImpl.getDictionary().getClassInfo("Embed-Java-");
				boolean isJavaProp = false;
				// Modes 'r' and 'y' count as Java properties without checking classes.
				if (mode == 'r' || mode == 'y')
				{
					isJavaProp = true;
				}
				else if ((propInfo.isModePage() || propInfo.isModePageGroup() || propInfo.isModePageList()) && 
                        embedJava != null && embedJava.isAncestorOf(aClassName) )
				{
					// A page, page group or page list property counts only when both this class
					// and its embedded page class descend from Embed-Java-.
					String className = propInfo.getEmbeddedPageClass(); 
					if (embedJava.isAncestorOf(className))
					{
						isJavaProp = true;
					}
				}
				if (isJavaProp)
				{
				    javaProps.add(name);
				}
            }
        }

        // now convert properties to string arrays
		mPropertyNameList = new String[allProps.size()];
        // toArray fills the presized array, and the counts are then taken from the final lengths.
        mPropertyNameList = (String [])allProps.toArray(mPropertyNameList);
        mJavaPropertyNameList = new String[javaProps.size()];
        mJavaPropertyNameList = (String [])javaProps.toArray(mJavaPropertyNameList);
		mNumJavaProperties = mJavaPropertyNameList.length;
		mNumProperties = mPropertyNameList.length;

	}

	/**
	 * Lets subclasses construct without the dictionary and database work of the main constructor.
	 * Fields keep their defaults, with mDependencyKeyList a two-slot array of nulls.
	 */
	protected ClassInfoConclusion() {}

	/**
	 * Retrieve the names of the properties defined in this class.
	 * @return names of the available properties defined in this class
	 */
	public String[] getAllProperties()
	{
		// Returns the stored array itself, so a caller's changes alter this conclusion. It is null
		// when built for a class without a definition.
		return mPropertyNameList;
	}



	/**
	 * Retrieve the names of the properties of this class that are backed by Java.
	 * @return names of the Java properties and Java pages of this class
	 */
	public String[] getJavaProperties()
	{
		// Returns the stored array, not a copy. It is null in the same no-definition case as
		// getAllProperties.
		return mJavaPropertyNameList;
	}

	public String getAncestorClassName()
	{
		return mAncestorClassName;
	}

}
