/*
 * Builds and serializes a cached summary of one class rule: its ancestor class, label, form
 * settings, category, method status, and the names of properties that hold Java objects.
 * `initialize` is the entry point. It strips the composite key down to a class name and resolves
 * the class definition, first through the dictionary and then through `DataProviderBridge`. It
 * then opens the `Rule-Obj-Class` instance and runs a SQL query over `Rule-Obj-Property` rows to
 * find the Java-valued properties. Along the way it stores two dependency keys, one for the class
 * rule and one for the class's property rules. `getKeysFromDependentRule` and
 * `getNameFromDependency` map a changed rule back to such keys and names. `writeObject` and
 * `readObject` move the fields in one fixed order.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.ClassInfoConclusion;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ClassInfoConclusionImpl extends ConclusionBase implements ClassInfoConclusion.I
{

    private static final @SuppressWarnings("unused")
    String VERSION = ModuleVersion.register( "$Id: ClassInfoConclusionImpl.java 182112 2016-03-16 14:15:05Z asmith $" );
    private static final LogHelper oLog  = new LogHelper(ClassInfoConclusionImpl.class);
	private static final long serialVersionUID = 3208583559861856388L;
	/**
	 * Registered once, during class initialization, by handing a prototype instance to the
	 * conclusion cache. `getTypeID` returns this value for every instance.
	 */
	static final int sTypeID = PREngineProvider.getExec().getConclusionCache().registerConclusionType( new ClassInfoConclusionImpl() );
    static final String sVersion = "38";
    private static final String sType = "Class";
    private String mName;
    /**
     * The composite name with its last '!' suffix removed. Unlike `mName`, it is used for
     * dictionary and rule lookups.
     */
    public String mClassName;
    private String mAncestorClassName;
    @Override
	public boolean mustCheckPropertyInfoLookupEnabled() { return true; }
    @Override
    public ClassInfoConclusion.I newInstance() { return new ClassInfoConclusionImpl(  ); }
    @Override
    public String getName() { return mName; }
    @Override
    public String getTypeName()  { return sType; }
    @Override
    public int getTypeID() { return sTypeID; }
    @Override
    public String getVersion()  { return sVersion; }
    @Override
    public int getAbsoluteMinSize()  { return 21000; }
    @Override
    public String getCategory() { return mCategory; }
    
    @Override
    public String getMethodStatus() { return mMethodStatus; }
    
    @Override
    public String[] getDependencies() { return mDependencyKeyList; }

    @Override
    public void dump( PrintWriter aWriter )
    {
    	aWriter.print(",Ancestor: "); aWriter.print(mAncestorClassName == null ? "<none>" : mAncestorClassName);aWriter.print("\n");
    	aWriter.print(",Java Properties and Pages: "); aWriter.print(mNumJavaProperties);aWriter.print("\n");
    	for ( int jp = 0; jp < mNumJavaProperties; jp++)
    	{
    		aWriter.print(","); aWriter.print(mJavaPropertyNameList[jp]);aWriter.print("\n");
    	}
    	aWriter.print(",Form: "); aWriter.print(mApplet);
        aWriter.print(",Uses Qualified Rule Resolution: "); aWriter.print(mUsesQualifiedRuleResolution);
        aWriter.print(",Form Type: "); aWriter.print(mFormType);
        aWriter.print(",Applet Harness: "); aWriter.print(mAppletHarness);
        aWriter.print(",Label: "); aWriter.print(mLabel == null ? "<none>" : mLabel);
        aWriter.print(",Category: "); aWriter.print(mCategory == null ? "<null>" : mCategory);
        aWriter.print(",MethodStatus: "); aWriter.print(mMethodStatus == null ? "<null>" : mMethodStatus);
        aWriter.print("\n");
    }
    /**
     * Has two fixed slots. Slot 0 holds the class-rule key and slot 1 the property-rules key. On
     * the failure path of `initialize` only slot 0 is filled.
     */
    private String [] mDependencyKeyList = new String [2];
    /**
     * Always equals the length of `mJavaPropertyNameList`, or 0 when the list is null. It is set
     * in `initialize` and rebuilt in `readObject`, because `writeObject` does not write it.
     */
    protected int mNumJavaProperties;
    private String [] mJavaPropertyNameList;
    private String mApplet;
    private String mLabel;
    private boolean mUsesQualifiedRuleResolution;
    private String mFormType;
    private String mAppletHarness;
    /**
     * Stays -1 until `initialize` runs. It is not written by `writeObject`, so it is not restored
     * on deserialization.
     */
    private long mCreationTime = -1;
    
    private String mCategory;
    private String mMethodStatus;
    
    /**
     * Set only just before `initialize` throws. It is not serialized either.
     */
    private boolean mIsNullObject;
    private String mTenantName;
 

    @Override
	public long getCreationTime() { return mCreationTime; }
    
    @Override
	public boolean validate( PRThread aThread, PrintWriter aWriter ) { return true; }

    /**
     * The write order must match `readObject` exactly, since fields are read back by position. The
     * boolean is autoboxed, so a non-null `Boolean` is always written.
     */
    private void writeObject( java.io.ObjectOutputStream out ) throws IOException
    {
    	out.writeObject( mAncestorClassName );
    	out.writeObject( mName );
    	out.writeObject( mClassName );
    	out.writeObject( mDependencyKeyList );
    	out.writeObject( mJavaPropertyNameList );
    	out.writeObject(mApplet);
    	out.writeObject(mUsesQualifiedRuleResolution);
    	out.writeObject(mFormType);
    	out.writeObject(mAppletHarness);
    	out.writeObject(mLabel);
    	out.writeObject(mCategory);
    	out.writeObject(mMethodStatus);
    	out.writeObject(mTenantName);

    }

    /**
     * Only class and property rules name a class here. For example, {pxObjClass=Rule-Obj-Property,
     * pyClassName=X} yields "X", and any other rule type yields null.
     */
    @Override
	public String getNameFromDependency(StringMap aPotentialDependencyKeys)
    {
    	String objClassName = aPotentialDependencyKeys.getString("pxObjClass");
    	if ("Rule-Obj-Property".equals(objClassName) || "Rule-Obj-Class".equals(objClassName) )
    		return aPotentialDependencyKeys.getString("pyClassName");
    	
		return null;
    }
    
    /**
     * Takes the rule type directly; the overload below reads it from a key map instead.
     */
    @Override
	public boolean checkIfDependentRule(String aClassName)
	  {
    	return ("Rule-Obj-Property".equals(aClassName) || "Rule-Obj-Class".equals(aClassName) );
	  }
    
    /**
     * Restores the fields in the order `writeObject` wrote them. `mNumJavaProperties` is
     * recomputed from the array rather than read.
     */
    private void readObject( java.io.ObjectInputStream in )
            throws IOException, ClassNotFoundException
    {
    	mAncestorClassName = (String)in.readObject();
    	mName = (String)in.readObject();
    	mClassName = (String)in.readObject();
    	mDependencyKeyList = (String[])in.readObject();
    	mJavaPropertyNameList = (String[])in.readObject();
    	mApplet = (String)in.readObject();
    	// Unboxes the `Boolean` written by `writeObject`. That value is never null, because it
    	// came from a primitive.
    	mUsesQualifiedRuleResolution = (Boolean)in.readObject();
    	mFormType = (String)in.readObject();
    	mAppletHarness = (String)in.readObject();
    	mNumJavaProperties = mJavaPropertyNameList == null ? 0 : mJavaPropertyNameList.length;
    	mLabel = (String)in.readObject()   ;
    	mCategory = (String)in.readObject();
    	mMethodStatus = (String)in.readObject();
    	mTenantName = (String)in.readObject();


    }


    /**
     * Delegates with no init parameters; that overload does not read them.
     */
    @Override
    public void initialize( String aClassName, TenantIdentifier aTenant )
    {
        initialize( aClassName, null, aTenant );
    }
    
    @Override
    public void initialize( String aCompositeName, Map aInitParams, TenantIdentifier aTenant )
    {
    	// `mName` keeps the full composite key, including any '!' part.
    	mName = aCompositeName;
        // Strip off the rule resolution key (after '!') to get the class name
        int nComposIndex = aCompositeName.lastIndexOf( '!' );
        // Because `lastIndexOf` is used, only the final suffix is cut. "A!B!C" becomes "A!B",
        // "Foo!Key" becomes "Foo", and "Foo" stays "Foo".
        mClassName = ( nComposIndex != -1 ) ? aCompositeName.substring(0, nComposIndex) : aCompositeName;
        
        mCreationTime = System.currentTimeMillis();
        
        DataProviderBridge.get().isMultiTenantEnvironment();
        // A missing tenant falls back to the default shared tenant name, which fits the
        // `TENANT_USING_SHARED` search order returned below.
        if(null != aTenant) {
        	mTenantName = aTenant.getTenantName();
        }
        else {
        	mTenantName = TenantIdentifier.oDefaultShared.getTenantName();
        }

        // May yield a null engine class, in which case the `DataProviderBridge` lookup below is
        // tried.
        EngineClassDefinition.I classDef = ((ClassInfoImpl)DictionaryImpl.getDictionary().getClassInfo( mClassName )).getPRClass();
        
        // if the engine call fails, try DataProviderBridge.getClass
        ClassDefinition ancestorDef = null;
        if (classDef == null)
            classDef = DataProviderBridge.get().getClass(mClassName);
        // The ancestor stays null when no definition was found or the class has no directed
        // parent.
        if (classDef != null)
            ancestorDef = classDef.getDirectedParent();

        if ( ancestorDef == null )
        {
            mAncestorClassName = null;
        }
        else
        {
            mAncestorClassName = ancestorDef.getName();
        }

        // Get the class rule
        IPRThread thread = (IPRThread)ThreadContainer.get();
        ClipboardPage classRule = null;
        if ( classDef != null )
        {
            StringMap keys = new HashStringMap(4);
            keys.putString( "pxObjClass", "Rule-Obj-Class" );
            keys.putString( "pyClassName", classDef.getName() );
            try
            {
                // The rule is opened by its `pxObjClass` and `pyClassName` keys. A null result
                // sends control to the failure branch below.
                classRule = thread.getDatabase().open(keys, false);
            }
            catch ( DatabaseException ex )
            {
                // Only the message of the database exception is kept in the runtime exception.
                throw new PRRuntimeException( "caught db exception: " + ex.getMessage() );
            }
        }

        // Both the definition and the class rule are needed; otherwise the instance is marked null
        // and initialization fails.
        if ( classDef != null && classRule != null )
        {
            // The class name stored on the rule, not `mClassName`, keys the property-rule
            // dependency key and the property query.
            String actualClassName =  classRule.getString( "pyClassName" );
            mLabel = classRule.getString( "pyLabel" );
            // Slot 0 is derived from the class definition's own instance keys.
            mDependencyKeyList[0] = PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromInstanceKeys( classDef.getDefinition(),false );
            mApplet = classRule.getString( "pyApplet" );
            mUsesQualifiedRuleResolution = classRule.getBoolean( "pyQualifiedRuleResolution" );
            mFormType = classRule.getString( "pyFormType" );
            mAppletHarness = classRule.getString( "pyAppletHarness" ) ;
            mCategory = classRule.getString( "pyCategory" );
            mMethodStatus = classRule.getString( "pyMethodStatus" );
            ClipboardPage def = ClipboardPageFactoryImpl.acquire();
            def.putString("pxObjClass","Rule-Obj-Property");
            def.putString("pyClassName", actualClassName);
            // Slot 1 is derived from a key page naming only the rule type and class. Unlike slot
            // 0, it passes true as the second argument.
            this.mDependencyKeyList[1] =  PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromInstanceKeys(def, true);
            Set<String> javaProps = new HashSet<String>();
            ClipboardPage outputPage = listNonScalarPropertiesOnClass(actualClassName,thread);
            // With no result rows the loop is skipped and the Java property list ends up empty,
            // not null.
            if ( outputPage.getInteger("pxResultCount") > 0 )
            {
            	// Looked up once before the loop. If it is null, page-mode properties never count
            	// as Java properties.
            	ClassInfo embedJava = DictionaryImpl.getDictionary().getClassInfo("Embed-Java-");
                ClipboardProperty listProp = outputPage.getProperty("pxResults");
                for(Iterator iter = listProp.iterator(); iter.hasNext(); )
                {
                    ClipboardProperty propElem= (ClipboardProperty) iter.next();
                    ClipboardPage propDef = propElem.getPageValue();
                    String name = propDef.getString("pyPropertyName");
                    String mode = propDef.getString("pyPropertyMode");
                    boolean isJavaProp = false;
                    
                    // Java property modes always count. Page, `PageList` and `PageGroup` modes
                    // count only when this class and the property's page class both descend from
                    // "Embed-Java-".
                    if ( mode.equalsIgnoreCase("JavaProperty") || mode.equalsIgnoreCase("JavaPropertyList") )
                    {
                         isJavaProp = true;
                     }
                     else if ( ( mode.equalsIgnoreCase("Page") || mode.equalsIgnoreCase("PageList") || mode.equalsIgnoreCase("PageGroup") )
                     			&& embedJava != null && embedJava.isAncestorOf(mClassName) )
                     {
                     	// might only need to check type of first page if PageList or PageGroup
                     	String className = propDef.getString("pyPageClass");
                     	if (embedJava.isAncestorOf(className))
                     		isJavaProp = true;
                     }
                     
                     if ( isJavaProp )
                     {
                        // The set drops duplicate names. The array built from it has no defined
                        // order.
                        javaProps.add(name);
                     }
                }
            }
            mJavaPropertyNameList = new String [javaProps.size()];
            mJavaPropertyNameList = javaProps.toArray(mJavaPropertyNameList);
            mNumJavaProperties = mJavaPropertyNameList.length ;
        }
        else
        {
        	// No definition or rule is available here, so the class-rule key is built from
        	// `mClassName` in a fresh page. Slot 1 stays null.
        	ClipboardPage def = ClipboardPageFactoryImpl.acquire();
        	def.putString("pxObjClass","Rule-Obj-Class");
	        def.putString("pyClassName", mClassName);
	        this.mDependencyKeyList[0] =  PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromInstanceKeys(def, false);
        	// Mark this instance as a null object and fail the initialization
        	PRRuntimeException e = new PRRuntimeException("Unable to initialize a ClassInfoConclusion for "+ mClassName );
        	// The null-object flag is set before the throw, so callers holding this instance can
        	// detect the failed initialization.
        	mIsNullObject = true;
        	oLog.error("\n Unable to initialize a ClassInfoConclusion for "+ mClassName +", classDef="+classDef+", classRule="+classRule);
        	oLog.error(e);
        	throw e;
        }
    }
    /**
     * Selects name, page class and mode of the available property rules of `aClass` whose mode is
     * one of the five non-scalar modes. Results are written into a newly acquired page; the caller
     * reads `pxResultCount` and `pxResults` from it.
     */
    private ClipboardPage listNonScalarPropertiesOnClass(String aClass, IPRThread aThread)
    {
		ClipboardPage outputPage = ClipboardPageFactoryImpl.acquire();
		outputPage.putString("pyMaxRecords","0");
		outputPage.putString("pyObjClass","Rule-Obj-Property");
		try
		{
			// The class name reaches the query through the "{cicInput.pyClassName}" reference
			// below, so this page must carry that name and the property value.
			ClipboardPage inputPage = aThread.createPage( "Rule-Obj-Property", "cicInput");
			inputPage.putString("pyClassName",aClass);
			SQLSelectQueryCreator sql = (SQLSelectQueryCreator)new SQLSelectQueryFactory().createSQLSelectQuery();
            sql.addField("pyPropertyName", "pyPropertyName", null );
            sql.addField("pyPageClass", "pyPageClass", null );
            sql.addField("pyPropertyMode", "pyPropertyMode", null );
            sql.addClass( "Rule-Obj-Property", "property" );
            WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
            // Each filter gets a name; the names are combined in the filter logic string set
            // further down.
            whereClause.addFilter( new FilterImpl( "ObjClassIsProperty",
		            new FieldInfoImpl( "pxObjClass" ),
		            new FieldInfoImpl( StringUtils.concat(0, "'", "Rule-Obj-Property", "'" ) , true ),
		            SQLConstants.FILTEROPERATORS.EQUAL ));
            whereClause.addFilter( new FilterImpl( "ClassName",
		            new FieldInfoImpl( "pyClassName" ),
		            new FieldInfoImpl( "{cicInput.pyClassName}",true),
		            SQLConstants.FILTEROPERATORS.EQUAL ));
            whereClause.addFilter( new FilterImpl( "AvailabilityYes",
		            new FieldInfoImpl( "pyRuleAvailable" ),
		            new FieldInfoImpl( "'Yes'",true),
		            SQLConstants.FILTEROPERATORS.EQUAL ));            
            
            whereClause.addFilter( new FilterImpl( "PropertyMode",
		            new FieldInfoImpl( "pyPropertyMode" ),
		            Arrays.asList( new FieldInfo[]{
		            		new FieldInfoImpl("'Page'",true),
		            		new FieldInfoImpl("'PageList'", true),
		            		new FieldInfoImpl("'PageGroup'", true),
		            		new FieldInfoImpl("'JavaProperty'", true),
		            		new FieldInfoImpl("'JavaPropertyList'", true)
		            }),
		            SQLConstants.FILTEROPERATORS.IN));
            // Every name here must match a filter added above.
            whereClause.setFilterLogic("ObjClassIsProperty AND ClassName AND AvailabilityYes AND PropertyMode");
            sql.setWhereClause(whereClause);
            aThread.getDatabase().executeRDB( sql, outputPage );
            // The temporary input page is removed only after the query has run, since the query
            // reads from it.
            inputPage.removeFromClipboard();
            return outputPage;
		}
        catch ( DatabaseException ex )
        {
            throw new PRRuntimeException( "caught db exception: " + ex.getMessage() );
        }
    }
    @Override
	public String[] getJavaProperties() { return mJavaPropertyNameList; }

    @Override
    public String getAncestorClassName() { return mAncestorClassName; }
    
    @Override
    public String getApplet() { return mApplet; }
    
    @Override
    public boolean usesQualifiedRuleResolution() { return mUsesQualifiedRuleResolution; }
    
    @Override
    public String getFormType() { return mFormType; }
    
    @Override
    public String getAppletHarness() { return mAppletHarness; }
    
    @Override
    public String getLabel() { return mLabel; }
    
    
    /**
     * Each call returns a new, uninitialized instance; callers must run `initialize` before use.
     */
    public static class StaticHelper implements ClassInfoConclusion.StaticI
    {
        @Override
        public ClassInfoConclusion.I get(){ return new ClassInfoConclusionImpl(); }
    }
    
    @Override
	public boolean canResolveKeyFromDependentRule() 		{ return true; }
    
    /**
     * Returns two keys. The first is derived from the changed rule's own data. The second comes
     * from the class definition named by its `pxObjClass`, so a property rule yields the key of
     * the `Rule-Obj-Property` class definition.
     */
    @Override
	public String[] getKeysFromDependentRule(StringMap aRuleData) 
    {
    	String className = aRuleData.getString("pxObjClass");
    	EngineClassDefinition.I classDef = ((ClassInfoImpl)DictionaryImpl.getDictionary().getClassInfo( className )).getPRClass();
    	return new String[]{
    					PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromInstanceKeys( aRuleData ,false ),
    					PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromInstanceKeys( classDef.getDefinition() ,false )
    			};
    }

	/**
	 * Same test as `checkIfDependentRule(String)`, with the rule type read from `pxObjClass`.
	 */
	public boolean checkIfDependentRule(StringMap aKeys) {
		return ("Rule-Obj-Property".equals(aKeys.getString("pxObjClass")) || "Rule-Obj-Class".equals(aKeys.getString("pxObjClass")) );
	}




	/**
	 * Set in `initialize` and carried through serialization.
	 */
	@Override
	public String getTenantName() {
		return mTenantName;
	}

	@Override
	public boolean isNullObject() {
		return mIsNullObject;
	}
	
	/**
	 * Tenant-specific entries are searched with the shared tenant as fallback.
	 */
	@Override
	public ConclusionBase.ConclusionSearchOrder getSearchOrder(){
    	return ConclusionBase.ConclusionSearchOrder.TENANT_USING_SHARED;
	}
}
