/*
 * Holds the fixed settings of one class definition and answers hierarchy and storage questions
 * about it by delegating to the shared map returned by ClassMap.getClassMap(). The settings are
 * its name, key and lock property lists, inheritance, resolution and locking flags, class-group
 * membership and definition page. The constructor derives the upper-case name, the lock list
 * fallback and the cache and BLOB-encryption flags from its arguments and the definition page.
 * Storage queries resolve the class's table through the class map, using the database of either a
 * passed context or the thread registered in ThreadContainer. Most hierarchy queries turn a
 * BadClassDefinitionException into null, false or an empty result, and isRule,
 * isConsideredInvocation and getRulesetContext compute their answer once and cache it in instance
 * fields.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***********************************************************************************
 *
 * Title: ClassDefinitionImpl.java
 *
 * Function:  This file implements the ClassDefinition interface. This class represents
 * a Class-.
 *
 ***********************************************************************************/

final public class ClassDefinitionImpl implements ClassDefinition
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: ClassDefinitionImpl.java,v 1.40 2007/03/07 21:20:19 jdoe Exp $");

  /*
   *  pyClassgroupIndicator values
   */
  public static final int NOT_PART_OF_CLASSGROUP = 0;
  /**
   * Values returned by determineMembership for the indicator strings ISCLASSGROUP and
   * HASCLASSGROUP; isHeadOfClassGroup tests for the head value.
   */
  public static final int CLASSGROUP_HEAD        = 1;
  public static final int CLASSGROUP_MEMBER      = 2;
  
/*---------------------------------------- Instance Data ---------------------------------------------------- */

  private static final LogHelper oLog = new LogHelper(ClassDefinitionImpl.class);

  /**
   * Identity of the definition: equals, toString and every class map lookup in this class use this
   * name.
   */
  private final String mName;
  /**
   * Upper-case form computed once in the constructor and passed with mName to the ancestor and
   * descendant iterators.
   */
  private final String mUCName;
  /**
   * Never null after construction, because a null argument is replaced by the shared empty list.
   */
  private final List   mKeyPropertyList;
  /**
   * Either the key list itself or an unmodifiable view of a separately supplied lock list;
   * mHasCustomLockProperties records which.
   */
  private final List   mLockPropertyList;
  private final boolean mHasCustomLockProperties;
  private final boolean mIsConcrete;
  private final boolean mMayWriteInstances;
  private final boolean mSpecifiesInheritance;
  private final boolean mUsesRuleResolution;
  private final boolean mSpecifiesRuleResolution;
  private final boolean mUsesPatternInheritance;
  private final boolean mAllowsLocking;
  private final boolean mUsesCache;
  /**
   * Tri-state caches: 0 means not yet determined, 1 means true and -1 means false;
   * mConsideredInvocation follows the same scheme.
   */
  private int           mIsRule = 0;
  private int           mConsideredInvocation = 0;
  private final String  mRulesetName;
  private final String  mSpecifiedDirectedParentName;
  /**
   * May be null; the constructor and getRulesetContext check for that before reading pyUseCache,
   * pyEncryptBLOB or the ruleset properties from it.
   */
  private final StringMap mDefPage;
  private final int     mClassGroupMembership;
  private final boolean mMarkInstancesDeleted;
  private final DatabaseStateToken mStateToken;
  private final String  mJavaWrapperClassName;
  private final Map     mJavaGenerationClasses;
  /**
   * Not final because getRulesetContext fills it on first use.
   */
  private RulesetContext mRulesetContext;
  private final boolean mEncryptBLOB;
  
/*---------------------------------------- Methods ---------------------------------------------------------- */

  ClassDefinitionImpl( String aName, List aKeyPropertyList, List aLockPropertyList, 
		boolean aIsConcrete, boolean aMayWriteInstances, boolean aSpecifiesInheritance, 
		boolean aUsesRuleResolution, boolean aSpecifiesRuleResolution, boolean aUsesPatternInheritance, 
		boolean aAllowsLocking, String aRulesetName, String aSpecifiedDirectedParentName, int aClassGroupMembership, 
		boolean aMarkInstancesDeleted, Map aJavaGenerationClasses, StringMap aDefPage, String aJavaWrapperClassName, 
		DatabaseStateToken aStateToken )
  {
    this.mName                     = aName;
    // Computed once so getUCName and the iterator lookups need not upper-case the name on each
    // call.
    this.mUCName                   = StringUtils.toUpperCase(null, this.mName);
    this.mStateToken               = aStateToken;
    // Substituting the empty list lets usesInheritance call size() and callers iterate without a
    // null check.
    this.mKeyPropertyList          = (aKeyPropertyList==null) ? Collections.EMPTY_LIST : aKeyPropertyList;
    // A null or empty lock list makes locking use the key properties, e.g. keys [pyClassName,
    // pyID] with no lock list lock on those same two properties, and hasCustomLockProperties
    // reports false.
    if (aLockPropertyList==null || aLockPropertyList.size()==0)
    {
    	this.mLockPropertyList     = this.mKeyPropertyList;
    	this.mHasCustomLockProperties = false;
    }
    else
    {
    	// Only the separately supplied lock list is wrapped; the key list is stored as passed.
    	this.mLockPropertyList = Collections.unmodifiableList(aLockPropertyList);
    	this.mHasCustomLockProperties = true;
    }    	
    this.mIsConcrete               = aIsConcrete;
    this.mMayWriteInstances        = aMayWriteInstances;
    this.mSpecifiesInheritance     = aSpecifiesInheritance;
    this.mUsesRuleResolution       = aUsesRuleResolution;
    this.mSpecifiesRuleResolution  = aSpecifiesRuleResolution;
    this.mUsesPatternInheritance   = aUsesPatternInheritance;
    this.mAllowsLocking            = aAllowsLocking;
    this.mRulesetName              = aRulesetName;
    this.mSpecifiedDirectedParentName = aSpecifiedDirectedParentName;
    this.mClassGroupMembership     = aClassGroupMembership;
    this.mMarkInstancesDeleted     = aMarkInstancesDeleted;
    this.mDefPage                  = aDefPage;
    this.mJavaWrapperClassName     = aJavaWrapperClassName;
    // Caching stays on unless the page holds exactly "false"; a missing page, a null value, an
    // empty string or "FALSE" all leave it true.
    boolean useCache = true;
    if (this.mDefPage != null)
    {
    	String value = this.mDefPage.getString("pyUseCache");
    	useCache = !( "false".equals(value) );
    }
    this.mUsesCache = useCache;
    // Logged only for names beginning "Rule-", since usesCache only honours the flag for rule
    // classes.
    if (oLog.isInfoEnabled() && this.mName.startsWith("Rule-"))     
      oLog.infoForced(this.mName + (this.mUsesCache ? " uses cache." : " does not use cache."));
    this.mJavaGenerationClasses    = aJavaGenerationClasses;
    this.mRulesetContext           = null;
    
    // Encryption is off by default; any non-empty value other than exactly "false", such as "true"
    // or "yes", turns it on, while null or "" counts as "false".
    boolean encryptBLOB = false;
    if (this.mDefPage != null)
    {
    	String value = this.mDefPage.getString("pyEncryptBLOB");
    	value = value != null && value.length() != 0 ? value : "false";
    	encryptBLOB = !( value.equals("false") );    	
    }
    this.mEncryptBLOB = encryptBLOB;
  }

  public String getName()
  {
    return this.mName;
  }

  public String getUCName()
  {
    return this.mUCName;
  }

  public DatabaseStateToken getStateToken()
  {
    return this.mStateToken;
  }

  public boolean usesInheritance()
  {
    // True only when inheritance is specified and the first key is pyClassName, e.g. keys
    // [pyClassName, pyID] give true and [pyID] gives false; the size check keeps get(0) from
    // running on an empty list.
    boolean uses = this.mSpecifiesInheritance && (this.mKeyPropertyList.size() > 0) && this.mKeyPropertyList.get(0).equals("pyClassName");
    return uses;
  }
  
  String getSpecifiedDirectedParentName()
  {
    return this.mSpecifiedDirectedParentName;
  }

  /**
   * A null result means either that the class map found no directed parent or that the definition
   * was rejected.
   */
  public ClassDefinition getDirectedParent()
  {
    try
    {
      return ClassMap.getClassMap().getDirectedParent(this);
    }
    catch (BadClassDefinitionException ex)
    {
      return null;
    }
  }

  public ClassDefinition getPatternParent()
  {
    try
    {
      return ClassMap.getClassMap().getPatternParent(this);
    }
    catch (BadClassDefinitionException ex)
    {
      return null;
    }
  }

  /**
   * The answer is true when the name is exactly "Rule-" or the base class reported by the class
   * map is named "Rule-", and false when there is no base class. Once decided it is cached, so
   * later calls skip the lookup. A failed lookup leaves the value at 0 so that the next call
   * retries.
   */
  public boolean isRule()
  {
    if (mIsRule==0) {
      try {
        if (mName.equals("Rule-")) {
          mIsRule=1;
        } else {
          ClassDefinitionImpl baseClass = ClassMap.getClassMap().getBaseClass(this);
          if (baseClass==null) {
            mIsRule = -1;
          } else if (baseClass.mName.equals("Rule-")) {
            mIsRule = 1;
          } else {
            mIsRule = -1;
          }
        }
      }
      catch (BadClassDefinitionException ex)
      {
      // leave undetermined so a later call tries again
      mIsRule = 0;
      }
    }
    return mIsRule>0;
  }

  /**
   * The answer is false when this class's own name or its base class's name is excluded, or when
   * there is no base class; otherwise it is true. The result is cached in the same tri-state way
   * as isRule, and a failed lookup is retried on the next call.
   */
  public boolean isConsideredInvocation()
  {
    if (mConsideredInvocation==0) {
      try {
        if (excludedFromInvocation(mName)) {
          mConsideredInvocation = -1;
        } else {
          ClassDefinitionImpl baseClass = ClassMap.getClassMap().getBaseClass(this);
          if (baseClass==null) {
            mConsideredInvocation = -1;
          } else if (excludedFromInvocation(baseClass.mName)) {
            mConsideredInvocation = -1;
          } else {
            mConsideredInvocation = 1;
          }
        }
      }
      catch (BadClassDefinitionException ex)
      {
        // leave undetermined so a later call tries again
        mConsideredInvocation = 0;
      }
    }
    return mConsideredInvocation > 0;
  }

  /**
   * Null or empty names count as excluded along with the fixed list below, so a base class without
   * a name never makes a class considered for invocation.
   */
  private boolean excludedFromInvocation(String aName)
  {
    if (aName == null || aName.length() == 0)
    {
      return true;
    }
    else if (aName.equals("History-") || aName.equals("Index-") || aName.equals("Link-") ||
	aName.equals("Log-") || aName.equals("System-") || aName.equals("Data-Admin-Operator-ID") ||
        aName.equals("Rule-System-Generated-Access") || aName.equals("Rule-Generated-Activity") )
    {
      return true;
    }
    return false;
  }

  /**
   * This class is the ancestor and the argument the possible descendant; a rejected definition
   * yields false rather than an exception.
   */
  public boolean isAncestorOf(ClassDefinitionImpl aClass)
  {
    try
    {
      return ClassMap.getClassMap().isAncestorOf(this.mName, aClass.mName);
    }
    catch (BadClassDefinitionException ex)
    {
      return false;
    }
  }

  public boolean isAncestorOf(String aPossibleDescendantName)
  {
    try
    {
      return ClassMap.getClassMap().isAncestorOf(this.mName, aPossibleDescendantName);
    }
    catch (BadClassDefinitionException ex)
    {
      return false;
    }
  }

  /**
   * A rejected definition yields the shared immutable empty set instead of null.
   */
  public Set getChildren()
  {
    try
    {
      return ClassMap.getClassMap().getChildren(this);
    }
    catch (BadClassDefinitionException ex)
    {
      return Collections.EMPTY_SET;
    }
  }

  public String getRuleSetName()
  {
    return this.mRulesetName;
  }

  public String getJavaWrapperClassName()
  {
    return this.mJavaWrapperClassName;
  }

  public Map getJavaGenerators()
  {
    return this.mJavaGenerationClasses;
  }

  public List getKeyPropertyList()
  {
    return this.mKeyPropertyList;
  }

  /**
   * Returns the table the class map assigns to this class name within the given database.
   */
  public DatabaseTableImpl getDBStorage(DatabaseImpl aDB)
        throws ConfigurationException, DatabaseException
  {
    return ClassMap.getClassMap().getTableName(this.mName, aDB);
  }

  public boolean canWriteInstances()
  {
    return this.mMayWriteInstances;
  }

  public StringMap getDefinition()
  {
    return this.mDefPage;
  }

  /**
   * Returns null when no database is given or there is no definition page. The first successful
   * call copies pxObjClass, pyClassName, pyRuleSet and pyRuleSetVersion onto a freshly acquired
   * clipboard page and asks the database for the context. Later calls return the cached context,
   * whatever database they pass.
   */
  public RulesetContext getRulesetContext(DatabaseImpl aDB)
        throws DatabaseException
  {
    if (aDB==null || this.mDefPage==null)
      return null;
    if (this.mRulesetContext == null)
    {
      // Create a clipboard page for the ruleset API call
      ClipboardPage thePage = ClipboardPageFactory.acquire();
      thePage.putString("pxObjClass", this.mDefPage.getString("pxObjClass"));
      thePage.putString("pyClassName", this.mDefPage.getString("pyClassName"));
      thePage.putString("pyRuleSet", this.mDefPage.getString("pyRuleSet"));
      thePage.putString("pyRuleSetVersion", this.mDefPage.getString("pyRuleSetVersion"));

      this.mRulesetContext = aDB.getRulesetContext(thePage);
    }
    return this.mRulesetContext;
  }

  /**
   * Resolves this class's table in the context's database, then looks up that table's database
   * name in the database information map to read the product name.
   */
  public String getDBProductName(PublicAPI aPega)
     throws ConfigurationException, DatabaseException
  {
    DatabaseImpl theDB = (DatabaseImpl) aPega.getDatabase();
    DatabaseTableImpl tableName = ClassMap.getClassMap().getTableName(this.mName, theDB);
    DatabaseInformationImpl dbInfo = DatabaseInformationMap.getDBInfoMap().get(tableName.getDBName(), null, theDB);
    return dbInfo.getProductName();
  }

  /**
   * Same lookup using the database of the thread registered in ThreadContainer; a
   * DatabaseException is thrown when no thread is registered.
   */
  public String getDBProductName()
     throws ConfigurationException, DatabaseException
  {
    PRThreadImpl thread = (PRThreadImpl)ThreadContainer.get();
    if (thread == null)
    {
      throw new DatabaseException("We cannot find the current Thread when trying to determine the product name for the database in which class " + this.mName + " is stored");
    }

    DatabaseTableImpl tableName = ClassMap.getClassMap().getTableName(this.mName, (DatabaseImpl)thread.getDatabase());
    DatabaseInformationImpl dbInfo = DatabaseInformationMap.getDBInfoMap().get(tableName.getDBName(), null, null);
    return dbInfo.getProductName();
  }

  public boolean usesRuleResolution()
  {
    return this.mUsesRuleResolution;
  }

  /**
   * Two definitions are equal when their names match, and a definition also equals a plain String
   * of its name, e.g. a definition named "Data-X" equals "Data-X". Any other argument falls back
   * to identity comparison.
   */
  public boolean equals(Object aOtherClass)
  {
    if (aOtherClass instanceof ClassDefinitionImpl)
    {
      return this.mName.equals(((ClassDefinitionImpl)aOtherClass).mName);
    }
    else if (aOtherClass instanceof String)
    {
      return this.mName.equals(aOtherClass);
    }
    return super.equals(aOtherClass);
  }

  /**
   * Uses the current thread's database; with no registered thread the checked DatabaseException is
   * thrown.
   */
  public String getTableName()
        throws ConfigurationException, DatabaseException
  {
    PRThreadImpl thread = (PRThreadImpl)ThreadContainer.get();
    if (thread == null)
    {
      throw new DatabaseException("We cannot find the current Thread when trying to determine the table name for class " + this.mName);
    }

    DatabaseTableImpl tableName = ClassMap.getClassMap().getTableName(this.mName, (DatabaseImpl)thread.getDatabase());
    return tableName.getTableName();
  }

  public String getTableName(PublicAPI aPega)
        throws ConfigurationException, DatabaseException
  {
    DatabaseTableImpl tableName = ClassMap.getClassMap().getTableName(this.mName, (DatabaseImpl)aPega.getDatabase());
    return tableName.getTableName();
  }
  
  /**
   * Unlike getTableName, a missing thread raises the unchecked PRRuntimeException; the result is
   * the database name of this class's table.
   */
  public String getDatabase()
    throws DatabaseException
  {
    PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
    if (thread == null)
    {
      throw new PRRuntimeException("CannotIdentifyThread");
    }    
    return ClassMap.getClassMap().getTableName(this.mName, (DatabaseImpl)thread.getDatabase()).getDBName();
  }

  /**
   * Argument order is the reverse of isAncestorOf: the other class is the ancestor and this class
   * the possible descendant.
   */
  public boolean isInstanceOf(String aOther)
  {
    try
    {
      return ClassMap.getClassMap().isAncestorOf(aOther, this.mName);
    }
    catch (BadClassDefinitionException ex)
    {
      return false;
    }
  }

  public boolean isInstanceOf(ClassDefinitionImpl aOther)
  {
    try
    {
      return ClassMap.getClassMap().isAncestorOf(aOther.mName, this.mName);
    }
    catch (BadClassDefinitionException ex)
    {
      return false;
    }
  }
  
  public boolean isConcrete()
  {
    return this.mIsConcrete;
  }

  /**
   * Returns null for a null or empty name, before the class map is initialized, or when the
   * definition is rejected, so callers must handle null in all three cases.
   */
  public static ClassDefinitionImpl getClass (String aClassName)
  {
    if (aClassName == null || aClassName.equals(""))
    {
      return null;
    }
    else
    {
      try
      {
        ClassMap classMap = ClassMap.getClassMap();
        if (!classMap.isInitialized())
          return null;
        return classMap.getDef(aClassName);
      }
      catch (BadClassDefinitionException ex)
      {
        // Return null if we cannot get a class definition.
        return null;
      }
    }
  }

  public List getLockPropertyList()
  {
    return this.mLockPropertyList;
  }

  /**
   * A property is exposed when the table holding this class has a column of the same name. The
   * table is resolved with the context's database, and its information with the database of the
   * context's thread.
   */
  public boolean isPropertyExposed(String aPropertyName, PublicAPI aContext)
         throws DatabaseException
  {
    DatabaseTableImpl table = ClassMap.getClassMap().getTableName(this.mName,(DatabaseImpl)aContext.getDatabase());

    TableInformation tableInfo = TableInformationMap.getDBTableMap().get(table, (DatabaseImpl)(aContext.getThread().getDatabase()));
    return tableInfo.getColumn(aPropertyName) != null;
  }

  /**
   * The class map's iterator starts with this class itself, so the first element is consumed to
   * leave only true ancestors.
   */
  public Iterator getAncestorIter()
  {
    try
    {
      Iterator ancestorIter = ClassMap.getClassMap().getAncestorIter(this.mName, this.mUCName);
      ancestorIter.next(); // Discard first element, which is this class, and return
      return ancestorIter;
    }
    catch (BadClassDefinitionException ex)
    {
      return Collections.EMPTY_LIST.iterator();
    }
  }

  /**
   * Returned unchanged; a rejected definition yields an empty iterator.
   */
  public Iterator getDescendantIter()
  {
    try
    {
      Iterator descendantIter = ClassMap.getClassMap().getDescendantIter(this.mName, this.mUCName);
      return descendantIter;
    }
    catch (BadClassDefinitionException ex)
    {
      return Collections.EMPTY_LIST.iterator();
    }
  }

  boolean isHeadOfClassGroup()
  {
    return this.mClassGroupMembership == CLASSGROUP_HEAD;
  }
  
  public boolean usesPatternInheritance()
  {
    return this.mUsesPatternInheritance;
  }

  /**
   * Returns the class-group class unless the class map names this class and this class is not the
   * head, in which case it returns null. A member returns its head, a head returns itself, and a
   * class that resolves to itself without being head returns null.
   */
  public ClassDefinition getClassGroup()
  {
    try
    {
      ClassDefinition classGroupClass = ClassMap.getClassMap().getClassGroupClass(this);
      
      // Don't return the asked for class as its own classgroup class if it is not the head of the classgroup; return null instead.
      if (isHeadOfClassGroup() || !classGroupClass.getName().equals(this.mName)) 
        return classGroupClass;
      return null;
    }
    catch (BadClassDefinitionException ex)
    {
      return null;
    }
  }

  boolean markInstancesAsDeleted()
  {
    return this.mMarkInstancesDeleted;
  }

  public boolean allowsLocking()
  {
    return this.mAllowsLocking;
  }
  
  boolean hasCustomLockProperties()
  {
  	return this.mHasCustomLockProperties;
  }
  
  public String toString()
  {
    return this.mName;
  }

  /**
   * Reads the external flag from the table information for this class's table in the current
   * thread's database.
   */
  public boolean isMappedToExternalTable()
    throws DatabaseException
  {
    PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
    if ( thread == null )
    {
      throw new PRRuntimeException("CannotIdentifyThread");
    }
    
    DatabaseImpl db = (DatabaseImpl) thread.getDatabase();    
    DatabaseTableImpl table = ClassMap.getClassMap().getTableName( this.mName, db );
    TableInformation tableInfo = TableInformationMap.getDBTableMap().get(table, db);
    return tableInfo.isExternal();
  }
  
  /**
   * Compares the name of the table that stores this class with the connection manager's base table
   * name as an exact, case-sensitive string match.
   */
  public boolean isMappedToBaseTable()
    throws DatabaseException
  {
    PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
    if ( thread == null )
    {
      throw new PRRuntimeException("CannotIdentifyThread");
    }
    
    DatabaseImpl db = (DatabaseImpl) thread.getDatabase();    
    DatabaseTableImpl table = ClassMap.getClassMap().getTableName( this.mName, db );
    TableInformation tableInfo = TableInformationMap.getDBTableMap().get(table, db);
    String tableClassIsStoredIn = tableInfo.getName().getTableName();
    String baseTableName = ConnectionManager.getInstance().getBaseTableName();
      
    return tableClassIsStoredIn.equals(baseTableName);
  }
  
  public int getClassGroupMembership()
  {
    return mClassGroupMembership;
  }

  /**
   * Maps NOCLASSGROUP, ISCLASSGROUP and HASCLASSGROUP to the constants above. A blank value logs a
   * warning and an unknown value logs an error, and both fall back to NOT_PART_OF_CLASSGROUP.
   */
  public static int determineMembership ( String aClassName, String aMembershipValue )
  {
    if (aMembershipValue == null || aMembershipValue.equals(""))
    {
      oLog.warn("The pyClassgroupIndicator for " + aClassName + " is blank or null; assuming it is not part of a classgroup");
      return NOT_PART_OF_CLASSGROUP;
    }
    if (aMembershipValue.equals("NOCLASSGROUP"))
    {
      if (oLog.isDebugEnabled())
        oLog.debug("Class " + aClassName + " is not part of a classgroup");
      return NOT_PART_OF_CLASSGROUP;
    }    
    if (aMembershipValue.equals("ISCLASSGROUP"))
    {
      if (oLog.isDebugEnabled())
        oLog.debug("Class " + aClassName + " is the head of a classgroup");
      return CLASSGROUP_HEAD;
    }
    if (aMembershipValue.equals("HASCLASSGROUP"))
    {
      if (oLog.isDebugEnabled())
        oLog.debug("Class " + aClassName + " belongs to a classgroup");
      return CLASSGROUP_MEMBER;
    }
  
    oLog.error("Unknown pyClassgroupIndicator value \"" + aMembershipValue + "\" for class "
              + aClassName + "; assuming it is not part of a classgroup");
    return NOT_PART_OF_CLASSGROUP;
  }

  /**
   * Same lookup as getTableName but returns the table object instead of its name.
   */
  public DatabaseTable getTable()
         throws DatabaseException
  {
    PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
    if ( thread == null )
    {
      throw new PRRuntimeException("CannotIdentifyThread");
    }
    
    ClassMap classMap = ClassMap.getClassMap();
    return classMap.getTableName( this.mName, (DatabaseImpl) thread.getDatabase() );
  }

  /**
   * Unlike the other hierarchy queries, a rejected definition is rethrown as a PRRuntimeException
   * instead of returning null.
   */
  public ClassDefinition getBaseClass()
  {
    try
    {
      return ClassMap.getClassMap().getBaseClass(this);
    }
    catch (BadClassDefinitionException ex)
    {
      throw new PRRuntimeException("Attempting to get the base class of a class that no longer exists: " + this.mName);
    }
  }

  boolean specifiesRuleResolution()
  {
    return this.mSpecifiesRuleResolution;
  }
  
  /**
   * Caching needs both the page flag and rule status, so a class that is not a rule never caches
   * even without pyUseCache. This call also triggers isRule's lazy check.
   */
  boolean usesCache()
  {
    return this.mUsesCache && this.isRule();
  }
  
  boolean encryptBLOB()
  {
    return this.mEncryptBLOB;
  }

  /**
   * Tests only that the pxColumnMap key is present on the definition page.
   */
  boolean specifiesColumnPropertyMapping()
  {
    return this.mDefPage.containsKey("pxColumnMap");
  }

  /**
   * The stored value is cast to Map; when the key is absent the shared immutable empty map is
   * returned.
   */
  final Map getColumnMap()
  {
    if ( specifiesColumnPropertyMapping() )
      return (Map) this.mDefPage.get("pxColumnMap");
    else
      return Collections.EMPTY_MAP;
  }
}
