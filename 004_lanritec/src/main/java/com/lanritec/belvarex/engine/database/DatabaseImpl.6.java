package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.database.ListSpecification;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.ResultPackager;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

final public class DatabaseImpl implements PegaDatabase {

  private final PRThreadImpl mThread;
  private DeferredOperations mDeferredOps = new DeferredOperations(this);
  private boolean mRuleConnectSQLExists = false;
  private final Reporter.Stack mReporterStack = new Reporter.Stack(this);

  //
  // Delete.
  //

  /** Deletes an instance as a deferred operation; the work is done by Deleter.
   * @param aInstancePage The page to delete.
   * @param aCheckSecurity Indicates if access security should be checked
   * @exception BadClassDefinitionException If the class in the aInstancePage
   *            parameter does not exist.
   * @exception ConfigurationException If there is an incorrect configuration
   * @exception DatabaseException A database condition prevented the
   *            request to be processed
   */
  public void deleteDeferred(
    ClipboardPage aInstancePage, boolean aCheckSecurity)
    throws BadClassDefinitionException, ConfigurationException,
           DatabaseException {
    Deleter.deleteDeferred(aInstancePage, aCheckSecurity, this);
  }

  /** The public delete method.
   * @param aInstancePage The page to delete.
   * @param aCheckSecurity Indicates if access security should be checked
   * @return Whether exactly one row was deleted.
   * @exception BadClassDefinitionException If the class in the aInstancePage
   *            parameter does not exist.
   * @exception ConfigurationException If there is an incorrect configuration
   * @exception DatabaseException A database condition prevented the
   *            request to be processed
   */
  public boolean delete(ClipboardPage aInstancePage, boolean aCheckSecurity)
    throws BadClassDefinitionException, ConfigurationException,
           DatabaseException {
    String sObjClass = aInstancePage.getString("pxObjClass");
    Reporter reporter = mReporterStack
      .push(StringUtils.concat(0, "delete instance of class ", sObjClass));

    boolean return_value;
    try {

      ClassDefinitionImpl InternalClass = ClassDefinitionImpl.getClass(sObjClass);

      if (InternalClass == null) {
        oLog.error("Trying to delete an instance with a bad class: \""
          + sObjClass + "\".");
        throw new BadClassDefinitionException(sObjClass,
          "trying to delete an instance with a bad class: " + sObjClass);
      }

      ClassSQL oSQL =
        ClassMap
          .getClassMap()
          .getSQL(InternalClass.getName(), mThread);

      // Map the instance's key into the name we have to delete it by
      String sName = getHandle(aInstancePage);
      // pzInsKey is overwritten with the computed handle before the security checks, so the page
      // carries the handle even if authorization fails below.
      aInstancePage.putString("pzInsKey", sName);

      if (aCheckSecurity) {

        // Check to make sure they can delete this instance (2 = delete access)
        PRRequestorImpl Requestor
          = (PRRequestorImpl) mThread.getRequestor();
        if ( !(Requestor.getAuthorization().haveAccessWithFrame(mThread,
          sObjClass, 2, aInstancePage))) {
          AuthorizationException ue =
            AuthorizationException.createCannotDeleteException(sName);
          oLog.error("You are not authorized to delete instance "
            + sName + " of class " + sObjClass, ue);
          throw ue;
        }

        // Check that the RuleSet and its version are set and that they are allowed to update it.
        if (InternalClass.usesRuleResolution()) {

          String theRuleSet = aInstancePage.getStringIfPresent("pyRuleSet");
          if (theRuleSet == null || theRuleSet.length() == 0) {
            throw BadInputException.createGenericBadInputException(
              "Cannot delete Rule " + sName + " with security checking: "
                + "its RuleSet property is blank");
          }
          String theVersion = aInstancePage.getStringIfPresent("pyRuleSetVersion");
          if (theVersion == null || theVersion.length() == 0) {
            throw BadInputException.createGenericBadInputException(
              "Cannot delete Rule " + sName + " from RuleSet "
                + theRuleSet + " with security checking: "
                + "its RuleSet version property is blank");
          }

          // They must be in a ruleset that will allow them
          if (!Requestor.getAuthorization().canUpdateRuleSet(theRuleSet, theVersion)) {
            throw AuthorizationException.createCannotDeleteFromLockedRuleSetException(
              sName, theRuleSet, theVersion);
          }
        }
      }

      // Do the deletion.
      PALImpl oPAL = (PALImpl) mThread.getPAL();

      // increment the number of times they've written
      ((PALCount)oPAL.getStatVal(PALStatistic.oOtherIOCount)).increment();

      // start timing the write
      PALDuration oTimer = (PALDuration)oPAL.getStatVal(PALStatistic.oOtherIOElapsed);
      // The timer is stopped in the outer finally, so every start here is matched by a stop
      // whatever the outcome.
      oTimer.startRecursiveTiming();

      try {
        // The caller's pending deferred operations are set aside and a fresh queue is used for
        // this delete, so processUpdates does not also flush work queued earlier; the inner
        // finally always puts the caller's queue back, even when a trigger or index step throws.
        DeferredOperations oldDeferredOps = mDeferredOps;
        mDeferredOps = new DeferredOperations(this);

        try {
          // Process any changes for declares
          DeclareChangesHelper.onDelete(aInstancePage,mDeferredOps);

          // Delete all the indexes first
          if ( !oSQL.isExternal() ) {
            // Index rows are queued ahead of the instance delete itself; external classes skip
            // this step.
            Indexer.deleteIndexes(aInstancePage, mDeferredOps, this);
          }

          // Delete triggers run after the index deletes are queued and before the instance delete
          // is added, so anything they queue lands on the same temporary queue and is processed
          // with it.
          performTriggers("d", aInstancePage);

          Indexer.clearCommitScopeChanges(aInstancePage);

          mDeferredOps.add(mDeferredOps.new DeleteInstance(aInstancePage));

          // processUpdates runs only the operations queued on the fresh DeferredOperations set up
          // above, so the index deletes, declare changes and the row delete go out together; the
          // result is taken as a row count, and only a count of exactly 1 makes delete return
          // true.
          int position = processUpdates(mDeferredOps, new HashSet<>(),
            false);

          return_value = (position == 1);
        }
        finally {
          mDeferredOps = oldDeferredOps;
        }

      }
      finally {
        oTimer.stopTiming();
      }
    }
    finally {
      mReporterStack.pop(reporter);
    }
    return return_value;
  }

  /** Deletes an object from the database using RDB access.  A Rule-Connect-SQL
   *   or Rule-RDB-SQL instance for the <code>aObjectClass</code> is expected
   *   to exist before calling this method.
   * 
   * @param aObjectClass The RDB delete operation will delete an object of this class.
   * @param aRequestType The request type of the rule.
   * @param aAccessMethod The access method of the rule.
   * @param aCheckSecurity Not used.
   * @exception DatabaseException If the rule cannot be found or the delete fails.
   */
  public void deleteRDB(
    String aObjectClass, String aRequestType, String aAccessMethod,
    boolean aCheckSecurity) throws DatabaseException {

    Reporter reporter = mReporterStack.push(StringUtils.concat(0,
      "delete RDB: ", aObjectClass, " ", aRequestType, " ",
      aAccessMethod));
    try {

      // Open the (Rule-Connect-SQL) rule page
      // Check for Rule-Connect-SQL.  If it does not exist, do not 
      //  attempt to open the rule.
      ClipboardPage RDBRulePage = null;
      try {
        StringMap RDBKeys = new HashStringMap();
        RDBKeys.putString("pxObjClass", "Rule-Connect-SQL");
        // mRuleConnectSQLExists starts false and is only ever set true, so a missing
        // Rule-Connect-SQL class is looked up again on each call until it is found.
        if (!mRuleConnectSQLExists) {
          // check whether the Rule-Connect-SQL class exists
          try {
            ClassMap.getClassMap().getDef("Rule-Connect-SQL");
            mRuleConnectSQLExists = true;
          } catch (BadClassDefinitionException ex) {
            // do nothing; class doesn't exist
          }
        }
        if (mRuleConnectSQLExists) {
          RDBKeys.putString("pxObjClass", "Rule-Connect-SQL");
          RDBKeys.putString("pyClassName", aObjectClass);
          RDBKeys.putString("pyRWAccess", aAccessMethod);
          RDBKeys.putString("pyRequestType", aRequestType);
          RDBRulePage = open(RDBKeys, false); 
        }
        // When no Rule-Connect-SQL rule is found, the same keys are tried under Rule-RDB-SQL; only
        // when both fail is a BadInputException thrown.
        if (RDBRulePage == null) {
          // Rule not found.  Look in Rule-RDB-SQL.
          if (oLog.isDebugEnabled()) {
            oLog.debug(
              "Rule-Connect-SQL rule " + aObjectClass + " " + aRequestType
                + " " + aAccessMethod + " not found.  Will look up instance "
                + "in Rule-RDB-SQL class.");
          }
          RDBKeys.putString("pxObjClass", "Rule-RDB-SQL");
          RDBKeys.putString("pyClassName", aObjectClass);
          RDBKeys.putString("pyRWAccess", aAccessMethod);
          RDBKeys.putString("pyRequestType", aRequestType);
          RDBRulePage = open(RDBKeys, false); 
          if (RDBRulePage == null) {
            // Rule doesn't exist.
            oLog.error("Rule-RDB-SQL rule " + aObjectClass + " " + aRequestType + " "
              + aAccessMethod + " not found.", null);
            throw new BadInputException("could not find RDB rule " + aObjectClass + " "
              + aRequestType + " " + aAccessMethod);
          }
        }
      } catch (BadClassDefinitionException ex) {
        oLog.error("Trying to perform an RDB open on a bad class " 
          + aObjectClass, ex);
        throw (ex);
      } catch (DatabaseException ex) {
        oLog.error("Problem trying to open an RDB rule " + aObjectClass
          + " " + aRequestType + " " + aAccessMethod + ": " 
          + ex.getMessage(), ex);
        throw (ex);
      }
      
      // read the handler flow and the SQL from the rule
      String handler = RDBRulePage.getString("pyHandlerFlow");
      String sql = RDBRulePage.getString("pyDeleteSQL");
      
      // create the code-pega-list clipboard page
      ClipboardPage listPage = ClipboardPageFactory.acquire();
      listPage.putString("pySQLSourcePropertyName", "pyDeleteSQL");
      listPage.putString("pxObjClass", "Code-Pega-List");
      listPage.putString("pyObjClass", aObjectClass);
      
      // calls the execute methods for RDBs
      executeRDB(sql, listPage, handler);
    } finally {
      mReporterStack.pop(reporter);
    }
  }

  //
  // List
  //

  /** The list method uses the Code-Pega-List property page to figure out what
   * to generate a list for.
   *
   * On a connection failure outside a transaction, with failover enabled for
   * the database, the list is retried.
   * @exception ConnectionException Only thrown if the error is not retriable,
   *    ie. still in a transaction or a connection failure with failover disabled.
   * @exception DatabaseException Something is wrong with the database; for 
   *  instance, the database is down, there is a configuration problem,
   *  the class has a bad definition, you are not authorized to do this,
   *  etc.
   * @return The number of items in the list.
   */
  public int list(ClipboardPage aListPage, boolean aCheckSecurity)
    throws DatabaseException {

    Reporter reporter = mReporterStack.push("list using Code-Pega-List page");

    try {
      // The loop ends only by returning a result count or by throwing; it retries on a connection
      // failure with no limit on the number of attempts.
      while (true) {
        try {
          PageListSpecification listSpec = new PageListSpecification(
            aListPage, aCheckSecurity, true, this);

          InternalResultPackager resultPackager = listSpec.getPageResultPackager();

          try {
            list(listSpec, resultPackager);
            // Return the number of results
            return Integer.parseInt(aListPage.getString("pxResultCount"));
          }
          finally {
            // The packager is closed on every attempt, including ones that fail and are retried.
            resultPackager.close();
          }
        }
        catch (ConnectionException ex) {
          // If we are in a transaction, we can't retry on a new connection!
          if (!getConnectionStore().isInTransaction() && 
            ConnectionManager.isFailoverEnabledForDB(ex.getDBName())) {
            if (oLog.isInfoEnabled()) {
              oLog.info("Problem occured when performing list on class "
                + aListPage.getString("pyObjClass") + " on database " 
                + ex.getDBName() + "; retrying operation");
            }
            continue; // Retry the query.
          } else {
            throw ex;
          }
        }
      }

    }
    finally {
      mReporterStack.pop(reporter);
    }
  }

  public void list(ListSpecification aListSpec, ResultPackager aResultPackager)
    throws DatabaseException {
    // Only the internal implementations are accepted, because the casts below need their extra
    // methods.
    if (! (aListSpec instanceof InternalListSpecification)) {
      throw new IllegalArgumentException("The list(ListSpecification, ResultPackager) "
        + "method must be used only with Pega-supplied ListSpecification classes");
    }
    if (! (aResultPackager instanceof InternalResultPackager)) {
      throw new IllegalArgumentException("The list(ListSpecification, ResultPackager) "
        + "method must be used only with Pega-supplied ResultPackager classes");
    }

    Reporter reporter = mReporterStack.push("list using a list spec");

    try {
      InternalListSpecification listSpec = (InternalListSpecification) aListSpec;
      InternalResultPackager iResultPackager = (InternalResultPackager) aResultPackager;

      PALImpl oPAL = (PALImpl) mThread.getPAL();
      PALStatistic[] oCounters = listSpec.getPALCounters();

      for (int i=0; i<oCounters.length; ++i) {
        ((PALCount) oPAL.getStatVal(oCounters[i])).increment();
      }

      PALStatistic oTimerStat = listSpec.getPALTimer();
      PALDuration oTimer = null;
      if (oTimerStat != null) {
        oTimer = (PALDuration) oPAL.getStatVal(oTimerStat);
        oTimer.startRecursiveTiming();
      }

      ListInformation listInfo = new ListInformation();
      String query = null;
      List inserts = null;

      try {
        ClassDefinition instanceClass = listSpec.getInstanceClass();

        DatabaseConnection connection = iResultPackager.getConnection();

        // Checks if security is enabled
        if ( listSpec.checkSecurity() ) {

          if ( instanceClass == null ) {
            oLog.warn("Trying to perform a list with security checking, "
              + "but no instance class is given--security checking "
              + "will not be performed");
          }
          else {
            // Now check to make sure they can perform this action (3 = search access)
            // If they can't, we raise an exception
            PRRequestorImpl requestor
              = (PRRequestorImpl) getThread().getRequestor();
            final String listClassName = instanceClass.getName();
            if ( !(requestor.getAuthorization().haveAccessWithFrame(getThread(),
              listClassName, 3, null)) ) {

              AuthorizationException ue =
                AuthorizationException.createCannotSearchException(
                  listClassName);

              oLog.error("You are not authorized to list instances of class "
                +  listClassName + ".");

              throw ue;
            }
          }
        }

        boolean haveOutputParams = false;

        ClassDefinition objClass;

        inserts = listSpec.getQueryInserts(listInfo);

        // see if there are any output parameters
        Iterator iterator = inserts.iterator();

        // The scan stops at the first insert that is not a PreparedStatementInsert, so output
        // parameters after it are not detected.
        while (iterator.hasNext()) {
          Object element = iterator.next();

          if (! (element instanceof PreparedStatementInsert)) {
            break;
          }

          if (((PreparedStatementInsert) element).getType()
            != PreparedStatementInsert.Type.oIn) {
            haveOutputParams = true;
            break;
          }
        }

        // Get the instance class
        objClass = listSpec.getInstanceClass();

        // Now make the query
        query = listSpec.getQuery(listInfo);

        listSpec.addDBTraceEvent();

        // Now finally perform the query
        DatabasePreparedStatement stmt;

        String qualifiedTableName = listSpec.getTable() == null ? null :
            listSpec.getTable().getFullyQualifiedTableName();

        // A scroll-insensitive result set is asked for only when the spec must jump to an
        // arbitrary row; otherwise forward-only is used.
        int scrollability = (listSpec.jumpToArbitraryResult())
          ? ResultSet.TYPE_SCROLL_INSENSITIVE
          : ResultSet.TYPE_FORWARD_ONLY;

        // With output parameters a callable statement is prepared; without them a plain prepared
        // statement is used, which also gets the class name.
        stmt = haveOutputParams
          ? connection.prepareCall(query,
          scrollability, ResultSet.CONCUR_READ_ONLY,
          listSpec.getSQLOperation(), qualifiedTableName)
          : connection.prepareStatement(query, scrollability,
          ResultSet.CONCUR_READ_ONLY,
          (objClass == null ? null : objClass.getName()),
          listSpec.getSQLOperation(), qualifiedTableName);

        try {
          PageDatabaseMapper.fillInStatementFromValList(inserts, listSpec
            .getQueryConditionColumnList(listInfo), stmt, getThread());

          int maxRows = listSpec.getMaxRowsFromDB(listInfo);
          // Zero or a negative value leaves the row limit unset.
          if (maxRows > 0) {
            stmt.setMaxRows(maxRows);
          }

          stmt.execute();

          // Load results into the resulting page
          iResultPackager.packageResults(stmt, listInfo);
        }
        finally {
          // If the packager kept the statement, it now owns it and closes it itself; the statement
          // is closed here only when it was not kept.
          if (iResultPackager.getStmt() == null) {
            stmt.close();
          }
        }
      }

      catch (SQLException SQLe) {

        // Convert error information to a string array
        String[] dbInserts = null;
        if (inserts != null) {
          dbInserts = new String[inserts.size()];
          Iterator iterator = inserts.iterator();
          int idx = 0;
          while (iterator.hasNext()) {
            dbInserts[idx] = iterator.next().toString();
            idx++;
          }
        }

        String db = null;
        if (listSpec.getTable() != null) {
          db = listSpec.getTable().getDBName();
        }

        // The SQL error becomes a DatabaseException carrying the query and the text of each
        // insert, when they were built before the failure.
        DatabaseException ue =
          ExceptionInformation.createExceptionDueToDBFailure(SQLe,
            30,
            "There was a problem getting a list", db,
            query == null ? null : query, dbInserts == null ? null : dbInserts);

        iResultPackager.reportError(ue);
        throw ue;

      }
      catch (DatabaseException ue) {

        // Convert error information to a string array
        if (query != null) {
          ue.setSQL(query);
          if (inserts != null) {
            String[] dbInserts = new String[inserts.size()];
            Iterator iterator = inserts.iterator();
            int idx = 0;
            while (iterator.hasNext()) {
              dbInserts[idx] = iterator.next().toString();
              idx++;
            }
            ue.setSQLInserts(dbInserts);
          }
        }

        oLog.error("There was a problem with the database when getting a list:", ue);
        iResultPackager.reportError(ue);
        throw ue;
      }
      finally {
        if (oTimer != null) {
          oTimer.stopTiming();
        }

        // Stats are recorded on success and on failure alike, after the timer stops.
        iResultPackager.recordStats();
      }
    }
    finally {
      mReporterStack.pop(reporter);
    }

  }

  /** Gets a list using RDB access.
   *
   * @param aListPage The page to list off. It needs the class of the instances.
   * @param aRequestType The request type of the rule.
   * @param aAccessMethod The access method of the rule.
   * @param aCheckSecurity Not used.
   * @exception DatabaseException If the rule cannot be found or the list fails.
   * @return The number of results in the list.
   */
  public int listRDB(ClipboardPage aListPage, String aRequestType,
                     String aAccessMethod,
                     boolean aCheckSecurity)
    throws DatabaseException {

    // Open the (Rule-Connect-SQL) rule
    ClipboardPage RDBRulePage = null;
    String objClass = aListPage.getString("pyObjClass");
    Reporter reporter = mReporterStack.push(StringUtils.concat(0,
      "list RDB: ", objClass, " ", aRequestType, " ",
      aAccessMethod));

    try {

      // Open the (Rule-Connect-SQL) rule page
      // Check for Rule-Connect-SQL.  If it does not exist, do not 
      //  attempt to open the rule.
      try {
        StringMap RDBKeys = new HashStringMap();
        // Same lookup as in deleteRDB: Rule-Connect-SQL first, then Rule-RDB-SQL.
        if (!mRuleConnectSQLExists) {
          // check whether the Rule-Connect-SQL class exists
          try {
            ClassMap.getClassMap().getDef("Rule-Connect-SQL");
            mRuleConnectSQLExists = true;
          } catch (BadClassDefinitionException ex) {
            // do nothing; class doesn't exist
          }
        }
        if (mRuleConnectSQLExists) {
          RDBKeys.putString("pxObjClass", "Rule-Connect-SQL");
          RDBKeys.putString("pyClassName", objClass);
          RDBKeys.putString("pyRWAccess", aAccessMethod);
          RDBKeys.putString("pyRequestType", aRequestType);
          RDBRulePage = open(RDBKeys, false); 
        }
        if (RDBRulePage == null) {
          // Rule not found.  Look in Rule-RDB-SQL.
          if (oLog.isDebugEnabled()) {
            oLog.debug(
              "Rule-Connect-SQL rule " + objClass + " " + aRequestType
                + " " + aAccessMethod + " not found.  Will look up instance "
                + "in Rule-RDB-SQL class.");
          }
          RDBKeys.putString("pxObjClass", "Rule-RDB-SQL");
          RDBKeys.putString("pyClassName", objClass);
          RDBKeys.putString("pyRWAccess", aAccessMethod);
          RDBKeys.putString("pyRequestType", aRequestType);
          RDBRulePage = open(RDBKeys, false); 
          if (RDBRulePage == null) {
            // Rule doesn't exist.
            oLog.error("Rule-RDB-SQL rule " + objClass + " " + aRequestType + " "
              + aAccessMethod + " not found.", null);
            throw new BadInputException("could not find RDB rule " + objClass + " "
              + aRequestType + " " + aAccessMethod);
          }
        }
      } catch (BadClassDefinitionException ex) {
        oLog.error("Trying to perform an RDB open on a bad class " + objClass, ex);
        throw (ex);
      } catch (DatabaseException ex) {
        oLog.error("Problem trying to open an RDB rule " + objClass
          + " " + aRequestType + " " + aAccessMethod + ": " 
          + ex.getMessage(), ex);
        throw (ex);
      }
      
      // read the handler flow and the SQL from the rule
      String handler = RDBRulePage.getString("pyHandlerFlow");
      String sql = RDBRulePage.getString("pyBrowseSQL");
      // The list page records pyBrowseSQL as the SQL source property.
      aListPage.putString("pySQLSourcePropertyName", "pyBrowseSQL");
      
      // calls the execute methods for RDBs
      int resultCount = executeRDB(sql, aListPage, handler);
      return resultCount;
    } finally {
      mReporterStack.pop(reporter);
    }
  }

  /**
   * Executes an SQL statement without a handler flow.
   * 
   * @param aSQL The SQL statement.
   * @param aListPage The page with values to be substituted for the 
   *                  aSQL placeholders.
   * @return Number of rows in result set.
   */
  public int executeRDB(String aSQL, ClipboardPage aListPage) 
    throws BadInputException, ConfigurationException, BadInstanceDataException, 
      BadClassDefinitionException, DatabaseException { 
    return executeRDB(aSQL, aListPage, "");
  }

  /** Performs statement on an RDB.
   *
   * Line breaks in the statement are replaced with blanks and the statement
   *  is passed to the list method.  On a connection failure outside a transaction
   *  the statement is retried when failover is enabled for the database; otherwise the handler
   *  flow is set on the exception and it is rethrown.
   */
  private int executeRDB(String aSQL, ClipboardPage aListPage,
              String aHandlerFlow) throws BadInputException,
                                          ConfigurationException,
                                          BadInstanceDataException,
                                          BadClassDefinitionException,
                                          DatabaseException {
    Reporter reporter = mReporterStack.push("execute RDB");

    try {

      while (true) {
        try {
          // Replace line breaks with blanks so list spec doesn't barf -- do not know what 
          // type of line break they may use!
          StringBuffer sb = StringBufferFactory.acquire(aSQL.length());
          for (int i = 0; i < aSQL.length(); i++) {
            char thisChar = aSQL.charAt(i);
            if (thisChar == '\n' || thisChar == '\r') {
              sb.append(' ');
            } else {
              sb.append(thisChar);
            }
          }
          // aSQL is replaced with the cleaned text, so a retry cleans text that is already clean.
          aSQL = StringBufferFactory.exchangeForString(sb);

          RDBListSpecificationImpl listSpec = new RDBListSpecificationImpl(aSQL, aListPage, this);
          InternalResultPackager iResultPackager = listSpec.getRDBPageResultPackager();
          try {
            list(listSpec, iResultPackager);
            // Return the number of results
            return Integer.parseInt(aListPage.getString("pxResultCount"));
          } finally {
            iResultPackager.close();
          }
        } catch (ConnectionException ex) {
          // As in list(ClipboardPage, boolean), we can't retry on a new connection while in
          // a transaction; otherwise retrying depends on failover for the database.
          if (getConnectionStore().isInTransaction()
            || !ConnectionManager.isFailoverEnabledForDB(ex.getDBName())) {
            // record the handler flow on the exception and rethrow it
            ex.setHandler(aHandlerFlow);
            throw ex;
          }
          if (oLog.isInfoEnabled()) {
            oLog.info("Problem executing RDB query on database " + ex.getDBName()
              + "; retrying operation", ex);
          }
          // fall through and retry the query
        }
      }

    } finally {
      mReporterStack.pop(reporter);
    }
  }

  /** Cancels all deferred operations. */
  public void cancelDeferredOps() throws DatabaseException {
    // Cancelling all deferred operations is done through rollback(false).
    rollback(false);
  }

  /** Cancels a deferred update.
    * @param aInstancePage The page whose deferred update is cancelled.
    */
  public void cancelDeferredUpdate(ClipboardPage aInstancePage)
    throws DatabaseException {
    String sObjClass = aInstancePage.getString("pxObjClass");

    // Verify the class
    ClassDefinitionImpl InternalClass = ClassDefinitionImpl.getClass(sObjClass);

    if (InternalClass == null) {
      oLog
          .error("Trying to cancel a deferred update on a page with a bad class: "
              + sObjClass);
      throw new BadClassDefinitionException(sObjClass,
          "trying to cancel a deferred update on a page with a bad class: " + sObjClass);
    }

    String sName = InstanceName.getHandle(aInstancePage, InternalClass, this);
    // pzInsKey is written only on a page that is not read-only; the cancel still goes ahead either
    // way.
    if (!aInstancePage.isReadOnly()) {
      aInstancePage.putString("pzInsKey", sName);
    }

    // Pending deferred work is matched by the instance handle, not by the page object.
    mDeferredOps.cancel(sName);

  }

}
