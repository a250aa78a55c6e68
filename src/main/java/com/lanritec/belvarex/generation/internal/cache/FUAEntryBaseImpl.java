/*
 * Represents one cached assembly result. Each entry records the dotted name of an assembled Java
 * class, its cache key, the rules it used with their parallel dependency infos, usage counters and
 * an expiration time. Constructors and setters fill these fields, and hits update the use count
 * and last-use time. The custom writeObject and readObject keep a fixed field order for
 * persistence. Static helpers memoize table names, convert between node and database clock times,
 * and build one SQL query that counts visible overrides of an assembled rule's dependencies; the
 * query's answer decides whether shared-in-context reuse is allowed.
 */
package com.lanritec.belvarex.generation.internal.cache;

import edu.emory.mathcs.backport.java.util.Collections;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.generation.external.cache.FUAEntryBase;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DuplicateKeyException;
import com.lanritec.belvarex.pub.generator.FUAListEntry;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * 
 *
 * !!!!!!!!WARNING!!!!!!!!!!!!!!!
 * A Serializable class should contain a serialVersionUID
 * field, otherwise the class's serialVersionUID is
 * calculated base on its members, which could be variable
 * in different runs.  This will make is impossible to
 * persist FUAEntryBases to disk, because when restarting a
 * class on disk can have a different serialVersionUID than
 * in the new run.
 */
public abstract class FUAEntryBaseImpl implements SequencedEntry, FUAListEntry, FUAEntryBase, Serializable
{
  private static final String VERSION = ModuleVersion.register("$Id: FUAEntryBaseImpl.java 129376 2015-03-25 18:32:07Z builduser $");
  /**
   * Streams written by the custom writeObject below carry this ID, and readObject expects exactly
   * the field order written there.
   */
  private static final long serialVersionUID = 2L;

  private static final LogHelper oLog;
  private final static LogHelper oLogAAPerformance;
  private final static LogHelper oLogSICPerformance;

  /**
   * Assembler version hash read once at class initialization; it goes into every instance key
   * through getAssemblerCacheConfigID, so entries made under a different hash get different keys.
   */
  private static final String oAsmIDValue;
  static 
  {
    oLog = new LogHelper(FUAEntryBaseImpl.class);
    oLogAAPerformance = new LogHelper("AssemblyAvoidancePerformance");
    oLogSICPerformance = new LogHelper("SharedInContextPerformance");
    // Not wrapped in a try, so any exception here fails initialization of the whole class.
    oAsmIDValue = PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash();
  }

  /**
   * Table names shared by all instances and threads, filled lazily by the getters below; null or
   * empty means not yet resolved.
   */
  protected static String sRuleSetIndex = null;
  protected static String sDataRuleSummary = null;
  protected static String sClassAncestors = null;

  /**
   * Read once at class load. When true, the override query adds a class-ancestor subquery and
   * restricts most dependency matches to ancestors of the primary page class.
   */
  private static final boolean gSICuseClassInOverrideTestEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enableSICuseClassInOverrideTest", true);

  /**
   * Resolves the fully qualified table name through the class map for the thread's database and
   * memoizes it. On any exception the hard-coded default is stored in the static, so later calls
   * return the default without retrying.
   */
  public static String getsRuleSetIndex(PRThread thread)
  {
    try
    {
      if (sRuleSetIndex == null || sRuleSetIndex.length() == 0)
      {
        EngineDatabase db = (EngineDatabase) thread.getDatabase();
        sRuleSetIndex = PREngineProvider.getData().getClassMap().getTableName("System-RuleSet-Index", db).getFullyQualifiedTableName();
      }
    }
    catch (Exception Ex)
    { 
      sRuleSetIndex = "pr_sys_ruleset_index";
      oLog.error("Failed to get fully qualified table name for System-RuleSet-Index taking default value = " + sRuleSetIndex);
    }
    
    return sRuleSetIndex;
    
  }
  /**
   * Same memoize-or-default pattern as getsRuleSetIndex, for the class ancestor table used by the
   * override query.
   */
  public static String getsClassAncestors(PRThread thread)
  {
    try
    {
      if (sClassAncestors == null || sClassAncestors.length() == 0)
      {
        EngineDatabase db = (EngineDatabase) thread.getDatabase();
        sClassAncestors = PREngineProvider.getData().getClassMap().getTableName("Data-Rule-ClassAncestor", db).getFullyQualifiedTableName();
      }
    }
    catch (Exception Ex)
    { 
      sClassAncestors = "pr_sys_class_ancestors";
      oLog.error("Failed to get fully qualified table name for Data-Rule-ClassAncestor taking default value = " + sClassAncestors);
    }
    
    return sClassAncestors;
  
    
  }
  
  /**
   * Same memoize-or-default pattern, for the rule summary view that the override query reads rule
   * rows from.
   */
  public static String getsDataRuleSummary(PRThread thread)
  {
    try
    {
      if (sDataRuleSummary == null || sDataRuleSummary.length() == 0)
      {
        EngineDatabase db = (EngineDatabase) thread.getDatabase();
        sDataRuleSummary = PREngineProvider.getData().getClassMap().getTableName("Data-Rule-Summary", db).getFullyQualifiedTableName();
      }
    }
    catch (Exception Ex)
    { 
      sDataRuleSummary = "pr4_rule_vw";
      oLog.error("Failed to get fully qualified table name for Data-Rule-Summary taking default value = " + sDataRuleSummary);
    }
    
    return sDataRuleSummary;
    
  }
    
     /**
      * Gets the assembler cache config ID value.
      * 
      * @return oAsmIDValue
      */
  public static String getAssemblerCacheConfigID ()
  {
    return oAsmIDValue;
  }
 
  
  /**
   * Upper bound on dependencies for the override query (default 300). Above it,
   * isAssembledRuleOverriddenInGivenRuleSets reports an override without querying, which keeps the
   * generated SQL size bounded.
   */
  private final static int gMaxDepsForSharedInContextQuery;
  static
  {
    gMaxDepsForSharedInContextQuery = PREngineProvider.getExec().getSettings().getAsInt("fua/maxDepsForSharedInContextQuery", 300);  
  }
  
  // INTERNAL: constants with values for critical section usage
  private static final int CRIT_MUST_RESET_TLS_THREAD = 1;
  /**
   * The CRIT_ values are distinct single bits (1, 2, 4, 8, 16), so they can be combined with |
   * into one int and tested with &.
   */
  private static final int CRIT_AUTOCHAINING_DISABLED = 1 <<1;
  private static final int CRIT_INFENGINE_ENABLED = 1 <<2;
  private static final int CRIT_TLS_AUTOCHAINING_DISABLED = 1 <<3;
  private static final int CRIT_TLS_INFENGINE_ENABLED = 1 <<4;
  
  /** The INFERRED_SYS_CACHE_ENTRY_SOURCE constant string, used in System-Cache-Entry as value for pzEntrySource column */  
  public static final String INFERRED_SYS_CACHE_ENTRY_SOURCE = "Inferred";
  
  /**
   * The load-entries query has exactly this many key placeholders; bindKeyOrNullToParameters fills
   * the unused ones with SQL NULL.
   */
  private final static int NUM_KEYS_IN_LOAD_ENTRIES_QUERY = 4;

  /**
   * The SA_SYS_CACHE_ENTRY_SOURCE constant string, used in System-Cache-Entry as value for pzEntrySource column
   */   	
  public static final String SA_SYS_CACHE_ENTRY_SOURCE = "SA_Specific";
  
  // Fully-qualified, dot-notated name of the assembled java class; an empty
  // string marks an entry whose class is not available (see isEnabled()).
  protected String mAssembledClassName;

  // The mAssembledClassNameWithoutPackageNamePrefix variable is the text of
  // "mAssembledClassName" after stripping the leading generated java package name
  // prefix from the assembled class name.
  private String mAssembledClassNameWithoutPackageNamePrefix;
  
  /**
   * Source of this entry, used in System-Cache-Entry as value for pzEntrySource column
   */   	
  protected String mEntrySource;
  
  /**
   * Serialized as the last field of writeObject, so readObject must read it after the expiration
   * time.
   */
  protected String mPrimaryPageClassName;
	
	public String getEntrySource() 
	{
		return mEntrySource;
	}

	public void setEntrySource(String aEntrySource) 
	{
		this.mEntrySource = aEntrySource;
	}

 
  /**
   * Transient and never restored from the stream: readObject creates a fresh counter at zero.
   * AtomicInteger makes concurrent hit increments safe without locking the entry.
   */
  protected transient AtomicInteger      mUseCount = new AtomicInteger(0);

  // updates of mLastUse are done without synchronization; it is only used
  // to approximate least-recently-used order.
  protected volatile long      mLastUse;
  /**
   * Of the three elapsed times, only the creation time is written by writeObject; load and save
   * times start at zero in a deserialized entry.
   */
  protected double mCreationElapseTime;
  protected double mLoadElapsedTime;
  protected double mSaveElapsedTime;
  protected boolean mLoadedFromDatabase;

  /**
   * Parallel arrays: index i of mRulesUsed pairs with index i of mDependentRuleInfos. The full
   * constructor enforces equal lengths, and both setDependencies methods replace the two arrays
   * together.
   */
  protected String[]        mRulesUsed;
  protected DependentRuleInfo[]     mDependentRuleInfos; 

  /**
   * Shifts a node-local time into database time by subtracting the node-minus-database delta.
   * Example: local time 10:00:05 with a delta of +5 s gives 10:00:00.
   */
  public static Date convertToDBTime(Date aExpirationTime)
  {
	Date result = new Date(aExpirationTime.getTime() - getLocalMinusDBDeltaTime());
	return result;
  }
  
  /**
   * Inverse of convertToDBTime: adds the delta back to get node-local milliseconds.
   */
  protected static long convertFromDBTime(Date aDate) 
  {
	long result = aDate.getTime() + getLocalMinusDBDeltaTime();
	return result;
  }
  
  /**
   * Reads the delta from the database of the thread bound to the current ThreadContainer, so both
   * conversions need a thread context.
   */
  private static long getLocalMinusDBDeltaTime()
  {
	return ((EngineDatabase) ThreadContainer.get().getDatabase()).getApproximateNodeToDBTimeDelta();
  }
  
  /**
   * Split into tokens by extractRuleTypeRuleNameRulesetListHash, and also one of the components of
   * the instance key.
   */
  protected String mEntryKey;
  protected RulesetList mRuleSetList;
    
  /**
   * Memoized instance key from getInsKey; it stays null when computation fails, so the next call
   * tries again.
   */
  protected String mInsKey;
  /**
   * Only the full constructor overwrites this value for non-reloaded entries. Reloaded entries
   * keep -1, and deserialized ones hold 0 because field initializers do not run during
   * deserialization.
   */
  private long mCreationTime = -1L;

  /**
   * Field initializers are skipped during deserialization, so this can be null afterwards;
   * getReferenceByRSLH and estimateSize both account for that.
   */
  private Set<String> referenceByRSLH = Collections.synchronizedSet(new HashSet());

  public RulesetList getRuleSetList() 
    { return mRuleSetList; }  
  public void setRuleSetList(RulesetList aRuleSetList) 
    { this.mRuleSetList = aRuleSetList; }

  /**
   * Defaults to the cache's infinite time; readObject uses the same value when the stream carries
   * no expiration object.
   */
  protected Date mExpirationTime = AssemblyCacheBase.getInfiniteTime();
  public Date getExpirationTime() {
	return mExpirationTime;
  }

  /**
   * Set assembler cache entry's expiration time to aExpirationTime 
   * @param aExpirationTime
   */
  public void setExpirationTime(Date aExpirationTime) 
  {	
  	mExpirationTime = aExpirationTime;
  }
  /**
   * Comes from the constructor flag, or from the stream for deserialized entries.
   */
  public boolean reloadedAtStartup() 
  { 
    return mLoadedFromDatabase; 
  }
  
  public double getEntryCreationElapsedTime() 
  { return mCreationElapseTime; }
  
  
  public double getEntryLoadElapsedTime() 
  { return mLoadElapsedTime; }
  public double getEntrySaveElapsedTime() 
  { return mSaveElapsedTime; }
  public String getEntryKey() 
  { return mEntryKey; }
  
  public abstract String getEntryType();

  /**
   * set entry key
   * @param aEntryKey
   */
  void setEntryKey(String aEntryKey) 
    { this.mEntryKey = aEntryKey; }
  
  /* (non-Javadoc)
 * @see com.lanritec.belvarex.generation.external.cache.FUAEntryBase#getInsKey()
 */
  public String getInsKey(PRThread aThread) 
  { 
    // Builds a System-Cache-Entry key map from the cache entry type, the entry key and the
    // assembler config ID, then asks the thread's database for the handle. A null entry key
    // returns null without memoizing, and a DatabaseException is logged and leaves mInsKey null.
    if (mInsKey == null) 
    {
      if (mEntryKey == null) return null;
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "System-Cache-Entry");
      keys.putString("pzEntryType", getCacheEntryType());
      keys.putString("pzEntryKey", mEntryKey);
      keys.putString("pzCacheConfigID", getAssemblerCacheConfigID());
      try
      {
        mInsKey = aThread.getDatabase().getHandle(keys);
      } 
      catch (DatabaseException ex)
      {
        oLog.error("Unable to calculate instance key for: " + getEntryKey(), ex);
        mInsKey = null;
      }
    }
    return mInsKey; 
  }
  
  public void setEntryCreationElapseTime(double mcreationElapseTime) 
  { mCreationElapseTime = mcreationElapseTime; } 
   
  /**
   * copy dependencies from another FUA entry.
   * @param other FUA entry to use dependencies from.
   */
  public void setDependenciesFromOtherFuaEntry(FUAEntryBase other)
  {
    // Replaces both arrays at once so they stay paired; unlike the full constructor, no length
    // check is made here.
    mDependentRuleInfos = other.getDependentRuleInfos();
   	mRulesUsed = other.getRulesUsed();
  }

  /**
   * copy dependencies from a newly assembled stub.
   * @param aFUASupport stub to get dependencies from
   */
  public void setDependenciesFromAssembledClass(FUASupport aFUASupport)
  {
    // Takes the dependency infos and used rules from a freshly assembled class, the same pairing
    // as the other setter.
    mDependentRuleInfos = aFUASupport.getDependentRuleInfos();
    mRulesUsed = aFUASupport.getUsedRules();
  }
  
  public DependentRuleInfo[] getDependentRuleInfos() 
  { 
    return mDependentRuleInfos; 
  }
  public String getActualAppliesToClassName() 
  {
    // Looks the class up in the assembly cache by mAssembledClassName; null when the cache has no
    // entry for it.
    AssembledClassEntry ace = getAssembledClassEntry();
    return ace == null ? null : ace.getActualAppliesToClassName();
  }
 
  /**
   * Only the creation time is set here; every other field keeps its initializer or default.
   */
  public FUAEntryBaseImpl()
  {
    mCreationTime = System.currentTimeMillis();
  }
  
  // looks up the AssembledClassEntry for this entry's assembled class in the assembly cache
  private AssembledClassEntry getAssembledClassEntry()
  {
    AssemblyCacheInternal assemblyCacheInternal = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
    return assemblyCacheInternal.getAssembledClassEntry(mAssembledClassName);
  }
  
  /**
   * Creates an entry for an assembled class and its dependencies.
   * @param aJavaIdentifier
   * @param aGlobalKey
   * @param aReloadedAtStartup
   * @param aRulesUsed 
   * @param deps
   */
  public FUAEntryBaseImpl(String aJavaIdentifier, String aGlobalKey, boolean aReloadedAtStartup, String[] aRulesUsed, 
                          DependentRuleInfo[] deps)
  {
    // This constructor does not chain to the no-arg one, so mCreationTime starts at -1 and is set
    // only for entries not reloaded at startup.
    mAssembledClassName = aJavaIdentifier;
    // Compute the value of "mAssembledClassNameWithoutPackageNamePrefix" by removing the generated java package name prefix
    // from the assembled class name, if present.
    mAssembledClassNameWithoutPackageNamePrefix =
      FUAUtil.trimGeneratedJavaPackageNamePrefix(mAssembledClassName);
    mLoadedFromDatabase = aReloadedAtStartup;
    mRulesUsed = aRulesUsed;
    mDependentRuleInfos = deps;
    // Passing 3 rules with 2 infos throws IllegalArgumentException before the creation time is
    // set; a null array throws NullPointerException on .length.
    if (mRulesUsed.length != mDependentRuleInfos.length) throw new IllegalArgumentException("FUAEntry being constructed with unequal number of dependencies. mRulesUsed.length="+mRulesUsed.length+" , DepRule Infos.length="+mDependentRuleInfos.length);
    if (!aReloadedAtStartup)
      mCreationTime = System.currentTimeMillis();  
  }
  
  /**
   * False once disable() has nulled the class name, or when the name is empty.
   */
  public boolean isEnabled()
  {
    return mAssembledClassName != null && !mAssembledClassName.equals("");
  }
  
  public final String getAssembledClassName()
  {
    return mAssembledClassName;
  }
  
  /**
   * The class name with the generated package prefix stripped; kept in step with
   * mAssembledClassName by every setter, so it is null after disable().
   */
  public final String getImplementationKey()
  {
    return mAssembledClassNameWithoutPackageNamePrefix;
  }
  
  /**
   * @see com.lanritec.belvarex.priv.factory.SequencedEntry#getIdentifier()
   */
  public final String getIdentifier()
  {
    return mAssembledClassName;
  }
  
  /**
   * A null name is logged and still stored, which leaves the entry disabled.
   */
  final void setAssembledClassName(String aAssembledClassName)
  {
    if (aAssembledClassName == null) 
    {
      oLog.infoForced("class name is null in FUAEntryBase");
    }
    mAssembledClassName = aAssembledClassName;
    // Compute the value of "mAssembledClassNameWithoutPackageNamePrefix" by removing the generated java package name prefix
    // from the assembled class name, if present.
    mAssembledClassNameWithoutPackageNamePrefix =
      FUAUtil.trimGeneratedJavaPackageNamePrefix(mAssembledClassName);
  }  
  public final String[] getRulesUsed()
  {
    return mRulesUsed;
  }
  
  /**
   * A null rules array counts as 0 rules.
   */
  public final int getRuleCount()
  {
    String[] rulesUsed = getRulesUsed();
    if (rulesUsed == null)
      return 0;
	
    return rulesUsed.length;
  }
  
  public final int getUseCount()
  {
    return mUseCount.get();
  }

  final void setUseCount(int aUseCount)
  {
    mUseCount.set(aUseCount);
  }

  final void incrementUseCount()
  {
    mUseCount.incrementAndGet();
  }
  public final long getLastUse()
  {
    return mLastUse;
  }

  /**
   * An unsynchronized volatile write: concurrent touches may overwrite each other, which is
   * acceptable because the value only approximates LRU order. getLastUse and getAccessedTime both
   * return it.
   */
  public void touch()
  {
    mLastUse = System.currentTimeMillis();
  }
  
  public long getAccessedTime()
  {
    return mLastUse;
  }
	
  public String toString()
  {
    // Produces name:ruleCount(useCount); for example, a class with 3 rules hit 7 times prints as
    // "<name>:3(7)". The buffer comes from the factory and goes back through exchangeForString.
    StringBuffer string = StringBufferFactory.acquire();
    string.append(mAssembledClassName).append(":").append(getRuleCount()).append("(").append(mUseCount).append(")");
    return StringBufferFactory.exchangeForString(string);
  }
  
  /**
   * Synchronized so that only one caller sees true: the first call nulls both names and returns
   * true, and any later call finds the name already null and returns false.
   */
  synchronized boolean disable()
  {
    if (mAssembledClassName == null)
    {
      return false;
    }
    mAssembledClassName = null;
    mAssembledClassNameWithoutPackageNamePrefix = null;
    return true;
  }

  /**
   * Field order is the stream format: name, key, use count, last use, reload flag, rules,
   * dependency infos, creation elapse (as a primitive double), expiration and primary page class.
   * readObject must read in the same order.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.writeObject(mAssembledClassName);
    out.writeObject(mEntryKey);
    int useCount = mUseCount.get();
    out.writeObject(useCount);
    out.writeObject(mLastUse);
    out.writeObject(mLoadedFromDatabase);
    out.writeObject(mRulesUsed);
    out.writeObject(mDependentRuleInfos);
    out.writeDouble(mCreationElapseTime);
    out.writeObject(mExpirationTime);
    out.writeObject(mPrimaryPageClassName);
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // The prefix-stripped name is not written to the stream, so it is recomputed from the class
    // name here.
    mAssembledClassName = (String)in.readObject();
    // Compute the value of "mAssembledClassNameWithoutPackageNamePrefix" by removing the generated java package name prefix
    // from the assembled class name, if present.
    mAssembledClassNameWithoutPackageNamePrefix =
      FUAUtil.trimGeneratedJavaPackageNamePrefix(mAssembledClassName);
    mEntryKey = (String) in.readObject();
    // The written use count is read and discarded; the counter restarts at zero on the next line.
    in.readObject();
    // Needed because a transient field with an initializer is still null after deserialization.
    mUseCount = new AtomicInteger(0);
    mLastUse = (Long)in.readObject();
    mLoadedFromDatabase = (Boolean)in.readObject();
    mRulesUsed = (String[])in.readObject();
    mDependentRuleInfos = (DependentRuleInfo[])in.readObject();
    mCreationElapseTime = in.readDouble();
    // When the stream holds primitive data or ends at this point, expiration falls back to
    // infinite time instead of failing the read.
    try
    {
      mExpirationTime = (Date) in.readObject();
    } catch (OptionalDataException exc) {
      mExpirationTime = AssemblyCacheBase.getInfiniteTime();
    } catch (EOFException exc) {
      mExpirationTime = AssemblyCacheBase.getInfiniteTime();
    }
    mPrimaryPageClassName = (String)in.readObject();
  }

  public abstract String getCacheEntryType();
  
  /** 
   * Extract the various VS values from cache entry key
   * @param aEntryKey
   * @return attribute1=RULE_TYPE, 2=RULE_NAME, 3=last remaining token of the key
   */
  static public final String[] extractRuleTypeRuleNameRulesetListHash(FUAEntryBase aEntry, String aEntryKey)
  {
    // Splits the key on '|' and ';'. Entries marked unique drop the first token; the next two
    // become rule type and rule name, and the last remaining token goes to slot 2. Example:
    // "A|B;C;D" gives A, B, D. Slot 2 stays null when only two tokens exist, and fewer than two
    // throws NoSuchElementException. A null key returns null.
    String entryKey = aEntryKey;
    if (entryKey == null) 
    {
    	return null;
    }
    String values[] = new String[3];
    StringTokenizer st = new StringTokenizer(entryKey, "|;");
	if (aEntry.isMarkedAsUnique())
	  st.nextToken();
	// rule type
	values[0] = st.nextToken();
	// rule name
	values[1] = st.nextToken();
	// keep the last remaining token
	while (st.hasMoreTokens())
	{
		values[2] = st.nextToken();
	}
	return values;
  }
  
  /**
   * Rolls back when asked, and turns a failed rollback into PRRuntimeException. It then backs out
   * the step status. A duplicate key, or a message containing "Database-Saver-Insertfail" or
   * "Batch", is treated as the entry already existing and returns true so the caller carries on;
   * any other failure is logged as an error and returns false.
   */
  private boolean handleDatabaseExceptionOnSave(PRThread thread, DatabaseException ex, boolean aNeedRollback, String aTransactionDescription)
  {    
	  if (aNeedRollback)
	  {
	    try
	    {
	      thread.getDatabase().rollback();
	    } 
	    catch (DatabaseException dbEx)
	    {
	      String msg = "Unable to rollback during operation: " + aTransactionDescription + " for " + getEntryKey();
	      oLog.error(msg, ex);
	      throw new PRRuntimeException(msg, ex);
	    }
	  }
	  // Done before the decision below, so the step status is backed out whether or not the
	  // failure is tolerated.
	  ProcessingStatus ps = thread.getStepStatus();
	  if (ps != null)
	    ps.backoutWorst();
	  
	  String msg = ex.getMessage();
	  if ( (ex instanceof DuplicateKeyException) ||
		  (msg != null &&
		  ((msg.indexOf("Database-Saver-Insertfail") >=0 ) || (msg.indexOf("Batch") >= 0))) )
	  {
	    if (oLog.isDebugEnabled())
	      oLog.debug("InsertFail during operation %s for %s, exception = %s", aTransactionDescription, mEntryKey.toString(), msg);
	    /* 
	     *  Got an insertfail exception or DuplicateKeyException during insert of System-Cache-Entry,
	     *  i.e. the entry already exists; this is not treated as an error.
	     */
	    if (ex instanceof DuplicateKeyException) {
	      if (oLog.isDebugEnabled())
	        oLog.debug("Detected DuplicateKeyException for duplicate insert attempt, msg " + msg);
	    }
	    else {
	      String errorMessage = "Database-Saver-Insertfail during operation: " + aTransactionDescription + " for " + mEntryKey.toString();
	      oLog.infoForced(errorMessage + ", " + ex);
	      if (oLog.isDebugEnabled())
	        oLog.debug("Did not detect DuplicateKeyException " + ex.getClass().getName() + ", msg " + msg);
	    }
	    return true;  // we can go on
    }
	else
	{
	  String errorMessage = "Error during operation: " + aTransactionDescription + " for " + getEntryKey();
	  oLog.error(errorMessage, ex);
	}
	return false;
  }

    
  /**
   * build String using StringBuffer to avoid excessive String garbage creation.
   * @param terms
   * @return terms.concat()'ed joined into a single string
   */
  private static String concatenate(String ... terms)
  {
    // Capacity 256 is only an initial size hint; the buffer grows as needed and is handed back
    // through exchangeForString.
    final StringBuffer result = StringBufferFactory.acquire(256);
    for (String term : terms)
      result.append(term);
    return StringBufferFactory.exchangeForString(result);
  }
  
  /**
   * @param keys - keys to be appended to preparedStatement.
   * @param ps - provides parameters for SQL query executed.
   * @throws SQLException
   */
  private static void bindKeyOrNullToParameters(final Set<String> keys, final DatabasePreparedStatement ps)
    throws SQLException
  {
    // JDBC parameters are 1-based and follow the set's iteration order. Example: two keys bind
    // parameters 1 and 2, and 3 and 4 get NULL of type CHAR.
    int bindIdx = 1;
    for (String entryKey : keys)
      ps.setString(bindIdx++, entryKey);
    
    // pad out with nulls to NUM_KEYS_IN_LOAD_ENTRIES_QUERY
    for (; bindIdx <= NUM_KEYS_IN_LOAD_ENTRIES_QUERY; ++bindIdx)
      ps.setNull(bindIdx, Types.CHAR);
  }
  
  public String getPrimaryPageClassName()
  {
    return mPrimaryPageClassName;
  }

  public void setPrimaryPageClassName(String primaryPageClassName)
  {
    mPrimaryPageClassName = primaryPageClassName;
  }


  public long getCreationTime()
  {
    return mCreationTime;
  }
  /**
   * The base class reports false; isMarkedAsUnique in particular changes how
   * extractRuleTypeRuleNameRulesetListHash tokenizes the key.
   */
  public boolean isShared()
  {
    return false; 
  }

  public boolean isMarkedAsUnique()
  {
    return false; 
  }


	/**
	 * Synchronized so that concurrent callers on a deserialized entry, whose set is null, create
	 * only one replacement set.
	 */
	public synchronized Set<String> getReferenceByRSLH()
	{
		if (referenceByRSLH == null)
		  referenceByRSLH = Collections.synchronizedSet(new HashSet());
		return referenceByRSLH;
	}
  
  /**
   * Screen out special dependencies, otherwise we might end up constructing shared rule properties for those.
   *  
   *  @param entryKey to be checked for 'specialness'
   *  @return false if entryKey contains a special dependency marker
   */
  
  private static boolean filterOutSpecialDependencies(final String entryKey) {
    // Returns false when either marker occurs after position 0 of the key, and true otherwise.
    boolean filterResult = true;

    if (entryKey.indexOf("!PZASSEMBLEPREPROCESS;") > 0 ||
        entryKey.indexOf("!DOFUASSEMBLY;") > 0)
    {
      filterResult = false;
    }
    return filterResult;
  }
  /**
   *  returns true if genJavaInstanceAsFUASupport is overridden in any of the rulesets in the List<String> rulesets,
   *  or if this cannot be determined.
   */
  
  protected static boolean isAssembledRuleOverriddenInGivenRuleSets(final FUASupport genJavaInstanceAsFUASupport,
                                                                        final String ruleType, final String ruleName,
                                                                        final List<String> rulesets,
                                                                        final PRThread thread,
                                                                        final String aPrimaryPageClassName)
  {
    long elapsedTime;
    // The rule type, rule name, rulesets and thread are required; the assembled instance itself is
    // not checked here.
    if (thread == null || ruleName == null || ruleType == null || rulesets == null)
      throw new IllegalArgumentException();
    
    // Set only when performance debug is on, and read in the finally block under the same
    // condition.
    Long startTime = 0L;
    if (oLogSICPerformance.isDebugEnabled())
      startTime = System.currentTimeMillis();
    
    // The early return comes before the try, so no buffers or pages exist yet to be released.
    if (genJavaInstanceAsFUASupport.getDependentRuleInfos().length > gMaxDepsForSharedInContextQuery)
	{
	  if (oLog.isWarnEnabled())
	    oLog.warn("Shared in context for rule "+ruleType+"!"+ruleName+" will not be used because the number of deps ("+genJavaInstanceAsFUASupport.getDependentRuleInfos().length+") excess the max. ");
	  // report as overridden so that shared in context is not used
	  return true;
	}

    if (oLog.isDebugEnabled())
      oLog.debug("isAssembledRuleOverriddenInGivenRuleSets checking for overrides for Rule " + ruleType + "!" + ruleName + " rulesets " + rulesets.toString() + " has "+genJavaInstanceAsFUASupport.getDependentRuleInfos().length+" dependencies.");
    // Holds the bind values referenced as {SICQueryPage.name} inside the SQL; it is removed in the
    // finally block. listPage receives the results under pxResults.
    final ClipboardPage queryDataPage = thread.createPage("Code-Pega-List", "SICQueryPage");

    final ClipboardPage listPage = thread.createPage("Code-Pega-List", "");
    listPage.putString("pyObjClass", "System-RuleSet-Index");
    listPage.putString("pyMaxRecords", "0"); // unlimited

    // Capacity estimate of 1000 plus 150 characters per dependency, for example 2500 for 10
    // dependencies.
    final StringBuffer query = StringBufferFactory.acquire(1000 + 150 * genJavaInstanceAsFUASupport.getDependentRuleInfos().length);
    final StringBuffer rulesetListInClause = StringBufferFactory.acquire(1 + (rulesets.size() + 50));
    
    try
    {
      // values are bound through {SICQueryPage.*} references
      //==================================WITH stuff=============================================
      query.append("WITH pr_sys_ruleset_index_alias AS (").append("SELECT rsi.pzrulesetname, rsi.pzrulesetversionmajor, rsi.pzrulesetversionminor, rsi.pzrulesetversionpatch ").append("FROM ").append(getsRuleSetIndex(thread)).append(" rsi ").append("WHERE rsi.pzrulesetlisthash = {SICQueryPage.rulesetlistHash} ");
      if (rulesets.size() > 0)
      {
        query.append("AND rsi.pzrulesetname IN (");
        // Placeholders are 1-based and match the pzRuleset(n) values bound later. Three rulesets
        // give pzRuleset(1), pzRuleset(2) and pzRuleset(3), separated by commas.
        for (int i = 1; i <= rulesets.size(); i++)
        {
          query.append("{SICQueryPage.pzRuleset(").append(i).append(")}");
          if (i < rulesets.size())
            query.append(", ");
        }
        query.append(")");
      }
      query.append("), ");

      // Optional subquery with the ancestor classes of the primary page class; its bind value is
      // set only in this branch.
      if (gSICuseClassInOverrideTestEnabled)
      {
        query.append("pr_sys_class_ancestors_alias AS (");
        query.append("SELECT pxclassname, pxheight FROM ");
        query.append(getsClassAncestors(thread)).append(" ");
        query.append("WHERE pxleafclassname = {SICQueryPage.pzPrimaryPageClassName} ");
        query.append("), ");
        queryDataPage.putString("pzPrimaryPageClassName", aPrimaryPageClassName);
      }
      // Third subquery: rule summary rows, cross-joined with the ancestors when class filtering is
      // on.
      query.append("pr_sys_rules_used_alias AS (").append("SELECT r1.pxInsId, r1.pxInsName, r1.pyClass, r1.pyClassName, r1.pyRuleAvailable, r1.pyRuleSet, ").append("r1.pzRuleSetVersionMajor, r1.pzRuleSetVersionMinor, r1.pzRuleSetVersionPatch, r1.pzInsKey ").append("FROM ").append(getsDataRuleSummary(thread)).append(" r1 ");
      
      if (gSICuseClassInOverrideTestEnabled)
        query.append(", pr_sys_class_ancestors_alias anc ");
      query.append(" WHERE (");

      //================================END WITH==============================================
      // one condition per dependency
      boolean addOr = false;

      int depCount=1;
      // One parenthesized condition per dependency, joined by OR, matching insId and rule type
      // through pzDepRuleInsId(n) and pzDepRuleType(n). Two dependencies give (..(1)..) OR
      // (..(2)..).
      for (DependentRuleInfo dep : genJavaInstanceAsFUASupport.getDependentRuleInfos())
      {
        if (addOr)
          query.append("OR ");
        else
          addOr = true;
        query.append("(r1.pxInsId = {SICQueryPage.pzDepRuleInsId(").append(depCount).append(")} ").append("AND r1.pyClass = {SICQueryPage.pzDepRuleType(").append(depCount).append(")} ");
        if (gSICuseClassInOverrideTestEnabled)
        {
          // Without the explicit inline class flag, a dependency matches only rows whose class is
          // an ancestor of the primary page class.
          if (!dep.isExplicitInlineClassFlag())  // dont check override if partial key
            query.append("AND r1.pyClassName = anc.pxClassName ");
        }
        query.append(")");
        queryDataPage.putString("pzDepRuleInsId(" + (depCount) + ")", dep.getInsId());
        queryDataPage.putString("pzDepRuleType(" + (depCount) + ")", dep.getRuleType());
        depCount += 1;
      }

      // Both branches close the OR group opened by "WHERE (". The ruleset filter is added only
      // when rulesets were given.
      if (rulesets.size() > 0)
      {
        query.append(") AND r1.pyRuleSet IN (");
        for (int i = 1; i <= rulesets.size(); i++)
        {
          query.append("{SICQueryPage.pzRuleset(").append(i).append(")}");
          if (i < rulesets.size())
            query.append(", ");
        }
        query.append(") ");
      }
      else
        query.append(") ");

      // Keeps only rows with a ruleset version and closes the third subquery.
      query.append("AND r1.pyRuleSetVersion IS NOT NULL )");
      // Debug mode selects one labelled row per override, each counting 1, instead of a single
      // count(*) row; the result parsing below follows the same split.
      if (oLog.isDebugEnabled())
        query.append("SELECT 1 as \"count\", dep.pzInsKey || '\tRS:\t' || dep.pyRuleSet || ':' || dep.pzRuleSetVersionMajor || dep.pzRuleSetVersionMinor as \"pyLabel\" ");
      else
        query.append("SELECT count(*) as \"count\" ");
      query.append("FROM pr_sys_rules_used_alias dep, pr_sys_ruleset_index_alias rsi ");
      // A rule row is visible when its ruleset index row has major -1, or the same major and then
      // minor -1, a higher minor, or the same minor with patch -1 or at least the rule's patch.
      // Example: index 02-03-05 with rule 02-03-04 counts; a rule at 02-04-01 does not.
      // versionEmpty is bound to -1 below.
      query.append("WHERE dep.pyRuleSet = rsi.pzrulesetname ").
       append("AND (rsi.pzrulesetversionmajor   = {SICQueryPage.versionEmpty Integer} ").append("OR (rsi.pzrulesetversionmajor = dep.pzrulesetversionmajor ").append("AND (rsi.pzrulesetversionminor = {SICQueryPage.versionEmpty Integer} ").append("OR rsi.pzrulesetversionminor > dep.pzrulesetversionminor ").append("OR (rsi.pzrulesetversionminor = dep.pzrulesetversionminor ").append("AND (rsi.pzrulesetversionpatch = {SICQueryPage.versionEmpty Integer} ").append("OR rsi.pzrulesetversionpatch >= dep.pzrulesetversionpatch)))))");

      // second bind the values
      if (rulesets.size() > 0)
      {
        int rulesetIndex = 1;
        for (String ruleset : rulesets)
        {
          queryDataPage.putString("pzRuleset(" + (rulesetIndex) + ")", ruleset);
          rulesetIndex += 1;
        }
      }
      ((ClipboardPageAPI) queryDataPage).setUseDictionaryLookup(false);
      // The value compared against rsi.pzrulesetlisthash in the first subquery.
      queryDataPage.putString("rulesetlistHash", ((IAuthorization) thread.getAuthorization()).getEncodedRuleSetList(false));

      queryDataPage.putString("rulesetList", rulesetListInClause.toString());

      queryDataPage.putString("versionEmpty", "-1");

      if (oLog.isDebugEnabled())
        oLog.debug("isAssembledRuleOverriddenInGivenRuleSets, query.toString()=" + query.toString());

      //====================================================================
      // execute the query
      //====================================================================
      thread.getDatabase().executeRDB(query.toString(), listPage);
      //====================================================================

      if (oLog.isDebugEnabled())
        oLog.debug("isAssembledRuleOverriddenInGivenRuleSets, queryDataPage.toString()=" + queryDataPage.toString());

      Integer sharedInContextcount = 0;
      ClipboardProperty property = listPage.getProperty("pxResults");

      if (oLog.isDebugEnabled())
      {
        // In debug mode every row has count 1, so the sum equals the number of override rows; each
        // label is logged.
        int resultCount = listPage.getInteger("pxResultCount");

        if (resultCount > 0)
        {
          for (int index = 1; index <= resultCount; index++)
          {
            final ClipboardPage oneResult = property.getPageValue(index);
            sharedInContextcount += oneResult.getInteger("count");
            
            String override = oneResult.getStringIfPresent("pyLabel");
            oLog.debug("override = " + override);
          }
        }
      }
      else
      {
        // Without debug the query returns exactly one count(*) row, so only the first result is
        // read.
        Iterator<ClipboardProperty> iter = property.iterator();
        sharedInContextcount = iter.next().getPageValue().getInteger("count");
      }
      queryDataPage.clear();
      listPage.clear();

      if (oLog.isDebugEnabled())
        oLog.debug("isAssembledRuleOverriddenInGivenRuleSets, returns visible overrides " + sharedInContextcount);
      
      // Any visible override means the assembled rule cannot be shared in this context.
      if (sharedInContextcount > 0)
      {
        return true;
      }
    }
    catch (Exception exc)
    {
      oLog.error("isAssembledRuleOverriddenInGivenRuleSets, failed in executing query", exc);
      oLog.error("isAssembledRuleOverriddenInGivenRuleSets, query = " + query.toString());
      oLog.error("isAssembledRuleOverriddenInGivenRuleSets, queryDataPage.toString()=" + queryDataPage.toString());
      oLog.error(exc);
      return true;  // we don't know, we make the conservative choice
    }
    finally
    {
      // Runs on every exit from the try, including the returns inside it; the buffers go back to
      // the factory and the query page is removed from the thread.
      StringBufferFactory.release(query);
      StringBufferFactory.release(rulesetListInClause);
      if (queryDataPage != null)
        thread.removePage(queryDataPage);

      if (oLogSICPerformance.isDebugEnabled())
      {
        elapsedTime = System.currentTimeMillis() - startTime;
        oLogSICPerformance.debug("End of isAssembledRuleOverriddenInGivenRuleSets, elapsed time is " + elapsedTime + " milliseconds.");
      }
    }

    // Reached only when the query succeeds with a zero count, so shared-in-context use is allowed.
    return false;
  }
  
  public String getToString(IPRThread thread)
  {
    String actualAppliesToClassName= "No actualAppliesToClassName";
    // The applies-to lookup keys on the class name, so it is only attempted while the entry is
    // enabled.
    if  (isEnabled())
    {
      actualAppliesToClassName= getActualAppliesToClassName();
    }    

    return "Entry class =" + getClass().getCanonicalName() +
        " actualAppliesToClassName= " + actualAppliesToClassName +
        " identifier = " +this.getIdentifier() +
        " entryKey = " + this.getEntryKey() +
        " implementationKey = " + this.getImplementationKey() +
        " accessedTime = " + this.getAccessedTime() +
        " cacheEntryType = " + this.getCacheEntryType() +
        " insKey = " + this.getInsKey(thread) +
        " primaryPageClassName = " + this.getPrimaryPageClassName() +
        " assembledClassName = " + this.getAssembledClassName() +
        " assemblerCacheConfigID = " + this.getAssemblerCacheConfigID() +
        " ruleCount = " + this.getRuleCount() +
        " useCount = " + this.getUseCount() +
        " creationTime = " + this.getCreationTime() +
        " lastUse = " + this.getLastUse() +
        " accessedTime = " + this.getAccessedTime() +
        " entrySaveElapsedTime = " + this.getEntrySaveElapsedTime() +
        " entryLoadElapsedTime = " + this.getEntryLoadElapsedTime() +
        " entryCreationElapsedTime = " + this.getEntryCreationElapsedTime() +
        " expirationTime = " + this.getExpirationTime();

  }
  /**
   * Relies on RaDepBean equality to detect repeats. The first occurrence is recorded and returns
   * false; a repeat returns true and is logged.
   */
  private boolean alreadyCreatedPageForThisDep(Set seenDepB4, DependentRuleInfo depInfo)
  {
      RaDepBean thisDep = new RaDepBean(depInfo);
      if (seenDepB4.contains(thisDep)) {
        oLog.info("filtering out duplicate dependency, likely a ciccumstanced rule. Dep is "+thisDep);
        return true;
      }
      seenDepB4.add(thisDep);
    
    return false;
    
    
  }   

	/**
	 * Sums the memory estimator's figures for the entry's strings, each used rule, and six strings
	 * per dependency info. The rule and dependency arrays are iterated without a null check.
	 */
	public long estimateSize() {
        long totalSize = 0;
        if (mEntryKey != null)
        	totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mEntryKey, false, false);        

        if (mInsKey != null)
        	totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mInsKey, true, false);
        
        if (mEntrySource != null)
        	totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mEntrySource, true, false);      

        if (mPrimaryPageClassName != null)
        	totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mPrimaryPageClassName, true, false);   
        
        // Can be null on a deserialized entry until getReferenceByRSLH recreates it.
        if (referenceByRSLH != null)
        {
            final Iterator iter = referenceByRSLH.iterator();
            
            while (iter.hasNext())
            {
            	String ss = (String) iter.next();
            	totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(ss, false, false);
            }	
        }
                
        for (String s: this.mRulesUsed) {
          totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(s, true, false);          	
        }
        for (DependentRuleInfo dri: this.mDependentRuleInfos) {
          totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(dri.getRuleName(), true, false);
          totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(dri.getRuleType(), true, false);
          totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(dri.getAppliesToClass(), true, false);
          totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(dri.getRulesetName(), true, false);
          totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(dri.getRulesetVersion(), true, false);
          totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(dri.getInsKey(), true, false);
        }           
		return totalSize;
	}
}
