package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.database.DeferredOperations.InsertInstance;
import com.lanritec.belvarex.engine.database.DeferredOperations.Operation;
import com.lanritec.belvarex.engine.database.DeferredOperations.UpdateInstance;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * The StatementOperationStore is a specialized data structure for batch operations. A statement object provides
 * the store for a list of instance objects and operations. When adding an operation to the statement, add the
 * operation object (with its instance information) to a HashMap using as its key the operation number.
 * The operation number is the operation's order about-to-execute within the statement. The
 * StatementOperationStore provides the support for setting, getting, and processing the operation objects in the
 * appropriate order.
 */
final class StatementOperationStore
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";

	/** V E R S I O N **/
	public static final String VERSION = ModuleVersion.register("$Id$");

	/** Log instance **/
	private static final LogHelper oLog = new LogHelper(
	  (StatementOperationStore.statementOperationStoreClass == null) ? 
	    (statementOperationStoreClass = 
	     classForName("com.lanritec.belvarex.engine.database.StatementOperationStore")) : 
	    StatementOperationStore.statementOperationStoreClass);

	/**
	 * The counter for the operations stored.
	 */
	private int mOpCount = -1;

	/** The text of the SQL that was batched. */
	private String mStatement;

	/** The PreparedStatement to the database representing the SQL text. */
	private DatabasePreparedStatement mPreparedStatement;

	/**
	 * The collection of the operation's in store.
	 */
	private final HashMap mOps = new HashMap();

	/**
	 * The modification state of the operation store.
	 */
	private boolean mAltModified = false;

	/** Cached class reference used to create the log instance. */
	static Class statementOperationStoreClass;

	/**
	 * StatementOperationStore constructor.
	 *
	 * @param	astmt			the SQL text of the statement.
	 * @param	aDbStmt			the DatabasePreparedStatement identifier.
	 */
	StatementOperationStore( String astmt, DatabasePreparedStatement aDbStmt )
	{
		// The SQL text and prepared statement are fixed for the life of the store; only the
		// operations are cleared and refilled between batches.
		mStatement = astmt;
		mPreparedStatement = aDbStmt;
	}

	/**
	 * Returns this StatementOperationStore's text.
	 *
	 * @return String the Operation Store text.
	 */
	String getStatementText() { return mStatement; }

	/**
	 * Returns this StatementOperationStore's DatabasePreparedStatement.
	 *
	 * @return DatabasePreparedStatement the prepared statement identifier.
	 */
	DatabasePreparedStatement getPreparedStatement() { return mPreparedStatement; }

	/**
	 * Processing of alternative operation of insert and update for instances whose
	 * result in the batch is zero or -3. Operations that are not final are re-run
	 * through their alternative operation.
	 *
	 * @param	aResults		the results array from the implicit statement operation.
	 * @param	errors			the errors array sourced from the batch update process.
	 * @param	aConnection		the DatabaseConnection to use.
	 * @param	aDb				the BelvaRex DatabaseImpl.
	 */
	void performAltOps( int[] aResults, SQLException[] errors, DatabaseConnection aConnection, DatabaseImpl aDb )
		 throws SQLException, DatabaseException, InvalidStreamError
	{
		// The flag is set before any result is examined, so isModified() reports true after any
		// call, even when no result qualified or a later step threw.
		mAltModified = true;
		for ( int i = 0; i < aResults.length; i++ )
		{
			// Only a result of 0 or -3 triggers the alternative operation; -3 is the JDBC
			// Statement.EXECUTE_FAILED value. Every other count, including -2 (SUCCESS_NO_INFO),
			// is left alone.
			if ( (aResults[i] == 0) || (aResults[i] == -3) )
			{
				// Result position i is used directly as the operation number, so operations must
				// have been put in the same order the batch was built, starting at zero.
				Operation aOp = getOperation( i );
				// A final operation is never re-run, even when its batch result was 0 or -3.
				if ( !aOp.getFinal() )
				{
					// The errors array is read at the same index as aResults, so it must be at
					// least as long; a null entry keeps any error already set on the operation.
					if ( errors[i] != null ) aOp.setError( errors[i] );
					if ( aOp instanceof InsertInstance )
					{
						InsertInstance saveOp = (InsertInstance)aOp;
						ClipboardPage instancePage = saveOp.getInstance();
						ClassDefinitionImpl instanceClass = (ClassDefinitionImpl)saveOp.getClassStorageInfo().getClassDef();
						ClassSQL storage = saveOp.getClassStorageInfo().getSQL();
						TableInformation tableInfo = saveOp.getClassStorageInfo().getTableInfo();
						if(oLog.isDebugEnabled()) oLog.debug("\t\tUpdating instance " + instancePage.getString("pzInsKey"));
						// An insert that did not take effect is retried through its alternative,
						// which the log message describes as an update.
						Saver.saveAltOp( instancePage, saveOp.getStreamForm(), instanceClass, storage, tableInfo, aConnection, aDb, aOp );
					}
					else if ( aOp instanceof UpdateInstance )
					{
						UpdateInstance saveOp = (UpdateInstance)aOp;
						ClipboardPage instancePage = saveOp.getInstance();
						ClassDefinitionImpl instanceClass = (ClassDefinitionImpl)saveOp.getClassStorageInfo().getClassDef();
						ClassSQL storage = saveOp.getClassStorageInfo().getSQL();
						TableInformation tableInfo = saveOp.getClassStorageInfo().getTableInfo();
						// An update that did not take effect is retried through its alternative,
						// which the log message describes as an insert.
						if(oLog.isDebugEnabled()) oLog.debug("\t\tInserting instance " + instancePage.getString("pzInsKey"));
						Saver.saveAltOp( instancePage, saveOp.getStreamForm(), instanceClass, storage, tableInfo, aConnection, aDb, aOp );
					}
				}
			}
		}
	}

	/**
	 * Puts an operation object to the StatementOperationStore. The key is an (int) value associated
	 * with the operation object in the order provided. It is used to later retrieve the object.
	 * <p>
	 * The object that is "putted" can be of different types (e.g, InsertInstance, UpdateInstance).
	 * The object should provide all of the information necessary to process that object.
	 *
	 * @param	aOps		the Operation object to add to the Store.
	 */
	void putOperation( Operation aOps)
	{
		// The counter starts at -1, so the first operation gets number 0, matching index 0 of the
		// batch results array. Three puts give keys 0, 1 and 2.
		mOpCount++;
		Integer idx = new Integer(mOpCount);
		mOps.put(idx, aOps );
	}

	/**
	 * Gets the operation object requested by the operation number. If the object is not found,
	 * null is returned.
	 *
	 * @param	aIdx			the Operation number identifier.
	 * @return	Operation		the operation obtained from the Store.
	 */
	Operation getOperation( int aIdx )
	  throws DatabaseException, SQLException
	{
		Integer idx = new Integer(aIdx);
		// An unknown number, such as one past the last put, yields null rather than an exception.
		Operation op = (Operation)mOps.get(idx);
		return op;
	}

	/**
	 * Clears all the operation objects in the Store.
	 */
	void clearAllOperations()
	{
		// Resetting the counter to -1 makes the next put use number 0 again; the modified flag is
		// not touched here.
		mOpCount = -1;
		mOps.clear();
	}

	/**
	 * Returns whether the Operation Store was modified with an alt Op.
	 *
	 * @return	boolean		returns true if the store has been modified.
	 */
	boolean isModified() { return mAltModified; }

	/**
	 * Sets the modification state of the Operation Store.
	 *
	 * @param	aFlag		the modification state flag to set.
	 */
	void setModified(boolean aFlag) { mAltModified = aFlag; }

	/**
	 * Gets the final operation flag.
	 *
	 * @param	aIdx		the operation number identifier.
	 * @return	boolean		final state for the operation.
	 */
	boolean isFinal(int aIdx)
	{
		Integer idx = new Integer(aIdx);
		Operation op = (Operation)mOps.get(idx);
		// Unlike getOperation, this dereferences the looked-up operation, so an unknown number
		// throws NullPointerException.
		return op.mFinal;
	}

	/**
	 * Gets an error for the opertaion.
	 *
	 * @param	aIdx			the operation number identifier.
	 * @return	SQLException	SQL error for the operation.
	 */
	SQLException hasError(int aIdx)
	{
		Integer idx = new Integer(aIdx);
		Operation op = (Operation)mOps.get(idx);
		return op.getError();
	}

	/**
	 * Used to load the class (i.e., 'static' block)
	 * @param className  Name of the class to load
	 * @return the loaded class
	 */
	static Class classForName(String className) {
	     try {
	      return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	      // A missing class is rethrown as an Error so the static logger initializer needs no
	      // checked exception handling.
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	  }

}	// end StatementOperationStore
