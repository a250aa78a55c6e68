/*
 * Runs the rule-resolution candidate query as a single unfiltered prepared statement. The base
 * class's init calls getRuleCandidateResultSet, which selects the rows matching the rule class and
 * instance id, narrowed to shared and current-tenant rows when the table has a tenant column; the
 * base class then walks those rows through next. The prepared statement is kept in mStatement so
 * that closeStatement and getSQLInserts can still reach it after the query has run. The
 * single-candidate callback reads mNumRows, which the base class increments as it reads rows.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.SingleCandidateRuleCallback;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;
import java.util.Arrays;

public class RuleCandidateUnfilteredResultSetIterator extends RuleCandidateIterator
{
  static private final String VERSION = ModuleVersion.register("$Id: RuleCandidateUnfilteredResultSetIterator.java 191442 2016-05-06 13:18:56Z SamTaylor $");

  /**
   * Set only in getRuleCandidateResultSet; stays null when the base class skips the query because
   * the instance id is longer than the pxInsId column, which is why closeStatement and
   * getSQLInserts check for null.
   */
  DatabasePreparedStatement mStatement = null;

  public RuleCandidateUnfilteredResultSetIterator( EngineClassDefinition.I aInstanceClass, ClassDefinition aObjectClass, String aRestOfInstanceName, EngineDatabase aDB )
  throws DatabaseException
  {
    // init runs the query and reads the first row ahead; on a failure it calls close before
    // rethrowing, so a constructor that throws leaves no open statement or borrowed connection
    // behind.
    init(aInstanceClass, aObjectClass, aRestOfInstanceName, aDB);
  }

  //--------------------------------------------------------------------------------
  // Implement RuleCandidateIterator
  //--------------------------------------------------------------------------------

  /** return false because our iterator is unfiltered **/
  @Override
  public boolean isListFiltered()
  {
    return false;
  }

  /** Assemble and execute the appropriate SQL. */
  protected DatabaseResultSetAPI getRuleCandidateResultSet( ClassDefinition aInstanceClass, ClassDefinition aObjectClass, String aRestOfInstanceName, EngineDatabase aDB )
  throws BadClassDefinitionException, ConfigurationException, DatabaseException, SQLException
  {
    String insId = InstanceName.getInstance().getInsIdFromInsName(aInstanceClass.getName(), aRestOfInstanceName);

    EngineDatabaseTable classTableName = DataProviderBridge.get().getClassMap().getTableName(aInstanceClass.getName(), aDB);
    DatabaseTableKey tableKey = new DatabaseTableKey(classTableName);
    TableInformationImpl tableInfo = (TableInformationImpl) TableInformationMapImpl.getDBTableMap().get(tableKey, aDB);

    // Assemble query using string builder
    StringBuilder query = StringBuilderFactory.acquire(8 * 1024);

    // The select list depends on whether the class uses inheritance and whether the table has the
    // circumstance-type and sort-date columns, so one query builder serves tables with or without
    // those columns.
    query.append("select ").append(RuleResolutionProperties.getSelectListForRuleResolutionQuery(aInstanceClass.usesInheritance(), tableInfo.getColumn("pyCircumstanceType") != null, tableInfo.getColumn("pySortDateCircumWithinRSMajor") != null));
    query.append("from ").append(classTableName.getFullyQualifiedTableName());
    // Bind order is fixed: 1 is the class name, 2 the instance id, 3 the tenant hash only when the
    // tenant clause binds one; the setString calls below must keep this order.
    query.append(" where pxObjClass = ?");
    query.append(" and pxInsId = ?");

    String sTenantHash = null;
    if ( tableInfo.hasTenantId() )
    {
      // With no database object, sTenantHash stays null, so only shared rows are selected.
      if ( aDB != null )
      {
        if ( aDB.getThread() != null )
        {
          // thread aware requestor
          sTenantHash = aDB.getThread().getRequestor().getTenantIDHash();
        }
        else if ( ((DatabaseImpl) aDB).getTenantForStaticContentResolution() != null )
        {
          // thread unaware cached value
          sTenantHash = ((DatabaseImpl) aDB).getTenantForStaticContentResolution();
        }
        // The default shared tenant is treated as no tenant, so its requestor gets only shared
        // rows instead of binding the shared hash as a third parameter.
        if ( TenantIdentifier.oDefaultShared.getTenantHash().equals(sTenantHash) )
        {
          sTenantHash = null;
        }
      }
      if ( sTenantHash != null )
      {
        // add shared and tenant specific rules to result set
        query.append(" and (pzTenantId = 'shared' or pzTenantId = ?)");
      }
      else
      {
        // only retrieve shared rules
        query.append(" and (pzTenantId = 'shared')");
      }
    }
    try
    {
      // mSQL is stored before preparing so the base class's failure message can include the
      // statement text even if prepareStatement throws.
      mSQL = query.toString();
      mStatement = mConnection.prepareStatement(mSQL, aInstanceClass.getName(), DatabasePreparedStatementImpl.sSQLSelect, classTableName.getFullyQualifiedTableName());
      mStatement.setString(1, aInstanceClass.getName());
      mStatement.setString(2, insId);
      if ( sTenantHash != null )
      {
        mStatement.setString(3, sTenantHash);
      }
      if (oLog.isDebugEnabled())
      {
        oLog.debug("SQL: [" + query + " values("+Arrays.toString(mStatement.getInserts())+")]");
      }
      // The returned result set stays open; the statement is closed later by closeStatement, which
      // the base close calls after closing the result set.
      return mStatement.executeQuery();
    }
    finally
    {
      // Releasing the builder in finally returns it to the factory even when prepare or execute
      // throws; mSQL already holds its text.
      StringBuilderFactory.release(query);
    }
  }

  /** Since mStatement is of type DatabasePreparedStatement, really just call close() here. */
  protected void closeStatement()
    throws SQLException
  {
    if (mStatement != null)
    {
      mStatement.close();
    }
  }

  /** @return the array of binds passed to the prepared statement, or NULL if no statement was prepared */
  protected String[] getSQLInserts()
  {
    return mStatement == null ? null : mStatement.getInserts();
  }

  /**
   * createSingleCandidateRuleCallback:
   *  The callback reports a single candidate rule when the iterator has read exactly one row.
   *
   * @param aResultSet ResultSet from database query
   * @return callback based on the number of records read by the iterator.
   */
  protected SingleCandidateRuleCallback createSingleCandidateRuleCallback(DatabaseResultSetAPI aResultSet)
  {
    // With the optimization setting off, every iterator reports not single candidate.
    if (gSingleCandidateQueryEnabled)
    {
      return new SingleCandidateRuleCallback()
      {
        public boolean isSingleCandidateRule()
        {
          // single candidate, if only 1 row in result.
          return mNumRows == 1;
        }
      };
    }

    return SingleCandidateRuleCallback.NOT_SINGLE_CANDIDATE_RULE;
  }

} /* End of class RuleCandidateUnfilteredResultSetIterator. */
