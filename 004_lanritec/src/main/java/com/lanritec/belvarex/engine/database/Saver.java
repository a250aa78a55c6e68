/*
 * Writes clipboard pages to database tables, either queued for later or at once. saveDeferred and
 * save share the same front half: class and page checks, optional validation, setting key
 * properties such as pzInsKey and pxInsName, an optional security check, then change declaration,
 * indexing and triggers, before an InsertInstance or UpdateInstance operation is added to the
 * database's DeferredOperations. save differs by running that list at once through processUpdates
 * on a fresh list. saveInstance and saveAltOp build the SQL for one such operation: each binds the
 * page through PageDatabaseMapper, registers the operation in the statement's operation store and
 * adds the statement to a batch, turning any SQLException into a DatabaseException.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockGoneException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;

/**
 * Holds only static members, so it is never instantiated; the methods are package-level entry
 * points used by the database layer plus private helpers for each save path.
 */
final class Saver{
	
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	/**
	 * Registers this class's revision id string with ModuleVersion when the class loads and keeps
	 * the value that call returns.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: Saver.java,v 1.52 2007/04/30 15:56:49 someuser Exp $");

	/** Class logger */
	static final private LogHelper oLog = new LogHelper(Saver.saverClass == null ? (Saver.saverClass = loadClass("com.lanritec.belvarex.engine.database.Saver")) : Saver.saverClass);
	/**
	 * Cache for this class's Class object. The oLog initializer above runs first, finds this null
	 * and fills it through loadClass, so the lookup by name happens once during static
	 * initialization.
	 */
	static Class saverClass;
	
	static {
		// A leftover database/savemodel setting only produces a warning at class load; its value
		// is never read, and the save path is the same whether or not it is set.
		String saveModel = Settings.getSetting("database/savemodel");
		if (saveModel != null) oLog.warn("The database/saveModel preference is obsolete--it will be ignored");
  }

	
  /**
   * Queues a save of the page without touching the database. The steps run in this order because
   * each depends on the previous one: the class must be known before the SQL map and security
   * checks, setPropertiesOnSave sets pzInsKey and pxInsName before the column-length check reads
   * them, and it may clear the page's open time, which later picks insert over update. Any
   * DatabaseException, Error or RuntimeException is recorded through addErrorToDeferredList and
   * then rethrown unchanged.
   */
  static void saveDeferred(ClipboardPage aInstancePage, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors, DatabaseImpl aDB) throws DatabaseException{
  	// Declared outside the try so the catch blocks can pass it on; it stays null when
  	// checkClassForSave itself throws, and addErrorToDeferredList then queues nothing.
  	ClassDefinitionImpl instanceClass = null;
  	try{
	    instanceClass = checkClassForSave(aInstancePage);
  		checkInstanceForSave(aInstancePage, instanceClass);
      
		  // Looks up the SQL and mapping for the class; the result decides below whether the table
		  // is external, which turns off key-property defaults, the column-length check and
		  // indexing.
		  ClassSQL sql = ClassMap.getClassMap().getSQL(instanceClass.getName(), aDB.getThread());

		  // With aWithErrors set, a page that carries messages or fails validation can still be
		  // queued.
		  if (!aWithErrors)
			validate(aInstancePage, aDB);

      setPropertiesOnSave(instanceClass, aInstancePage, !sql.isExternal(), aDB);
      
      if (aCheckSecurity)
    	  checkSecurity(aInstancePage, instanceClass, aDB);
      
      // Runs only for internal tables, and only after setPropertiesOnSave, because it measures the
      // pzInsKey and pxInsName values that step has just written.
      if (!sql.isExternal())
		  	makeSureNoCriticalPropertiesAreTooBigForTheirColumns(aInstancePage, aDB);

		  PALDuration timer;
			
			// Timing needs a thread's PAL; with no thread the timer stays null and the finally
			// block skips stopTiming.
			if (aDB.getThread() == null)
				timer = null;
			else {
				// Counts one other-I/O operation and starts the elapsed timer for it; recursive
				// timing lets nested saves share the same statistic, and the finally block below
				// stops it even when a step throws.
				PALImpl pal = (PALImpl)aDB.getThread().getPAL();
				((PALCount)pal.getStatVal(PALStatistic.oOtherIOCount)).increment();
				timer = (PALDuration)pal.getStatVal(PALStatistic.oOtherIOElapsed);
				timer.startRecursiveTiming();
			}
			try{
		    	// Runs inside the timed block, so the time spent on the lock lookup counts toward
		    	// the elapsed statistic.
		    	checkRequiredLock(aInstancePage, instanceClass, aDB);
		    
		  		// Changes are declared against the same deferred list that receives the save, so
		  		// anything they add is queued ahead of this page's own insert or update.
		  		DeclareChangesHelper.onSave(aDB.getThread(), aInstancePage, aDB.getDeferredOperationsForUpdate());
		  		
					if (!sql.isExternal())
						doIndexing(aInstancePage, sql, aDB);
					
					// Triggers need a thread, so a save queued without one skips them.
					if (aDB.getThread() != null)
						performTriggers(aInstancePage, aDB);
					
					// snapshot whatever is left: later changes to the page shouldn't change this instance
					ClipboardPage pageCopy;
					try {
						// The copy is taken after triggers and indexing have run, so any property
						// they changed is in the queued instance while later edits to the live
						// page are not; the dictionary-lookup flag is carried over by hand onto
						// the copy.
						pageCopy = aInstancePage.copy(false, true);
						((ClipboardPageAPI)pageCopy).setUseDictionaryLookup(((ClipboardPageAPI)aInstancePage).useDictionaryLookup());
					} catch (PRRuntimeException e) {
						// Leaves a message on the original page before rethrowing, so the caller
						// sees the failure on the page; the outer catch then also records it
						// through addErrorToDeferredList.
						aInstancePage.addMessage(new StringBuffer()
							.append("Database-General\tinternal error while copying page: ").append(e.getMessage())
							.append("\t\t\t").toString());
						throw e;
					}
					DeferredOperations.Operation saveOp;
					// A page with no DB open time was never read from the database, or had that
					// time cleared by setPropertiesOnSave when its key changed. In both cases it
					// is queued as an insert; otherwise it becomes an update. The two boolean
					// arguments pass aOnlyIfNew and a constant true.
					if (((ClipboardPageAPI)pageCopy).getDBOpenTime() == null)   // new instance: do an insert
						saveOp = aDB.getDeferredOperationsForUpdate().new InsertInstance(pageCopy, aOnlyIfNew, true);
					else 
						saveOp = aDB.getDeferredOperationsForUpdate().new UpdateInstance(pageCopy, aOnlyIfNew, true);
		  		aDB.getDeferredOperationsForUpdate().add(saveOp);						// add it to the deferred list
	  	}finally{
	  		if(timer!=null)
	  			timer.stopTiming();
	  	}
    } catch (DatabaseException e) {
  		// The three catch blocks do the same thing for the three throwable families the method can
  		// meet; checked exceptions other than DatabaseException cannot come out of the try.
  		addErrorToDeferredList(aInstancePage, instanceClass, aOnlyIfNew, e, aDB);
      throw e;
    } catch (Error e) {
  		addErrorToDeferredList(aInstancePage, instanceClass, aOnlyIfNew, e, aDB);
      throw e;
    } catch (RuntimeException e) {
  		addErrorToDeferredList(aInstancePage, instanceClass, aOnlyIfNew, e, aDB);
      throw e;
    }
  }

	
  /**
   * Rejects a read-only page, naming its class in the exception, and a page marked as a shortcut.
   * A null page name or pzInsKey is replaced by an empty string so the tab-separated message
   * always has its fields; for example, an unnamed shortcut page with no key gives
   * "Database-BadInput-Shortcut\t\t".
   */
  private static void checkInstanceForSave(ClipboardPage aInstancePage, ClassDefinitionImpl aClass) throws BadInputException {
		if (aInstancePage.isReadOnly())
			throw new BadInputException(null,"Database-BadInput-ReadOnly", new String[] {aClass.getName()},
																	30, null, null);
		else if (((ClipboardPageAPI)aInstancePage).isShortcut()){
			String pageName = aInstancePage.getName();
			if (pageName == null)
				pageName = "";
			String handle = aInstancePage.getString("pzInsKey");
			if (handle == null)
				handle = "";
      aInstancePage.addMessage(StringUtils.concat(0, "Database-BadInput-Shortcut\t", pageName, "\t", handle));
			throw BadInputException.createShortcutException(aInstancePage, "Cannot save a page marked as a shortcut");
		}
  }

  /**
   * Resolves the page's pxObjClass to a class definition and fails with a page message and an
   * exception when it is empty, unknown, or a class that cannot write instances. The returned
   * definition is never null.
   */
  private static ClassDefinitionImpl checkClassForSave(ClipboardPage aInstancePage) throws BadInputException, BadClassDefinitionException {
		String className = aInstancePage.getString("pxObjClass");
    
		// Compared with the empty string, not null, so the call above is expected to return an
		// empty value for a missing property.
		if (className.equals("")) {
      aInstancePage.addMessage("Database-BadInput\tpage does not have a pxObjClass property");
			throw new BadInputException(null, "Database-BadInput", new String[] {"Page has no pxObjClass property"},
                                  30, null, null);
		}

		ClassDefinitionImpl instanceClass = ClassDefinitionImpl.getClass(className);

    if (instanceClass == null) {
      aInstancePage.addMessage(StringUtils.concat(0, "Database-BadClassDef\t", className));
      throw new BadClassDefinitionException(className, new StringBuffer()
      .append("trying to write a page with an undefined class: ")
      .append(className).toString()
      );
    }
        
		if (!instanceClass.canWriteInstances()) {
      aInstancePage.addMessage(new StringBuffer().append("Database-BadInput-ClassCannotHaveInstances\t")
      .append(className).toString()
      );
			throw BadInputException.createClassCannotHaveInstancesException(className, new StringBuffer()
      .append("Cannot save instances of class ")
      .append(className).toString()
      );
    }
    return instanceClass;
  }
    

  /**
   * Saves the page at once instead of leaving it queued. It runs the same checks and property
   * defaults as saveDeferred, then swaps in an empty DeferredOperations so that processUpdates
   * runs only this save and whatever change declaration, indexing and triggers add to it. The page
   * itself, not a copy, is written.
   */
  static void save(ClipboardPage aInstancePage, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors, 
                   DatabaseImpl aDB) throws DatabaseException{
		
    ClassDefinitionImpl instanceClass = checkClassForSave(aInstancePage);
    checkInstanceForSave(aInstancePage, instanceClass);
    ClassSQL sql = ClassMap.getClassMap().getSQL(instanceClass.getName(), aDB.getThread());

		if (!aWithErrors)
		  validate(aInstancePage, aDB);

    setPropertiesOnSave(instanceClass, aInstancePage, !sql.isExternal(), aDB);
    if (aCheckSecurity)
      checkSecurity(aInstancePage, instanceClass, aDB);

		PALDuration timer;
		
		if (aDB.getThread() == null)
			timer = null;
		else {
			PALImpl pal = (PALImpl)aDB.getThread().getPAL();
			((PALCount)pal.getStatVal(PALStatistic.oOtherIOCount)).increment();
			timer = (PALDuration)pal.getStatVal(PALStatistic.oOtherIOElapsed);
			timer.startRecursiveTiming();
		}
		try {
			// The caller's pending list is kept aside and restored in the finally block, even when
			// a step fails, so queued deferred saves are neither run nor lost by this call.
			DeferredOperations oldDeferredOps = aDB.getDeferredOperationsForUpdate();
			aDB.setDeferredOperations(new DeferredOperations(aDB));
			try{
				DeclareChangesHelper.onSave(aDB.getThread(), aInstancePage, aDB.getDeferredOperationsForUpdate());
			
				if (!sql.isExternal())
					doIndexing(aInstancePage, sql, aDB);
			
				// Unlike saveDeferred, this call is not guarded by a null-thread check.
				performTriggers(aInstancePage, aDB);
				
				DeferredOperations.Operation op;
				if (((ClipboardPageAPI)aInstancePage).getDBOpenTime() == null)   // new instance: do an insert
					op = aDB.getDeferredOperationsForUpdate().new InsertInstance(aInstancePage, aOnlyIfNew, true);
				else 
					op = aDB.getDeferredOperationsForUpdate().new UpdateInstance(aInstancePage, aOnlyIfNew, true);
				aDB.getDeferredOperationsForUpdate().add(op);						// add it to the deferred list
				// Runs the temporary list at once; the fresh HashSet and false are passed through
				// to processUpdates unchanged.
				aDB.processUpdates(aDB.getDeferredOperationsForUpdate(), new HashSet(), false);
		  	
	  	} finally {
		  	aDB.setDeferredOperations(oldDeferredOps);
	  	}
  	} finally {
  		if(timer!=null)
  				timer.stopTiming();
  	}
  }
 
  /**
   * Fires the page's triggers through the database object using the fixed code "s".
   */
  static void performTriggers (ClipboardPage aInstancePage, DatabaseImpl aDB) {
			 
    aDB.performTriggers("s", aInstancePage);
  }

  /**
   * Two checks, each adding a page message and throwing AuthorizationException on failure: the
   * requestor must have access to the class for this page, and, for classes that use rule
   * resolution, must be allowed to update the page's pyRuleSet and pyRuleSetVersion.
   */
  static void checkSecurity(ClipboardPage aInstancePage, ClassDefinitionImpl instanceClass, DatabaseImpl aDB) throws DatabaseException {
    PRRequestorImpl req = (PRRequestorImpl)aDB.getThread().getRequestor();

    // The access level 1 is passed as a fixed value together with the page, so the check can
    // depend on the page's own data as well as its class.
    if (! req.getAuthorization().haveAccessWithFrame(aDB.getThread(), instanceClass.getName(), 1, aInstancePage)){
    	String handle = aDB.getHandle(aInstancePage);
      aInstancePage.addMessage(StringUtils.concat(0, "Database-Authorization-NoModifyAccess", "\t", handle));
      oLog.error(new StringBuffer()
      .append("You are not authorized to save instance ")
      .append(handle)
      .append(", of class ")
      .append(instanceClass.getName()).toString()
      );
      throw AuthorizationException.createCannotModifyException(handle);
    }
         
    if (instanceClass.usesRuleResolution()){
      // Blank rule-set values are passed to canUpdateRuleSet as they are; the check decides how
      // they are treated.
      String rsName = aInstancePage.getString("pyRuleSet");
      String rsVersion = aInstancePage.getString("pyRuleSetVersion");
            
      if (! req.getAuthorization().canUpdateRuleSet(rsName, rsVersion)){
      	String handle = aDB.getHandle(aInstancePage);
        aInstancePage.addMessage(StringUtils.concat(0, "Database-Authorization-SaveToSecureRuleSetVersion", "\t", handle, "\t", rsName, "\t", rsVersion));
        throw AuthorizationException.createCannotSaveToLockedRuleSetException(handle, rsName, rsVersion);
      }
    }
  }

  /**
   * Chooses the statement builder for one operation from three facts. A table is "simple" when it
   * is external, the class does not mark instances as deleted, or the table has no deleted column.
   * Simple tables use a plain insert when aOnlyIfNew is set, a non-final insert for a page not
   * from the database, and a non-final update for one that is. Tables with a deleted column always
   * delete first and then insert; aInstanceFromDB makes no difference there.
   */
  static void saveInstance(ClipboardPage aInstancePage, 
                           byte[] aInstanceStreamForm, 
                           ClassDefinitionImpl aInstanceClass, 
                           boolean aOnlyIfNew,
                           boolean aInstanceFromDB,
                           ClassSQL aSQL,
                           TableInformation aTableInfo,
                           DatabaseConnection aConnection,
                           DatabaseImpl aDB,
                           DeferredOperations.Operation aOp)
    throws DatabaseException, InvalidStreamError {
                        
    // For example, an internal class that marks instances as deleted, stored in a table with a
    // deleted column and saved with aOnlyIfNew false, falls through to the final else and reaches
    // saveInstanceWithDeletedColumnNotOnlyIfNew.
    if (aSQL.isExternal() ||
        (! aInstanceClass.markInstancesAsDeleted()) ||
        (! aTableInfo.hasDeletedColumn())) { // these are the simplest cases to deal with.
                            
      if (! aInstanceFromDB) {
        if (aOnlyIfNew) {
          saveInstanceWithNoDeletedColumnOnlyIfNew(aInstancePage, 
                                                   aInstanceStreamForm, 
                                                   aInstanceClass, 
                                                   aSQL, 
                                                   aTableInfo, 
                                                   aConnection, 
                                                   aDB, aOp);
                        
        } else {
          saveNewInstanceWithNoDeletedColumnNotOnlyIfNew(aInstancePage, 
                                                         aInstanceStreamForm, 
                                                         aInstanceClass, 
                                                         aSQL, 
                                                         aTableInfo, 
                                                         aConnection, 
                                                         aDB, aOp);
                        
        }
                    
      } else {
        // A page read from the database still takes the insert-only path when aOnlyIfNew is set,
        // so an existing row is never updated by it.
        if (aOnlyIfNew) {
          saveInstanceWithNoDeletedColumnOnlyIfNew(aInstancePage, 
                                                   aInstanceStreamForm, 
                                                   aInstanceClass, 
                                                   aSQL, 
                                                   aTableInfo, 
                                                   aConnection, 
                                                   aDB, aOp);
        } else {
          saveExistingInstanceWithNoDeletedColumnNotOnlyIfNew(aInstancePage, 
                                                              aInstanceStreamForm, 
                                                              aInstanceClass, 
                                                              aSQL, 
                                                              aTableInfo, 
                                                              aConnection, 
                                                              aDB, aOp);
                        
        }
      }
                
    } else if (! aInstanceFromDB) {
      if (aOnlyIfNew) {
        saveInstanceWithDeletedColumnOnlyIfNew(aInstancePage, 
                                               aInstanceStreamForm, 
                                               aInstanceClass, 
                                               aSQL, 
                                               aTableInfo, 
                                               aConnection, 
                                               aDB, aOp);
                    
      } else {
        saveInstanceWithDeletedColumnNotOnlyIfNew(aInstancePage, 
                                                  aInstanceStreamForm, 
                                                  aInstanceClass, 
                                                  aSQL, 
                                                  aTableInfo, 
                                                  aConnection, 
                                                  aDB, aOp);
                    
      }
                
    } else {
      if (aOnlyIfNew) {
        saveInstanceWithDeletedColumnOnlyIfNew(aInstancePage, 
                                               aInstanceStreamForm, 
                                               aInstanceClass, 
                                               aSQL, 
                                               aTableInfo, 
                                               aConnection, 
                                               aDB, aOp);
        
      } else {
        saveInstanceWithDeletedColumnNotOnlyIfNew(aInstancePage, 
                                                  aInstanceStreamForm, 
                                                  aInstanceClass, 
                                                  aSQL, 
                                                  aTableInfo, 
                                                  aConnection, 
                                                  aDB, aOp);
        
      }
    }
  }

  /**
   * Runs the delete of any existing row with this pzInsKey at once, then batches an insert of the
   * page. Because the delete is not batched it runs ahead of the insert, so the batched insert
   * writes the only row for that key. The operation is marked final.
   */
  private static void saveInstanceWithDeletedColumnNotOnlyIfNew(ClipboardPage aInstancePage, 
                                                                byte[] aInstanceStreamForm, 
                                                                ClassDefinitionImpl aInstanceClass, 
                                                                ClassSQL aClassStorage, 
                                                                TableInformation aTableInfo, 
                                                                DatabaseConnection aConnection, 
                                                                DatabaseImpl aDB,
                                                                DeferredOperations.Operation aOp)
    throws DatabaseException, InvalidStreamError {
                            
    DatabasePreparedStatement stmt = null;
        
    try {
      deleteOldVersion(aInstancePage, aTableInfo, aConnection);
            
      String saveInsertStmt = aClassStorage.getInsertStatement();
      // The statement comes from the thread's connection store, while the operation store used
      // below is taken from aDB.getConnectionStore(); both are looked up by the same database
      // name.
      ConnectionStatementStore connectStmtStore = aDB.getThreadConnectionStore().getConnectionStatementStore(aConnection.getDBName());

      stmt = connectStmtStore. prepareStatement(saveInsertStmt, aInstanceClass.getName(), "insert", aClassStorage.getTableName(), aConnection, aDB);
                            
      // Tables with a stream column also receive the serialized page bytes and the class
      // definition; tables without one are bound from the page's properties alone.
      if (aTableInfo.hasStream())
        PageDatabaseMapper.fillInStatementFromPageWithStream(aInstancePage, 
                                                             aInstanceStreamForm, 
                                                             aInstanceClass, 
                                                             aClassStorage.getInsertColumnList(), 
                                                             aTableInfo, 
                                                             stmt, 
                                                             aDB.getThread());
      else
        PageDatabaseMapper.fillInInternalSaveStatementFromPageWithoutStream(aInstancePage, 
                                                                            aClassStorage.getInsertColumnList(), 
                                                                            stmt, 
                                                                            true,
                                                                            aTableInfo.getName(),
                                                                            aDB.getThread());
                            
      // The check avoids building the message string when debug logging is off.
      if (oLog.isDebugEnabled())
        oLog.debug(new StringBuffer().append("Running following SQL to save an instance: ").append(saveInsertStmt).toString());
      ConnectionStatementStore statementStore = aDB.getConnectionStore().getConnectionStatementStore(aConnection.getDBName());
      // The operation is registered under the insert SQL text before the statement joins the
      // batch, so both are in place together.
      StatementOperationStore operationStore = statementStore.getOperationStore(aClassStorage.getInsertStatement());
      aOp.setFinal(true);
      operationStore.putOperation(aOp);
      stmt.addBatch(aDB);
    } catch (SQLException sqlEx) {
      // A failure while preparing, binding or batching becomes a DatabaseException carrying the
      // class name, the database name and, once a statement exists, its SQL and bound values;
      // before that both are passed as null.
      throw
        ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30, new StringBuffer()
        .append("Problem saving instance of class ")
        .append(aInstanceClass.getName()).toString(), aConnection.getDBName(), 
        stmt == null ? null : stmt.getPreparedStatementSQL(),
        stmt == null ? null : stmt.getInserts()
        );
    } 
  }
    
    
    
  /**
   * Same as the method above except that only a row with this pzInsKey whose pzDeleted flag is
   * true is removed first, so a live row with the same key is left in place before the insert is
   * batched. The operation is marked final.
   */
  private static void saveInstanceWithDeletedColumnOnlyIfNew(ClipboardPage aInstancePage, 
                                                             byte[] aInstanceStreamForm, 
                                                             ClassDefinitionImpl aInstanceClass, 
                                                             ClassSQL aClassStorage, 
                                                             TableInformation aTableInfo, 
                                                             DatabaseConnection aConnection, 
                                                             DatabaseImpl aDB,
                                                             DeferredOperations.Operation aOp)
    throws DatabaseException, InvalidStreamError {
                            
    DatabasePreparedStatement stmt = null;
        
    try {
      deleteOldVersionIfMarkedAsDeleted(aInstancePage, aTableInfo, aConnection);
            
      String saveInsertStmt = aClassStorage.getInsertStatement();

      ConnectionStatementStore connectStmtStore = aDB.getThreadConnectionStore().getConnectionStatementStore(aConnection.getDBName());
      stmt = connectStmtStore. prepareStatement(saveInsertStmt, aInstanceClass.getName(), "insert", aClassStorage.getTableName(), aConnection, aDB);
                            
      if (aTableInfo.hasStream())
        PageDatabaseMapper.fillInStatementFromPageWithStream(aInstancePage, 
                                                             aInstanceStreamForm, 
                                                             aInstanceClass, 
                                                             aClassStorage.getInsertColumnList(), 
                                                             aTableInfo, 
                                                             stmt, 
                                                             aDB.getThread());
      else
        PageDatabaseMapper.fillInInternalSaveStatementFromPageWithoutStream(aInstancePage, 
                                                                            aClassStorage.getInsertColumnList(), 
                                                                            stmt, 
                                                                            true,
                                                                            aTableInfo.getName(), 
                                                                            aDB.getThread());
                            
      if (oLog.isDebugEnabled())
        oLog.debug(new StringBuffer().append("Running following SQL to save an instance: ").append(saveInsertStmt).toString());
      // Here the operation store comes from the same thread connection store that prepared the
      // statement.
      StatementOperationStore operationStore = connectStmtStore.getOperationStore(aClassStorage.getInsertStatement());
      aOp.setFinal(true);
      operationStore.putOperation(aOp);
            
      stmt.addBatch(aDB);
    } catch (SQLException sqlEx) {
      throw
        ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30, new StringBuffer()
        .append("Problem saving instance of class ")
        .append(aInstanceClass.getName()).toString(), aConnection.getDBName(), 
        stmt == null ? null : stmt.getPreparedStatementSQL(),
        stmt == null ? null : stmt.getInserts()
        );
    } 
  }
    
    
  /**
   * Batches an insert for a page not read from the database and marks the operation non-final.
   * External tables bind through fillInExternalSaveStatement with the database object; internal
   * ones use the stream or non-stream binder. A failure while adding the batch is handled
   * separately below.
   */
  private static void saveNewInstanceWithNoDeletedColumnNotOnlyIfNew(ClipboardPage aInstancePage, 
                                                                     byte[] aInstanceStreamForm, 
                                                                     ClassDefinitionImpl aInstanceClass, 
                                                                     ClassSQL aSQL, 
                                                                     TableInformation aTableInfo, 
                                                                     DatabaseConnection aConnection, 
                                                                     DatabaseImpl aDB,
                                                                     DeferredOperations.Operation aOp)
    throws DatabaseException, InvalidStreamError {
                            
    DatabasePreparedStatement stmt = null;
        
    try {
      ConnectionStatementStore connectStmtStore = aDB.getThreadConnectionStore().getConnectionStatementStore(aConnection.getDBName());
      DatabasePreparedStatement saveStmt = connectStmtStore.prepareStatement(aSQL.getInsertStatement(),aInstanceClass.getName(), "insert", aSQL.getTableName(), aConnection, aDB);
      // Copied to stmt so the outer catch can report the SQL and bound values even though the work
      // below uses saveStmt.
      stmt = saveStmt;      
      if (aSQL.isExternal())
        PageDatabaseMapper.fillInExternalSaveStatement(aInstancePage, 
                                                       aSQL.getInsertColumnList(), 
                                                       saveStmt, 
                                                       aTableInfo.getName(),
                                                       aDB);
      else if (aTableInfo.hasStream())
        PageDatabaseMapper.fillInStatementFromPageWithStream(aInstancePage, 
                                                             aInstanceStreamForm, 
                                                             aInstanceClass, 
                                                             aSQL.getInsertColumnList(), 
                                                             aTableInfo, 
                                                             saveStmt, 
                                                             aDB.getThread());
      else
        PageDatabaseMapper.fillInInternalSaveStatementFromPageWithoutStream(aInstancePage, 
                                                                            aSQL.getInsertColumnList(), 
                                                                            saveStmt,
                                                                            true, 
                                                                            aTableInfo.getName(), 
                                                                            aDB.getThread());
                            
      if (oLog.isDebugEnabled())
        oLog.debug(new StringBuffer().append("Running following SQL to save an instance: ").append(aSQL.getInsertStatement()).toString());
      StatementOperationStore operationStore = connectStmtStore.getOperationStore(aSQL.getInsertStatement());
            
      operationStore.putOperation(aOp);
            
      // Set after the operation is already in the store; the store holds the same object, so it
      // sees the non-final flag.
      aOp.setFinal(false);

      // Errors raised while adding this insert to the batch are split in two. When the exception
      // has an SQL state that marks a connection problem, it is rethrown and the outer catch turns
      // it into a DatabaseException. Any other failure, including one with no SQL state, returns
      // quietly with the operation still registered as non-final, and is logged only when debug is
      // on.
      try {
        saveStmt.addBatch(aDB);
      } catch (SQLException saveSqlEx) {
        if (oLog.isDebugEnabled()) {
          // Built only to carry full details into the debug log, with 0 in place of the 30 used
          // elsewhere; it is never thrown.
          DatabaseException sqlEx = ExceptionInformation.createExceptionDueToDBFailure(saveSqlEx, 0, "Received an operational exception when trying to insert a record", aConnection.getDBName(),
                                                                                       saveStmt.getPreparedStatementSQL(),
                                                                                       saveStmt.getInserts());
                    
          oLog.debug("Received operational exception when inserting a record", sqlEx);
        }
                    
        // For example, an exception without an SQL state returns at once, while one whose state
        // counts as a connection error is rethrown.
        if (!ExceptionInformation.exceptionHasSQLState(saveSqlEx) || !ExceptionInformation.isConnectionException(saveSqlEx))
          return;
        else
          throw saveSqlEx;
      }
    } catch (SQLException sqlEx) {
      String sql = stmt == null ? null : stmt.getPreparedStatementSQL();
      String[] inserts = stmt == null? null : stmt.getInserts();
      throw
        ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30, "Problem writing an instance to the database", aConnection.getDBName(), 
                                                           sql, inserts
        );
    } 
  }
    
  /**
   * Batches an insert and marks the operation final. It serves both new pages and pages read from
   * the database whenever aOnlyIfNew is set on a simple table, so existing rows are never
   * overwritten on this path. External tables use the external binder; internal ones use the
   * stream or non-stream binder.
   */
  private static void saveInstanceWithNoDeletedColumnOnlyIfNew(ClipboardPage aInstancePage, 
                                                               byte[] aInstanceStreamForm, 
                                                               ClassDefinitionImpl aInstanceClass, 
                                                               ClassSQL aSQL, 
                                                               TableInformation aTableInfo, 
                                                               DatabaseConnection aConnection, 
                                                               DatabaseImpl aDB,
                                                               DeferredOperations.Operation aOp)
    throws DatabaseException, InvalidStreamError {
                            
    DatabasePreparedStatement saveStmt = null;
        
    try {
            
      ConnectionStatementStore connectStmtStore = aDB.getThreadConnectionStore().getConnectionStatementStore(aConnection.getDBName());
      saveStmt = connectStmtStore.prepareStatement(aSQL.getInsertStatement(), aInstanceClass.getName(), "insert", aSQL.getTableName(), aConnection, aDB);
            
      if (aSQL.isExternal())
        PageDatabaseMapper.fillInExternalSaveStatement(aInstancePage, 
                                                       aSQL.getInsertColumnList(), 
                                                       saveStmt, 
                                                       aTableInfo.getName(), 
                                                       aDB);
      else if (aTableInfo.hasStream())
        PageDatabaseMapper.fillInStatementFromPageWithStream(aInstancePage, 
                                                             aInstanceStreamForm, 
                                                             aInstanceClass, 
                                                             aSQL.getInsertColumnList(), 
                                                             aTableInfo, 
                                                             saveStmt, 
                                                             aDB.getThread());
      else
        PageDatabaseMapper.fillInInternalSaveStatementFromPageWithoutStream(aInstancePage, 
                                                                            aSQL.getInsertColumnList(), 
                                                                            saveStmt,
                                                                            true, 
                                                                            aTableInfo.getName(), 
                                                                            aDB.getThread());
                            
      if (oLog.isDebugEnabled())
        oLog.debug(new StringBuffer().append("Running following SQL to save an instance: ").append(aSQL.getInsertStatement()).toString());

      StatementOperationStore operationStore = connectStmtStore.getOperationStore(aSQL.getInsertStatement());
            
            
      // The flag is set before registration here, unlike the non-final insert path, which sets it
      // after.
      aOp.setFinal(true);
      operationStore.putOperation(aOp);
      saveStmt.addBatch(aDB);
    } catch (SQLException sqlEx) {
      throw
        ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30, new StringBuffer()
        .append("Problem saving instance of class ")
        .append(aInstanceClass.getName()).toString(), aConnection.getDBName(), saveStmt == null ? null : saveStmt.getPreparedStatementSQL(),
        saveStmt == null ? null : saveStmt.getInserts()
        );
    } 
  }

  /**
   * Batches an update, using the update SQL and its column list, for a page read from the database
   * on a simple table when aOnlyIfNew is not set. The operation is marked non-final, as on the
   * new-instance insert path.
   */
  private static void
      saveExistingInstanceWithNoDeletedColumnNotOnlyIfNew(ClipboardPage aInstancePage,
                                                          byte[] aInstanceStreamForm,
                                                          ClassDefinitionImpl aInstanceClass,
                                                          ClassSQL aSQL, TableInformation aTableInfo,
                                                          DatabaseConnection aConnection,
                                                          DatabaseImpl aDB, DeferredOperations.Operation aOp)
    throws DatabaseException, InvalidStreamError {
    DatabasePreparedStatement updateStmt = null;

    try {
      ConnectionStatementStore connectStmtStore = aDB.getThreadConnectionStore()
                                                     .getConnectionStatementStore(aConnection.getDBName());
      // Prepared with the "update" kind and the class and table names, the same way the insert
      // paths use "insert".
      updateStmt = connectStmtStore.prepareStatement(aSQL.getUpdateStatement(),
                                                     aInstanceClass.getName(), "update",
                                                     aSQL.getTableName(), aConnection, aDB);

      if (aSQL.isExternal())
        PageDatabaseMapper.fillInExternalSaveStatement(aInstancePage, aSQL.getUpdateColumnList(),
                                                       updateStmt, aTableInfo.getName(), aDB);
      else if (aTableInfo.hasStream())
        PageDatabaseMapper.fillInStatementFromPageWithStream(aInstancePage, aInstanceStreamForm,
                                                             aInstanceClass,
                                                             aSQL.getUpdateColumnList(), aTableInfo,
                                                             updateStmt, aDB.getThread());
      else
        PageDatabaseMapper.fillInInternalSaveStatementFromPageWithoutStream(aInstancePage,
                                                                            aSQL.getUpdateColumnList(),
                                                                            updateStmt, true,
                                                                            aTableInfo.getName(),
                                                                            aDB.getThread());
      if (oLog.isDebugEnabled())
        oLog.debug(new StringBuffer().append("Running following SQL to update an instance: ")
                                     .append(aSQL.getUpdateStatement()).toString());

      StatementOperationStore operationStore = connectStmtStore.getOperationStore(aSQL.getUpdateStatement());

      // Unlike the insert paths, the flag is set before the operation is registered.
      aOp.setFinal(false);
      operationStore.putOperation(aOp);
      updateStmt.addBatch(aDB);
    } catch (SQLException sqlEx) {
      throw
        ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30,
                                                           new StringBuffer()
                                                                         .append("Problem saving instance of class ")
                                                                         .append(aInstanceClass.getName())
                                                                         .toString(),
                                                           aConnection.getDBName(),
                                                           updateStmt == null ? null
                                                                              : updateStmt.getPreparedStatementSQL(),
                                                           updateStmt == null ? null
                                                                              : updateStmt.getInserts()
        );
    }
  }


  /**
   * Builds the opposite statement for an operation: an InsertInstance gets the update SQL and
   * update columns, any other operation gets the insert SQL and insert columns. Binding follows
   * the same external, stream and non-stream choice as the other paths, and the operation is
   * marked final in both branches.
   */
  static void saveAltOp(ClipboardPage aInstancePage, 
      byte[] aInstanceStreamForm, 
      ClassDefinitionImpl aInstanceClass, 
      ClassSQL aSQL, 
      TableInformation aTableInfo, 
      DatabaseConnection aConnection, 
      DatabaseImpl aDB,
      DeferredOperations.Operation aOp)
  throws DatabaseException, InvalidStreamError {

    DatabasePreparedStatement saveStmt = null;

    try {

      // Statements come from the thread's connection store, while in both branches the operation
      // store is taken from aDB.getConnectionStore() under the same database name.
      ConnectionStatementStore connectStmtStore = aDB.getThreadConnectionStore().getConnectionStatementStore(aConnection.getDBName());
      // The test is on the operation's type, not on the page's open time, so an operation built as
      // an insert always gets an update here.
      if (aOp instanceof DeferredOperations.InsertInstance) {
        saveStmt = connectStmtStore.prepareStatement(aSQL.getUpdateStatement(), aInstanceClass.getName(), "update", aSQL.getTableName(), aConnection, aDB);

        if (aSQL.isExternal())
          PageDatabaseMapper.fillInExternalSaveStatement(aInstancePage, 
              aSQL.getUpdateColumnList(), 
              saveStmt, 
              aTableInfo.getName(), 
              aDB);
        else if (aTableInfo.hasStream())
          PageDatabaseMapper.fillInStatementFromPageWithStream(aInstancePage, 
              aInstanceStreamForm, 
              aInstanceClass, 
              aSQL.getUpdateColumnList(), 
              aTableInfo, 
              saveStmt, 
              aDB.getThread());
        else
          PageDatabaseMapper.fillInInternalSaveStatementFromPageWithoutStream(aInstancePage, 
              aSQL.getUpdateColumnList(), 
              saveStmt,
              true, 
              aTableInfo.getName(),
              aDB.getThread());

        if (oLog.isDebugEnabled())
          oLog.debug(new StringBuffer().append("Running following SQL to save an instance: ").append(aSQL.getUpdateStatement()).toString());

        ConnectionStatementStore statementStore = aDB.getConnectionStore().getConnectionStatementStore(aConnection.getDBName());
        StatementOperationStore operationStore = statementStore.getOperationStore(aSQL.getUpdateStatement());
        aOp.setFinal(true);
        operationStore.putOperation(aOp);
        saveStmt.addBatch(aDB);
      } else {
        saveStmt = connectStmtStore.prepareStatement(aSQL.getInsertStatement(), aInstanceClass.getName(), "insert", aSQL.getTableName(), aConnection, aDB);

        if (aSQL.isExternal())
          PageDatabaseMapper.fillInExternalSaveStatement(aInstancePage, 
              aSQL.getInsertColumnList(), 
              saveStmt, 
              aTableInfo.getName(), 
              aDB);
        else if (aTableInfo.hasStream())
          PageDatabaseMapper.fillInStatementFromPageWithStream(aInstancePage, 
              aInstanceStreamForm, 
              aInstanceClass, 
              aSQL.getInsertColumnList(), 
              aTableInfo, 
              saveStmt, 
              aDB.getThread());
        else
          PageDatabaseMapper.fillInInternalSaveStatementFromPageWithoutStream(aInstancePage, 
              aSQL.getInsertColumnList(), 
              saveStmt, 
              true,
              aTableInfo.getName(),
              aDB.getThread());

        if (oLog.isDebugEnabled())
          oLog.debug(new StringBuffer().append("Running following SQL to save an instance: ").append(aSQL.getInsertStatement()).toString());
        ConnectionStatementStore statementStore = aDB.getConnectionStore().getConnectionStatementStore(aConnection.getDBName());
        StatementOperationStore operationStore = statementStore.getOperationStore(aSQL.getInsertStatement());
        aOp.setFinal(true);
        operationStore.putOperation(aOp);
        saveStmt.addBatch(aDB);
      }
    } catch (SQLException sqlEx) {
      throw
      ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30, new StringBuffer()
      .append("Problem saving instance of class ")
      .append(aInstanceClass.getName()).toString(), aConnection.getDBName(),
      saveStmt == null? null : saveStmt.getPreparedStatementSQL(),
      saveStmt == null? null : saveStmt.getInserts()
      );
    } 
  }

  /**
   * Deletes at once, outside any batch, every row in the table whose pzInsKey equals the page's
   * key, using a statement prepared straight on the connection rather than the statement store.
   * The statement is closed in a finally block even when the update fails.
   */
  private static void deleteOldVersion(ClipboardPage aInstancePage, 
                                       TableInformation aTableInfo, 
                                       DatabaseConnection aConnection)
    throws DatabaseException, SQLException, InvalidStreamError {
                
    String handle = aInstancePage.getString("pzInsKey");
    String tableName = aTableInfo.getName().getFullyQualifiedTableName();
    String delSQL = StringUtils.concat(0, "delete from ", 
                                       tableName, 
                                       " where pzInsKey = ?");
    try {
      // The class passed with the statement comes from getStringIfPresent, so it can be absent
      // without failing here.
      DatabasePreparedStatement delStmt = aConnection.prepareStatement(delSQL, aInstancePage.getStringIfPresent("pxObjClass"), "delete", tableName);
            
      try {
        delStmt.setString(1, handle);
        delStmt.executeUpdate();
      } finally {
        delStmt.close();
      }
    } catch (SQLException sqlEx) {
      // The SQL and the key are reported as the failed statement and its bound values.
      throw
        ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30, new StringBuffer()
        .append("problem deleting old version of instance ")
        .append(handle)
        .append(" before saving a new one").toString(), aConnection.getDBName(), 
        delSQL, new String[] {handle}
        );
    }
  }

  /**
   * Same as deleteOldVersion but only removes rows whose pzDeleted is true as well, binding the
   * key first and the boolean true second; the error report lists both values, with the flag as
   * the string "true".
   */
  private static void deleteOldVersionIfMarkedAsDeleted(ClipboardPage aInstancePage, 
                                                        TableInformation aTableInfo, 
                                                        DatabaseConnection aConnection)
    throws DatabaseException {
                
    String handle = aInstancePage.getString("pzInsKey");
    String tableName = aTableInfo.getName().getFullyQualifiedTableName();
    String delSQL = StringUtils.concat(0, "delete from ", 
    		tableName,
    		" where pzInsKey = ? and pzDeleted = ?");
    try {
      DatabasePreparedStatement delStmt = aConnection.prepareStatement(delSQL, aInstancePage.getStringIfPresent("pxObjClass"), "delete", tableName);
            
      try {
        delStmt.setString(1, handle);
        delStmt.setBoolean(2, true);
        delStmt.executeUpdate();
      } finally {
        delStmt.close();
      }
    } catch (SQLException sqlEx) {
      throw
        ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30, new StringBuffer()
        .append("problem deleting old version of instance ")
        .append(handle)
        .append(" before saving a new one").toString(), aConnection.getDBName(), 
        delSQL, new String[] {handle, "true"}
        );
    }
  }

  /**
   * Decides whether the page may be saved. When the database does not validate instances, only
   * messages already on the page make it invalid. Otherwise the dictionary validates the whole
   * page, but only if it has no messages yet, and isValid() gives the answer. An invalid page gets
   * an extra message and a BadInputException.
   */
  private static void validate(ClipboardPage aInstancePage, DatabaseImpl aDB) throws BadInputException {
        
    boolean pageValid = true;
        
    if( !aDB.areInstancesValidated() ){
		 
      if( aInstancePage.hasMessages() ){
        // the page already carries messages
        pageValid = false;
      }
		 
    }else{
				// ask the dictionary to validate the entire page
				if( aInstancePage.hasMessages() == false ){
					// Skipped when messages are already present; isValid() below is still read in
					// that case.
					aDB.getThread().getDictionary().validate(aInstancePage, true);
				}
			
				pageValid = aInstancePage.isValid();
		}
        
    if (! pageValid) {
		String message = "Database-BadInput-InvalidPage\tpage is not valid";
		aInstancePage.addMessage(message);
		throw new BadInputException(aInstancePage, "Trying to do a save of an invalid page");
	}
  }

  /**
   * Enforced only when the database requires locks for commit, the class allows locking and the
   * page was read from the database (its open time is set); new instances never need a lock. The
   * lock handle is derived from the page, and a null answer from holdsLock means it is no longer
   * held, which ends the save with LockGoneException.
   */
  private static void checkRequiredLock(ClipboardPage aInstancePage, 
                                        ClassDefinitionImpl aInstanceClass, 
                                        DatabaseImpl aDB) throws DatabaseException, LockGoneException{
    if (aDB.requireLocksForCommit() && aInstanceClass.allowsLocking() && ((ClipboardPageAPI)aInstancePage).getDBOpenTime() != null) {
      String lockKey = aDB.getLockManager().getLockHandle(aInstancePage);
      if(oLog.isDebugEnabled())
        oLog.debug(new StringBuffer().append("Verifying that we still hold lock \"").append(lockKey)
		  .append(" for deferred save of instance ")
		  .append(aInstancePage.getString("pzInsKey")).toString()
        );
      // The second argument is passed as null; a non-null result is all that is tested.
      LockManagerImpl.LockInformation lockInfo = ((LockManagerImpl)aDB.getLockManager()).holdsLock(lockKey, null);
      if(lockInfo == null) {
        String msg = StringUtils.concat(0, "The lock \"", lockKey,
        "\", required for this deferred save, is not held");
        throw new LockGoneException(lockKey, null, 30, msg, 
          null, null);
      }
    }
  }


  /**
   * Fills in the properties that identify the instance and sets pzInsKey last. The handle is
   * computed once at the start from the page as it was passed in. For internal tables it defaults
   * pxCreateDateTime, sets pxInsName and, for rules, pxInsId, pxHostId and pyRuleName; non-rules
   * get pxHostId only when stored in the base table. External tables get only the key comparison
   * and pzInsKey.
   */
  private static void setPropertiesOnSave(ClassDefinition aInstanceClass, ClipboardPage aInstancePage,
                                          boolean aIsInternal, DatabaseImpl aDB) throws DatabaseException {

    String handle = aDB.getHandle(aInstancePage);
        
    if (aIsInternal) {
            
      // if the pxCreateDateTime is blank, set it
      if (aInstanceClass.usesRuleResolution()) {
        String currentDate = aInstancePage.getString("pxCreateDateTime");
        // Only a blank value is replaced, so a creation time already on the page, such as one read
        // from the database, is kept.
        if (currentDate.equals(""))
          aInstancePage.putString("pxCreateDateTime", aDB.getDateFormat().format(new Date()));
      }
            
      String instanceName = InstanceName.getInstanceName(aInstancePage, (ClassDefinitionImpl)aInstanceClass);
      aInstancePage.putString("pxInsName", instanceName);
            
      if (aInstanceClass.isRule()) {
        aInstancePage.putString("pxInsId", InstanceName.getInsIdFromInsName(aInstanceClass.getName(), instanceName));
        aInstancePage.putString("pxHostId", aDB.getHostName());
                
        aInstancePage.putString("pyRuleName", InstanceName.getRuleName(aInstancePage, aInstanceClass));
      } else {					
				// if the class is stored in the base table, set pxHostId to the host you saved from
				DatabaseTableImpl table = ClassMap.getClassMap().getTableName(aInstanceClass.getName(), aDB);
				TableInformation tableInfo = TableInformationMap.getDBTableMap().get(table, aDB);
				String tableClassIsStoredIn = tableInfo.getName().getTableName();
				String baseTableName = ConnectionManager.getInstance().getBaseTableName();
				if (tableClassIsStoredIn.equals(baseTableName))
					aInstancePage.putString("pxHostId", aDB.getHostName());	
      }
    }
        
    // if the page already has a pzInsKey that does not match the computed handle, make sure the
    // instance gets reindexed and is treated as never having been in the db.

    String instanceHandle = aInstancePage.getStringIfPresent("pzInsKey");
        
    // For example, a page read with pzInsKey "A" whose key properties now give handle "B" gets
    // pzReindex "true" (internal tables only) and a cleared open time, so saveDeferred and save
    // queue an insert for "B" instead of an update. An absent or empty key changes nothing here.
    if (instanceHandle != null && instanceHandle.length() > 0) {
      if (! instanceHandle.equals(handle)) {
        if (aIsInternal) {
            aInstancePage.putString("pzReindex", "true");
        }
        ((ClipboardPageAPI)aInstancePage).setDBOpenTime(null);      // mark it as never been in the db
      }
    } 
        
    // Written whether or not it changed, so the page always leaves with the computed handle.
    aInstancePage.putString("pzInsKey", handle);
  }

  /**
   * Updates indexes through the deferred list only for internal tables, then always clears the
   * page's commit-scope changes. Callers in this class already skip this for external tables, so
   * the inner test repeats theirs.
   */
  private static void doIndexing(ClipboardPage aInstancePage, ClassSQL aSQL, DatabaseImpl aDB) throws DatabaseException {
        
    // do index checking if the class is internal
	if ( !aSQL.isExternal())
		Indexer.updateIndexes(aInstancePage, aDB.getDeferredOperationsForUpdate(), aDB);
        
    // make sure commit-scope changes don't interfere with future savings.
    Indexer.clearCommitScopeChanges(aInstancePage);
  }


  /**
   * Checks that the four key values fit their columns before anything is queued: pxObjClass,
   * pyClassName (only for classes using inheritance and only when the page has that property),
   * pzInsKey and pxInsName. A missing column raises ConfigurationException; a value longer than
   * its column adds a message to that property and raises BadTableMappingException.
   */
  private static void makeSureNoCriticalPropertiesAreTooBigForTheirColumns(ClipboardPage aInstancePage, 
                                                                           DatabaseImpl aDB)
    throws DatabaseException {
        
    String instanceClass = aInstancePage.getString("pxObjClass");
    
	DatabaseTableImpl table = ClassMap.getClassMap().getTableName(instanceClass, aDB);
	TableInformation tableInfo = TableInformationMap.getDBTableMap().get(table, aDB);
        
    // Read after setPropertiesOnSave has written it, so it equals the handle that will be stored.
    String handle = aInstancePage.getString("pzInsKey");
        
    // even though pxObjClass is internally set, the user could have set it to a value too long for its column
    Column column = tableInfo.getColumn("pxObjClass");
    if (column == null) {
          
      throw ConfigurationException.createMissingColumnException(instanceClass, 
                                                                table.getFullyQualifiedTableName(),
                                                                table.getDBName(), 
                                                                "pxObjClass", 
                                                                new StringBuffer()
          
                                                                .append("Cannot save instance ")
                                                                .append(handle).toString()
      );
    }
        
    String val = instanceClass;
    // For example, with a column length of 32 and a 40-character class name, the message fields
    // are the column name, the database, the table, 32, 40, the value, the class name and a
    // trailing null.
    if (val.length() > column.getLength()) {
      aInstancePage.getProperty("pxObjClass").addMessage(new StringBuffer().append("Database-BadTableMapping-KeyPropertyTooBig\t")
      .append(column.getName()).append("\t")
      .append(table.getDBName()).append("\t")
      .append(table.getTableName()).append("\t")
      .append(column.getLength()).append("\t")
      .append(val.length()).append("\t")
      .append(val).append("\t")
      .append(instanceClass).append("\t")
      .append((Object)null).toString()
      );
            
      throw
        BadTableMappingException.
        createKeyPropertyTooBigException(table.getDBName(), 
                                         table.getTableName(), 
                                         column.getName(), 
                                         column.getLength(),
                                         val.length(),
                                         val,
                                         instanceClass, 
                                         new StringBuffer()
            
                                         .append("Cannot save instance ")
                                         .append(handle).toString(), null, null);
    }
        
	    ClassDefinitionImpl classDef = ClassMap.getClassMap().getDef(instanceClass);
	    // The class definition here is looked up through the class map, not the definition
	    // resolved earlier in the save.
	    if (classDef.usesInheritance()) {
        // even though pyClassName is internally set, the user could have set it to a value too long for its column
        ClipboardProperty objectClassProperty = aInstancePage.getIfPresent("pyClassName");
        if(objectClassProperty != null) {
          column = tableInfo.getColumn("pyClassName");
          if (column == null) {
            String message = StringUtils.concat(0, "Cannot save instance ", handle);
            throw ConfigurationException.createMissingColumnException(instanceClass,
                table.getFullyQualifiedTableName(),
                table.getDBName(), "pyClassName", message);
          }
          // The checks stop at the first failure, so a page with several oversized values reports
          // only the first one, in the order pxObjClass, pyClassName, pzInsKey, pxInsName.
          val = objectClassProperty.getStringValue();
          if (val.length() > column.getLength()) {
            objectClassProperty.addMessage(new StringBuffer().append("Database-BadTableMapping-KeyPropertyTooBig\t")
             .append(column.getName()).append("\t")
             .append(table.getDBName()).append("\t")
             .append(table.getTableName()).append("\t")
             .append(column.getLength()).append("\t")
             .append(val.length()).append("\t")
             .append(val).append("\t")
             .append(instanceClass).append("\t")
             .append((Object)null).toString()
            );
            
            throw
            BadTableMappingException.
             createKeyPropertyTooBigException(table.getDBName(), 
                                              table.getTableName(), 
                                              column.getName(), 
                                              column.getLength(), 
                                              val.length(), 
                                              val, 
                                              instanceClass, 
                                              new StringBuffer()
             
                                              .append("Cannot save instance ")
                                              .append(handle).toString(), null, null
             
            );
          }
        }
      } 
    column = tableInfo.getColumn("pzInsKey");
        
    if (column == null) {
            
      throw ConfigurationException.createMissingColumnException(instanceClass, 
                                                                table.getFullyQualifiedTableName(),
                                                                table.getDBName(), 
                                                                "pzInsKey", 
                                                                new StringBuffer()

                                                                .append("Cannot save instance ")
                                                                .append(handle).toString()
      );
    }
        
    val = handle;
    if (val.length() > column.getLength()) {
      aInstancePage.getProperty("pzInsKey").addMessage(new StringBuffer().append("Database-BadTableMapping-KeyPropertyTooBig\t")
      .append(column.getName()).append("\t")
      .append(table.getDBName()).append("\t")
      .append(table.getTableName()).append("\t")
      .append(column.getLength()).append("\t")
      .append(val.length()).append("\t")
      .append(val).append("\t")
      .append(instanceClass).append("\t")
      .append((Object)null).toString()
      );
            
      throw
        BadTableMappingException.
        createKeyPropertyTooBigException(table.getDBName(), 
                                         table.getTableName(), 
                                         column.getName(), 
                                         column.getLength(),
                                         val.length(),
                                         val,
                                         instanceClass, 
                                         new StringBuffer()
            
                                         .append("Cannot save instance ")
                                         .append(handle).toString(), null, null);
    }
        
    column = tableInfo.getColumn("pxInsName");
    if (column == null) {
            
      throw ConfigurationException.createMissingColumnException(instanceClass, 
                                                                table.getFullyQualifiedTableName(),
                                                                table.getDBName(), 
                                                                "pxInsName", 
                                                                new StringBuffer()

                                                                .append("Cannot save instance ")
                                                                .append(handle).toString()
      );
    }
        
    // pxInsName is read from the page, so for external tables, where setPropertiesOnSave does not
    // set it, whatever value the page already holds is measured.
    val = aInstancePage.getString("pxInsName");
    if (val.length() > column.getLength()) {
      aInstancePage.getProperty("pxInsName").addMessage(new StringBuffer().append("Database-BadTableMapping-KeyPropertyTooBig\t")
      .append(column.getName()).append("\t")
      .append(table.getDBName()).append("\t")
      .append(table.getTableName()).append("\t")
      .append(column.getLength()).append("\t")
      .append(val.length()).append("\t")
      .append(val).append("\t")
      .append(instanceClass).append("\t")
      .append((Object)null).toString()
      );
            
      throw
        BadTableMappingException.
        createKeyPropertyTooBigException(table.getDBName(), 
                                         table.getTableName(), 
                                         column.getName(), 
                                         column.getLength(),
                                         val.length(),
                                         val,
                                         instanceClass, 
                                         new StringBuffer()
            
                                         .append("Cannot save instance ")
                                         .append(handle).toString(), null, null
      );
    }
  }

  /**
   * When locks are required and the class was resolved, queues an UpdateInstance for a copy of the
   * page that carries the failure's message and the throwable, so the failure stays on the
   * deferred list. Otherwise nothing is queued and the caller only rethrows.
   */
  private static void addErrorToDeferredList(ClipboardPage aInstancePage, ClassDefinition aClass, boolean aOnlyIfNew, Throwable aEx, DatabaseImpl aDB) throws DatabaseException {
  	if (aDB.requireLocksForCommit() && aClass != null) {
			// Copied with the same arguments as the snapshot in saveDeferred, so later edits to
			// the live page do not reach the queued record.
			ClipboardPage copy = aInstancePage.copy(false, true);
  		aDB.getDeferredOperationsForUpdate().add(aDB.getDeferredOperationsForUpdate().new UpdateInstance(copy, aOnlyIfNew, true, aEx.getMessage(), aEx));
  	}
  }
  
	/**
	 * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError with the
	 * same message, so the static logger initializer that calls it needs no checked exception
	 * handling.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
    
}
