package com.lanritec.belvarex.data.internal.dictionary;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.TransactionalSaver;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreManager;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The ClassMap is a map of PRClass objects that aids
 * class ancestor search operations for the DSS.
 */
@SuppressWarnings("rawtypes")
public class ClassMapImpl implements ClassMap
{
  /**
   * When the classmap/fallback setting is on, the prefix skip is turned off and pattern children
   * are walked as well as directed children.
   */
  private static final boolean PANIC_SWITCH = PREngineProvider.getExec().getSettings().getAsBoolean("classmap/fallback", false);
  private final boolean isClassMapInDatabaseEnabled;
  private static final int gCheckConsistencyThreshold = PREngineProvider.getExec().getSettings().getAsInt("classmap/consistencythreshold",10);
  private static final int gDigestWriteThreshold = PREngineProvider.getExec().getSettings().getAsInt("classmap/digestwritethreshold",500);
  
  /** private log for changes */
  protected static final LogHelper oLog = new LogHelper(ClassMapImpl.class);

  /** a reader writer lock for system shared resources */
  protected final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
  
  /** Are we multi-tenant environment **/
  private static boolean mIsMultiTenantEnv;
 
  /** A queue of ClassAncestors to be written to the DB */
  private final Queue<ClassAncestors> mPendingAncestors =
    new PriorityBlockingQueue<ClassAncestors>(2500, new Comparator<ClassAncestors>() {
      /** {@inheritDoc}} */
      @Override
      public int compare(ClassAncestors aO1, ClassAncestors aO2) {
        // The pending queue is drained in order of each entry's mRandom value, not in the order
        // entries were added.
        return aO1.mRandom - aO2.mRandom;
      }
    });
  
  /**
   * getConcreteDescendantsInCurrentApplication is a different version of the getConcreteDescendants function, 
   * except it only returns concrete classes that are defined in the active RulesetList for the application with which the
   * thread is currently associated (the information is fetched from the 'Application' page on the clipboard).
   * If no application information is associated with the thread or there is some issue in getting that from the database,
   * null will be returned.
   * @param aAncestorName the ancestor class for which to find realizations
   * @return an array of strings of all the concrete classes that realize that ancestor
   */
	@Override
	public String[] getConcreteDescendantsInCurrentApplication(String aAncestorName) throws InvalidConfigurationException
	{
		String[] resultStrings = null;
		List ruleSetSpecs = getApplicationRuleSetSpecificationList();
		if (ruleSetSpecs != null) 
		{			
			RulesetList appRulesets = PREngineProvider.getExec().getStaticRulesetList().createUnlocalizedRulesetListDeducingType(ruleSetSpecs);
			resultStrings = getConcreteDescendantsInCurrentApplication(aAncestorName, appRulesets);
		}
		return resultStrings;
	}

	/**
	 * Returns null when there is no PublicAPI, no application page can be found or opened, or the
	 * page has no pyRuleSetList. A value that is not a list gives an empty list, and only
	 * String-mode entries are kept.
	 */
	private final List getApplicationRuleSetSpecificationList() throws InvalidConfigurationException
	{    
		IPRThread prThread = ((IPRThread)ThreadContainer.get());
		PublicAPI tools = prThread.getPublicAPI();
		if (tools == null)
			return null;

		ClipboardPage applicationPage = tools.findPage("Application");
		if (applicationPage == null)
		{
			// With no Application page on the clipboard, the rule is opened by the current
			// application name and version from pxThread. A database failure is logged and treated
			// as not found.
			ClipboardPage threadPage = tools.findPage("pxThread");
			String applicationName = threadPage.getString("pxCurrentApplicationName");
			String applicationVersion = threadPage.getString("pxCurrentApplicationVersion");
			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "Rule-Application");
			keys.put("pyProductName", applicationName);
			keys.put("pyProductVersion", applicationVersion);
			try
			{
				applicationPage = prThread.getDatabase().open(keys, false);
			} 
			catch (DatabaseException e)
			{
				oLog.error("Exception while trying to get the application page for application name : " + applicationName + " and version : " + applicationVersion);
			}   
		}

		if (applicationPage == null)
			return null;

		ClipboardProperty prop = applicationPage.getProperty("pyRuleSetList");
		if (prop == null)
			return null;

		ArrayList ruleSetSpecs = new ArrayList();
		if (prop.isList())
		{
			for (Iterator iter = prop.iterator(); iter.hasNext();)
			{
				ClipboardProperty property = (ClipboardProperty) iter.next();
				String value = null;
				if ("String".equals(property.getModeName()))
					value = property.getStringValue();
				if (value != null)
					ruleSetSpecs.add(value);
			}
		}
		return ruleSetSpecs;
	}

	/**
	 * Returns the concrete descendants of a class that are defined in the specified RulesetList.
	 * @param aAncestorName the ancestor class for which to find realizations
	 * @param aRulesetList the RulesetList the returned classes must be defined in
	 * @return an array of strings of all the concrete classes that realize that ancestor
	 */
	@Override
	public String[] getConcreteDescendantsInCurrentApplication(String aAncestorName, RulesetList aRulesetList)
	{
		String[] resultStrings = null;

		this.mLock.readLock().lock();
		try
		{
			// Class lookup is by the upper-case name.
			String ucName = StringUtils.toUpperCase(null, aAncestorName);
			PRClass prAncestor = this.getPRClass(ucName);

			PRClass current = prAncestor;
			String ruleSetName = current.mDef.getRuleSetName();
			// When the ancestor's own ruleset is in the list, null is returned without any search.
			if (aRulesetList.containsIgnoreVersion(ruleSetName))
				return null;

			// this stack serves as the nodes yet to be visted (open nodes)
			Stack<PRClass> toVisit = new Stack<PRClass>();
			Set<PRClass> added = new HashSet<PRClass>();
			Map<PRClass, Integer> distance = new HashMap<PRClass,Integer>();

			toVisit.add(current);
			distance.put(current, IntegerPool.get(0));

			while (!toVisit.isEmpty())
			{
				// current ends up as last element pushed
				current = toVisit.pop();

				Collection<PRClass> directedChildren = current.mDirectedChildren;
				if (directedChildren != null)
				{
					for (PRClass child : directedChildren)
					{
						// A direct child whose name starts with the ancestor name as given (a
						// case-sensitive prefix) is neither recorded nor walked, unless the
						// fallback switch is on.
						if (child.mName.regionMatches(0, aAncestorName, 0, aAncestorName.length()) && !PANIC_SWITCH)
						{
							// a child whose name starts with the ancestor's name is not traversed
						}
						else
						{
							// grab the node's dictionary distance, if it's already been placed in the table
							Integer childDistance = distance.get(child);
							// The distance table also serves as the visited set, so each class is
							// pushed at most once and the walk ends even if the graph has cycles.
							// Distances come from getRelationshipDistance, not from the depth of
							// the walk, so the order of the stack does not change them.
							if (childDistance == null)
							{
								// we don't already know the distance to that node, so this must be the first traversal to this node.
								// so, determine the distance for that node and add it to the distance table
								childDistance = getRelationshipDistance(prAncestor.mName, child.mName);
								distance.put(child, IntegerPool.get(childDistance.intValue()));
								toVisit.add(child);
							}
						}
					}
				}
				if (PANIC_SWITCH)
				{
					Collection<PRClass> patternChildren = current.mPatternChildren;
					if (patternChildren != null)
					{
						for (PRClass child : patternChildren)
						{
							Integer childDistance = distance.get(child);
							if (childDistance == null)
							{
								// we don't already know the distance to that node, so this must be the first traversal to this node.
								// so, determine the distance for that node and add it to the distance table
								childDistance = getRelationshipDistance(prAncestor.mName, child.mName);
								distance.put(child, IntegerPool.get(childDistance.intValue()));
								toVisit.add(child);
							}
						}
					}
				}
			} // while

			// remove self!
			distance.remove(prAncestor);

			// if (ln) descendent determination
			for (Iterator iter = distance.keySet().iterator(); iter.hasNext();)
			{
				PRClass prClass = (PRClass) iter.next();
				ruleSetName = prClass.mDef.getRuleSetName();
				if (prClass.mDef.isConcrete() && aRulesetList.containsIgnoreVersion(ruleSetName))
				{
					added.add(prClass);
				}
			}
    
			// Sort it out and log it.
			Comparator comp = new DistanceComparator(distance);
			Object[] results = added.toArray();
			int length = results.length;
			Arrays.sort(results, comp);

			resultStrings = new String[length];
			for (int index = 0; index < length; index++)
			{
				PRClass prClass = (PRClass) results[index];
				resultStrings[index] = prClass.mName;
				if (oLog.isDebugEnabled())
					oLog.debug("getConcreteDescendants: Name " + prClass.mName + ", distance: " + distance.get(prClass) + ", concrete? " + prClass.mDef.isConcrete());
			}
		} 
		finally
		{
			this.mLock.readLock().unlock();
		}

		return resultStrings;
	}


	/**
	 * A small comparator used in getConcreteDescendants()
	 */
	public static class DistanceComparator implements Comparator<PRClass>
	{
		/** The distances of each object. */
		Map<PRClass,Integer> distance;

		/**
		 * Creates a new instance of DistanceComparator
		 * @param aDistance
		 */
		public DistanceComparator(Map<PRClass,Integer> aDistance)
		{
			distance = aDistance;
		}

		/** {@inheritDoc} */
		@Override
		public final int compare(PRClass aO1, PRClass aO2)
		{
			return distance.get(aO1).intValue() - distance.get(aO2).intValue();
		}
	}

	/**
	 * Determines if someone is holding the class map lock.
	 * @return A string describing what is going on with the class map lock.  Null
	 * is returned if nobody is holding the lock.
	 */
	public String getLockStateIfHeld()
	{
		String result = null;

		// This is only a snapshot; the lock can change state right after it is taken.
		if (this.mLock.isWriteLocked() || this.mLock.getReadLockCount() > 0)
			result = this.mLock.toString();
		return result;
	}

	/**
	 * An iterator used to create rows for ClassMapImpl.ClassAncestors.
	 */
	private class ClassAncestorStringMapIterator implements Iterator<StringMap>
	{
		/** The list from which to do the inserts. */
		private final List<ClassDefinition> mAncestors;

		/** Where the values are stored. */
		private final ClipboardPage mWriterPage;

		/** The current position in the ancestors list. */
		private int mPosition;
		private String mTenantId;

		/**
		 * Creates a new instance of ClassAncestorStringMapIterator
		 * @param aWriterPage
		 * @param aAncestors
		 */
		public ClassAncestorStringMapIterator(ClipboardPage aWriterPage, ClassAncestors aAncestors)
		{
			mAncestors = aAncestors.getAncestors();
			mWriterPage = aWriterPage;
			mPosition = 0;
			aWriterPage.putString("pxUCLeafClassName", aAncestors.getUCLeafClassName());
			aWriterPage.putString("pzTenantId", mIsMultiTenantEnv ? aAncestors.mTenantId.toLowerCase() : aAncestors.mTenantId);

			// pxUCLeafClassName and pzTenantId are set even when there are no ancestors, because
			// the delete SQL reads them from the CLASSANCESTORWRITES page. pxLeafClassName is
			// taken from the first ancestor, which is the leaf.
			if (this.hasNext())
			{
				aWriterPage.putString("pxLeafClassName", mAncestors.get(0).getName());
				aWriterPage.putString("pxHashKey", aAncestors.getHashKey());
			}
		}

		/** {@inheritDoc} */
		@Override
		public boolean hasNext()
		{
			return (mPosition < mAncestors.size());
		}

		/** {@inheritDoc} */
		@Override
		public StringMap next()
		{
			// The same page is filled in and returned on every call, so each row must be consumed
			// before next() is called again. pxHeight is the list position: for ancestors [A, B,
			// C], the rows get heights 0, 1 and 2.
			ClassDefinition ancestor = this.mAncestors.get(this.mPosition);
			mWriterPage.putString("pxClassName", ancestor.getName());
			mWriterPage.putString("pxUCClassName", ancestor.getName().toUpperCase());
			mWriterPage.getProperty("pxHeight").setValue(this.mPosition);
			++this.mPosition;
			return this.mWriterPage;
		}

		/** {@inheritDoc} */
		@Override
		public void remove()
		{
		}
	}
	
	@Override
	public boolean isClassMapInDatabaseEnabled()
	{ 
		return this.isClassMapInDatabaseEnabled;
	}

	@Override
	public boolean isClassMapInDatabaseActive()
	{
		
		// Active requires both the enabled setting and the per-instance storage flag.
		return (isClassMapInDatabaseEnabled() && this.mStoreClassAncestorInfoInDB);
	}

	/** Is the CMT enabled? */
	private boolean mStoreClassAncestorInfoInDB = true;
	/**
	 * Write any pending ancestors list to the database. 
	 * @param borrowedRequestor
	 * @param aBase1
	 * @param aBase2
	 * @param aInputs
	 * @param aInfo
	 * @return the number of ancestor lists processed
	 * @throws PRException 
	 */
    public int processPendingAncestorWritesInner(IPRRequestor borrowedRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) throws PRException
    {
		// aInputs[0] must be an EngineDatabase and aInputs[1] a Boolean. The borrowed requestor is
		// destroyed in finally whether the call succeeds or fails.
		try
		{      	
			EngineDatabase engineDatabase = (EngineDatabase) aInputs[0];

			engineDatabase.getThread().getRequestor();
			// always pass in shared for tenant name
			borrowedRequestor.setTenantName("shared");

			return processPendingAncestorWrites(engineDatabase, ((Boolean)aInputs[1]).booleanValue(), borrowedRequestor);
		}
		catch (PRException ex)
		{ 
			oLog.error("Failed to execute processPendingAncestorWrites for" + borrowedRequestor.getId(), ex);
			throw ex;
		} 
		finally
		{
			PREngineProvider.getSession().static_RequestorPoolManager().destroyRequestor(borrowedRequestor.getId(), borrowedRequestor.getTenantIdentifier());
		} 

    }

    /**
	 * Write any pending ancestors list to the database. 
	 * @param aDatabase - the EngineDatabase representing this thread's database     
	 * @throws DatabaseException
	 */
	public int processPendingAncestorWrites(EngineDatabase aDatabase, boolean aCheckConsistency) throws DatabaseException
	{
	  return processPendingAncestorWrites(aDatabase,aCheckConsistency, null);
	}

	/**
   * Write any pending ancestors list to the database. 
   * @param aDatabase - the EngineDatabase representing this thread's database
	 * @param aRequestor 
   * @throws DatabaseException
   */

	public int processPendingAncestorWrites(EngineDatabase aDatabase, boolean aCheckConsistency, IPRRequestor aRequestor) throws DatabaseException
	{
		// When class map storage is not active, queued lists are discarded rather than kept.
		if (this.isClassMapInDatabaseActive())
		{
			if (this.mPendingAncestors.size() > 0)
			{
			  // Without a database thread the queue is left as it is, so a later call can write
			  // it.
			  if (aDatabase != null && aDatabase.getThread() != null)
			  {
          Set<String> failingAncestors = new HashSet<String>();

			  // Here we need to handle the case of the cmt running on a CMT Requestor thread
			  IPRThread thread; 
			  TransactionalSaver saver;

			  // When a requestor is given, its thread and that thread's database saver are used
			  // instead of those of aDatabase.
			  if (aRequestor != null) {
			      thread = (IPRThread)aRequestor.getThread();
	          saver = ((EngineDatabase) thread.getDatabase()).getTransactionalSaver();
			  } else {
		      thread = aDatabase.getThread();
		      saver = aDatabase.getTransactionalSaver();
			  }
			  
        // Every beginCriticalArea is paired with endCriticalArea in the outer finally.
        int nResults = beginCriticalArea(thread);
        int nTotalExceptions = 0;
        // This allows between 0 and 25 traced failures, with a default of 5.
        int nMaxExceptions   = PREngineProvider.getExec().getSettings().getAsInt("/intialization/maxancestorexceptions", 5, "Number of ancestor write exceptions must be between 0 and 25", 0, 25);
			  
				try
				{
					CpuTimer start = null, acc = null, end = null;
					ClipboardPage writerPage = null;
					int processed = 0, writes = 0;
					StringBuilder exceptionMessage = null;
					// Need to clear out all existing rows for a given ancestor first.
						
					String deleteSql = "DELETE FROM {Class:Data-Rule-ClassAncestor} where pxUCLeafClassName = {CLASSANCESTORWRITES.pxUCLeafClassName}";
					// In a multi-tenant environment the delete is also limited to the tenant, so
					// rows for the same class that belong to other tenants are kept.
					if(mIsMultiTenantEnv)
						deleteSql = StringUtils.concat(0, deleteSql," and ", "pzTenantId", " = {CLASSANCESTORWRITES.", "pzTenantId", "}");
					
					if (oLog.isInfoEnabled())
					{
						oLog.info("Processing " + this.mPendingAncestors.size() + " ancestor lists");
						start = CpuTimerFactory.acquire();
					}
					try
					{
						writerPage = thread.createPage("Data-Rule-ClassAncestor", "CLASSANCESTORWRITES");
						// Need to set system operator info
						ClipboardPage requestorPage = thread.getRequestorPage();
						writerPage.putString("pxCreateSystemID", thread.getNodePage().getString(".pxSystemNodeID"));
						writerPage.putString("pxCreateOperator", requestorPage.getString("pxUserIdentifier"));
						writerPage.putString("pxCreateOpName", requestorPage.getString("pxUserName"));
						writerPage.getProperty("pxCreateDateTime").setValue(new Date());

						boolean containedCMWorkPool = false;
						ClassAncestors ancestors = null;
						Map<String, ClassAncestorsDigest> digests = null;
						// The digest is read when a consistency check is requested, or when more
						// than gCheckConsistencyThreshold lists are pending. The DB byte governor
						// is turned off only for the read and turned back on in finally.
						if (aCheckConsistency || (this.mPendingAncestors.size() > gCheckConsistencyThreshold)) 
						{
						  try
						  {	
						    if (thread != null)
						      thread.setIgnoreDBByteGovernor(true);
						    digests = this.readDatabaseClassAncestorsDigest(aDatabase);
						  }
						  finally
						  {
							if (thread != null)
							  thread.setIgnoreDBByteGovernor(false);	    
						  }
						}
						// poll() drains until the queue is empty, so lists added while the loop
						// runs are processed too.
						while ((ancestors = this.mPendingAncestors.poll()) != null)
						{
							if (digests != null)
							{
								// In a multi-tenant environment the key has the form
								// "UCLEAF:tenant", the same form used when the digests are updated
								// below.
								String digestKey = mIsMultiTenantEnv ? StringUtils.concat(0, ancestors.getUCLeafClassName(),":",ancestors.mTenantId) : ancestors.getUCLeafClassName();
								ClassAncestorsDigest digest = digests.get(digestKey);
								// A list that already matches the database digest counts as
								// processed but not as a write.
								if (digest != null && digest.equals(ancestors))
								{
									if (oLog.isDebugEnabled())
									{
										oLog.debug("Skipping write of " + ancestors.getUCLeafClassName() + " since it is already in DB.");
									}
									++processed;
									continue;
								}
							}

							try
							{
						    oLog.info("Populating class ancestry table.");
								if (oLog.isDebugEnabled())
								{
									oLog.debug("Writing " + ancestors.getUCLeafClassName() + " since it is not present or correct in DB.");
									containedCMWorkPool = ancestors.getUCLeafClassName().equals("CMWORKPOOL-SUBCASE1");
								}
								// First delete any existing
								saver.replaceAll(new ClassAncestorStringMapIterator(writerPage, ancestors), deleteSql, ancestors.getUCLeafClassName());

								// Digests are updated in memory only when a consistency check was
								// requested; this is also the only case where digests is sure to
								// be non-null. An empty ancestor list removes the key instead of
								// storing an empty entry.
								if (aCheckConsistency) 
								{
								  String digestKey;
								  if(mIsMultiTenantEnv)
									  digestKey = StringUtils.concat(0, ancestors.getUCLeafClassName(),":",ancestors.mTenantId);
								  else
									  digestKey = ancestors.getUCLeafClassName();

								  if (ancestors.getSize() > 0)
								  {
								    digests.put(digestKey, ancestors);
								  }
								  else
								  {
								    digests.remove(digestKey);
								  }
								}
								
								++processed;
								++writes;
								
								// Every gDigestWriteThreshold writes (with 500, after the 500th,
								// 1000th, ... write) the digests are read again from the database,
								// which replaces any in-memory updates made since the last read.
								if (digests != null && (writes % gDigestWriteThreshold) == 0) 
								{
								  try
								  {	
									if (thread != null)
									  thread.setIgnoreDBByteGovernor(true);
								    digests = this.readDatabaseClassAncestorsDigest(aDatabase);
								  }
								  finally
								  {
									if (thread != null)
									  thread.setIgnoreDBByteGovernor(false);	  
								  }
								}								
							}
							catch (DatabaseException e)
							{
							  if (ancestors != null)
								failingAncestors.add(ancestors.getUCLeafClassName());

							  // Only the first nMaxExceptions failures are logged with a trace,
							  // and 0 logs all of them. For example, with a maximum of 5 and 8
							  // failures, 5 traces are logged and the message reports "5 of 8".
							  if (++nTotalExceptions <= nMaxExceptions || nMaxExceptions == 0)
							    oLog.error("Failed to save ancestor (" + ancestors.getUCLeafClassName() + ") to the database", e);
							}
						}

						if (nTotalExceptions > 0)
						{
						  exceptionMessage = StringBuilderFactory.acquire();
						  exceptionMessage.append("The following ancestor(s) failed to write: ");
						  exceptionMessage.append(failingAncestors);
						  if (nMaxExceptions != 0 && nTotalExceptions > nMaxExceptions)
						  {
						    exceptionMessage.append(".  Only ").append(nMaxExceptions).append(" of ").append(nTotalExceptions); 
						    exceptionMessage.append(" exceptions were shown.  Add or change the value of /intialization/maxancestorexceptions to see more tracebacks (0 for all).");
						  }
						  // This is thrown only after the whole queue has been drained, so the
						  // processed count is not returned when any write fails.
						  throw new DatabaseException(exceptionMessage.toString());
						}
						
						if (oLog.isInfoEnabled())
						{
							end = CpuTimerFactory.acquire();
							acc = CpuTimerFactory.acquire(false);
							acc.accumulate(end, start);
							oLog.info("Processed " + processed + " ancestor lists in " + acc.formatWall(true) + " seconds (wall)");							
						}
						
						
						if (oLog.isDebugEnabled() && containedCMWorkPool) {
  					  // Log the ancestry stored in the database for CMWorkPool-SubCase1
  					  String classSQL = "select pxClassName as \"pxClassName\" from {Class:Data-Rule-ClassAncestor} where pxLeafClassName = 'CMWorkPool-SubCase1' order by pxHeight";
  					  ClipboardPage listPageIndex = aDatabase.getThread().createPage("Code-Pega-List","");
  					  listPageIndex.putString("pyMaxRecords","0");
  					  listPageIndex.putString("pyObjClass", "Data-Rule-ClassAncestor");       

  					  int countIndex = aDatabase.executeRDB(classSQL, listPageIndex);
  					  ClipboardProperty pxResultsPropIndex = listPageIndex.getProperty("pxResults");
  					  StringBuilder sb = new StringBuilder();
  					  sb.append('[');
  					  // pxResults pages are numbered from 1.
  					  for (int i=1;i<=countIndex;i++) {
  					    if (i!=1)
  					      sb.append("|");
  					    ClipboardPage  resultPageIndex = pxResultsPropIndex.getPageValue(i);
  					    sb.append(resultPageIndex.getString("pxClassName"));
  					  }
  					  sb.append(']');
  					  oLog.debug("RNF, class hier in db for CMWorkPool-SubCase1= " + sb.toString());	
						}

						// The integrity report is produced only when a consistency check was
						// requested.
						if (aCheckConsistency && oLog.isWarnEnabled()) 
						{
							String report = this.generateAncestorIntegrityReport(digests);
							if (report != null && oLog.isWarnEnabled())
							{
								oLog.warn("ClassMap ancestor consistency reports problems:\n" + report);
							}
						}

						return processed;
					} 
					finally
					{
						// Pooled builders and timers are returned, and the writer page is removed
						// from the clipboard, on every exit.
						if (exceptionMessage != null)
						{
							StringBuilderFactory.release(exceptionMessage);
						}
						if (writerPage != null)
						{
							writerPage.removeFromClipboard();
						}
						// Timers are acquired only when info logging is enabled, so each one may
						// be null here.
						if (start != null) CpuTimerFactory.release(start);
						if (end != null) CpuTimerFactory.release(end);
						if (acc != null) CpuTimerFactory.release(acc);
					}		  
        }
				finally
				{
					endCriticalArea(thread, nResults);
				}
			  }
        else
        {
          if (oLog.isDebugEnabled()) oLog.debug("Could not save ancestor list because the system is not fully initialized. Assuming retry.", new Throwable());
        }
			}
		}
		else
		{
			if (oLog.isDebugEnabled())
				oLog.debug("Class map ancestor processing is disabled. Clearing " + this.mPendingAncestors.size() + " enqueued items.");

			this.mPendingAncestors.clear();
		}

		return 0;
	}
	
	Map<String, ClassAncestorsDigest> readDatabaseClassAncestorsDigest(EngineDatabase aDatabase)
	{
	  return readDatabaseClassAncestorsDigest(aDatabase, new DataStoreManager((DatabaseImpl)aDatabase));
	}

}
