/*
 * Resolves a rule instance from its key page by reading every stored version of it and choosing
 * among them by ruleset rank, availability, start and end dates and object class, then returns the
 * outcome as a map from circumstance value to CircumstanceResult. openByKeys checks the key page's
 * class. For classes that use inheritance or rule resolution it borrows a connection and calls
 * resolveRuleWithoutCircumstance; other classes are opened directly through Opener. Resolution
 * runs in two stages: RuleResolutionFirstLevelCandidateList.consider filters and ranks the queried
 * rows, and RuleResolutionSecondLevelCandidatesForCircumstancesMap groups the survivors by
 * circumstance value and keeps the versions with the earliest end date.
 * packageNoCircumstanceResults then opens one page per group. packageOldRuleResolutionResults runs
 * the same two stages over pages from a ResultPageIterator, keyed by instance-name suffix.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConditionListSpecification;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.IRulesetContext;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.CircumstanceResult;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.database.RuleResolutionInformation;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This clas has two responsibilities: 
 * 1.  Replicates the functionality in RuleResolver, except uses the old rule resolution logic
 * 2.  Packages the results of old rule resolution logic, so they look like results out of the new rule resolution.
 */
final class OldRuleResolver
{
	/**
	 * Initialized once at class load, so the register call runs as a side effect of initializing
	 * this field.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: OldRuleResolver.java 207257 2016-08-07 14:53:34Z SamPorter $");

	/**
	 * Shared by the static methods and by RuleResolutionSecondLevelCandidatesForCircumstancesMap;
	 * RuleResolutionFirstLevelCandidateList and CandidateListForCircumstance declare their own
	 * oLog, which shadows this one inside them.
	 */
	protected static final LogHelper oLog = new LogHelper(RuleResolver.class);

	/**
	 * Runs the full pipeline for one instance name: first-level filtering, an optional copy of the
	 * circumstance property and expiration time into aRuleInfo, second-level grouping, then
	 * packaging into CircumstanceResult entries.
	 */
	private static Map resolveRuleWithoutCircumstance( EngineClassDefinition.I aClass,
													   String			  aInstanceName,
													   RulesetList		  aRuleSetList,
													   String			  aRuleSetListHash,
													   DatabaseConnection aConnection,
													   EngineDatabase	  aDB,  
													   RuleResolutionInformation aRuleInfo )
		throws DatabaseException
		{
		RuleResolutionFirstLevelCandidateList results 
			= getFirstLevelCandidates( aClass, aInstanceName, aRuleSetList, aRuleSetListHash, aConnection, null, aDB );
		
		// Filled before the empty check so the caller still gets the expiration time when every
		// version was discarded, for example when all of them start in the future.
		if (aRuleInfo != null)
			results.fillInRuleResolutionInfo(aRuleInfo);

		// The returned empty map is immutable, so callers must not put into it.
		if (results.isEmpty())
			return Collections.EMPTY_MAP;
		else
		{
			// The second-level map starts from the first-level expiration time and only moves it
			// earlier, and packaging copies that time into aRuleInfo, overwriting the value set
			// above.
			RuleResolutionSecondLevelCandidatesForCircumstancesMap resultMap = getSecondLevelCandidatesNoCircumstance(results);
			return packageNoCircumstanceResults( resultMap, aRuleInfo, aDB );
		}
		}
	

	/**
	 * Queries the database cache or DB if needed, and consolidates duplicates for each circumstance value.
	 * These then need to be examined along with the requested circumstance value to determine which versions
	 * of each property to return, if any.
	 * @see RuleResolutionFirstLevelCandidateList
	 */
	private static RuleResolutionFirstLevelCandidateList getFirstLevelCandidates( EngineClassDefinition.I aClass,
																				  String			 aInstanceName,
																				  RulesetList		 aRuleSetList,
																				  String			 aProvidedRuleSetListHash,
																				  DatabaseConnection aConnection,
																				  Collection		 aExcludeHandles,
																				  EngineDatabase	 aDB)
		throws DatabaseException
		{
		// A supplied hash must equal the list's localized hash; a mismatch fails at once with
		// IllegalStateException instead of resolving under the wrong key.
		if ( aProvidedRuleSetListHash != null && !aRuleSetList.getLocalizedHash().equals(aProvidedRuleSetListHash) )
			throw new IllegalStateException(aRuleSetList.getLocalizedHash() + " DNE " + aProvidedRuleSetListHash);

		CacheContainerImpl theCache = (CacheContainerImpl) DataProviderBridge.get().getCacheContainer();
		boolean cacheEnabled = false;
		boolean useCache = cacheEnabled && (aExcludeHandles == null || aExcludeHandles.size() == 0);
		
		// if not already set, then figure out the hash
		String sRuleSetListHash = aProvidedRuleSetListHash;
		// Computed only when the caller gave none; it serves as the key for the cache calls below.
		if (sRuleSetListHash == null)
			sRuleSetListHash = PREngineProvider.getSession().static_AuthorizationUtils().getHashForList(aRuleSetList);
		
		boolean wasInCache = false;
		RuleResolutionFirstLevelCandidateList results = null;
		RuleResolutionCandidates cachedRRInfo = null;

		if (useCache)
			cachedRRInfo = theCache.getRRInfoIfCached(aClass, aInstanceName, aRuleSetList, sRuleSetListHash, aDB);

		if ( useCache && cachedRRInfo != null )
		{
			if ( cachedRRInfo == CachedAliasImpl.oCachedNotFound )
			{
				return new RuleResolutionFirstLevelCandidateList();
			}
			else
			{
				Collection cachedItems = cachedRRInfo.getCandidates();
				if (cachedItems == null)
					wasInCache = false;
				else
				{
					results = new RuleResolutionFirstLevelCandidateList(cachedItems,
																		null);
					wasInCache = true;
				}
			}
		}			
		// A null cached candidate collection also ends up here, so the database is read whenever
		// no usable cached list exists.
		if (! wasInCache)
		{
			results = lookupFirstLevelCandidates( aClass,
												  aInstanceName,
												  aConnection,
												  aExcludeHandles,
												  aRuleSetList,
												  aDB );
			if ( useCache )
			{
				RuleResolutionStatistics stats = new RuleResolutionStatistics();
				stats.setMultipleDefinedOnClasses();

				theCache.putRRAlias( aClass, aInstanceName, sRuleSetListHash, aRuleSetList, new RuleResolutionCandidates(results.getCandidates(), stats) );
			}
		}

		return results;
		}

	/**
	 * Queries every stored row for the class and name, wraps each row in a
	 * ResultSetRuleCandidateImpl and passes it to consider. The result set and the statement are
	 * closed in nested finally blocks, where close failures are only logged; any other
	 * SQLException becomes a DatabaseException.
	 */
	private static RuleResolutionFirstLevelCandidateList lookupFirstLevelCandidates( EngineClassDefinition.I aClass, String aInstanceName, DatabaseConnection aConnection,
			Collection aExcludeHandles, RulesetList aRulesetList, EngineDatabase aDB ) throws BadClassDefinitionException, ConfigurationException, DatabaseException
	{
		EngineClassDefinition.I objectClass = null;
		String restOfInstanceName = aInstanceName;
		
		// For inheritance classes the instance name carries the object class, which is split off
		// and looked up; the remaining name goes into the query. objectClass stays null otherwise,
		// which makes the query match the exact name.
		if (aClass.usesInheritance())
		{
			InstanceName.InheritanceInstanceName nameParts = InstanceName.getInstance().getPartsFromInheritanceInstanceName(aInstanceName);
			try
			{
				objectClass = DataProviderBridge.get().getClassMap().getDef(nameParts.mObjectClass);
				restOfInstanceName = nameParts.mName;
			}
			catch (BadClassDefinitionException ex)			// This is thrown if the inheritanceInstanceName is not well formed
			{
				// complete some ClassDef info
				String className = "<def was null>";
				if (aClass.getDefinition() != null)
					className = aClass.getDefinition().getString(".pyClassName");
				
				// Rewraps the failure with the object-class part of the name and the class's
				// display name; the placeholder text is used when the class has no definition
				// page.
				throw(BadClassDefinitionException.createBadObjectClassException(nameParts.mObjectClass, "(Old)problem encountered when resolving rule with class [" + className + "]" + aClass.getName() + " and name " + aInstanceName, ex));
			}
		}

		PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
		PALStatistic stat;
		// Picks the read counter to increment: one for properties, one for descendants of
		// Rule-Declare-, and one for every other class.
		if ( aClass.getName().equals("Rule-Obj-Property") )
		{
			stat = psf.getPropertyReadCount();
		}
		else if ( DataProviderBridge.get().getClassMap().isAncestorOf("Rule-Declare-", aClass.getName()) )
		{
			stat = psf.getDeclarativeRuleReadCount();
		}
		else
		{
			stat = psf.getProceduralRuleReadCount();
		}

		PALCount counter = (PALCount)((IPAL)aDB.getThread().getPAL()).getStatVal(stat);

		DatabasePreparedStatement stmt = null;
		DatabaseResultSetAPI resultSet = null;
		// A single timestamp for the whole scan, so every row's start and end dates are compared
		// against the same instant.
		Date now = new Date( System.currentTimeMillis() );

		try
		{
			RuleResolutionFirstLevelCandidateList candidateList = new RuleResolutionFirstLevelCandidateList();
			stmt = getNonFilteringSQLToFindRuleCandidates( aClass, objectClass, restOfInstanceName, aConnection, aDB );
			try
			{
				resultSet = stmt.executeQuery();

				try
				{
					EngineDatabaseTable tableName = DataProviderBridge.get().getClassMap().getTableName(aClass.getName(), aDB);
					DatabaseTableKey tableKey = new DatabaseTableKey(tableName);
					TableInformationMapImpl.getDBTableMap().get(tableKey, aDB);

					while ( resultSet.next() )
						{
						// Incremented for every row read, including rows that consider then
						// discards.
						counter.increment();
						RuleCandidate instance = new ResultSetRuleCandidateImpl( aDB, resultSet, aClass );
						candidateList.consider( instance, objectClass, now, aRulesetList, aExcludeHandles );
					}
				}
				finally
				{
					try
					{
						resultSet.close();
					}
					catch (SQLException ex)
					{
						oLog.warn("Problem closing a result set: " + ex.getMessage(), ex);
					}
				}
				
				// Returned from inside the try so both finally blocks still close the result set
				// and the statement.
				return candidateList;
			}
			finally
			{
				try
				{
					stmt.close();
				}
				catch (SQLException ex)
				{
					oLog.warn("Problem closing a statement when resolving a rule: " + ex.getMessage(), ex);
				}
			}
		}
		catch (SQLException sqlEx)
			{
			String msg = "problem getting candidates for rule resolution";

			// The driver's message is appended only when it is present, so the text never ends in
			// ": null".
			if (sqlEx.getMessage() != null)
				msg += ": " + sqlEx.getMessage();
			
			throw new DatabaseException(sqlEx, msg);
			}
		}

	/**
	 * Builds "select … from <table> where pxObjClass = ? and pxInsName …", plus a deleted-flag
	 * filter when the table has that column. Only the class and the name are filtered in SQL;
	 * availability, dates and rulesets are left to consider. Builders come from
	 * StringBuilderFactory and go back to it once their text has been copied out.
	 */
	private static DatabasePreparedStatement getNonFilteringSQLToFindRuleCandidates( ClassDefinition      aInstanceClass,
																		  EngineClassDefinition.I aObjectClass,
																		  String aRestOfInstanceName, DatabaseConnection aConnection, EngineDatabase aDB
																		)
		throws BadClassDefinitionException, ConfigurationException, DatabaseException
		{
		try
		{
		StringBuilder query 		   = StringBuilderFactory.acquire(8192);
		StringBuilder from  		   = StringBuilderFactory.acquire(4096);
		StringBuilder where 		   = StringBuilderFactory.acquire(4096);

		// Only the inheritance variant selects pyClassName; both variants return the literal
		// 'true' as pyBaseRule and 'PROPERTY' as pyCircumstanceType on every row.
		String select = aInstanceClass.usesInheritance()
							? "select pzInsKey, pyRuleStarts, pyRuleSet, pyRuleSetVersion, pyClassName, pyRuleAvailable, pyRuleEnds, pyCircumstanceProp, "	+
									"pyCircumstanceVal, pyCircumstanceDateProp, pyCircumstanceDate, 'true' as pyBaseRule, 'PROPERTY' as pyCircumstanceType, pySortDateCircumWithinRSMajor "
							: "select pzInsKey, pyRuleStarts, pyRuleSet, pyRuleSetVersion, pyRuleAvailable, pyRuleEnds, pyCircumstanceProp, "						+
									"pyCircumstanceVal, pyCircumstanceDateProp, pyCircumstanceDate, 'true' as pyBaseRule, 'PROPERTY' as pyCircumstanceType, pySortDateCircumWithinRSMajor ";

		EngineDatabaseTable classTableName = DataProviderBridge.get().getClassMap().getTableName(aInstanceClass.getName(), aDB);

		from.append("from ").append(classTableName.getFullyQualifiedTableName());

		DatabaseTableKey tableKey = new DatabaseTableKey(classTableName);
		TableInformation tableInfo = TableInformationMapImpl.getDBTableMap().get(tableKey, aDB);

		where.append(" where pxObjClass = ?");

		// With an object class, the name may match any ancestor-prefixed form. For example, with
		// ancestors A-B and A and the name step, the clause becomes pxInsName in
		// ('A-B!STEP','A!STEP').
		if (aObjectClass != null)
		{
			where.append(" and pxInsName in (");
			where.append(getInheritanceInstanceNames(aObjectClass, aRestOfInstanceName));
			where.append(")");
		}
		else
		{
			where.append(" and pxInsName = '" + DatabaseImpl.escapeSQL(aRestOfInstanceName) + "'");
		}

		// The same hasDeletedColumn test guards this placeholder and the setBoolean below, so the
		// number of placeholders always matches the number of bound values; rows with a null or
		// false pzDeleted are kept.
		if (tableInfo.hasDeletedColumn())
		{
			where.append(" and (pzDeleted is null or pzDeleted = ?)");
		}

		// substring copies each builder's text into a String before the from and where builders
		// are released to the pool.
		query.append(select).append(from.substring(0, from.length())).append(where.substring(0, where.length()));

		StringBuilderFactory.release(from);
		StringBuilderFactory.release(where);

		DatabasePreparedStatement stmt = aConnection.prepareStatement(query.substring(0, query.length()), aInstanceClass.getName(), 
		                                                               DatabasePreparedStatementImpl.sSQLSelect, classTableName.getFullyQualifiedTableName());

		// Parameter 1 is always pxObjClass; parameter 2 exists only when the deleted column does.
		stmt.setString(1, aInstanceClass.getName());
		
		if (tableInfo.hasDeletedColumn())
		{
			stmt.setBoolean(2, false);
		}

		if (oLog.isDebugEnabled())
			oLog.debug("Performing query to get rule candidates: " + query);

		// Released only after the debug message has read the builder's text.
		StringBuilderFactory.release(query);
		return stmt;
		}
		catch (SQLException ex)
		{
			throw new DatabaseException(ex,
			                            "Problem getting candidates for Rule Resolution (class: " + aInstanceClass.getName() + ", object class: " + (aObjectClass == null ? "<none>" : aObjectClass.getName()) +
			                            ", family name: " + aRestOfInstanceName + ")");
		}
		}
	
	/**
	 * Produces the quoted, escaped list for the IN clause, one entry per class the ancestor
	 * iterator yields, written as ancestor!name, or as the bare ancestor name when aName is null.
	 * The whole list, quotes included, is upper-cased.
	 */
	private static String getInheritanceInstanceNames(EngineClassDefinition.I aObjectClass, String aName) throws BadClassDefinitionException
	{
		Iterator ancestorListIter = DataProviderBridge.get().getClassMap().getAncestorIter(aObjectClass.getName(), aObjectClass.getUCName());
		DelimitedStrings list = new DelimitedStrings();

		while (ancestorListIter.hasNext())
		{
			ClassDefinition ancestor = (ClassDefinition) ancestorListIter.next();
			if (aName == null)
				list.addSingleQuoted(DatabaseImpl.escapeSQL(ancestor.getName()));
			else
				list.addSingleQuoted(DatabaseImpl.escapeSQL(ancestor.getName() + "!" + aName));
		}

		return StringUtils.toUpperCase(null, list.toString());
	}

	/**
	 * Feeds every first-level survivor into a new second-level map seeded with the first-level
	 * expiration time; the map's default null entry exists even when no candidate lands in it.
	 */
	private static RuleResolutionSecondLevelCandidatesForCircumstancesMap getSecondLevelCandidatesNoCircumstance(RuleResolutionFirstLevelCandidateList aCandidateList) 
						throws MultipleCircumstancePropertiesException, DatabaseException
	{

		RuleResolutionSecondLevelCandidatesForCircumstancesMap candidateMap = new RuleResolutionSecondLevelCandidatesForCircumstancesMap(aCandidateList.getExpirationTime());
		Iterator candidateIter = aCandidateList.iterator();
		while (candidateIter.hasNext())
		{
			RuleCandidate candidate = (RuleCandidate) candidateIter.next();
			candidateMap.consider(candidate);
		}
		return candidateMap;
	}

	/**
	 * Creates the result map for old rule resolution, containing lots of other package rule information.
	 */
	private static Map packageNoCircumstanceResults( RuleResolutionSecondLevelCandidatesForCircumstancesMap resultMap, RuleResolutionInformation aRuleInfo, EngineDatabase aDB )
		throws DatabaseException
	{
		// A null aRuleInfo is replaced by a local object so the CircumstanceResult entries can
		// still carry the circumstance property and expiration date.
		if (aRuleInfo == null)
			aRuleInfo = new RuleResolutionInformation();
		
		resultMap.fillInRuleResolutionInfo( aRuleInfo );

		// Each key is a circumstance value, and null is the key for the default version; the
		// values are CircumstanceResult objects.
		Map ret = new HashMap();  // mapping of circum val to CR object
		
		Iterator entryIter = resultMap.entrySet().iterator();
		while ( entryIter.hasNext() )
		{
			Map.Entry entry = (Map.Entry)entryIter.next();
			RuleResolutionSecondLevelCandidatesForCircumstancesMap.CandidateListForCircumstance circumstanceResults = (RuleResolutionSecondLevelCandidatesForCircumstancesMap.CandidateListForCircumstance)entry.getValue();

			String circumstanceVal = (String)entry.getKey();

			CircumstanceResult.Status stat = null;
			RuleCandidate returnedVersion = null;

			// For example, a single version whose availability is "Final" gives oGood; any value
			// other than "Yes" or "Final" gives oBlocked, and that version is still returned.
			if ( circumstanceResults.size() == 1 )
			{
				// Only one version of the property for this circumstance value.  Will either return this, or
				// a blocked status.
				returnedVersion = circumstanceResults.get();
				String returnedVersionAvailability = returnedVersion.getAvailability();
				stat = ( returnedVersionAvailability.equals("Yes") || returnedVersionAvailability.equals("Final") )
								? CircumstanceResult.Status.oGood
								: CircumstanceResult.Status.oBlocked;
			}
			else if ( circumstanceResults.size() > 1 )
			{
				// More than one version of this property for the circumstance value.  A single good version is
				// chosen; if more than one is good the first good one is chosen with a multiple versions status;
				// if none are good the first blocked one is chosen.
				List goodVersions = new ArrayList();
				List blockedVersions = new ArrayList();

				Iterator versionIter = circumstanceResults.iterator();
				while ( versionIter.hasNext() )
				{
					RuleCandidate version = (RuleCandidate)versionIter.next();
					// Among several versions "Yes" and "Final" count as good, as for a single
					// version; any other availability is grouped with the blocked ones.
					if ( version.getAvailability().equals("Yes") || version.getAvailability().equals("Final") )
						goodVersions.add(version);
					else
						blockedVersions.add(version);
				}
				// For example, a "Yes" version followed by a "Final" one gives two good versions
				// and the status oMultipleVersions, and the one first in list order, which is
				// insertion order, is returned.
				if ( goodVersions.size() == 1 )
				{
					stat = CircumstanceResult.Status.oGood;
					returnedVersion = (RuleCandidate)goodVersions.get(0);
				}
				else if ( goodVersions.size() > 1 )
				{
					stat = CircumstanceResult.Status.oMultipleVersions;
					returnedVersion = (RuleCandidate)goodVersions.get(0);
				}
				else if ( blockedVersions.size() > 1 )
				{
					stat = CircumstanceResult.Status.oBlocked;
					returnedVersion = (RuleCandidate)blockedVersions.get(0);
				}
			}

			// stat stays null when no branch above picked a version, for example for an empty list
			// such as an unused default entry, and that circumstance value is left out of the map.
			if ( stat != null )
			{
				ClipboardPage result;
				// Only the chosen version's page is opened, and it is trimmed before being
				// wrapped.
				result = returnedVersion.getPage( aDB );
				DatabaseImpl.trimUnwantedPropertiesFromOpenedPage(result);

				ret.put( circumstanceVal, new CircumstanceResult( stat, 
						result, 
						aRuleInfo.mCircumstanceProperty,
						aRuleInfo.mExpirationDate ) ); 
			}
		}
		
		return ret;
	}
	
	/** this populates the map passed in packaged by old rule resolution and returns the expiration date */  
	static Date packageOldRuleResolutionResults( Map aPackagedResultMap,
												 ConditionListSpecification aListSpec,
												 RulesetList aRuleSetList,
												 ResultPageIterator aResultIter,
												 EngineDatabase aDB ) throws DatabaseException
	{
		
		Map resultMap = new HashMap(); // mapping of String to RuleResolutionFirstLevelCandidateList
		Date now = new Date();

		// First off, get all the records back in the right arrangement.  Each RuleCandidate returned is consolidated appropriately
		while (aResultIter.hasNext() )
		{
			ClipboardPage candidate = (ClipboardPage)aResultIter.next();

			// For inheritance classes the object-class prefix is dropped, so versions defined on
			// different classes for the same name share one list, where consider keeps the best
			// class for aListSpec.getObjectClass().
			String entireInstanceName = candidate.getString("pxInsName");
			String instanceNameSuffix;
			if ( aListSpec.getInstanceClass().usesInheritance() )
			{
				InstanceName.InheritanceInstanceName nameParts = InstanceName.getInstance().getPartsFromInheritanceInstanceName(entireInstanceName);
				instanceNameSuffix = nameParts.mName;
			}
			else
			{
				instanceNameSuffix = entireInstanceName;
			}
			RuleResolutionFirstLevelCandidateList instanceNameCandidates = (RuleResolutionFirstLevelCandidateList)resultMap.get(instanceNameSuffix); 
			if ( instanceNameCandidates == null )
			{
				instanceNameCandidates = new RuleResolutionFirstLevelCandidateList();
				resultMap.put(instanceNameSuffix, instanceNameCandidates);
			}
			
			// mimics lookupFirstLevelCandidates..
			instanceNameCandidates.consider( new PageRuleCandidateImpl( candidate ), aListSpec.getObjectClass(), now, aRuleSetList, null );

		}

		// Now run exactly like old rule resolution, by getting the list of second level candidates, for the non-circumstance property case, and then packaging up the results
		Iterator instanceNameResultIter = resultMap.entrySet().iterator();
		Date expirationDate = null;
		
		while (instanceNameResultIter.hasNext() )
		{
			Map.Entry entry = (Map.Entry)instanceNameResultIter.next();

			RuleResolutionSecondLevelCandidatesForCircumstancesMap resolvedResults 
					= getSecondLevelCandidatesNoCircumstance((RuleResolutionFirstLevelCandidateList)entry.getValue());

			// A new RuleResolutionInformation is used for each suffix, so one suffix's expiration
			// time never leaks into another's.
			RuleResolutionInformation ruleInfo = new RuleResolutionInformation();

			Map packagedResults = packageNoCircumstanceResults( resolvedResults, ruleInfo, aDB );

			if ( !packagedResults.isEmpty() )
				aPackagedResultMap.put(entry.getKey(), packagedResults);
			
			// remembering that within the outer loop there are several individual property instances (key is property name)
			// that could have different expiration times; the logic here is the date that occurs sooner is the expiry date
			if(expirationDate==null)
			{
				expirationDate = ruleInfo.mExpirationDate;
			}
			else if (ruleInfo.mExpirationDate != null)
			{
			  if (expirationDate.compareTo(ruleInfo.mExpirationDate) > 0) {
			    expirationDate = ruleInfo.mExpirationDate;
			  }			  
			}
		}
		return expirationDate; 
	}

	/**
	 * Collects the surviving versions of one instance name. A version must not have availability
	 * "No", must not have ended, must be in a listed ruleset and must have started. For
	 * inheritance classes it must also be on the best object class. Versions that pass are then
	 * ranked by ruleset within their circumstance value.
	 */
	private static class RuleResolutionFirstLevelCandidateList
	{
		private static final LogHelper oLog = new LogHelper(RuleResolutionFirstLevelCandidateList.class);
		/**
		 * The kept versions, in insertion order, which packaging later relies on to choose the
		 * first good one.
		 */
		private final List mCandidateList = new LinkedList();
		/**
		 * Maps each circumstance value, with null for the default, to the ruleset of a kept
		 * version; addIfInGoodRuleSet compares new versions against it.
		 */
		private final Map  mBestRuleSetMap = new HashMap(); 
		/**
		 * The object class of the most recently added version; it is only used for ranking when
		 * the instance class uses inheritance.
		 */
		private ClassDefinition mBestClass = null;
		/**
		 * The earliest start date seen among versions discarded for not having started yet, that
		 * is, the earliest time this outcome can change.
		 */
		private Date mExpirationTime = null;
		/**
		 * The single circumstance property allowed across added versions; it is never cleared,
		 * even when versions are removed.
		 */
		private String mCircumstanceProperty = null;

		RuleResolutionFirstLevelCandidateList() {}

		/**
		 * Rebuilds a list from an existing collection without filtering. For each circumstance
		 * value the ruleset map keeps the ruleset of the last candidate with that value,
		 * mBestClass and mCircumstanceProperty stay null, and the expiration time is copied into a
		 * new Date.
		 */
		RuleResolutionFirstLevelCandidateList(Collection aCandidates, Date aExpirationTime)
				throws DatabaseException
		{
			Iterator candidateIter = aCandidates.iterator();
			while (candidateIter.hasNext())
			{
				RuleCandidate candidate = (RuleCandidate) candidateIter.next();
				mCandidateList.add(candidate);
				mBestRuleSetMap.put(candidate.getCircumstanceVal(), candidate.getRuleset());
			}
			if (aExpirationTime != null)
				mExpirationTime = new Date(aExpirationTime.getTime());
		}

		//------------------------------------------------
		//  RuleResolutionFirstLevelCandidateList section
		//------------------------------------------------

		Date getExpirationTime()
		{
			return mExpirationTime;
		}
		
		/**
		 * Besides copying the two values, this also marks the resolved instance as a rule.
		 */
		void fillInRuleResolutionInfo( RuleResolutionInformation aRuleInfo )
		{
			aRuleInfo.mCircumstanceProperty = mCircumstanceProperty;
			aRuleInfo.mExpirationDate = mExpirationTime;
			aRuleInfo.mIsRule = true;
		}

		Collection getCandidates()
		{			
			// Returns the live list, so callers that iterate it must not call consider at the same
			// time.
			return mCandidateList;
		}
		
		Iterator iterator()
		{
			return getCandidates().iterator();
		}

		boolean isEmpty()
		{
			return mCandidateList.isEmpty();
		}

		/**
		 * The checks run in order, and each rejection returns at once. The ruleset name is checked
		 * first. Excluded handles, start dates, the versioned ruleset and the object class are
		 * checked only for versions whose ruleset name is in the list.
		 */
		void consider ( RuleCandidate aInstance, EngineClassDefinition.I aObjectClass, Date aNow, RulesetList aRulesetList, Collection aExcludedHandleSet )
			throws DatabaseException
		{
			// Filter out Inactive rules
			String sAvailable = aInstance.getAvailability() ;	
			
			// Only the exact value "No" is filtered here; other availability values pass and are
			// judged during packaging.
			if(sAvailable.equals("No"))
			{
				// If the rule is inactive not interested
				return;
			}
			
			// Filter out rules past their end date.
			Date endDate = aInstance.getEndDate();
					
			// after is strict, so a version whose end date equals now is still kept.
			if (endDate != null && aNow.after(endDate))
			{
				return;
			}
						
																				
			RuleSet ruleSet = aInstance.getRuleset();
			if ( ruleSet != null && aRulesetList.containsIgnoreVersion(ruleSet.getName()) )
			{
				if ( aExcludedHandleSet != null && aExcludedHandleSet.contains(aInstance.getHandle()) )
				{
					return;
				}

				String handle = aInstance.getHandle();
				if ( oLog.isDebugEnabled() )
					oLog.debug("Examining version " + handle + ":");

				Date startDate = aInstance.getStartDate();
				if ( startDate != null )
				{
					// A start date strictly after now discards the version but records that start
					// as a possible expiration; a start equal to now counts as started.
					if ( aNow.compareTo(startDate) < 0 )
					{
						// this rule has not yet entered its validity range
						updateRuleExpirationDate(startDate);
						if (oLog.isDebugEnabled())
							oLog.debug("\t... discarding: version does not start until " + startDate + ".");
						return;
					}
				}

				// If the rule is in a different ruleset, then they will be
				// compared by ruleset rankings. If its in the same ruleset,
				// we will need to compare Ruleset Versions.
				RuleSet ruleset = aInstance.getRuleset();
				// The name-only check above ignores versions; this check also requires the
				// version's ruleset itself to be in the list.
				if (! aRulesetList.containsIncludingRuleset(ruleset))
				{
					if (oLog.isDebugEnabled())
						oLog.debug("\t... discarding: ruleset " + ruleset + " is not in the ruleset list.");
					return;
				}

				// check to see what rule is best for the given object class
				if (aInstance.getInstanceClass().usesInheritance())
				{
					ClassDefinition thisVersionObjectClass = aInstance.getObjectClass();
					
					// A version on a better object class than mBestClass replaces everything kept
					// so far, and a version on a worse class is dropped. One on the same class
					// falls through to the ruleset ranking below. A null mBestClass means this is
					// the first survivor.
					if (mBestClass == null || DataProviderBridge.get().getClassMap().isClassBetter(aObjectClass, thisVersionObjectClass, mBestClass))
					{
						oLog.debug("\t... best version so far.");
						clearAndAdd(aInstance);
						return;
					}
					else if (!mBestClass.equals(thisVersionObjectClass))
					{
						if (oLog.isDebugEnabled())
						{
							oLog.debug("\t... discarding: this class (" + thisVersionObjectClass + ") is worse than the best class so far (" + mBestClass + ")");
						}
						return;
					}
				}

				// check to see if this property is better than we have seen so far
				addIfInGoodRuleSet( aInstance, aRulesetList );
				
			}
		}

		/**
		 * A positive aRulesetList.compare result means the new version's ruleset ranks higher,
		 * zero means equal rank. A default version (null circumstance value) is compared with the
		 * best default, and a circumstanced one with both the best for its own value and the best
		 * default.
		 */
		private void addIfInGoodRuleSet( RuleCandidate aInstance, RulesetList aRulesetList )
			throws DatabaseException
		{
			String circumstanceVal = aInstance.getCircumstanceVal();
			RuleSet newCandidateRuleSet = aInstance.getRuleset();

			if ( circumstanceVal == null )
			{
				// non-circumstance property ; clear out anything that was there before
				RuleSetSpecification bestRuleSetForCircumstance = (RuleSetSpecification)mBestRuleSetMap.get(null);
				int compareCandidateAndCurrent = bestRuleSetForCircumstance == null
													? 1
													: aRulesetList.compare( newCandidateRuleSet, bestRuleSetForCircumstance );
				// For example, a default in RS-B is kept and a default in RS-A arrives, ranked
				// higher. Every default and every circumstanced version ranked below RS-A is
				// removed, circumstanced versions in RS-A stay, and the new one is added.
				if ( compareCandidateAndCurrent > 0 )
				{
					// this candidate is in a better ruleset, remove old candidates unless they are in an even better one
					Iterator candidateIter = mCandidateList.iterator();
					while ( candidateIter.hasNext() )
					{
						RuleCandidate oldCandidate = (RuleCandidate)candidateIter.next();
						if ( oldCandidate.getCircumstanceVal() == null ||
							 aRulesetList.compare(newCandidateRuleSet, oldCandidate.getRuleset()) > 0 )
						{
							candidateIter.remove();

							mBestRuleSetMap.remove(oldCandidate.getCircumstanceVal());
						}
					}
					add( aInstance );
				}
				else if ( compareCandidateAndCurrent == 0 )
					add( aInstance );

			}
			else
			{
				RuleSetSpecification bestRuleSetForCircumstancelessCandidates = (RuleSetSpecification)mBestRuleSetMap.get(null);
				RuleSetSpecification bestRuleSetForOldCandidatesWithSameCircumstance = (RuleSetSpecification)mBestRuleSetMap.get(circumstanceVal); 
				
				int compareOldAndCurrent = bestRuleSetForOldCandidatesWithSameCircumstance == null
										   ? 1
										   : aRulesetList.compare( newCandidateRuleSet, bestRuleSetForOldCandidatesWithSameCircumstance );
				int compareDefaultAndCurrent = bestRuleSetForCircumstancelessCandidates == null
									   ? 1
									   : aRulesetList.compare(newCandidateRuleSet, bestRuleSetForCircumstancelessCandidates);
				// A circumstanced version ranked below the best default is dropped entirely, so a
				// default in a higher ruleset hides circumstanced versions in lower ones.
				if ( compareOldAndCurrent >= 0 && compareDefaultAndCurrent >= 0 )
				{
					// remove property versions with the same circumstance value that are in a worse ruleset
					Iterator candidateIter = mCandidateList.iterator();
					while ( candidateIter.hasNext() )
					{
						RuleCandidate oldCandidate = (RuleCandidate)candidateIter.next();
						// compareOldAndCurrent is the same on every pass, so when it is zero
						// nothing is removed and the new version joins the existing ones with that
						// value.
						if ( circumstanceVal.equals(oldCandidate.getCircumstanceVal()) && compareOldAndCurrent > 0 )
						{
							candidateIter.remove();
						}
					}
					add(aInstance);
				}
			}
		}

		/**
		 * Used when a better object class appears; the ruleset map is cleared too, so ruleset
		 * ranking starts over among that class's versions.
		 */
		private void clearAndAdd(RuleCandidate aCandidate) throws DatabaseException
		{
			mCandidateList.clear();
			mBestRuleSetMap.clear();
			add(aCandidate);
		}

		/**
		 * The first non-null circumstance property becomes the rule's property, and a later
		 * different one throws MultipleCircumstancePropertiesException; versions with a null
		 * property never conflict.
		 */
		private void add(RuleCandidate aCandidate) throws DatabaseException
		{
			String circumstanceProperty = aCandidate.getCircumstanceProperty();
			if ( mCircumstanceProperty == null )
			{
				mCircumstanceProperty = circumstanceProperty;
			}
			else if (circumstanceProperty != null )
			{
				if ( ! circumstanceProperty.equals(mCircumstanceProperty) )
				{
					throw new MultipleCircumstancePropertiesException( mCircumstanceProperty, circumstanceProperty );
				}
			}

			mCandidateList.add(aCandidate);
			mBestRuleSetMap.put(aCandidate.getCircumstanceVal(), aCandidate.getRuleset());
			mBestClass = aCandidate.getObjectClass();
		}

		/**
		 * Keeps the earliest non-null date: 12:00 then 09:00 gives 09:00, and a later 10:00 leaves
		 * 09:00.
		 */
		private void updateRuleExpirationDate(Date aDate)
		{
			if ( aDate != null )
			{
				if ( mExpirationTime == null )
					mExpirationTime = aDate;
				else
					mExpirationTime = (aDate.compareTo(mExpirationTime) > 0) ? mExpirationTime : aDate;
			}
		}
		

	}


	/**
	 * Validates the key page's class, then resolves inheritance or rule-resolved classes inside
	 * PAL rule-count and timing bookkeeping and opens every other class directly. A
	 * DatabaseException inside the try is logged and rethrown. The ruleset context is updated only
	 * on the resolution path, because the direct open returns early.
	 */
	static Map openByKeys(final StringMap aKeyPage, final RulesetList aRuleSetList, final String aRuleSetListHash, final RuleResolutionInformation aRuleInfo, final EngineDatabase aDB, final IRulesetContext aRuleSetContext)
	throws DatabaseException
{
    final String instanceClassName = aKeyPage.getString("pxObjClass");

    // Null and the empty string are both rejected before any class lookup.
    if ((instanceClassName == null) || instanceClassName.equals(""))
    {
    	oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
        throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
    }

    EngineClassDefinition.I instanceClass = DataProviderBridge.get().getClass(instanceClassName);

    if (instanceClass == null)
    {
    	oLog.error("Cannot open the requested instance: class " + instanceClassName + " does not exist.");

        throw new BadClassDefinitionException(instanceClassName,
                                              "class " + instanceClassName + " does not exist");
    }
    else if ( ! instanceClass.canWriteInstances() )
    {
    	throw BadInputException.createClassCannotHaveInstancesException(instanceClassName, "Cannot open an instance of class " + instanceClassName);
    	
    }

    Map openedInstance = null;
    
    try
    {
    	if ( (instanceClass.usesInheritance() || instanceClass.usesRuleResolution()) )
    	{
    		IPAL pal = (IPAL)aDB.getThread().getPAL();
    		
    		PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
    		PALDuration ruleTimer = (PALDuration)pal.getStatVal(psf.getRuleIOElapsed());
    		PALCount count = (PALCount)pal.getStatVal(psf.getRuleCount());

    		count.increment();

    		// The matching stopTiming runs in the outer finally, so timing ends even when
    		// resolution throws.
    		ruleTimer.startRecursiveTiming();
    		try
    		{
    			DatabaseTable table = DataProviderBridge.get().getClassMap().getTableName(instanceClass.getName(), aDB);
    			// The connection is taken for the database holding the class's table and is handed
    			// back in the finally below, even when resolution throws.
    			DatabaseConnection connection = aDB.getConnectionStore().getConnection(table.getDBName());

    			try
    			{
					String instanceName = DataProviderBridge.get().getInstanceName().getInstanceName( aKeyPage, instanceClass );
					// Marked as a rule here as well; resolution then fills in the rest of
					// aRuleInfo.
					if (aRuleInfo != null)      // if we're asking for ruleInfo then we will fill it in here for old rule resolution
			    		aRuleInfo.mIsRule = true;
	
					openedInstance = resolveRuleWithoutCircumstance(instanceClass, instanceName, aRuleSetList, aRuleSetListHash, connection, aDB, aRuleInfo);
			
				}
				finally
				{
					aDB.getConnectionStore().returnConnection(connection, instanceClass.getDBStorage(aDB).getDBName());
				}
			}
			finally
			{
				ruleTimer.stopTiming();
			}
    	}
    	else
    	{
    		if (aRuleInfo != null)      // if we're asking for ruleInfo and it's not a rule, then we should fill in it
    			aRuleInfo.mIsRule = false;
			// Returns directly, so for classes without inheritance or rule resolution the ruleset
			// context is not updated.
			return new Opener((DatabaseImpl)aDB).openData(instanceClass,
			                                 aKeyPage,
			                                 null,
			                                 null,
			                                 null,
			                                 false,
			                                 true, true);
    	}
        
    }
    catch (DatabaseException ex)
    {
    	// Logged and rethrown unchanged; the exceptions thrown during the checks above come before
    	// this try and are not logged here.
    	oLog.error("There was a problem opening a database instance (class: " + instanceClassName + "): " + ex.getMessage(), ex);
    	throw ex;
    }

    // Record the rule reference, with an empty method status, in the ruleset context.
    if (aRuleSetContext != null)
    {
    	// The empty method status is written onto the caller's own key page before that page is
    	// passed to addRuleReference, so the caller sees the change.
    	aKeyPage.putString("pyMethodStatus", "");
    	aRuleSetContext.addRuleReference(aKeyPage);
    }

    return openedInstance;
}
	
	/**
	 * Groups first-level survivors by circumstance value, with null for default versions, giving
	 * each group its own CandidateListForCircumstance. It also enforces a single circumstance
	 * property across all versions and keeps the earliest expiration time seen.
	 */
	private static class RuleResolutionSecondLevelCandidatesForCircumstancesMap
	{
		private final Map mCandidateMap = new HashMap();
		private String mCircumstanceProperty = null;
		private Date mExpirationDate;

		RuleResolutionSecondLevelCandidatesForCircumstancesMap(Date aExpirationTime)
		{
			mExpirationDate = aExpirationTime;
			// The default entry is created up front, so the map always has a null key; packaging
			// skips it when it stays empty.
			mCandidateMap.put(null, new CandidateListForCircumstance());
		}

		void consider( RuleCandidate aCandidate )
			throws DatabaseException
		{
			if ( ! checkCircumstanceProperty(aCandidate) )
			{
				oLog.error("Two circumstance properties were found for a rule: " + aCandidate.getCircumstanceProperty() + " and " + mCircumstanceProperty + ".");
				throw new MultipleCircumstancePropertiesException( aCandidate.getCircumstanceProperty(), mCircumstanceProperty );
			}

			CandidateListForCircumstance candidateList = null;
			// A version is filed under the default entry when its circumstance property is null,
			// whatever its circumstance value.
			if ( aCandidate.getCircumstanceProperty() == null )
			{
				// Add or replace the default result for this rule
				candidateList = (CandidateListForCircumstance)mCandidateMap.get(null);
			}
			else
			{
				// Add or replace the result for the circumstance property value of this version, if it is "better" than what we have.
				String circumstanceVal = aCandidate.getCircumstanceVal();
				candidateList = (CandidateListForCircumstance)mCandidateMap.get(circumstanceVal);
				if ( candidateList == null )
				{
					candidateList = new CandidateListForCircumstance();
					mCandidateMap.put(circumstanceVal, candidateList);
				}
			}

			candidateList.consider( aCandidate );
			
			// Merged after every consider, so the map's expiration time is the earliest date
			// reported by any group, or the seeded time if that is earlier.
			updateExpirationDate( candidateList.getExpirationDate() );
		}

		Set entrySet()
		{
			return mCandidateMap.entrySet();
		}

		void fillInRuleResolutionInfo( RuleResolutionInformation aRuleInfo )
		{
			aRuleInfo.mCircumstanceProperty = mCircumstanceProperty;
			aRuleInfo.mExpirationDate = mExpirationDate;
			aRuleInfo.mIsRule = true;
		}
		
		/**
		 * Returns false only when both the stored property and the version's property are non-null
		 * and differ; the first non-null property seen becomes the stored one.
		 */
		private boolean checkCircumstanceProperty( RuleCandidate aCandidate )
			throws DatabaseException
		{
			if ( mCircumstanceProperty == null )
			{
				if ( aCandidate.getCircumstanceProperty() != null )
					mCircumstanceProperty = aCandidate.getCircumstanceProperty();
			}
			else
			{
				if ( aCandidate.getCircumstanceProperty() != null )
				{
					if ( ! aCandidate.getCircumstanceProperty().equals(mCircumstanceProperty) )
						return false;
				}
			}
			
			return true;
		}

		private void updateExpirationDate( Date aDate )
		{
			if ( aDate != null )
			{
				if ( mExpirationDate == null )
					mExpirationDate = aDate;
				else
					mExpirationDate = (aDate.compareTo(mExpirationDate) > 0) ? mExpirationDate : aDate;
			}
		}
		
		/**
		 * Holds the versions for one circumstance value. Versions with the earliest end date are
		 * kept, and any end date beats no end date. Among those, the latest start date wins, and
		 * exact ties are kept together. mExpirationDate is the earliest end date this list has
		 * seen.
		 */
		static class CandidateListForCircumstance
		{
			private static final LogHelper oLog = new LogHelper(CandidateListForCircumstance.class);
			private final List mCandidates = new LinkedList();
			private ClassDefinition mBestClass = null;
			protected Date mExpirationDate = null;
			private Date mBestEndDate = null;
			private Date mBestStartDate = null;

			/**
			 * For example, with a kept version ending at T5, a version ending at T3 replaces it.
			 * One ending at T7 is dropped but its end date is still folded into the expiration.
			 * One ending at T5 replaces, joins or is dropped when its start is later, equal or
			 * earlier.
			 */
			void consider( RuleCandidate aCandidate )
				throws DatabaseException
			{
				// validate start / end dates
				Date candidateStartDate = aCandidate.getStartDate();
				Date candidateEndDate = aCandidate.getEndDate();
				if ( ( mBestEndDate == null && candidateEndDate != null ) ||
					 ( mBestEndDate != null && candidateEndDate != null && candidateEndDate.before(mBestEndDate) ) )
				{
					clearAndAdd( aCandidate );
					return;
				}
				else if ( ( candidateEndDate == null && mBestEndDate == null ) ||
					 ( candidateEndDate != null && mBestEndDate != null && candidateEndDate.equals(mBestEndDate) ) )
				{
					updateRuleExpirationDate( candidateEndDate );

					if ( ( mBestStartDate == null && candidateStartDate != null ) ||
						 ( mBestStartDate != null && candidateStartDate != null && candidateStartDate.after(mBestStartDate) ) )
					{
						clearAndAdd( aCandidate );
						return;
					}
					else if ( ( mBestStartDate == null && candidateStartDate == null ) ||
							  ( mBestStartDate != null && candidateStartDate != null && mBestStartDate.equals(candidateStartDate) ) )
					{
						add( aCandidate );
						return;
					}
				}

				// Reached by every dropped version, so its end date can still make the expiration
				// earlier.
				updateRuleExpirationDate( candidateEndDate );
			}

			Date getExpirationDate()
			{
				return mExpirationDate;
			}

			int size()
			{
				return mCandidates.size();
			}

			Iterator iterator()
			{
				return mCandidates.iterator();
			}

			/**
			 * Returns the first kept version; on an empty list this throws, so callers check size
			 * first.
			 */
			RuleCandidate get()
			{
				return (RuleCandidate)mCandidates.get(0);
			}

			protected void add( RuleCandidate aCandidate )
				throws DatabaseException
			{
				mCandidates.add( aCandidate );
			}

			protected void clearAndAdd( RuleCandidate aCandidate )
				throws DatabaseException
			{
				mCandidates.clear();
				// Whatever version is kept first sets the end and start dates that later versions
				// are compared against.
				mBestStartDate = aCandidate.getStartDate();
				mBestEndDate = aCandidate.getEndDate();
				updateRuleExpirationDate( mBestEndDate );
				add( aCandidate );
			}

			private void updateRuleExpirationDate( Date aDate )
			{
				if ( aDate != null )
				{
					if ( mExpirationDate == null )
						mExpirationDate = aDate;
					else
						mExpirationDate = (aDate.compareTo(mExpirationDate) > 0) ? mExpirationDate : aDate;
				}
			}
			
		}
		
	}




}
