package com.lanritec.belvarex.data.internal.dictionary;
import com.lanritec.belvarex.data.external.access.ConfigInstanceChangeProxy;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ClassMapImpl implements ClassMap {
  
  protected static final LogHelper oLog = new LogHelper(ClassMapImpl.class);

  protected final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
  
  private Map<String, PRClass> mMap = new HashMap<String, PRClass>();
  private Map<String, StringMap> mClassGroupMap = new HashMap<String, StringMap>();
  
  private Map<String, StringMap> mClassDefMap = new HashMap<String, StringMap>();
  /**
   * Null until rebuilt. Volatile so a reset by one thread is seen by others.
   */
  volatile Set mClassDefNormalCaseNames = null;
  
  private ConfigInstanceChangeProxy proxy;
  
/**
 * Static, so every instance shares the same tenant settings.
 */
private static boolean mIsMultiTenantEnv;
private static String mTenantIdSharedQualifier;

  
  // We leave it presumed that the classMap write lock is already acquired!!
  // The returned flags tell the caller what has to be refreshed; 0x1000 asks for
  // the class map to be rebuilt.
  private int handleUpdatedClass(StringMap aUpdatedClass, int aChanges){
	  String tenantIdQualifier = "";
	  if (mIsMultiTenantEnv)
		  tenantIdQualifier = getTenantIdQualifier();
	  String className = aUpdatedClass.getString("pyClassName");
	  String value = aUpdatedClass.getString("pyClassGroupIndicator");
	  int nCGMembership = ClassDefinitionImpl.determineMembership(className, value.length() != 0 ? value : null);
	  value = aUpdatedClass.getString("pyClassGroup");
	  if (value.length() == 0) {
		  // added class is not a member of a class group
		  aChanges |= 0x1000;
		  return aChanges;
	  }
	  //	Find the class being modified.
	  PRClass changeClass = getPRClass(StringUtils.toUpperCase(null, className));
	  if (!changeClass.mClassGroupClass.mName.equals(value)) {
		  // class group name is different
		  aChanges |= 0x1000;
		  return aChanges;
	  }
	  else if (aUpdatedClass.getString("pyClassGroupIndicator").
			 equals("HASCLASSGROUP") && value.equals(className)) {
		  // class is its own class group
		  String ucClassName = StringUtils.toUpperCase(null, className);
		  removeFromMapUC(mMap, ucClassName, aUpdatedClass.getString("pzTenantId"));
		  removeFromMapUC(mClassDefMap, ucClassName, aUpdatedClass.getString("pzTenantId"));
		  // Both maps lost this class, so the cached name set is dropped too.
		  mClassDefNormalCaseNames = null;
		  aChanges |= 0x1000;
		  return aChanges;
	  }
	  value = aUpdatedClass.getString("pyDerivesFrom");
	  if (value.length() == 0) {
		  // added class does not have a parent class name
		  aChanges |= 0x1000;
		  return aChanges;
	  }
	  String newDirectedParentName = value;
	  if (!changeClass.mDirectedParent.mName.equals(newDirectedParentName)) {
		  //	Parent class has changed -- find old and new parents and move this class
		  PRClass newDirectedParent =
			  getPRClass(StringUtils.toUpperCase(null, newDirectedParentName));
		  if (newDirectedParent == null) {
			  aChanges |= 0x1000;
		  }
		  else {
			  // Only a childless class is moved in place. The base class of each descendant
			  // follows from the parent chain and would otherwise go stale.
			  if (changeClass.mDirectedChildren != null && changeClass.mDirectedChildren.size() >
									  0) {
				  // moving a class that has children is not supported
				  aChanges |= 0x1000;
			  }
			  else {
				  if (changeClass.mDirectedParent.mDirectedChildren != null) {
					  changeClass.mDirectedParent.mDirectedChildren.remove(changeClass);
				  }
				  if (newDirectedParent.mDirectedChildren == null) {
					  newDirectedParent.mDirectedChildren = new HashSet(1);
				  }
				  newDirectedParent.mDirectedChildren.add(changeClass);
				  changeClass.mDirectedParent = newDirectedParent;
				  // Base class rule: null when the parent is @baseclass, the parent itself when
				  // the parent sits directly under @baseclass, else the parent's base class.
				  // Example: Data-Admin- under Data- under @baseclass gets Data- as its base
				  // class.
				  if (newDirectedParent.mName.equals("@baseclass")) {
					  // indicate root class by null
					  changeClass.mBaseClass = null;
				  }
				  else if (newDirectedParent.mDirectedParent.mName.equals("@baseclass"))
				  {
					  // new parent is now base class
					  changeClass.mBaseClass = newDirectedParent;
				  }
				  else {
					  changeClass.mBaseClass = newDirectedParent.mBaseClass;
				  }
			  }
		  }
	  }

	  // refresh #changeClass's definition data to pick up changes
	  List keyList, lockKeyList;
	  boolean allowsLocking;
	  // A class that is not itself a class group keeps the key and lock settings of its current
	  // definition. A class group takes them from the updated page.
	  if (nCGMembership != 0) {
		  keyList = changeClass.mDef.getKeyPropertyList();
		  lockKeyList =
			  changeClass.mDef.hasCustomLockProperties() ? changeClass.mDef.getLockPropertyList() :
					  null;
		  allowsLocking = changeClass.mDef.allowsLocking();
	  }
	  else {
		  keyList = (List)aUpdatedClass.get("pyKeyDefList");
		  lockKeyList = (List)aUpdatedClass.get("pyLockDefList");
		  value = aUpdatedClass.getString("pyAllowLocking");
		  allowsLocking = value.equals("true");
	  }
	  value = aUpdatedClass.getString("pyClassType");
	  boolean isConcrete = value.equalsIgnoreCase("Concrete");
	  boolean goodBaseClass = true;
	  if (changeClass.mBaseClass == null) {
		  if (changeClass.mName.equals("Embed-") || changeClass.mName.equals("Code-")) {
			  goodBaseClass = false;
		  }
	  }
	  else {
		  if (changeClass.mBaseClass.mName.equals("Embed-") || changeClass.mBaseClass.mName.equals("Code-"))
			  goodBaseClass = false;
	  }
	  // Instances may be written only for a concrete class with at least one key that is not
	  // Embed- or Code- or under one of them.
	  boolean mayWriteInstances = goodBaseClass && keyList.size() > 0 && isConcrete;
	  value = aUpdatedClass.getString("pyRuleResolution");
	  boolean specifiesRuleResolution = value.equals("true");
	  boolean usesRuleResolution = false;
	  // && binds tighter than ||, so this reads as (base class is Rule-) or (class is Rule-).
	  if (changeClass.mBaseClass != null && changeClass.mBaseClass.mName.equals("Rule-")
			  || changeClass.mName.equals("Rule-")) {
		  usesRuleResolution = specifiesRuleResolution;
	  }
	  boolean markInstancesDeleted = false;
	  value = aUpdatedClass.getString("pyMarkedAsDeleted");
	  markInstancesDeleted = value.equals("true");
	  value = aUpdatedClass.getString("pyClassInheritance");
	  boolean usesInheritance = value.equals("true");
	  value = aUpdatedClass.getString("pyPatternInheritance");
	  boolean usesPatternInheritance = value.equals("true");
	  String ruleSetName = aUpdatedClass.getString("pyRuleSet");
	  String javaWrapperClassName = aUpdatedClass.getString("pyJavaWrapperClassName");
	  boolean excludeFromFTIndex = aUpdatedClass.getString("pyExcludeFromFTIndex").equals("true");
	  //Get the new class values
	  changeClass.mName = className;
	  // The first character of the qualifier is dropped to get the bare tenant id. With
	  // multi-tenancy off the id is always empty.
	  changeClass.mTenantId = mIsMultiTenantEnv ? tenantIdQualifier.substring(1): "";

	  value = aUpdatedClass.getString("pyAutogeneratedKey");
		boolean hasAutogeneratedKey = (value == null) ? false : value.equals("true");

	  // The definition is replaced but the PRClass object stays, so parent, child and group links
	  // held by other classes remain valid.
	  changeClass.mDef = new ClassDefinitionImpl(this, className, changeClass.mTenantId, keyList,
														lockKeyList, isConcrete, mayWriteInstances, usesInheritance,
													 usesRuleResolution, specifiesRuleResolution,
														usesPatternInheritance, allowsLocking,
														ruleSetName, newDirectedParentName,
														nCGMembership, markInstancesDeleted,
														(Map)aUpdatedClass.get("pyJavaGenerator"),
														aUpdatedClass, javaWrapperClassName,
														null, excludeFromFTIndex, hasAutogeneratedKey);
	  return aChanges;
  }
  
  /**
   * Returns aChanges unchanged if the page has no database name.
   */
  private int handleUpdatedDBName(ClipboardPage aDBName, int aChanges, IPRThread aThread) {
	  String name = aDBName.getStringIfPresent("pyRWDatabase");
	  if (name == null || name.length() == 0)
	  {
		  oLog.error("Added a database definition with no name!");
		  return aChanges;
	  }
	  if (oLog.isDebugEnabled())
		  oLog.debug("Handling update of database definition "+name);
	  // Cached table and database information is marked before the connection is registered again.
	  TableInformationMapImpl.getDBTableMap().noteDBChange(name);
	  DatabaseInformationMapImpl.getDBInfoMap().noteDBChange(name);

	  try
	  {
		  // check with the Connection Manager, it might have pool parameters updated
		  DataProviderBridge.get().getDatabaseImplConnectionManager().registerDB(aDBName, aThread);
	  }
	  catch (ConfigurationException ex)
	  {
		  String message = "Could not register connection "+name; 
		  oLog.debug(message, ex);
		  // log it and go on with the rest of the processing
	  }
	  aChanges |= 1;
	  return aChanges;
  }
  
  
  private int handleDeletedDBName(ClipboardPage aDBName, int aChanges)
  {
	// When the name property is missing it is taken from the instance key.
	String dbName = aDBName.getStringIfPresent("pyRWDatabase");
	if (dbName == null || dbName.length() == 0) {
		ClipboardProperty pzInsKey = aDBName.getIfPresent("pzInsKey");
		if (pzInsKey == null || pzInsKey.getStringValue().length() == 0) {
			oLog.error("Deleted a class group definition with no name!");
			return aChanges;
		}
		String pzInsKeyValue = pzInsKey.getStringValue();
		// length of the string "Data-Admin-DB-Name " is 19
		if (pzInsKeyValue.length() < 19) {
			oLog.warn("Cannot extract pyRWDatabase from Data-Admin-DB-Name pzInsKey");
			return aChanges;
		}
		// Strips the class-name prefix and its space from the key, e.g. "Data-Admin-DB-Name MYDB"
		// gives "MYDB". A key of exactly 19 characters passes the check above and yields an empty
		// name.
		dbName = pzInsKey.getStringValue().substring(19);
	}
	if (oLog.isDebugEnabled())
		oLog.debug("Handling delete of database definition "+dbName);
	TableInformationMapImpl.getDBTableMap().noteDBChange(dbName);
	DatabaseInformationMapImpl.getDBInfoMap().noteDBChange(dbName);
	aChanges |= 1;
	// The connection is unregistered after the caches have been told of the change.
	DataProviderBridge.get().getDatabaseImplConnectionManager().unregisterDB(dbName);
	return aChanges;
  }
  
  private int handlePropertyChange(ClipboardPage aPropety, boolean aIsDelete)
  {
	  int propChanges = 0;
	  String className = aPropety.getString("pyClassName");
	  PRClass changeClass = getPRClass(StringUtils.toUpperCase(null, className));

	  // A change on @baseclass can affect every class, so flags are returned instead of clearing
	  // one class's caches.
	  if (className.length() > 0 && className.equals("@baseclass")) {
		  propChanges |= 1;
		  propChanges |= 0x100;
	  }
	  else {
		  if (changeClass != null) {
			  changeClass.mColumnPropertyMap = null;
			  if (aIsDelete)
				changeClass.mSQL = null;
			  // Only direct pattern and directed children are cleared, not deeper descendants.
			  if (changeClass.mPatternChildren != null)
				clearDescendantColumnPropertyMapping(changeClass.mPatternChildren.iterator(), aIsDelete);
			  if (changeClass.mDirectedChildren != null)
				clearDescendantColumnPropertyMapping(changeClass.mDirectedChildren.iterator(), aIsDelete);
		  }
	  }
	  return propChanges;
  }

  /**
   * Drops cached column mappings, and on delete the cached SQL, for each class the iterator
   * yields.
   */
  private void clearDescendantColumnPropertyMapping(Iterator aChildIter, boolean aIsDelete)
  {
	  PRClass changeClass = null;
	  while(aChildIter.hasNext())
	  {
		  changeClass = (PRClass) aChildIter.next();
		  changeClass.mColumnPropertyMap = null;
		  if (aIsDelete)
			  changeClass.mSQL = null;
	  }
  }
  
  private int handleUpdatedOrDeletedClassToTableMapping(ClipboardPage aMapping, int aChanges,
				  boolean considerOptmization) {
    ClipboardProperty deleteFromPulseProp = aMapping.getIfPresent("pzPulseDeletePage");
    boolean deleteFromPulse = deleteFromPulseProp != null;
    // A delete from another node clears every cached table entry, then falls through to set the
    // flags below.
    if (deleteFromPulse)
      TableInformationMapImpl.getDBTableMap().clear(); 
    else {
      String dbName = aMapping.getStringIfPresent("pyDatabaseName");
      if (dbName == null || dbName.length() == 0) {
        oLog.error("Changed a Data-Admin-DB-Table with no database name!");
        return aChanges;
      } 
      if (oLog.isDebugEnabled())
        oLog.debug("Handling delete or update of Data-Admin-DB-Table for class " + aMapping
						  .getIfPresent("pyClassName")); 
      DatabaseTableImpl tableChange = new DatabaseTableImpl(aMapping, null);
      TableInformationMapImpl.getDBTableMap().noteTableChange(tableChange.getDBName(),
						  tableChange.getCatalogName(), tableChange.getTableName());
      ClipboardProperty clazzName = aMapping.getIfPresent("pyClassName");
      if (considerOptmization && clazzName != null) {
        // Looked up by the upper-cased name without a tenant qualifier.
        PRClass changeClass = mMap.get(StringUtils.toUpperCase(null, clazzName.getStringValue()));
        // On this path only this class's cached SQL and table map are dropped, and no flags are
        // added.
        if (isNotAConfigForOtherClasses(changeClass)) {
          // Small scale change
          changeClass.mSQL = null;
          changeClass.mTableMap = null;
          return aChanges;
        } 
      } 
    } 
    aChanges |= 1;
    aChanges |= 0x10;
    return aChanges;
  }
  
/**
 * Adds one new class to the existing trees without a rebuild. Any case it cannot wire in returns
 * aChanges with 0x1000 set. The new class is linked into parents, group and map only after every
 * check has passed, so an early return leaves the graph without it. Only empty child sets may have
 * been created on other classes by then.
 */
protected int handleNewClass(StringMap aNewClassDef, int aChanges){
	  PRClass ultimateChild;

	  String className = aNewClassDef.getString("pyClassName");
	  PRClass changeClass = new PRClass();
	  changeClass.mName = className;
	  
	  String tenantIdQualifier = "";
	  if (mIsMultiTenantEnv) {
		  tenantIdQualifier = getTenantIdQualifier();
		  changeClass.mTenantId = tenantIdQualifier.substring(1);
	  }

	  String value = aNewClassDef.getString("pyClassGroupIndicator");
	  int nCGMembership = ClassDefinitionImpl.determineMembership(className, value.length() != 
						  0 ? value : null);
	  String classGroupName = aNewClassDef.getString("pyClassGroup");
	  if (classGroupName.length() == 0) {
		  // new class is not a member of a class group
		  return aChanges | 0x1000;
	  }
	  // Class group entries are keyed by the group name as given, plus the tenant qualifier.
	  StringMap classGroupDef = (StringMap)mClassGroupMap.get(StringUtils.concat(0, classGroupName,
						  tenantIdQualifier));
	  if (nCGMembership == 0) {
		  // class IS a class group: collapse
		  changeClass.mClassGroupClass = changeClass;
	  }
	  else {
		  // handle COF_CLASSGROUP & SUBCLASS_OF_CLASSGROUP cases
		  if (nCGMembership == 1) {
			  // new class IS a COF member
			  changeClass.mClassGroupClass = changeClass;
			  return aChanges | 0x1000;
		  }
		  else if (nCGMembership == 2) {
			  // new class is a subclass of a COF member
			  if (classGroupDef == null) {
				  // no associated class group
				  return aChanges | 0x1000;
			  }
			  changeClass.mClassGroupClass =
				  getPRClass(StringUtils.toUpperCase(null, classGroupName));
			  if (changeClass.mClassGroupClass == null) {
				  // can't find this class group
				  return aChanges | 0x1000;
			  }
			  else {
				  // keep track of its class group
				  if (changeClass.mClassGroupClass.mClassGroupMembers == null) {
					  changeClass.mClassGroupClass.mClassGroupMembers = new HashSet();
				  }
			  }
		  }
		}	// end not collapsed case
	  // The root is looked up under the shared tenant's qualifier and is expected to be present.
	  PRClass ultimateBaseClass = (PRClass)
		  mMap.get(StringUtils.toUpperCase(null, StringUtils.concat(0, "@baseclass",
						  mTenantIdSharedQualifier)));
		//	Look in directedChildren of ultimate Base class
	  if (ultimateBaseClass.mDirectedChildren != null) {
		  Iterator ultimateChildren = ultimateBaseClass.mDirectedChildren.iterator();
		  // A rebuild already requested by the caller ends the scan, since the whole tree will be
		  // rebuilt anyway.
		  while (ultimateChildren.hasNext() && (aChanges & 0x1000) == 0) {
			  ultimateChild = (PRClass)ultimateChildren.next();
			  if (ultimateChild == null || ultimateChild.mDef == null) {
				  oLog.error("null " + (ultimateChild == null ? "ultimateChild" : "ultimateChild.mDef") + " in handleNewClass, rebuilding class map");
				  return aChanges | 0x1000;
			  }
			  // Only direct children of @baseclass are checked. Such a class would have been
			  // placed without the new class as its parent, so only a rebuild can move it under
			  // it.
			  if (ultimateChild.mDef.getSpecifiedDirectedParentName().equals(className)) {
				  // a class already names the new class as its parent
				  return aChanges | 0x1000;
			  }
		  }
		}
		String specifiedDirectedParent = aNewClassDef.getString("pyDerivesFrom");
		if (specifiedDirectedParent.length() == 0) {
		  // missing parent class name
		  return aChanges | 0x1000;
		}
		
		changeClass.mDirectedParent =
		  getPRClass(StringUtils.toUpperCase(null, specifiedDirectedParent));
		if (changeClass.mDirectedParent == null) {
		  // missing parent class
		  return aChanges | 0x1000;
		}
		else {
		  if (changeClass.mDirectedParent.mDirectedChildren == null) {
			  changeClass.mDirectedParent.mDirectedChildren = new HashSet(1);
		  }
		}
		if (changeClass.mDirectedParent.mName.equals("@baseclass")) {
		  // base class
		  changeClass.mBaseClass = null;
		}
		else if (changeClass.mDirectedParent.mDirectedParent.mName.equals("@baseclass")) {
		  // 1st level class
		  changeClass.mBaseClass = changeClass.mDirectedParent;
		}
		else {
		  // 2nd or greater level
		  changeClass.mBaseClass = changeClass.mDirectedParent.mBaseClass;
		}
		changeClass.mPatternParent =
		  findPatternParentInSetupLists(StringUtils.concat(0, className, tenantIdQualifier), mMap, null, null);
		
		if (changeClass.mPatternParent != null && changeClass.mPatternParent.mPatternChildren == null) {
		  changeClass.mPatternParent.mPatternChildren = new HashSet();
		}
		if (changeClass.mPatternParent == null) {
		  // missing patternParent
		  return aChanges | 0x1000;
		}
		
		List keyList, lockKeyList;
		boolean allowsLocking;
		if (nCGMembership == 0) {
		  // class is a class group
		  keyList = (List)aNewClassDef.get("pyKeyDefList");
		  lockKeyList = (List)aNewClassDef.get("pyLockDefList");
		  allowsLocking = aNewClassDef.getString("pyAllowLocking").equals("true");
		}
		else if (nCGMembership == 1) {
		  // class is a class-owned-field
		  keyList = (List)classGroupDef.get("pyKeyDefList");
		  lockKeyList = (List)classGroupDef.get("pyLockDefList");
		  allowsLocking = classGroupDef.getString("pyAllowLocking").equals("true");
		}
		else {
		  // class is a subclass of another class
		  keyList = (List)classGroupDef.get("pyKeyDefList");
		  lockKeyList = (List)classGroupDef.get("pyLockDefList");
		  allowsLocking = classGroupDef.getString("pyAllowLocking").equals("true");
		}
		value = aNewClassDef.getString("pyClassType");
		boolean isConcrete = value.equalsIgnoreCase("Concrete");
		boolean goodBaseClass = true;
		if (changeClass.mBaseClass == null) {
		  if (changeClass.mName.equals("Embed-") || changeClass.mName.equals("Code-"))
			goodBaseClass = false;
		}
		else {
		  if (changeClass.mBaseClass.mName.equals("Embed-") || changeClass.mBaseClass.mName.equals("Code-"))
			goodBaseClass = false;
		}
		boolean mayWriteInstances = goodBaseClass && keyList.size() > 0 && isConcrete;
		value = aNewClassDef.getString("pyRuleResolution");
		boolean specifiesRuleResolution = value.equals("true");
		boolean usesRuleResolution = false;
		if (changeClass.mBaseClass != null && changeClass.mBaseClass.mName.equals("Rule-")
			  || changeClass.mName.equals("Rule-"))
		  usesRuleResolution = specifiesRuleResolution;
		
		value = aNewClassDef.getString("pyMarkedAsDeleted");
		boolean markInstancesDeleted = value.equals("true");
		value = aNewClassDef.getString("pyClassInheritance");
		boolean usesInheritance = value.equals("true");
		value = aNewClassDef.getString("pyPatternInheritance");
		boolean usesPatternInheritance = value.equals("true");
		String ruleSetName = aNewClassDef.getString("pyRuleSet");
		String javaWrapperClassName = aNewClassDef.getString("pyJavaWrapperClassName");
		boolean excludeFromFTIndex = aNewClassDef.getString("pyExcludeFromFTIndex").equals("true");

		value = aNewClassDef.getString("pyAutogeneratedKey");
		boolean hasAutogeneratedKey = (value == null) ? false : value.equals("true");

		changeClass.mDef = new ClassDefinitionImpl(this, changeClass.mName, changeClass.mTenantId,
													 keyList, lockKeyList, isConcrete, mayWriteInstances, usesInheritance,
													 usesRuleResolution, specifiesRuleResolution,
														usesPatternInheritance, allowsLocking,
														ruleSetName, specifiedDirectedParent,
														nCGMembership, markInstancesDeleted,
														(Map)aNewClassDef.get("pyJavaGenerator"),
														aNewClassDef, javaWrapperClassName,
														null, excludeFromFTIndex, hasAutogeneratedKey);
		// Only the subclass-of-member case has another class as its group. The members set exists
		// only if it was created above.
		if (changeClass.mClassGroupClass != changeClass && changeClass.mClassGroupClass.mClassGroupMembers != null) {
		  changeClass.mClassGroupClass.mClassGroupMembers.add(changeClass);
		}
		// This set is never null here; it is created above once the parent is found.
		changeClass.mDirectedParent.mDirectedChildren.add(changeClass);
		changeClass.mPatternParent.mPatternChildren.add(changeClass);
		//	Move pattern children of the pattern parent that now fall under the new class
		if (changeClass.mPatternParent.mPatternChildren != null) {
		  Iterator possiblePatternChildIter = changeClass.mPatternParent.mPatternChildren.iterator();
		  PRClass possiblePatternChild;
		  boolean changeClassIsInShared = TenantIdentifier.oDefaultShared.getTenantName().equals(changeClass.mTenantId);
		  while (possiblePatternChildIter.hasNext())
		  {
			possiblePatternChild = (PRClass)possiblePatternChildIter.next();
			if (isPatternAncestor(className, possiblePatternChild.mName)) {
			  //	A possible pattern child; it is taken if multi-tenancy is off, the new class
			  //	is in the shared tenant, or both are in the same tenant.
			 if (!mIsMultiTenantEnv || changeClassIsInShared ||
			  StringUtils.compareStringsHandleNulls(changeClass.mTenantId, possiblePatternChild.mTenantId))
			  {
				// Removing through the iterator keeps the pattern parent's set consistent while
				// the class is moved under the new one.
				possiblePatternChildIter.remove();
				if (changeClass.mPatternChildren == null) {
				  changeClass.mPatternChildren = new HashSet();
				}
				changeClass.mPatternChildren.add(possiblePatternChild);
				possiblePatternChild.mPatternParent = changeClass;
			  }
			}
		  }
		}
		// Entries are keyed by the upper-cased name with the tenant qualifier appended.
		mMap.put(StringUtils.toUpperCase(null, StringUtils.concat(0, changeClass.mName, tenantIdQualifier)), changeClass);
		// The cached name set is dropped whenever the map changes. It is volatile so other threads
		// see the reset.
		mClassDefNormalCaseNames = null;
		return aChanges;
  }
  
  /**
   * Records the group definition for the current tenant. Returns 0x1000 when the group has no name
   * or no definition can be found.
   */
  private int handleUpdatedClassGroup(ClipboardPage aNewClassGroup, Map<String, StringMap> classGroupMap, int
				  aChanges) {
    ClipboardProperty classGroupProperty = aNewClassGroup.getIfPresent("pyClassGroup");
    String tenantIdQualifier = mIsMultiTenantEnv ? getTenantIdQualifier() : "";
    
    if (classGroupProperty == null) {
      oLog.warn("Added to save a class group definition without a class group name!");
      return aChanges | 0x1000;
    } 
    String name = classGroupProperty.getStringValue();
    if (oLog.isDebugEnabled())
      oLog.debug("Handling update of class group " + name); 
    // A tenant without its own group definition falls back to the shared tenant's. Below it is
    // stored under the current tenant's key.
    StringMap defMap = (StringMap)classGroupMap.get(StringUtils.concat(0, name, tenantIdQualifier));
    if (defMap == null && mIsMultiTenantEnv)
      defMap = (StringMap)classGroupMap.get(StringUtils.concat(0, name, mTenantIdSharedQualifier)); 
    if (defMap == null) {
      if (oLog.isDebugEnabled())
        oLog.debug("Handling update of class group " + name); 
      return aChanges | 0x1000;
    } 
    mClassGroupMap.put(StringUtils.concat(0, name, tenantIdQualifier), defMap);
    // If the group already exists as a class, its definition change is picked up by a rebuild.
    if ((aChanges & 0x1000) == 0) {
      PRClass classGroupClass = getPRClass(StringUtils.toUpperCase(null, name));
      if (classGroupClass != null)
        aChanges |= 0x1000; 
    } 
    return aChanges;
  }
  
 /**
   * Notes a schema change of the given database: forwards it to the proxy if one
   * is set, otherwise refreshes the cached table information under the write lock.
   * @param aDBName database name
   */
  @Override
  public void noteDBSchemaChange(String aDBName)
  {
    // With a proxy set, the change is only forwarded and the local caches are left untouched.
    if (proxy != null)
	  proxy.noteDBSchemaChange(aDBName);
	else
    {
	  // Cache refresh runs under the write lock so readers never see it half done.
	  mLock.writeLock().lock();
	  try
	  {
	    updateCacheUsingTable(aDBName, null);
	    TableInformationMapImpl.getDBTableMap().noteDBChange(aDBName);
	  }
	  finally
	  {
	    mLock.writeLock().unlock();
	  }
    }	
  }
  
}
