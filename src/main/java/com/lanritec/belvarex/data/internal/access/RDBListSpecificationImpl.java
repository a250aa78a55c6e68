package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.data.internal.access.rdb.ParseException;
import com.lanritec.belvarex.data.internal.access.rdb.SQLParser;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.rd.utils.SecurityPolicyUtils;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.database.RDBListSpecification;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Arrays;
import java.util.List;

/**
 * RDBListSpecification base class for RDB generated methods.
 */
public class RDBListSpecificationImpl
  extends ReportDefinitionListSpecification implements RDBListSpecification
{
  /** the version. */
  private static final String VERSION = ModuleVersion.register("$Id: RDBListSpecificationImpl.java 204331 2016-07-20 12:12:30Z ExampleUser $");

  /**
   * Instantiates a new RDB list specification impl.
   *
   * @param aSQL the SQL
   * @param aListPage the list page
   * @param aDB the DB
   * @throws DatabaseException the database exception
   */
  public RDBListSpecificationImpl(String aSQL, ClipboardPage aListPage, Database aDB)
    throws DatabaseException
  {
    this(aSQL, aListPage, aDB, false);
  }

  /**
   * Instantiates a new RDB list specification impl.
   *
   * @param aSQL the SQL
   * @param aListPage the list page
   * @param aDB the DB
   * @param disableMT the disable MT
   * @throws DatabaseException the database exception
   */
  RDBListSpecificationImpl(String aSQL, ClipboardPage aListPage, Database aDB, boolean disableMT)
    throws DatabaseException
  {
    super(aSQL, aListPage, aDB, disableMT);
  }

  /**
   * Instantiates a new RDB list specification impl.
   *
   * @param aSQL the SQL
   * @param aListPage the list page
   * @param aDB the DB
   * @param disableMT the disable MT
   * @param disableRowLevelSecurity the disable row level security
   * @throws DatabaseException the database exception
   */
  RDBListSpecificationImpl(String aSQL, ClipboardPage aListPage, Database aDB, boolean disableMT, 
      boolean disableRowLevelSecurity)
    throws DatabaseException
  {
    super(aSQL, aListPage, aDB, disableMT, disableRowLevelSecurity);
  }

  /**
   * Instantiates a new RDB list specification impl.
   *
   * @param aSQL the SQL
   * @param aListPage the list page
   * @param aDB the DB
   * @param aDisableMT the disable MT
   * @param aParamPage the param page
   * @throws DatabaseException the database exception
   */
  public RDBListSpecificationImpl(String aSQL, ClipboardPage aListPage, Database aDB, boolean aDisableMT, ParameterPage aParamPage)
    throws DatabaseException
  {
    // Row-level security stays enabled here, and the parameter page is passed on to the parent.
    super(aSQL, aListPage, aDB, aDisableMT, false, null, aParamPage);
  }

  /**
   * Parse and set values.
   *
   * @param aSQL the SQL
   * @param disableMT the disable MT
   * @param queryClass the class that is being queried
   * @param disableRowLevelSecurity whether row-level security is disabled
   * @param sqlQueryCreator the SQL query creator
   * @return the string
   * @throws DatabaseException the database exception
   */
  @Override
  protected String parseAndSetValues(String aSQL, boolean disableMT, boolean disableRowLevelSecurity, EngineClassDefinition.I queryClass, ISQLSelectQueryCreator sqlQueryCreator)
    throws DatabaseException
  {
    try
    {
      if (oLog.isDebugEnabled()) oLog.debug("Parsing sql statement: " + aSQL);

      // The parser needs the concrete DatabaseImpl and ClassDefinitionImpl; these casts throw
      // ClassCastException if another implementation of Database or EngineClassDefinition is
      // passed in.
      SQLParser parser = new SQLParser(aSQL, (DatabaseImpl)mDB, (ClassDefinitionImpl)queryClass, disableMT, mListPage);

      // Parse must run before any parser getter below, since multi-set, message page, table,
      // insert properties and best class are all read from the parsed state.
      String postSQL = parser.parse();
      setMultiSet(parser.isMultiSet());

      setMsgPageName(parser.getMsgPageName());

      DataStoreTable storage = parser.getTable();
      if (storage == null)
      {
        // The database name is cleared rather than kept from an earlier parse, so a query with no
        // resolved table never reuses a stale name.
        setDbName(null);

        // No table was resolved from the SQL. If the queried class has row-level security
        // policies defined and row-level security is not disabled, raise a security alert.
        if (SecurityPolicyUtils.isSecurityCheckRequired(mDB,queryClass.getName()) && 
            !disableRowLevelSecurity)
        {
          // The alert fires only when the policy lookup for the queried class returns a non-null
          // first entry, so an empty result or a null entry raises no alert.
          List<ClipboardPage> policyList = SecurityPolicyUtils.getPolicyMetadataList(Arrays.asList(new String[] {queryClass.getName()}), mDB.getThread());   
          if( !policyList.isEmpty() && policyList.get(0) != null )
          {
            oLog.alertSecurity(SecurityAlertCode.SECU0011, "Custom SQL in an RDB method must use class directives and not table names when "+ 
              "Policy Condition rules have been defined to enforce row-level security when Viewing Instances.");
          }
        }
      }
      else
      {
        // Uses the reports database name when mUseReportsDb is set, so the same table can resolve
        // to a different database.
        setDbName(storage.getDBName(mUseReportsDb));
      }

      // set property mappings
      setInsertProperties(parser.getInsertProperties());

      setBestClassValue(parser.getBestClass());

      return postSQL;
    }
    catch (ParseException ex)
    {
      // Syntax errors are rewrapped as a bad-input exception that carries the original SQL text;
      // the other database exceptions are logged and rethrown unchanged.
      throw BadInputException.createBadSQLException(ex, aSQL, ex.getMessage());
    }
    catch (BadClassDefinitionException ex)
    {
      // This catch and the configuration catch must stay ahead of the DatabaseException catch, or
      // Java would reject them as unreachable if they are its subclasses.
      oLog.error("There is a bad class referenced in the user SQL: " + ex.getMessage(), ex);
      throw ex;
    }
    catch (ConfigurationException ex)
    {
      oLog.error("A problem with class or database configuration was encountered when attempting to execute user SQL: " + ex.getMessage(), ex);
      throw ex;
    }
    catch (DatabaseException ex)
    {
      oLog.error("There was a database problem when trying to execute user SQL: " + ex.getMessage(), ex);
      throw ex;
    }
  }

  /**
   * Gets the fetch size.
   *
   * @return the fetch size
   */
  int getFetchSize() 
  { 
    // A missing or blank pzFetchSize leaves the size at 0.
    String size = mListPage.getStringIfPresent("pzFetchSize");
    int fetchSize = 0;
    
    if ( ! StringUtils.isBlank(size) )
      try 
      {
        // Only decimal integers parse; "100" gives 100, while "100.0" or " 100" throws and falls
        // back to 0. Negative values pass through unchecked.
        fetchSize = Integer.parseInt(size);
      } 
    catch (NumberFormatException e) 
    {
      // a bad value is treated as not being there
      oLog.error("Bad value for pzFetchSize in list definition page", new Throwable());
      // A value that fails to parse is logged with a fresh Throwable to capture the caller's
      // stack, then treated as absent.
      fetchSize = 0;
    }
    
    return fetchSize;
  }
}
