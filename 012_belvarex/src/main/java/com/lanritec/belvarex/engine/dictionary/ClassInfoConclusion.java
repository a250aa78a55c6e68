/*
 * Builds and holds the cached summary of one class: its ancestor name, the names of its available
 * properties, the subset counted as Java properties, and dependency keys tying it to the class
 * rule and its property rules. The constructor gets the class definition from the dictionary,
 * derives the keys, then lists matching property rules from the thread's database and sorts each
 * by mode into the two name sets. The custom serialization writes and reads only the ancestor, the
 * name, the keys and the two name arrays, and the counts are rebuilt on read.
 * getNameFromDependency maps a changed rule's keys back to the class name it affects.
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

/**
 * Contains the information to be cached for a given class name.
 */
class ClassInfoConclusion implements Conclusion
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register(
            "$Id: ClassInfoConclusion.java,v 1.13 2006/06/06 20:49:34 jsmith Exp $");
    
    
    private static final LogHelper oLog = new LogHelper(ClassInfoConclusion.class);

    /**
     * Every instance returns these same version, type name and type id constants through
     * getVersion, getType and getTypeID.
     */
    final static String  sVersion                       = "2";
    final static String  sType                          = "Class";
    final static int    sTypeID                         = 2;

    private final static long serialVersionUID = 3208583559861856264L;
    /**
     * Only setReflectedInDatabase turns this on, and writeObject does not write it, so a
     * deserialized instance holds false.
     */
    private boolean             mReflectedInDatabase     = false;
    /**
     * Not serialized either, so it reads back as 0 until setLastAccessTime is called.
     */
    private long                mLastAccessTime;
    public String              mClassName;
    private String             mAncestorClassName;
    /**
     * Index 1 stays null when the class has no definition, because the constructor returns after
     * filling index 0.
     */
    private String[]            mDependencyKeyList      = new String[2];          //  [0]: class dependency key, [1]: property dependency key
    /**
     * These counts must equal the array lengths, because dump loops on the counts and not on the
     * arrays.
     */
    protected int               mNumProperties;
    protected int               mNumJavaProperties;
    private String[]            mPropertyNameList;
    private String[]            mJavaPropertyNameList;
    
    

    public String getName()
    {
        return mClassName;
    }

    public String getType()
    {
        return ClassInfoConclusion.sType;
    }
    
    public int getTypeID()
    {
        return ClassInfoConclusion.sTypeID;
    }

    public String getVersion()
    {
        return ClassInfoConclusion.sVersion;
    }

    public String[]getDependencies()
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

    public long getPruneAtAge()
    {
       return 3600000;
    }
    
    

    
    public void dump(PrintWriter aWriter)
    {
        aWriter.print(",Ancestor: ");
        aWriter.print(((mAncestorClassName == null) ? "<none>" : mAncestorClassName));
        aWriter.print("\n");
        aWriter.print(",All Properties: ");
        aWriter.print(mNumProperties);
        aWriter.print("\n");
        for (int i=0; i<mNumProperties; i++) {
            aWriter.print(",");
            aWriter.print(mPropertyNameList[i]);
            aWriter.print("\n");
        }
        aWriter.print(",Java Properties and Pages: ");
        aWriter.print(mNumJavaProperties);
        aWriter.print("\n");
        for (int i=0; i<mNumJavaProperties; i++) {
            aWriter.print(",");
            aWriter.print(mJavaPropertyNameList[i]);
            aWriter.print("\n");
        }
    }
    
    
    /**
     * Writes five objects in a fixed order, and readPropertiesInClassConclusion reads them back in
     * that same order, so the two methods must change together. The counts, access time and
     * reflected flag are not written.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        out.writeObject(mAncestorClassName);
        out.writeObject(mClassName);
        out.writeObject(mDependencyKeyList);
        out.writeObject(mJavaPropertyNameList);
        out.writeObject(mPropertyNameList);
    }
    
    
    /**
     * Returns pyClassName only for Rule-Obj-Property or Rule-Obj-Class instances, the two rule
     * classes the dependency keys are built from. Any other pxObjClass gives null.
     */
    public String getNameFromDependency(StringMap aPotentialDependencyKeys) 
    {
        String   objClassName     = aPotentialDependencyKeys.getString("pxObjClass");
        
        if (objClassName.equals("Rule-Obj-Property") || objClassName.equals("Rule-Obj-Class")) {
            return aPotentialDependencyKeys.getString("pyClassName");
        }
        
        return null;
    }
    
    
    protected void readPropertiesInClassConclusion(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // Read properties
        mAncestorClassName = (String)in.readObject();
        // The casts follow the write order exactly; swapping two reads would put the name into the
        // ancestor field or cause a ClassCastException.
        mClassName         = (String)in.readObject();
        mDependencyKeyList = (String[])in.readObject();
        mJavaPropertyNameList = (String[])in.readObject();
        mPropertyNameList = (String[])in.readObject();
        // Set attribute values
        mNumJavaProperties = mJavaPropertyNameList==null ? 0 : mJavaPropertyNameList.length;
        mNumProperties     = mPropertyNameList==null ? 0 : mPropertyNameList.length;
    }
    
    
    /**
     * All state comes from the stream, since field initializers do not run during deserialization.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        readPropertiesInClassConclusion(in);
    }

    
    /**
     * Create a Class information conclusion
     *
     * @param aClassName The name of the class for which this conclusion object
     * is to be constructed
     */
    public ClassInfoConclusion(String aClassName)
    {
        mClassName = aClassName;

        //  Set up the Class/Ancestor-class dependency

        ClassDefinitionImpl classDef          = ((ClassInfoImpl)DictionaryImpl.getDictionary().getClassInfo(aClassName)).getPRClass();
        // The ancestor is taken from the definition's directed parent, so a missing definition or
        // a missing parent both leave mAncestorClassName null.
        ClassDefinitionImpl ancestorDef;

        if (classDef == null) {
            ancestorDef = null;
        } else {
            ancestorDef = (ClassDefinitionImpl) classDef.getDirectedParent();
        }
        if (ancestorDef == null) {
            mAncestorClassName = null;
        } else {
            mAncestorClassName = ancestorDef.getName();
        }

        // With no class definition, a Rule-Obj-Class key page is built from the name alone and the
        // constructor returns early. The property arrays then stay null and both counts stay 0.
        if (classDef == null) {
            ClipboardPage def  = ClipboardPageFactory.acquire();
            def.putString("pxObjClass", "Rule-Obj-Class");
            def.putString("pyClassName", aClassName);
            mDependencyKeyList[0] = ConclusionCache.deriveDependencyKeyFromInstanceKeys(def, false);
            return;
        } else {
            // When the definition exists, the class key is derived from its own definition page
            // rather than from a built page.
            mDependencyKeyList[0] = ConclusionCache.deriveDependencyKeyFromInstanceKeys(classDef.getDefinition(), false);
        }

        //  Set up the Properties/page-class dependencies 
        
        ClipboardPage def  = ClipboardPageFactory.acquire();
        // The property key uses a page holding only pxObjClass and the class name, and passes true
        // where the class key passes false.
        def.putString("pxObjClass", "Rule-Obj-Property");
        def.putString("pyClassName", aClassName);
        mDependencyKeyList[1] = ConclusionCache.deriveDependencyKeyFromInstanceKeys(def, true);

        //  Now, derive the data

        PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
        // Sets drop repeated names, so a property returned twice is counted once.
        Set allProps = new HashSet ();  // list of properties that exist
        Set javaProps = new HashSet (); // list of properties that are "java properties"

        ClipboardPage outputPage = ClipboardPageFactory.acquire();
        outputPage.putString("pxObjClass", "Code-Pega-List");
        outputPage.putString("pyObjClass", "Rule-Obj-Property");
        outputPage.putString("pyMaxRecords", "0");
        // The two condition pages added below limit the list to Rule-Obj-Property rules whose
        // pyClassName equals this class and whose pyRuleAvailable is Yes.
        ClipboardProperty conditionListProperty = outputPage.getProperty("pyCondition");

        ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();     // condition #1
        nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
        nameConditionPage.putString("pyConditionFieldName", "pyClassName");
        nameConditionPage.putString("pyConditionOperation", "=");
        nameConditionPage.putString("pyConditionValue1", aClassName);
        conditionListProperty.add(nameConditionPage);

        nameConditionPage = ClipboardPageFactory.acquire();     // condition #2
        nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
        nameConditionPage.putString("pyConditionFieldName", "pyRuleAvailable");
        nameConditionPage.putString("pyConditionOperation", "=");
        nameConditionPage.putString("pyConditionValue1", "Yes");
        conditionListProperty.add(nameConditionPage);

        int resultCount;

        try {
            // A DatabaseException becomes an unchecked PRRuntimeException that carries only the
            // message, so construction fails instead of returning a partial conclusion.
            resultCount = thread.getDatabase().list(outputPage, false);
        } catch (DatabaseException ex) {
            throw new PRRuntimeException("caught db exception: " + ex.getMessage());
        }
        if (resultCount > 0) {
            // Each pxResults element is read as a page holding one property rule.
            ClipboardProperty listProp  = outputPage.getProperty("pxResults");

            Iterator iter = listProp.iterator();
            while(iter.hasNext()) {
                ClipboardProperty propElem = (ClipboardProperty)iter.next();

                ClipboardPage propDef = propElem.getPageValue();
                String name = propDef.getString("pyPropertyName");
                allProps.add(name);
                String entryCode = propDef.getString("pzEntryCode");

                // An empty entry code gets set on the page, and the local entryCode is read again
                // so the lookup below uses the filled code.
                if (entryCode.length() == 0)
                {
                    // This fills pzEntryCode on the page, and the next line re-reads it so the
                    // lookup uses the filled code.
                    ClassInfoImpl.setEntryCodeWithoutSideEffects(propDef);
                    entryCode = propDef.getString("pzEntryCode");
                }
                ImmutablePropertyInfo propInfo = DictionaryCache.getPropertyInfo(entryCode);
                char mode = propInfo.getMode();

                // The lookup result may be null; in that case only the mode test below can mark a
                // Java property.
                ClassInfo embedJava = DictionaryImpl.getDictionary().getClassInfo("Embed-Java-");
                boolean isJavaProp = false;

                // Modes 'r' and 'y' count directly. A page, page-group or page-list property
                // counts only when Embed-Java- is an ancestor of both this class and the
                // property's embedded page class.
                if (mode == 'r' || mode == 'y') {
                    isJavaProp = true;
                } else if ((propInfo.isModePage() || propInfo.isModePageGroup() || propInfo.isModePageList())
                        && embedJava != null) {
                    if (embedJava.isAncestorOf(aClassName)) {
                        String className = propInfo.getEmbeddedPageClass();
                        if (embedJava.isAncestorOf(className)) {
                            isJavaProp = true;
                        }
                    }
                }
                if (isJavaProp) { javaProps.add(name); }
            }
        }
                // Arrays copied from the sets keep HashSet iteration order, not sorted order. With
                // zero results both arrays are empty rather than null, unlike the early-return
                // case.
                mPropertyNameList = new String[allProps.size()];
                mPropertyNameList = (String[]) allProps.toArray(mPropertyNameList);
                mJavaPropertyNameList = new String[javaProps.size()];
                mJavaPropertyNameList = (String[]) javaProps.toArray(mJavaPropertyNameList);
                mNumJavaProperties = mJavaPropertyNameList.length;
                mNumProperties = mPropertyNameList.length;
    }


    /**
     * Leaves every field at its default: both name arrays null, counts 0, and the dependency array
     * holding two nulls.
     */
    protected ClassInfoConclusion()
    {
    }

    /**
     * Returns the internal array itself, so a caller that edits it changes the cached conclusion.
     */
    public String[] getAllProperties()
    {
        return mPropertyNameList;
    }

    public String[] getJavaProperties()
    {
        return  mJavaPropertyNameList;
    }
    
    public String getAncestorClassName()
    {
        return mAncestorClassName;
    }
        
}
