/*
 * Builds and runs one SQL query that returns the rule candidates for an instance class and
 * instance name, with class ancestry, ruleset list versions and tenant filtered in the database
 * rather than after the fetch. The constructor fixes the ruleset list, a hash of that list with
 * any personal ruleset removed, and the instance id, and then calls the superclass's init.
 * getRuleCandidateResultSet reads those fields to build the query text alongside a list of bind
 * values. It keeps the prepared statement in a field for closeStatement and getSQLInserts. It also
 * sets mUseSingleCandidateQuery, which tells createSingleCandidateRuleCallback whether the pyCount
 * column exists.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.SingleCandidateRuleCallback;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetListBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RuleCandidateClassFilteredResultSetIterator extends RuleCandidateIterator
{
  private static final String VERSION = ModuleVersion.register("$Id: RuleCandidateClassFilteredResultSetIterator.java 191442 2016-05-06 13:18:56Z jdoe $");

  private static final LogHelper oLog = new LogHelper(RuleCandidateClassFilteredResultSetIterator.class);
  /**
   * Read once at class load from the setting "rslh/enableDiagnosticAlert", defaulting to false;
   * when true, building the join query raises an alert for a ruleset list hash with no database
   * entry.
   */
  private static final boolean gEnableDiagnosticOrphanedRSLAlert = PREngineProvider.getExec().getSettings().getAsBoolean("rslh/enableDiagnosticAlert",false);
    
  private DatabasePreparedStatement mStatement = null;

  /**
   * Bound against System-RuleSet-Index in the join; it stays without the personal ruleset because
   * personal rows are matched by name in a separate OR branch.
   */
  private String mRuleSetListHashNonPersonal = null;
  private RulesetList mRuleSetList = null;
  /**
   * Reset on every call to getRuleCandidateResultSet; when true, the select list carries the
   * pyCount column that createSingleCandidateRuleCallback reads.
   */
  private boolean mUseSingleCandidateQuery;

  private final String mInsId;

  /**
   * True only when class-map or ruleset joins are enabled and the database type is Oracle,
   * Postgres, MSSQL or DB2 UDB; the database info lookup runs before the setting is checked.
   */
  public static boolean isRunnable(String dbname, EngineDatabase aDB) throws DatabaseException
  {
    DatabaseInformationImpl dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(dbname, null, aDB);
    
    if (RuleResolver.isClassMapOrRuleSetJoinEnabled())
    {
      DatabaseInformationImpl.DBType type = dbInfo.getDatabaseTypeAsEnum();
      boolean isSupporedDBForJoins = type == DatabaseInformationImpl.DBType.ORACLE || type == DatabaseInformationImpl.DBType.POSTGRES || type == DatabaseInformationImpl.DBType.MSSQL || type == DatabaseInformationImpl.DBType.DB2UDB ;
      if (isSupporedDBForJoins)
        return true;
    }

    return false;
  }

  public RuleCandidateClassFilteredResultSetIterator(EngineClassDefinition.I aInstanceClass, ClassDefinition aObjectClass, String aRestOfInstanceName,RulesetList aRulsetList,String aRulesetListHash, EngineDatabase aDB) throws DatabaseException
  {
    // With a supplied list, the supplied hash is kept unless the list has a personal ruleset, in
    // which case the hash is recomputed from copy() with the personal ruleset deleted; a
    // still-null hash falls back to hashing the whole list.
    if (aRulsetList != null)
    {
      mRuleSetList = aRulsetList;
      mRuleSetListHashNonPersonal = aRulesetListHash;
      if (mRuleSetList.hasPersonal())
      {
        RulesetList rslRef = aRulsetList;
        rslRef =aRulsetList.copy();
        RulesetListBuilder builder = PREngineProvider.getExec().getRulesetListBuilder();
        rslRef = builder.delete(rslRef, rslRef.getPersonalRuleset());
        mRuleSetListHashNonPersonal =PREngineProvider.getSession().static_AuthorizationUtils().getHashForList(rslRef);
      }
      if (mRuleSetListHashNonPersonal == null)
      {
        mRuleSetListHashNonPersonal = PREngineProvider.getSession().static_AuthorizationUtils().getHashForList(aRulsetList);
      }
    }
    // With no list but a thread, the thread's authorization supplies the list and its encoded
    // form; with neither, both fields stay null and the ruleset join is skipped because the hash
    // is null.
    if (mRuleSetList == null && aDB.getThread() != null)
    {
      mRuleSetList = ((IAuthorization) aDB.getThread().getAuthorization()).getRuleSets();
      mRuleSetList.makeSureBaseRulesetIsIncluded();
      mRuleSetListHashNonPersonal = ((IAuthorization) aDB.getThread().getAuthorization()).getEncodedRuleSetList(false);
    }
    // mInsId is final and assigned before init, so it is already set for anything init reaches.
    mInsId = InstanceName.getInstance().getInsIdFromInsName(aInstanceClass.getName(),aRestOfInstanceName);
    init(aInstanceClass, aObjectClass, aRestOfInstanceName, aDB);
  }

  @Override
  protected DatabaseResultSetAPI getRuleCandidateResultSet(ClassDefinition aInstanceClass, ClassDefinition aObjectClass, String aRestOfInstanceName, EngineDatabase aDB)
      throws BadClassDefinitionException, ConfigurationException, DatabaseException, SQLException
  {
    // This table is both the FROM target and the table of the pyCount subquery.
    EngineDatabaseTable classTableName =  DataProviderBridge.get().getClassMap().getTableName(aInstanceClass.getName(), aDB);
    String instanceClassTableName = classTableName.getFullyQualifiedTableName();
    
    String insId = mInsId;

    // Needs both the inherited single-candidate setting and a join query; it is computed before
    // the query text, which depends on it.
    mUseSingleCandidateQuery = gSingleCandidateQueryEnabled && doJoinQuery();

    if (doJoinQuery())
    {
      StringBuilder query = null;
      try {
        // Without the ancestor class definition no query is built, the try falls through, and
        // control reaches the error log and null return below.
        ClassDefinition classAncestorDef = DataProviderBridge.get().getClass("Data-Rule-ClassAncestor");
        if (classAncestorDef != null)
        {
          DatabaseTable ancestorTable = DataProviderBridge.get().getClassMap().getTableName("Data-Rule-ClassAncestor", aDB);
          // Released in the finally block on every exit path, including exceptions.
          query = StringBuilderFactory.acquire(8192);
          DatabaseTableKey tableKey = new DatabaseTableKey(classTableName);
          TableInformation tableInfo = TableInformationMapImpl.getDBTableMap().get(tableKey, aDB);

          boolean classMapJoinEnabled = RuleResolver.isClassMapJoinEnabled();
          boolean ruleSetJoinEnabled = RuleResolver.isRuleSetJoinEnabled();
      
          // Bind values in the same order as the ? placeholders appended; each added ? is paired
          // with an add here. With all filters on, the list is [instance class, insId, object
          // class, hash, tenant hash], bound as parameters 1 to 5.
          List<String> insertVals = new ArrayList<String>();
          // The select list varies with class inheritance and with whether the table has the
          // pyCircumstanceType and pySortDateCircumWithinRSMajor columns.
          query.append("select ")
               .append(RuleResolutionProperties.getSelectListForRuleResolutionQuery(aInstanceClass.usesInheritance(),
                                                                                    tableInfo.getColumn("pyCircumstanceType") != null,
                                                                                    tableInfo.getColumn("pySortDateCircumWithinRSMajor") != null));

          // Example: three available rows for the same class and insId make the HAVING count 3 >
          // 1, so pyCount is 2; a single row gives 1.
          if (mUseSingleCandidateQuery)
          {
            // Adding a column which indicates whether we have a single candidate rule.
            query.append(", CASE WHEN (");
            // Only when mIsSQL holds is the window count added as an alternative to the EXISTS
            // test.
            if (mIsSQL)
            {
              // COUNT(pxInsId) OVER () gives the count of all rows in the result.
              query.append("COUNT(pxInsId) OVER () > 1 OR "); 
            }
            // The count is controlled with the having condition: we get a row only when there are multiple rules in the class.
            query.append("EXISTS (SELECT 0 FROM ").append(instanceClassTableName).append(" WHERE pxObjClass = rr.pxObjClass AND pxInsId = rr.pxInsId AND pyRuleAvailable <> 'No' HAVING COUNT(pxInsId) > 1)) THEN 2 ELSE 1 END AS \"pyCount\"");
          }
          query.append("from ").append(instanceClassTableName).append(" rr ");
          query.append("where pxObjClass = ? and pxInsId = ?");
          insertVals.add(aInstanceClass.getName());
          insertVals.add(insId);

          // Keeps only candidates whose pyClassName appears as an ancestor of the object class in
          // the Data-Rule-ClassAncestor table.
          if (classMapJoinEnabled)
          {
            query.append(" and exists (select 0 from ").append(ancestorTable.getFullyQualifiedTableName());
            query.append(" where pxLeafClassName = ? and pxClassName = rr.pyClassName)");
            insertVals.add(aObjectClass.getName());
          }
          query.append(" and pyRuleAvailable <> 'No' ");
          // System-RuleSet-Index holds the ruleset versions for each ruleset list hash
          if (ruleSetJoinEnabled && mRuleSetListHashNonPersonal != null)
          {
            DatabaseTable rulesetTable = DataProviderBridge.get().getClassMap().getTableName("System-RuleSet-Index", aDB);

            query.append(" and (exists (select 0 from " + rulesetTable.getFullyQualifiedTableName() + " ii where pzRulesetName = rr.pyRuleSet and pzRuleSetListHash = ?");
      
            // Major version must match unless either side is blank
            // Minor version of candidate rules must be blank or less than or equal to that of the ruleset index
            // The patch is blank, the patch of the ruleset index is blank, the minor version of the rule is less than the index, or if it's the same look at matching patch versions.
            query.append(" and ( ((rr.pzRuleSetVersionMajor is null or ii.pzRuleSetVersionMajor = -1 or rr.pzRuleSetVersionMajor = ii.pzRuleSetVersionMajor )");
            // Example: index version 01-05-10 and rule 01-05-12 pass the major and minor clauses,
            // but fail the patch clause because minors are equal and 12 > 10, so the rule is
            // excluded; rule 01-04-99 passes because 4 < 5.
            query.append(" and (rr.pzRuleSetVersionMinor is null or ii.pzRuleSetVersionMinor = -1 or rr.pzRuleSetVersionMinor <= ii.pzRuleSetVersionMinor )");
            query.append(" and (rr.pzRuleSetVersionPatch is null or ii.pzRuleSetVersionPatch = -1 or rr.pzRuleSetVersionMinor < ii.pzRuleSetVersionMinor ");
            query.append("or (rr.pzRuleSetVersionMinor = ii.pzRuleSetVersionMinor and rr.pzRuleSetVersionPatch <= ii.pzRuleSetVersionPatch) )) ))");
            // The personal ruleset is written into the SQL as a literal, so no bind value is added
            // for it, and its rows skip the hash and version test.
            if (mRuleSetList.getPersonalRuleset() != null) 
            {
              // Escape single quotes in the personal ruleset name to avoid SQL injection.
              query.append(" or pyRuleSet = '" + mRuleSetList.getPersonalRuleset().getName().replaceAll("'", "''") + "'");
            }
            query.append(") ");
          
            // Added after the personal-ruleset literal, but it still fills the single ? inside the
            // EXISTS, keeping the bind order.
            insertVals.add(mRuleSetListHashNonPersonal);
          }
          // Restrict to the requestor's tenant or shared rules.
          // Without a thread the table's own column decides, and only shared rules are read.
          if (aDB.getThread() != null ? aInstanceClass.isPropertyExposed("pzTenantId", aDB.getThread().getPublicAPI()) : tableInfo.getColumn("pzTenantId") != null) 
          {
            query.append(" and (pzTenantId = ? or pzTenantId = 'shared') ");
            // Without a thread the value is "shared", so both arms of the condition select only
            // shared rows.
            insertVals.add(mDB.getThread() == null ? "shared" : mDB.getThread().getRequestor().getTenantIDHash());
          }

          mSQL = query.toString();
          mStatement = mConnection.prepareStatement(mSQL, aInstanceClass.getName(), DatabasePreparedStatementImpl.sSQLSelect, instanceClassTableName);
          // Diagnostics only; nothing in this block changes the query or its bind values.
          if (mRuleSetListHashNonPersonal != null && classMapJoinEnabled && ruleSetJoinEnabled)
          {
            if (oLog.isDebugEnabled())
            {
              // Compares the stored hash with a localized hash recomputed from the current
              // thread's list minus its personal ruleset; the Throwable records the call stack.
              String hashAccordingToRsl = "<<empty thread container>>";
              boolean rslIsLocalized = true;
              PRThread thread = aDB.getThread();
              if (thread == null) 
                thread = ThreadContainer.get();
              if (thread != null)
              {
                RulesetList rsl = ((IAuthorization) thread.getAuthorization()).getRuleSets();
                rslIsLocalized= rsl.isSpecialized();
                if (rsl.hasPersonal())
                {
                  rsl = rsl.copy();
                  rsl.setLocalized(rslIsLocalized);
                  RulesetListBuilder rulesetListBuilder = PREngineProvider.getExec().getRulesetListBuilder();
                  rsl = rulesetListBuilder.delete(rsl, rsl.getPersonalRuleset());
                }
                hashAccordingToRsl = rsl.getLocalizedHash();
              }
              oLog.debug("JOIN RSL hash is '" + mRuleSetListHashNonPersonal  + "'; getLocalizedHash() hash is '"+hashAccordingToRsl+"'; RSL is localized? '"+rslIsLocalized+"' instance id is '"+insId+"'", new Throwable());
            }
      
            // The alert message shows the hash, the cached list or a placeholder, and the instance
            // and object classes.
            if (gEnableDiagnosticOrphanedRSLAlert && !PREngineProvider.getSession().isRulesetListInDatabase(mRuleSetListHashNonPersonal))//Alert if ruleset list hash is not in db
            {
              // Only the cache is consulted, so the list may be null
              RulesetList rsl = PREngineProvider.getExec().getStaticRulesetList().getNonPersonalRulesetListFromCache(mRuleSetListHashNonPersonal);
              StringBuilder buffer=StringBuilderFactory.acquire(256);
              PRThread thread = aDB.getThread();
              if (thread == null)
                thread = ThreadContainer.get();
              buffer.append("Attempting rule resolution when there is no corresponding RSL in the database. RSL(" + mRuleSetListHashNonPersonal + " = "+ (rsl != null ? rsl.toListOfStrings() : "<<not in cache>>") + ") INSCLASS("+aInstanceClass+") INSID("+aRestOfInstanceName+") OBJCLASS("+aObjectClass+")");
              oLog.alert(thread == null ? null : (PegaRequestor)thread.getRequestor(), "PEGA1235", StringBuilderFactory.exchangeForString(buffer), 0L, 0L, new Throwable());          
            }
          }
          // JDBC parameters are 1-based, hence insertIdx + 1.
          for (int insertIdx = 0; insertIdx < insertVals.size(); insertIdx++)
          {
            mStatement.setString(insertIdx + 1, insertVals.get(insertIdx));
          }
          return mStatement.executeQuery();
        }
      }
      finally
      {
        StringBuilderFactory.release(query);
      }
    }
    // Also reached when the ancestor class definition is missing; callers receive null instead of
    // a result set.
    oLog.error("Problem in rule resolution: doJoinQuery() evaluated to false, check system settings.");
    return null; 
  }

  @Override
  protected void closeStatement() throws SQLException
  {
    // mStatement stays null when no join query was prepared.
    if (mStatement != null)
      mStatement.close();
  }

  @Override
  protected String[] getSQLInserts() {
    // mStatement is only set once the join query is prepared, so this is for use after
    // getRuleCandidateResultSet has run.
    return mStatement.getInserts();
  }

  @Override
  public RuleResolutionStatistics createStatistics() 
  {
    // Join queries get lazy statistics keyed by the instance class and instance id; otherwise the
    // superclass decides.
    if (doJoinQuery())
      return new LazyRuleResolutionStatistics(mInstanceClass, mInsId);
    else
      return super.createStatistics();
  }

  /**
   * The mIs flags are inherited; this is evaluated afresh on each call, so changed settings take
   * effect on the next query.
   */
  private boolean doJoinQuery()
  {
    // Join only when enabled by the settings and the database is one supported by the dynamic query.
    return RuleResolver.isClassMapOrRuleSetJoinEnabled() && ( mIsSQL || mIsOracle || mIsDB2UDB || mIsPostgres );
  }

  @Override
  protected SingleCandidateRuleCallback createSingleCandidateRuleCallback(final DatabaseResultSetAPI aResultSet) {
    if (mUseSingleCandidateQuery) {
      try
      {
        // Read from the current row once, when the callback is created; the final local fixes the
        // answer for the callback's lifetime.
        final boolean isSingleCandidateRule = aResultSet.getResultSet().getInt("pyCount") == 1;
        return new SingleCandidateRuleCallback() {
          @Override
          public boolean isSingleCandidateRule()
          {
            return isSingleCandidateRule;
          }
        };
      }
      catch (SQLException e)
      {
        // The failure is only logged; control falls through to the not-single-candidate result.
        oLog.error("Unexpected error reading count column", e);
      }
    }
    // Return an instance that always returns false.
    return SingleCandidateRuleCallback.NOT_SINGLE_CANDIDATE_RULE;
  }

  @Override
  public boolean isListFiltered() {
    // True because the SQL has already filtered candidates by class ancestry, ruleset list and
    // tenant.
    return true;
  }
  
}
