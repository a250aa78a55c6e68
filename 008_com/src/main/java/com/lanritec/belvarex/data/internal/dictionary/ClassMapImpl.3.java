package com.lanritec.belvarex.data.internal.dictionary;
import com.google.common.base.Strings;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.StartupTimeTracker;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.NonexistentTableException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

public class ClassMapImpl implements ClassMap
  {
  protected static final LogHelper oLog = new LogHelper(ClassMapImpl.class);

  protected final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

  private ConnectionManager mConnectionManager = null;

  private Map<String, StringMap> mClassGroupMap = new HashMap<>();

  private static boolean mIsMultiTenantEnv = false;

  private static String mTenantIdSharedQualifier;
  private static String mUCTenantIdSharedQualifier;

  private Map<String, StringMap> mClassDefMap = new HashMap<>();

  volatile Set mClassDefNormalCaseNames = null;

  /**
   * Pending ancestor writes are drained in ascending mRandom order, not insertion order. The 2500
   * is only an initial capacity; the queue grows past it.
   */
  private final Queue<ClassAncestors> mPendingAncestors = new PriorityBlockingQueue<ClassAncestors>(2500, new Comparator<ClassAncestors>()
  {
    @Override
    public int compare(ClassAncestors aO1, ClassAncestors aO2)
    {
      return aO1.mRandom - aO2.mRandom;
    }
  });

  private TableInformation mBaseTableInfo = null;

  private final ClassMapPageReader mBlobReader;

  private Supplier<ClassMapData> mPreloadedDataProvider;

  private boolean isInitializedAtleastOnce = false;

  /**
   * Initializes the map while holding the write lock, then verifies the pending class ancestor records.
   *
   * @param aThread
   *   Thread that is requesting access to the DB and map
   *
   * @throws DatabaseException
   *   If the database storage and access initializion has  problems reporting to the database.
   */
  private void forceInit(IPRThread aThread)
  throws DatabaseException
  {
    ClassMapData classMapData;
    final int nResults;

    long startTimestamp = System.currentTimeMillis();
    StartupTimeTracker.getInstance().start("INITIALIZE_CLASSMAP");
    // The critical area is entered before the write lock is taken and left only in the outer
    // finally, after the lock is released. This holds even when loading throws.
    nResults = beginCriticalArea(aThread);

    try
    {
      DictionaryCacheImpl.clear();

      if (oLog.isDebugEnabled())
        {
        oLog.debug("Trying to acquire write lock for class map initialization");
        }

      mLock.writeLock().lock();

      try
        {
        // Old state is cleared before loading. If loading fails, the maps are left empty rather
        // than holding stale entries.
        mClassDefMap.clear();
        mClassDefNormalCaseNames = null;
        mClassGroupMap.clear();

        mConnectionManager = DataProviderBridge.get().getConnectionManager(true, true, aThread);

        classMapData = mPreloadedDataProvider.get();
        // The preloaded data is used only once: the supplier is swapped for one that returns null,
        // so every later initialization reads through mBlobReader instead.
        mPreloadedDataProvider = () -> null;

        if(classMapData == null) {
          oLog.infoForced("ClassMapData is not preloaded");
          classMapData = mBlobReader.loadClassMapData(aThread);
        }
        else {
          oLog.infoForced("ClassMapData is preloaded");
        }

        mBaseTableInfo = classMapData.getBaseTableInfo();
        mIsMultiTenantEnv = classMapData.isMTEnv();

        // These qualifiers are static and shared by every instance, so each initialization
        // overwrites them. Outside a multi-tenant environment both are empty strings.
        if (mIsMultiTenantEnv)
          {
          mTenantIdSharedQualifier = StringUtils.concat(0, ":", "shared");
          mUCTenantIdSharedQualifier = StringUtils.toUpperCase(null, mTenantIdSharedQualifier);
          }
        else
          {
          mTenantIdSharedQualifier = mUCTenantIdSharedQualifier = "";
          }

        mClassGroupMap = classMapData.getmClassGroups();
        mClassDefMap = classMapData.getmClassDefs();

        calculateClassMap();  // Still in critical area and under the write lock
        }

      finally
        {
        mLock.writeLock().unlock();
        }

      }
    finally
      {
      endCriticalArea(aThread, nResults);
      }

   
    // Pending ancestor records are verified only when a thread is supplied, and only after both
    // the write lock and the critical area are released.
    if ( aThread != null )
      {
      // The count is an estimate of five records per pending entry; for example, 100 queued
      // entries log "approximately 500".
      oLog.info("Verifying approximately "+(mPendingAncestors.size()* 5)+" class ancestor records.");
      processPendingAncestorWrites((EngineDatabase)aThread.getDatabase(), true);
      }

    long endTime = System.currentTimeMillis();
    Long timeTaken = (endTime - startTimestamp);
    oLog.infoForced("ClassMap initialization completed in " + timeTaken + " ms");
   	
    StartupTimeTracker.getInstance().end("INITIALIZE_CLASSMAP");
    // This is set only when initialization completes. An exception leaves it unchanged.
    isInitializedAtleastOnce = true;
  }

 
  @SuppressWarnings({ "unchecked" })
  @Override
  public void readExternalPropertyDefinitions(ClipboardPage aPropertyDefPage, Collection aExtractedClassDefs) throws DatabaseException
  {
    mLock.writeLock().lock();
    try
    {
        // With a null collection, classes added below go into a local set. They drive only the
        // second loop here and are not returned to the caller.
        if (aExtractedClassDefs == null)
        {
            aExtractedClassDefs = new TreeSet();
        }
  
        final Map propertiesFromList = new HashMap();
  
        ClipboardProperty listResultProperty = aPropertyDefPage.getIfPresent("pxResults");
        if (listResultProperty == null)
        {
            // No results, so there are no external property definitions to read
            return;
        }
  
        Iterator propertyIter = aPropertyDefPage.getProperty("pxResults").iterator();
  
        while (propertyIter.hasNext())
        {
            ClipboardPage propertyDef = ((ClipboardProperty)propertyIter.next()).getPageValue();
            String objectClass = propertyDef.getString("pyClassName");
  
            if ("".equals(objectClass))
            {
                // Skip definitions without a class name
                continue;
            }
            String ucOrigObjectClass = StringUtils.toUpperCase(null, objectClass);
            PRClass propertyClass = getPRClass(ucOrigObjectClass);
            
            // A class unknown to the map is accepted only if it is among the extracted classes,
            // and it gets no property marker. A known class is added to the set so the second loop
            // updates its column map.
            if (propertyClass == null)
            {
                if (!aExtractedClassDefs.contains(objectClass))
                {
                    throw new BadClassDefinitionException(null, "The property "
                      + propertyDef.getString("pyPropertyName") + " uses a class, " + objectClass
                      + ", which is not currently defined nor being loaded in this PAR file", null, 0, null, null);
                }
                else
                {
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Class " + objectClass + " not in current mClassMap, but is part of this PAR file.");
                    }
                    // No table information is available for a class that is not in the map yet
                    continue;
                }
            }
            else
            {
                // This class exists in the current map, but that map is not updated until the 2nd phase of load, so add
                // on the fly to make the second phase work
  
                boolean wasAdded = aExtractedClassDefs.add(objectClass);
                if (oLog.isDebugEnabled() && wasAdded)
                {
                    oLog.debug("Added class " + objectClass + " for 2nd phase processing because of property "
                            + propertyDef.getString("pyPropertyName"));
                }
            }
            // Record the property per class, keyed by its name in the identifier case of the class's table
            String propertyName = propertyDef.getString("pyPropertyName");
            Map classPropertyMap = (Map)propertiesFromList.get(objectClass);
            if (classPropertyMap == null)
            {
                classPropertyMap = new HashMap();
                propertiesFromList.put(objectClass, classPropertyMap);
            }
            DatabaseTableImpl dbTable = (DatabaseTableImpl)propertyClass.mDef.getDBStorage(null);
            DatabaseTableKey tableKey = new DatabaseTableKey(dbTable);
            TableInformationImpl tableInfo = (TableInformationImpl) TableInformationMapImpl.getDBTableMap().get(tableKey, null);
  
            // The key is the property name in the identifier case of the class's table; the value
            // keeps the name as written.
            classPropertyMap.put(DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(propertyName,tableInfo.getIdentifierCase()), propertyName);
  
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Added new or modified property marker for property " + propertyName + " to class "
                        + objectClass);
            }
        }
  
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Begin processing new class definitions into existing ClassMap");
        }
  
        // Update the column/property map of each extracted class that is known to the class map
        Iterator classIter = aExtractedClassDefs.iterator();
  
        while (classIter.hasNext())
        {
            String className = (String)classIter.next();
            String uClassName = StringUtils.toUpperCase(null, className);
  
            if (oLog.isDebugEnabled())
            {
                oLog.debug(uClassName);
            }
            PRClass classNeedingPropertyInfo = getPRClass(uClassName);
  
            // A class that is new in this PAR file is not in the class map yet
            if (classNeedingPropertyInfo == null)
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("  .. skipped (new class) (let's hope we don't try to load any instances of this class from this PAR)");
                }
                continue;
            }
            if (!classNeedingPropertyInfo.mDef.isConcrete())
            {
                // abstract classes don't have tables; skip
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("  .. skipped (abstract)");
                }
                continue;
            }
  
            if (classNeedingPropertyInfo.mTableMap == null)
            {
                lookupTableName(classNeedingPropertyInfo,null);
            }
  
            DatabaseTableImpl table = (DatabaseTableImpl)classNeedingPropertyInfo.mTableMap.getPrimaryStorageLocation();
  
            try
            {
                DatabaseTableKey tableKey = new DatabaseTableKey(table);
                TableInformationImpl tableInfo = (TableInformationImpl) TableInformationMapImpl.getDBTableMap().get(tableKey, null);
  
                // Only tables whose identifier case is not MIXED get the merged markers. Because
                // putAll is used, an ancestor later in iteration order replaces an earlier entry
                // with the same key.
                if(tableInfo.getIdentifierCase()  != IDatabaseInformation.IdentifierCase.MIXED)
                {
                    // Collect the property markers of the class and all its ancestors
                    Map propertyMap = new HashMap();
                    Iterator ancestorIter = getNonLockingAncestorIter(classNeedingPropertyInfo);
  
                    while (ancestorIter.hasNext())
                    {
                        PRClass ancestor = (PRClass)ancestorIter.next();
  
                        Map ancestorPropertyMap = (Map)propertiesFromList.get(ancestor.mName);
                        if (ancestorPropertyMap != null)
                        {
                            propertyMap.putAll(ancestorPropertyMap);
                        }
                    }
                    ColumnPropertyMap currentPropertyMap = getCurrentPropertyMap(classNeedingPropertyInfo);
                    // A class with no current column map is left without one rather than given a
                    // map of additions only.
                    if(null != currentPropertyMap)
                    {
                        classNeedingPropertyInfo.mColumnPropertyMap.put(null, (currentPropertyMap).mergeAdditions(propertyMap));
                    }
                }
                else
                {
                    // For MIXED case, the current map is stored unchanged, even if it is null.
                    ColumnPropertyMap currentPropertyMap = getCurrentPropertyMap(classNeedingPropertyInfo);
                    classNeedingPropertyInfo.mColumnPropertyMap.put(null, currentPropertyMap);
                }
            }
            catch(NonexistentTableException ex)
            {
                if(oLog.isDebugEnabled())
                    oLog.debug("Could not determine table information for class: "+uClassName);
            }
            
        }
    }
    finally
    {
      mLock.writeLock().unlock();
    }
  }
  
  @Override
  public void readExternalPropertyDefinitions(final Map propertyMap, final Collection aExtractedClassDefs, final boolean failOnMissingMapping) throws DatabaseException {
		
	  mLock.writeLock().lock();
	    try
		  {
		      // Rebuild the column/property map of each extracted class from the given column-to-property map
		      Iterator classIter = aExtractedClassDefs.iterator();
		
		      while (classIter.hasNext())
		      {
		          String className = (String)classIter.next();
		          String uClassName = StringUtils.toUpperCase(null, className);
		
		          PRClass classNeedingPropertyInfo = getPRClass(uClassName);
		
		          // Unlike the other overload, an unknown class here is an error rather than being
		          // skipped.
		          if (classNeedingPropertyInfo == null)
		          {
		              throw new PRRuntimeException("Failed to find class definition for '" + uClassName
		                      + "' in class map to update columnproperty map");
		          }
		
		          if (classNeedingPropertyInfo.mTableMap == null)
		          {
		              lookupTableName(classNeedingPropertyInfo,null);
		          }
		
		          DatabaseTableImpl table = (DatabaseTableImpl)classNeedingPropertyInfo.mTableMap
		              .getPrimaryStorageLocation();
		          DatabaseTableKey tableKey = new DatabaseTableKey(table);
		          TableInformationImpl ti = (TableInformationImpl) (TableInformationMapImpl.getDBTableMap().get(tableKey, null));
		          Map<String,String> colToProp = new HashMap<String,String>();
		          // Map the columns of the original property-to-column mapping back to property references
		          Map propToColMap = classNeedingPropertyInfo.mDef.getPropertyToColumnMap();
		          // This inverts the class's property-to-column map. Property keys get a leading
		          // dot, so "pyLabel" becomes ".pyLabel". Column names are folded to the table's
		          // identifier case unless that case is MIXED.
		          if(null != propToColMap)
		          {
		        	  Iterator it = propToColMap.keySet().iterator();
		        	  while(it.hasNext())
		        	  {
		        		  String key = (String)it.next();
		        		  String value = (String)propToColMap.get(key);
		        		  if(!key.startsWith("."))
		        			  key = "."+key;
		        		  if(ti.getIdentifierCase() == IDatabaseInformation.IdentifierCase.LOWER)
		        			  value = value.toLowerCase();
		        		  else if(ti.getIdentifierCase() == IDatabaseInformation.IdentifierCase.UPPER)
		        			  value = value.toUpperCase();
		        		  colToProp.put(value,key);
		        	  }
		          }		           
		          // For MIXED case, only the inverted map is used, and it is stored as null when
		          // it is empty.
		          if(ti.getIdentifierCase() == IDatabaseInformation.IdentifierCase.MIXED)
		          {
			          // The outer map is created lazily; its single entry is always under the null
			          // key.
			          if(classNeedingPropertyInfo.mColumnPropertyMap==null)
			        	  classNeedingPropertyInfo.mColumnPropertyMap = new HashMap<>(1);
			          classNeedingPropertyInfo.mColumnPropertyMap.put(null, new ColumnPropertyMap(classNeedingPropertyInfo.mName, colToProp.isEmpty()? null : colToProp));
		          } 
		          else
		          {
			          Collection columns = ti.getColumnList();
			
		              String colName;
		              String propname;
		              String tableName;
			          Iterator it = columns.iterator();
			          
			          while(it.hasNext())
			          {
			        	  Column col = (Column)it.next();
			        	  
			        	  colName = col.getName();
			        	  if(colName == null) {
			        		  continue;
			        	    }
			              tableName = col.getTable();
			              // The lookup key is "table.column", while colToProp stays keyed by the
			              // bare column name.
			              colName = tableName+"."+colName;
			        	  
			        	  // For LOWER case the key is upper-cased before lookup, so
			        	  // "pr_data.pyname" is looked up as "PR_DATA.PYNAME".
			        	  if(ti.getIdentifierCase() == IDatabaseInformation.IdentifierCase.LOWER)
			        		  colName = colName.toUpperCase();
			        	  propname = (String)propertyMap.get(colName);
			        	  // Mappings taken from the class's own property-to-column map win over
			        	  // the supplied map.
			        	  if(!colToProp.containsKey(col.getName()))
			        	  {
			        		  if(!Strings.isNullOrEmpty(propname)){
								colToProp.put(col.getName(),propname);
				        	  } else if (!ti.isView() && failOnMissingMapping){
								throw new PRRuntimeException("Property not found in Column-Property map for column " + colName  + " in class " + className);
							}
			        	  }
			          }
			          
			          ColumnPropertyMap colMap = new ColumnPropertyMap(classNeedingPropertyInfo.mName, colToProp);
			          if(classNeedingPropertyInfo.mColumnPropertyMap==null)
			        	  classNeedingPropertyInfo.mColumnPropertyMap = new HashMap<>();
			          classNeedingPropertyInfo.mColumnPropertyMap.put(null,colMap);
		          }
		      }
		 }     
	   finally{
	       mLock.writeLock().unlock();
	   }
  }
  
	/**
	 * This returns newValue unchanged, so a call can wrap an assignment while logging the
	 * transition.
	 */
	private static int logChanges(Object entity, String operation, int oldValue, int newValue)
	{	  
		if ( oChangeLogDebug.isDebugEnabled() )
		{
			String sOldValue = changeToString(oldValue);
			String sNewValue = changeToString(newValue);
  	    	oChangeLogDebug.debug("%s\t%s\t%s\t%s", entity, operation, sOldValue, sNewValue);
		}
		return newValue;
	}

	// Renders the change flags as four characters, '_' for each flag that is not set
	private static String changeToString(int value)
  {
  	// Each set flag fills its own position. For example, 0x1 | 0x100 renders as "s_p_" and 0x1010
  	// as "_t_a".
  	StringBuilder sb = new StringBuilder("____");
  	if ( (value & 1) > 0 )
  	{
  		sb.setCharAt(0, 's');
  	}
  	if ( (value & 0x10) > 0 )
  	{
  		sb.setCharAt(1, 't');
  	}
  	if ( (value & 0x100) > 0 )
  	{
  		sb.setCharAt(2, 'p');
  	}
  	if ( (value & 0x1000) > 0 )
  	{
  		sb.setCharAt(3, 'a');
  	}
  	return sb.toString();
  }

	private static final LogHelper oChangeLogDebug;

}
