package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.generator.FUACache;
import com.lanritec.belvarex.engine.generator.FUAEntry;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRClassLoader;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class supports the "RuleUsage" functionality, which along with the
 * Log-Rule-* clipboard objects allows the system to monitor usage of
 * rules and Java rules.
 */
public class RuleUsage
{
	
  /**
   * Number of deferred saves, usage and detail together, between commits during a snapshot.
   */
  private static final int COMMIT_THRESHOLD = Settings.getAsInt("usage/rules/committhreshold", 100);
  private static final int MAX_CACHEKEY_SIZE = 2048;

  public static final String AGGREGATE_NAME = "shutdown";
  public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Ltd.";
  /**
   * Resolves the class once and keeps it in ruleUsageClass; a missing class becomes
   * NoClassDefFoundError.
   */
  protected static final LogHelper oLog = new LogHelper(RuleUsage.ruleUsageClass == null ? (ruleUsageClass = classForName("com.lanritec.belvarex.engine.context.RuleUsage")) : RuleUsage.ruleUsageClass);
  private static final PRNodeImpl oNode = (PRNodeImpl) PREnvironment.getNodeContainer();
  private static final boolean oShutdownSnapshotEnabled = Settings.getAsBoolean("usage/rules/snapshotonshutdown", true);
  public static final String VERSION = ModuleVersion.register("$Id: RuleUsage.java,v 1.6 2007/02/02 20:13:13 devuser Exp $");

  /**
   * Aggregate the usage counts into an existing snapshot page.
   *
   * @param classLoaderEntry
   *            the ClassInfo object representing the classloader's ClassEntry
   * @param entryArray
   *            the FUA cached entry
   * @param pageWithData
   *            the clipboard page to use for the snapshot data
   */
  private static void aggregatePage(PRClassLoader.ClassInfoEntry classLoaderEntry, Object[] entryArray, ClipboardPage pageWithData)
  {
    ClipboardProperty pxNumInvalidate = pageWithData.getProperty("pxNumInvalidate");
    ClipboardProperty pxRuleCount      = pageWithData.getProperty("pxRuleCount");
    ClipboardProperty pxUseCount       = pageWithData.getProperty("pxUseCount");
    ClipboardProperty pxNumReload      = pageWithData.getProperty("pxNumReload");
    ClipboardProperty pxNumPeeks       = pageWithData.getProperty("pxNumPeeks");
    ClipboardProperty pxNumLoads       = pageWithData.getProperty("pxNumLoads");
    
    
    pxNumInvalidate.setValue(pxNumInvalidate.toDouble() + classLoaderEntry.getNumInvalidate());
    pxNumReload.setValue(pxNumReload.toDouble() + classLoaderEntry.getNumReload());
    // Rule count is taken from the first entry only, while use counts are summed across all
    // entries.
    pxRuleCount.setValue(pxRuleCount.toDouble() + ((FUAEntry) entryArray[0]).getRuleCount());
    long totalUses = 0;
    for (int i = 0; i < entryArray.length; i++)
    {
      totalUses += ((FUAEntry) entryArray[i]).getUseCount();
    }

    pxUseCount.setValue(pxUseCount.toDouble() + totalUses);
    pxNumPeeks.setValue(pxNumPeeks.toDouble() + classLoaderEntry.getNumPeeks());
    pxNumLoads.setValue(pxNumLoads.toDouble() + classLoaderEntry.getNumLoads());
    
  }

  /**
   * Returns a <code>boolean</code> indicating whether background snapshot
   * of preload cache usage data at shutdown time is enabled.
   */
  public static boolean isShutdownSnapshotEnabled()
  {
    return oShutdownSnapshotEnabled;
  }
  
  /**
   * Does the specified snapshot type support snapshot detail generation?
   * 
   * @param aName
   *            the snapshot type (aka "name") to check
   * @return true if the snapshot type supports snapshot detail generation,
   *         otherwise false
   */
  public static boolean isSnapshotable(String aName)
  {
    // Only the aggregate name accumulates into one stored instance; every other name gets a fresh
    // snapshot with details. A null name throws NullPointerException here.
    return !aName.equals(AGGREGATE_NAME);
  }
    
  /**
   * Prepare a new snapshot page with the current usage values.
   *
   * @param classLoaderEntry
   *            the ClassInfo object representing the classloader's ClassEntry
   * @param entryArray
   *            the FUA cached entry
   * @param pageWithData
   *            the clipboard page to use for the snapshot data
   */
  private static void preparePage(PRClassLoader.ClassInfoEntry classLoaderEntry, Object[] entryArray, ClipboardPage pageWithData, Date dateToRecord)
  {		
	  String sFullClassName = classLoaderEntry.getClassName();
	  // The family name is the text between the first and last underscore of the class name, so
	  // "a_b_c_d" yields "b_c"; a name with fewer than two underscores makes substring throw.
	  pageWithData.getProperty("pxFamilyName").setValue(sFullClassName.substring(sFullClassName.indexOf('_')+1, sFullClassName.lastIndexOf('_')));

	  pageWithData.getProperty("pxCreateDateTime").setValue(dateToRecord);
	  pageWithData.getProperty("pxNumPeeks").setValue(classLoaderEntry.getNumPeeks());
	  pageWithData.getProperty("pxNumLoads").setValue(classLoaderEntry.getNumLoads());
	  pageWithData.getProperty("pxNumInvalidate").setValue(classLoaderEntry.getNumInvalidate());
	  pageWithData.getProperty("pxNumReload").setValue(classLoaderEntry.getNumReload());
	  pageWithData.getProperty("pxRuleCount").setValue(((FUAEntry) entryArray[0]).getRuleCount());
      long totalUses = 0;
      for (int i = 0; i < entryArray.length; i++)
      {
        totalUses += ((FUAEntry) entryArray[i]).getUseCount();
      }
	  pageWithData.getProperty("pxUseCount").setValue(totalUses);
  }
  
  /**
   * Update the page with changed values.
   *
   * @param classLoaderEntry
   *            the ClassInfo object representing the classloader's ClassEntry
   * @param entryArray
   *            the FUACache entry - must belong to the class in classLoaderEntry!!
   * @param pageWithData
   *            the clipboard page to use for the snapshot data
   */
  private static void updatePage(PRClassLoader.ClassInfoEntry classLoaderEntry, Object[] entryArray, ClipboardPage pageWithData, Date dateToRecord, Date date)
  {
    // Starts below every real timestamp, so any entry raises it; an empty array would leave
    // Long.MIN_VALUE in the date.
    long lastUse = Long.MIN_VALUE;
    for (int i = 0; i < entryArray.length; i++)
    {
      long u = ((FUAEntry) entryArray[i]).getLastUse();
      if (u > lastUse)
        lastUse = u; //get last use of the most recently used rule in the assembly
    }    
    date.setTime(lastUse);
	pageWithData.getProperty("pxSize").setValue(classLoaderEntry.getFileSize());
      
    pageWithData.getProperty("pxUpdateDateTime").setValue(dateToRecord);
	pageWithData.getProperty("pxLastUse").setValue(date);  //will be the last use of the most recently used rule in the assembly
	}

  /**
   * Saves a RuleUsage snapshot. 
   * For snapshot names that support details, all existing
   * Log-RuleUsage-Details instance data for this node with the same
   * snapshot name is deleted first.
   */
  public static void updateSnapshot(PRThread aPRThread, String aName)
      throws PRRuntimeException
  {
	  //check if aName is valid for a RuleUsage snapshot
      if (aName == null || aName.length() == 0)
        throw new PRRuntimeException("Illegal snapshot name: " + aName);
      
      oLog.infoForced("Starting RuleUsage snapshot: " + aName);
	  DatabaseImpl database = (DatabaseImpl) aPRThread.getDatabase();
	  if (database == null)
	  {
	    oLog.error("RuleUsage snapshot failed. Could not initialize database.");
	    throw new PRRuntimeException("RuleUsage snapshot failed. Could not initialize database.");
	  }      
	  else
	  {

		  boolean isSnapshot = isSnapshotable(aName);
	      String sThisNode = aPRThread.getNodePage().getString("pxSystemNodeID");
		  // Details are written only when the Log-RuleUsage-Details class is defined in this
		  // system.
		  boolean bDetails = !aPRThread.getDictionary().getClassInfo("Log-RuleUsage-Details").isUndefined();
		  if (!bDetails && oLog.isWarnEnabled())
			  oLog.warn("Log-RuleUsage-Details class not present in this system; details will not be recorded.");

		  // Existing details for this node and snapshot name are deleted before new ones are
		  // saved, so a snapshot never mixes old and new detail rows.
		  if (isSnapshot && bDetails)
			  deleteUsageDetails(aPRThread, aName); //always delete, never retain, details
		  
	      Date dateToRecord = new Date();
	      // One Date is reused for every page's last-use value; updatePage overwrites it with
	      // setTime on each call.
	      Date dateDummy = new Date(); //Just to avoid instantiating a copy, see updatePage
	      Object[] latestCachedRuleAssemblies = FUACache.getEntryList();
	      // Keyed by the identifier of the first entry in each array, which is matched against
	      // class-loader class names below; a duplicate identifier keeps only the last array.
	      Map ruleAssemMap  = new HashMap(latestCachedRuleAssemblies.length); //invert by index classname
	      PRClassLoader prClassLoader = (PRClassLoader)oNode.getClassLoader();
	      List /*<ClassEntry (immutable)>*/ classLoaderClassesLoadedSnapshot = prClassLoader.getCacheSnapshot();
		
	      for (int i=0; i<latestCachedRuleAssemblies.length; i++){
	    	  Object[] entryArray = (Object[]) latestCachedRuleAssemblies[i];
	    	  ruleAssemMap.put(((FUAEntry) entryArray[0]).getIdentifier(), entryArray);
	      }

	      // Dropped so the array is unreferenced for the rest of the loop; the map still holds
	      // each entry array.
	      latestCachedRuleAssemblies=null;
	      
	      // One page is reused for every class; its name and label are overwritten per class
	      // before open or save.
	      ClipboardPage currentPage = aPRThread.createPage("Log-RuleUsage", null);
	      currentPage.getProperty("pxSystemNode").setValue(sThisNode);
	      Iterator oIter = classLoaderClassesLoadedSnapshot.iterator();
	      // The first entry of the class-loader snapshot is never matched against the assembly
	      // map; this call also assumes the list is non-empty, since next() on an empty list
	      // throws NoSuchElementException.
	      oIter.next(); //skip the first entry
	      long usageCommitCount = 0;
			long savedInstances = 0;
	      long detailCommitCount = 0;
	      long savedDetailInstances = 0;
	      
	      while (oIter.hasNext()) {
	    	    PRClassLoader.ClassInfoEntry loIter = (PRClassLoader.ClassInfoEntry) oIter.next();
	    	    
				if(loIter != null){
					Object[] classAssembly;
					if ( (classAssembly = (Object[])ruleAssemMap.get(loIter.getClassName())) != null ){
						currentPage.getProperty("pxClassName").setValue(loIter.getClassName());
						currentPage.getProperty("pyLabel").setValue(aName);
						try{
							ClipboardPage pageWithData;// either a page retrieved by database.open OR currentPage
							// Snapshotable names always get a fresh page, so each run replaces its
							// values; only the aggregate name reads the stored instance and adds
							// to it, falling back to a fresh page when none exists yet.
							if (isSnapshot || (pageWithData = database.open(currentPage, false)) == null){
								pageWithData=currentPage;
								//the following does not add properties,
								//only 'Sets' properties defined in the pxObjClass's model
								preparePage(loIter, classAssembly, currentPage, dateToRecord);
							} else {
								aggregatePage(loIter, classAssembly, pageWithData);
							}
							updatePage(loIter, classAssembly, pageWithData, dateToRecord, dateDummy); 
		
							database.saveDeferred(pageWithData, false, false);
							usageCommitCount++;
							// details in same committed tx as master record
							if (isSnapshot && bDetails) {								
								detailCommitCount += saveDetails(aPRThread, classAssembly, pageWithData);								
							}
							// Master and detail saves count together toward the threshold, so a
							// commit can hold more than COMMIT_THRESHOLD records when one assembly
							// adds many details; with the default 100, a commit happens once the
							// running total reaches 100.
							if ( (usageCommitCount + detailCommitCount) >= COMMIT_THRESHOLD) {
								oLog.info(StringUtils.concat(0, "Committing RuleUsage snapshot at record ", Long.toString(usageCommitCount
										+ savedInstances + detailCommitCount + savedDetailInstances)));
								database.commit();
								savedInstances += usageCommitCount;
								savedDetailInstances += detailCommitCount;
								detailCommitCount = 0;
								usageCommitCount = 0;
							}
						}catch(DatabaseException dbEx){						
							oLog.error("Error committing RuleUsage snapshot " + aName, dbEx);						
						}
					}
					
				}
	    	  

	      }      
	      // Flushes the remainder below the threshold; nothing is committed when the last batch
	      // was already committed inside the loop.
	      if ((usageCommitCount + detailCommitCount) > 0)
			try {
				oLog.info(StringUtils.concat(0, "Committing RuleUsage snapshot at record ",
						Long.toString(usageCommitCount + savedInstances + detailCommitCount + savedDetailInstances)));
			database.commit();
				savedInstances += usageCommitCount;
				savedDetailInstances += detailCommitCount;
			} catch (DatabaseException dbEx) {
				oLog.error("Error committing RuleUsage snapshot " + aName, dbEx);
			}

		oLog.infoForced(StringUtils.concat(0, "RuleUsage snapshot completed: ", aName, " (committed ",
				Long.toString(savedInstances), " usage instances and ", Long.toString(savedDetailInstances),
				" detail instances)"));
	}

  }

  /**
   * Saves a RuleUsage snapshot on the current requestor thread while
   * holding the requestor lock.
   */
  public static void updateSnapshot(final String aName)
      throws PRRuntimeException
  {
	  
	  // Runs the snapshot through the requestor lock so it executes on a locked requestor thread,
	  // fetched inside run from ThreadContainer.
	  PREnvironment.doWithRequestorLocked(null, 1, 10L, null, null, null, null, new EngineRunnable()
	  {
	      public Object run(Object aBase1, Object aBase2, Object aInputs[], Map aInfo)
	      {
	        RuleUsage.updateSnapshot(((PRThreadImpl)ThreadContainer.get()),aName);
	        return null;
	      }

	    });
	  
  }
  /**
	 * Given a set of cache details, combine them with its parent
	 * Log-RuleUsage snapshot and save to the database.
	 * 
	 * The details instances are saved as deferred; the caller must
	 * commit the database when appropriate.
	 */
	private static int saveDetails( final PRThread aThread, final Object[] aEntryArray, final ClipboardPage aParentUsageInstance)
	{		
    	DatabaseImpl database = (DatabaseImpl) aThread.getDatabase();

    	// One page is reused for every detail; only key, count and index change per save.
    	ClipboardPage thisPage =	aThread.createPage("Log-RuleUsage-Details", "");

    	thisPage.putString("pxSystemNode", aParentUsageInstance.getString("pxSystemNode"));
    	thisPage.putString("pxClassName", aParentUsageInstance.getString("pxClassName"));
    	thisPage.putString("pyLabel", aParentUsageInstance.getString("pyLabel"));  //= aName, snapshot name
    	thisPage.putString("pxCreateDateTime", aParentUsageInstance.getString("pxCreateDateTime"));
    	thisPage.putString("pxUpdateDateTime", aParentUsageInstance.getString("pxUpdateDateTime"));
    	//link each details instance to its parent Log-RuleUsage instance
    	thisPage.putString("pxParentRuleUsageKey", aParentUsageInstance.getString("pzInsKey"));

    	int savedInstances = 0;
    	// 1-n Log-RuleUsage-Details instances per parent Log-RuleUsage instance
   	for (int i = 0; i < aEntryArray.length; i++) {
    		String sAssemblyCacheKey = ((FUAEntry) aEntryArray[i]).getGlobalKey();
    		// Keys over 2048 characters are skipped with a warning rather than failing the whole
    		// snapshot.
    		if (sAssemblyCacheKey.length() > MAX_CACHEKEY_SIZE) {
    			if (oLog.isWarnEnabled())
	    			oLog.warn(StringUtils.concat(0, "Cannot save Log-RuleUsage-Details data for snapshot name ", aParentUsageInstance.getString("pyLabel"), " because assembly cache key is longer than maximum size (", Integer.toString(MAX_CACHEKEY_SIZE), ").  Consider reducing the ruleset list: ", sAssemblyCacheKey));
    			continue;
    		} 

    		thisPage.putString("pxAssemblyCacheKey", sAssemblyCacheKey);
    		thisPage.putString("pxUseCount", Integer.toString(((FUAEntry) aEntryArray[i]).getUseCount()));
    		// Index counts only saved details, so skipped keys leave no gaps: 0, 1, 2, ...
    		thisPage.putString("pxDetailIndex", Integer.toString(savedInstances));
   		try {
				database.saveDeferred(thisPage, false, false);
				savedInstances++;
			} catch (DatabaseException dbEx) {
    			// Unlike usage saves, a detail save failure propagates out of the snapshot loop,
    			// whose catch handles only DatabaseException.
    			throw new PRRuntimeException(StringUtils.concat(0, "Error saving Log-RuleUsage-Details for Log-RuleUsage entry ", aParentUsageInstance.getString("pzInsKey"), " and assembly cache key ", sAssemblyCacheKey), dbEx);
			}
		}

    	return savedInstances;

	}

	/**
	 * Delete all Log-RuleUsage-Details instances for this system and snapshot
	 * using a set-based query. No exceptions are thrown out of this
	 * method unless a database error occurs.
	 */
	private static void deleteUsageDetails(PRThread aThread, String aName)
	{
	      String sThisNode = aThread.getNodePage().getString("pxSystemNodeID");	
		ClipboardPage parameters = aThread.createPage("Code-Pega-List", "");
		// Passed as the list parameters for the set-based delete.
		parameters.putString("pyMaxRecords", "0");
		int numCleared = 0;
    	ClipboardPage rdbPage = aThread.createPage("Log-RuleUsage-Details", "RDBPage"); 

    	try	{
       		rdbPage.putString("pxSystemNode", sThisNode);
       		rdbPage.putString("pyLabel", aName);
			numCleared = aThread.getDatabase().executeRDB("delete {Class:Log-RuleUsage-Details} where pxObjClass = 'Log-RuleUsage-Details' and pxSystemNode = {RDBPage.pxSystemNode} and pyLabel = {RDBPage.pyLabel}", parameters);
    	} catch (DatabaseException dbEx) {
			throw new PRRuntimeException(StringUtils.concat(0, "Error deleting existing Log-RuleUsage-Details for system ", sThisNode, " and snapshot name ", aName), dbEx);	
    	} finally {
			// Removed even when the delete fails, so a later call can create the page again.
			aThread.removePage("RDBPage");	
    	} 
   	if (oLog.isInfoEnabled())
    		oLog.info(StringUtils.concat(0, "Cleared ", Integer.toString(numCleared), " Log-RuleUsage-Details instances for snapshot name ", aName));

}


    /* Lazily resolved class literal used for the logger. */
   
   static Class ruleUsageClass;
   static Class classForName(String name) {
         try {
            return Class.forName(name);
         } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
         }
   }

}
