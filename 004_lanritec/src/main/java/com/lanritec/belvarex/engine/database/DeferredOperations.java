/*
 * Collects pending database work for later handling: saves (inserts and updates) of instances and
 * index pages, deletes of instances, of single index rows and of every index of one purpose,
 * declarative change records and system pulse messages. Each operation resolves its class's
 * storage information (class definition, table, SQL and table metadata) when it is built, through
 * lookupClassInfo, which caches the result in a map. Copies made by the copy constructor or
 * createEmptyCopy share that map with the original. Operations sit in a TreeSet ordered so purpose
 * deletes come first, then by database, table, class and key, and add replaces pending entries
 * that have the same key. getSerializedForm turns every entry into a map of plain values, and
 * restoreSerializedForm rebuilds entries from those maps by their "pzOpClass" tag.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DeferredOperation;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Each list holds its own entry set, while its class-storage cache can be shared with copies made
 * from it.
 */
final class DeferredOperations
{
	public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: DeferredOperations.java,v 1.35 2007/04/30 15:59:17 jdoe Exp $");

	/**
	 * Shared logger for all the nested operation classes: serialization and restore failures go to
	 * error, and the list dump in add goes to debug.
	 */
	protected static final LogHelper oLog = new LogHelper(DeferredOperations.class);

	/**
	 This is our database connection.
	 */
	protected final DatabaseImpl mDB;

	/**
	 This map binds class names with their ClassStorageInformation.
	 */
	private final Map mClassInfo;

	/**
	 Class information. Retrieve all the information we need about
	 a class only once when it is first needed.
	 */
	static class ClassStorageInformation implements Comparable
	{
		/**
		 * Kept protected so DeleteIndex can pass the class definition straight to InstanceName
		 * when it builds an index handle.
		 */
		protected final ClassDefinitionImpl mClassDef;
		private final DatabaseTableImpl mDBTable;
		private final ClassSQL mClassSQL;
		private final TableInformation mTableInfo;

	    protected ClassStorageInformation(ClassDefinition aClassDef,
										  DatabaseTableImpl aDBTable,
										  ClassSQL aClassSQL,
										  TableInformation aTableInfo)
	    {
		    // The definition passed in must really be a ClassDefinitionImpl, otherwise this cast
		    // throws ClassCastException.
		    mClassDef = (ClassDefinitionImpl) aClassDef;
			mDBTable = aDBTable;
			mClassSQL = aClassSQL;
			mTableInfo = aTableInfo;
	    }

		/**
		 Returns the ClassDefinition
		 */
		ClassDefinition getClassDef()
		{
			return mClassDef;
		}

		/**
		 Returns the DatabaseTableImpl that stores this class
		 */
		DatabaseTableImpl getDBTable()
		{
			return mDBTable;
		}

		/**
		 Returns this table/class combination's ClassSQL
		 */
		ClassSQL getSQL()
		{
			return mClassSQL;
		}

		TableInformation getTableInfo()
		{
			return mTableInfo;
		}

		/**
		 Implements the Comparable interface.
		 */
		public int compareTo(Object aOther)
		{
			ClassStorageInformation otherStorage = (ClassStorageInformation)aOther;

			// Orders by database name, then table name, then class name. For example, two classes
			// stored in the same table of the same database sort alphabetically by class name, so
			// operations on one table end up next to each other in the sorted set.
			int dbCompare = mDBTable.getDBName().compareTo(otherStorage.mDBTable.getDBName());

			if (dbCompare == 0) {
				int tableCompare = mDBTable.getTableName().compareTo(otherStorage.mDBTable.getTableName());

				if (tableCompare == 0) {
					int classCompare = mClassDef.getName().compareTo(otherStorage.mClassDef.getName());

					return classCompare;
				}
				return tableCompare;
			}
			return dbCompare;
		}

		/**
		 Implements the Object equality interface.
		 */
		public boolean equals(Object aOther)
		{
			if (aOther == null) {
				return false;
			}

			if (aOther instanceof ClassStorageInformation) {
				ClassStorageInformation otherStorage = (ClassStorageInformation)aOther;
				// Equality and hashCode look only at the class name, while compareTo also looks at
				// database and table names.
				return this.mClassDef.getName().equals(otherStorage.mClassDef.getName());
			}
			return false;
		}

		/**
		 Implements the Object hashCode interface.
		 */
		public int hashCode()
		{
			// Hashes the class name alone, matching equals.
			return this.mClassDef.getName().hashCode();
		}
	}

	/**
	 * Sorted by Operation.compareTo. A TreeSet treats two operations as the same entry whenever
	 * compareTo returns 0, not when equals is true, and add on the set keeps the entry already
	 * present.
	 */
	private final Set mEntries = new TreeSet();

	/**
	 * Starts with a new, unshared class-storage cache.
	 */
	DeferredOperations(DatabaseImpl aDB)
	{
		this(aDB, new HashMap());
	}

	/**
	 * The copy reuses the original's cache map itself, so later lookups and a clear() on either
	 * list affect both. It gets its own entry set, filled with the same Operation objects.
	 */
	DeferredOperations(DeferredOperations aOriginal)
	{
		this(aOriginal.mDB, aOriginal.mClassInfo);
		mEntries.addAll(aOriginal.mEntries);
	}

	private DeferredOperations(DatabaseImpl aDB, Map aClassInfo)
	{
		mDB = aDB;
		mClassInfo = aClassInfo;
	}

	/**
	 * Same database and same shared cache, but no pending operations.
	 */
	DeferredOperations createEmptyCopy()
	{
		return new DeferredOperations(mDB, mClassInfo);
	}

	/**
	 * Matches the page's pxObjClass value exactly against five class names. Any other class,
	 * including a subclass of one of them, gives false.
	 */
	protected static boolean isConfigInstance(ClipboardPage aInstancePage)
	{
		String className = aInstancePage.getString("pxObjClass");
		return className.equals("Rule-Obj-Class") || className.equals("Data-Admin-DB-ClassGroup") || className.equals("Data-Admin-DB-Table") || className.equals("Rule-Obj-Property") || className.equals("Data-Admin-DB-Name");
	}

    /**
     * Base class for every deferred operation. Its constructor resolves storage information
     * through the enclosing list's cache. Subclasses supply the key, the text form and the
     * serialized form.
     */
    abstract class Operation implements Comparable
    {
	    /**
	     Store the ClassInformation because we use it all
	     over the place. That's just good sense.
	     */
	    protected final ClassStorageInformation mClassStorageInfo;

	    /**
	     Stream form recorded for this operation's instance.
	     */
	    protected byte[] mStreamForm;

	    protected boolean mFinal = false;

	    /**
	     If an error was encountered while executing this operation,
	     it is stored here.
	     */
	    protected SQLException mError = null;

		/**
		 * Instance lookup on the enclosing list, so every operation is tied to that list's cache.
		 * A DatabaseException from the lookup aborts construction of the operation.
		 */
		protected Operation(String aClassName) throws DatabaseException
		{
			mClassStorageInfo = lookupClassInfo(aClassName);
		}

		/**
		 Return's this operation's ClassStorageInformation.
		 <p>
		 This method is <b>final</b> to prevent it from being
		 overridden by subclasses.
		 */
		final ClassStorageInformation getClassStorageInfo()
		{
			return mClassStorageInfo;
		}

		/**
		 Return's this operation's class name.
		 */
		protected String getClassName()
		{
			return mClassStorageInfo.getClassDef().getName();
		}

	    /**
	     * The key drives sorting ties, replacement in add, and lookup in get and cancel. For
	     * instance and index operations it is the page handle.
	     */
	    protected abstract String getKey();

	  	public String toString()
		{
			// Prints the runtime class name and the key, for example "...$DeleteIndex: " followed
			// by the index handle.
			return StringUtils.concat(0, getClass().getName(), ": ", getKey());
		}

		/**
		 Saved operations first need to be reduced to serializeable form
		 (see {@link DeferredOperations#getSerializedForm()}. Each operation has its own
		 way of doing that.
		 */
	    public abstract Object serializedForm();


		/**
		 Implements the Comparable interface. Purpose deletes sort
		 before all other operations.
		 */
		public int compareTo(Object aOther)
		{
			// Casting requires the other element to be an Operation as well, which always holds
			// inside mEntries.
			Operation other = (Operation) aOther;

			int opSequenceCompare;
			// First step: a DeletePurposeForInstance ranks before any other kind of operation. For
			// example, comparing one against an InsertIndex gives -1, whatever their tables are.
			if (this instanceof DeletePurposeForInstance) {
				if (aOther instanceof DeletePurposeForInstance) {
					opSequenceCompare = 0;
				} else {
					opSequenceCompare = -1;
				}
			} else {
				if (aOther instanceof DeletePurposeForInstance) {
					opSequenceCompare = 1;
				} else {
					opSequenceCompare = 0;
				}
			}

			if (opSequenceCompare == 0) {
				int storageCompare;
				// When either side has no storage information, this step counts as equal and the
				// key alone decides.
				if ((mClassStorageInfo != null) && (other.mClassStorageInfo != null)) {
					storageCompare = mClassStorageInfo.compareTo(other.mClassStorageInfo);
				} else {
					storageCompare = 0;
				}

				if (storageCompare == 0) {
					// Final tie-breaker. For example, two UpdateInstance operations on the same
					// class differ only by handle, so they sort by the handle string.
					return getKey().compareTo(other.getKey());
				} else {
					return storageCompare;
				}
			} else {
				return opSequenceCompare;
			}
		}

		/**
		 * Stores the array reference as given. Later changes to the caller's array are visible
		 * through getStreamForm.
		 */
		public void setStreamForm(byte[] streamBytes)
		{
			mStreamForm = streamBytes;
		}

		public byte[] getStreamForm()
		{
			return mStreamForm;
		}

	    public void setFinal(boolean flag)
	    {
		    mFinal = flag;
	    }

	    public boolean getFinal()
	    {
		    return mFinal;
	    }

	    /**
	     * Holds whatever SQLException was passed to setError. It stays null until then.
	     */
	    public SQLException getError()
	    {
		    return mError;
	    }

	    public void setError(SQLException error)
	    {
		    mError = error;
	    }
	}

	/**
	 * Implemented by the operations that carry a clipboard page which has a lock handle.
	 */
	interface Lockable
	{
		/**
		 Returns the instance to lock for this deferred operation.
		 */
		ClipboardPage getInstanceToLock();
	}

	/**
	 * Implemented by the operations that save or delete a whole instance, as opposed to index or
	 * change-record operations. Carries the error details the operation was created with.
	 */
	interface PrincipalUpdate
	{
		/**
		 Returns true if this update is an update to a configuration
		 instance, and false if not.
		 */
		boolean isConfig();

		/**
		 Returns the instance being saved or deleted.
		 */
		ClipboardPage getInstance();

		String getErrorMsg();

		Throwable getException();
	}

    /**
     This is the superclass for Save operations.
     There are two basic types of saves: inserts and
     updates. Here we generalize to encompass both.
     */
    abstract class SaveOperation extends Operation
	    implements Lockable, PrincipalUpdate,
		               DeferredOperation.SaveInstance
    {
        private final ClipboardPage mInstance;
        /**
         * Not final, because setHandle can replace it. UpdateInstance does so when it is built
         * with an error message.
         */
        private String mHandle;
	    private final boolean mOnlyIfNew;
	    private final boolean mIsConfig;
	    private final String mErrorMsg;
		private final Throwable mException;
		/**
		 * Stays null when the database has no lock manager at construction time.
		 */
		private String mLockKey;

	    SaveOperation(ClipboardPage aInstance, boolean aOnlyIfNew, boolean aIsConfig) throws DatabaseException
	    {
			super(aInstance.getString("pxObjClass"));
		    mInstance = aInstance;
		    // The page's pzInsKey becomes both the handle and the key used for replacement in add.
		    mHandle = mInstance.getString("pzInsKey");
		    mOnlyIfNew = aOnlyIfNew;
		    mIsConfig = aIsConfig;
		    mErrorMsg = null;
		    mException = null;
			// The lock key is computed only when a lock manager exists.
			if (mDB.getLockManager()!=null) {
				mLockKey = mDB.getLockManager().getLockHandle(aInstance);
			}
	    }

	    /**
	     * Same as the plain constructor, but records an error message and exception that are
	     * reported through PrincipalUpdate.
	     */
	    SaveOperation(ClipboardPage aInstance, boolean aOnlyIfNew, boolean aIsConfig, String aErrorMsg, Throwable aException) throws DatabaseException
	    {
			super(aInstance.getString("pxObjClass"));
		    mInstance = aInstance;
		    mHandle = mInstance.getString("pzInsKey");
		    mOnlyIfNew = aOnlyIfNew;
		    mIsConfig = aIsConfig;
		    mErrorMsg = aErrorMsg;
		    mException = aException;
			if (mDB.getLockManager()!=null) {
				mLockKey = mDB.getLockManager().getLockHandle(aInstance);
			}
	    }

	    SaveOperation(Map aSerializedForm) throws DatabaseException
	    {
			super((String) aSerializedForm.get("pzClass"));
		    mHandle = (String) aSerializedForm.get("pzHandle");
		    // Unboxing requires pzOnlyIfNew and pzIsConfig to be present Booleans, otherwise it
		    // throws NullPointerException. serializedForm always writes both.
		    mOnlyIfNew = ((Boolean) aSerializedForm.get("pzOnlyIfNew")).booleanValue();
		    mIsConfig = ((Boolean) aSerializedForm.get("pzIsConfig")).booleanValue();
			String errorMsg = (String)aSerializedForm.get("pzErrorMsg");
			// A missing or empty message becomes null, matching serializedForm, which leaves the
			// entry out when the message is null.
			if (errorMsg == null || errorMsg.length() == 0) {
				mErrorMsg = null;
			} else {
				mErrorMsg = errorMsg;
			}
		    // The exception is never serialized, so every restored save has a null exception.
		    mException = null;
			byte [] pageData = (byte [])aSerializedForm.get("pzInstance");

			// A fresh page is filled from the stored bytes. On InvalidStreamError the problem is
			// logged and the page is kept as it was acquired, so the operation is still built.
			ClipboardPage thePage = ClipboardPageFactory.acquire();
			try {
				((ClipboardPageAPI)thePage).adoptStreamForm(pageData);
			}
			catch (InvalidStreamError e) {
				oLog.error("Error restoring instance data -- invalid stream", e);
			}
			mInstance = thePage;

			// The lock key is recomputed from the restored page rather than read from the map.
			if (mDB.getLockManager()!=null) {
				mLockKey = mDB.getLockManager().getLockHandle(mInstance);
			}
	    }

		/**
		 * Produces a map of plain values. pzOpClass is the tag restoreSerializedForm dispatches
		 * on, pzErrorMsg is written only when non-null, and pzInstance is left out when the page
		 * cannot produce a stream form.
		 */
		public Object serializedForm(String pzOpClass)
		{
			Map sf = new HashMap();
			sf.put("pzOpClass", pzOpClass);
			sf.put("pzClass", this.getClassName());
			sf.put("pzHandle", mHandle);
			sf.put("pzIsConfig", Boolean.valueOf(mIsConfig));
			sf.put("pzOnlyIfNew", Boolean.valueOf(mOnlyIfNew));
			if (mErrorMsg != null) {
				sf.put("pzErrorMsg", mErrorMsg);
			}
			try {
				byte [] pageData = ((ClipboardPageAPI)mInstance).getStreamForm();
				sf.put("pzInstance", pageData);
			}
			catch (InvalidStreamError ise) {
				oLog.error("Problem serializing instance data", ise);
			}
			return sf;
		}

		/**
		 * Example: opType "update", handle "H1", no error and onlyIfNew false give "<update
		 * instance H1 not only if new>". With an error, " ERROR " is inserted after the handle.
		 */
		public String toString(String opType)
		{
			StringBuffer rep = StringBufferFactory.acquire(512);
			rep.append("<");
			rep.append(opType);
			rep.append(" instance ");
			rep.append(mHandle);
			if (mErrorMsg != null) {
				rep.append(" ERROR ");
			}
			rep.append(mOnlyIfNew ? " only if new>" : " not only if new>");
			return StringBufferFactory.exchangeForString(rep);
		}

		/**
		 * Replaces the lock key taken at construction with one computed from the given page. The
		 * database must have a lock manager when this is called.
		 */
		void computeLockKeyFromInstance(ClipboardPage aInstance) throws DatabaseException
		{
			mLockKey = mDB.getLockManager().getLockHandle(aInstance);
		}

	    public ClipboardPage getInstance()
	    {
		    return mInstance;
	    }

	    public boolean onlyIfNew()
	    {
		    return mOnlyIfNew;
	    }

		/**
		 Return the instance we need to lock for a save: the
		 instance passed in to the constructor.
		 */
		public ClipboardPage getInstanceToLock()
		{
			return mInstance;
		}

		/**
		 * True only when the operation was flagged as a configuration save and the page's class is
		 * one of the five configuration classes.
		 */
		public boolean isConfig()
		{
			return mIsConfig && isConfigInstance(mInstance);
		}

		/**
		 * Because the key is the handle, a later insert, update or delete of the same handle
		 * replaces this save in add.
		 */
		protected String getKey()
		{
			return mHandle;
		}

		public String getErrorMsg()
		{
			return mErrorMsg;
		}

		public Throwable getException()
		{
			return mException;
		}

		public String getLockKey()
		{
			return mLockKey;
		}

		/**
		 * Changes the value getKey returns.
		 */
		public void setHandle(String aHandle)
		{
			mHandle = aHandle;
		}
    }

    /**
     * Save that inserts the instance. Its tag and its text form both say "insert".
     */
    class InsertInstance extends SaveOperation
    {
	    InsertInstance(ClipboardPage aInstance, boolean aOnlyIfNew, boolean aIsConfig) throws DatabaseException
	    {
		    super(aInstance, aOnlyIfNew, aIsConfig);
	    }

	    InsertInstance(ClipboardPage aInstance, boolean aOnlyIfNew, boolean aIsConfig, String aErrorMsg, Throwable aException) throws DatabaseException
	    {
		    super(aInstance, aOnlyIfNew, aIsConfig, aErrorMsg, aException);
	    }

	    InsertInstance(Map aSerializedForm) throws DatabaseException
	    {
		    super(aSerializedForm);
	    }

		public String toString()
		{
			return toString("insert");
		}

	    /**
	     * The tag "InsertInstance" matches the restore branch that rebuilds this class.
	     */
	    public Object serializedForm()
	    {
		    return serializedForm("InsertInstance");
	    }
    }

    /**
     * Save that updates the instance. Its tag and its text form both say "update".
     */
    class UpdateInstance extends SaveOperation
    {
	    UpdateInstance(ClipboardPage aInstance, boolean aOnlyIfNew, boolean aIsConfig) throws DatabaseException
	    {
		    super(aInstance, aOnlyIfNew, aIsConfig);
	    }

	    UpdateInstance(ClipboardPage aInstance, boolean aOnlyIfNew, boolean aIsConfig, String aErrorMsg, Throwable aException) throws DatabaseException
	    {
		    super(aInstance, aOnlyIfNew, aIsConfig, aErrorMsg, aException);
			// When an error message is given, the handle, and with it the key, comes from the
			// database's getHandle for the page instead of the page's pzInsKey.
			if (aErrorMsg != null) {
				setHandle(mDB.getHandle(getInstance()));
			}
	    }

	    UpdateInstance(Map aSerializedForm) throws DatabaseException
	    {
		    super(aSerializedForm);
	    }

		public String toString()
		{
			return toString("update");
		}

	    public Object serializedForm()
	    {
		    return serializedForm("UpdateInstance");
	    }
    }

    /**
     * Saves an index page. Its key is the page's pzInsKey, so a later index operation with the
     * same handle replaces it.
     */
    class InsertIndex extends Operation implements DeferredOperation.SaveIndex
    {
        private final ClipboardPage mIndex;
        private final String mHandle;

	    InsertIndex(ClipboardPage aIndex) throws DatabaseException
	    {
			super(aIndex.getString("pxObjClass"));
		    mIndex = aIndex;
		    mHandle = aIndex.getString("pzInsKey");
	    }

	    /**
	     * Restores from a map written by serializedForm. A bad stream is logged and leaves the
	     * acquired page unfilled.
	     */
	    InsertIndex(Map aSerializedForm) throws DatabaseException
	    {
			super((String) aSerializedForm.get("pzClass"));
		    mHandle = (String) aSerializedForm.get("pzHandle");
			byte [] pageData = (byte [])aSerializedForm.get("pzInstance");

			ClipboardPage thePage = ClipboardPageFactory.acquire();
			try {
				((ClipboardPageAPI)thePage).adoptStreamForm(pageData);
			}
			catch (InvalidStreamError e) {
				oLog.error("Error restoring instance data -- invalid stream", e);
			}
		    mIndex = thePage;
	    }

	    public ClipboardPage getInstance()
	    {
		    return mIndex;
	    }

	    protected String getKey()
	    {
		    return mHandle;
	    }

		public String toString()
		{
			return new StringBuffer().append("<insert index ").append(mHandle).append(">").toString();
		}

	    /**
	     * Writes class, handle and page bytes, but no error fields, since index saves carry none.
	     */
	    public Object serializedForm()
	    {
			Map sf = new HashMap();
			sf.put("pzOpClass", "InsertIndex");
			sf.put("pzClass", this.getClassName());
			sf.put("pzHandle", mHandle);
			try {
				byte [] pageData = ((ClipboardPageAPI)mIndex).getStreamForm();
				sf.put("pzInstance", pageData);
			}
			catch (InvalidStreamError ise) {
				oLog.error("Problem serializing instance data", ise);
			}
			return sf;
	    }
    }

    /**
     * Same as InsertIndex, but tagged and printed as an update.
     */
    class UpdateIndex extends Operation implements DeferredOperation.SaveIndex
    {
        private final ClipboardPage mIndex;
        private final String mHandle;

	    UpdateIndex(ClipboardPage aIndex) throws DatabaseException
	    {
			super(aIndex.getString("pxObjClass"));
		    mIndex = aIndex;
		    mHandle = aIndex.getString("pzInsKey");
	    }

	    UpdateIndex(Map aSerializedForm) throws DatabaseException
	    {
			super((String) aSerializedForm.get("pzClass"));
		    mHandle = (String) aSerializedForm.get("pzHandle");
			byte [] pageData = (byte [])aSerializedForm.get("pzInstance");

			ClipboardPage thePage = ClipboardPageFactory.acquire();
			try {
				((ClipboardPageAPI)thePage).adoptStreamForm(pageData);
			}
			catch (InvalidStreamError e) {
				oLog.error("Error restoring instance data -- invalid stream", e);
			}
		    mIndex = thePage;
	    }

	    public ClipboardPage getInstance()
	    {
		    return mIndex;
	    }

	    protected String getKey()
	    {
		    return mHandle;
	    }

		public String toString()
		{
			return new StringBuffer().append("<update index ").append(mHandle).append(">").toString();
		}

	    public Object serializedForm()
	    {
			Map sf = new HashMap();
			sf.put("pzOpClass", "UpdateIndex");
			sf.put("pzClass", this.getClassName());
			sf.put("pzHandle", mHandle);
			try {
				byte [] pageData = ((ClipboardPageAPI)mIndex).getStreamForm();
				sf.put("pzInstance", pageData);
			}
			catch (InvalidStreamError ise) {
				oLog.error("Problem serializing instance data", ise);
			}
			return sf;
	    }
    }

	/**
	 * Deletes a whole instance. It is lockable by its page and can carry an error message and
	 * exception.
	 */
	class DeleteInstance extends Operation implements Lockable, PrincipalUpdate,
														  DeferredOperation.DeleteInstance
    {
        private final ClipboardPage mInstance;
        private final String mHandle;
	    private final String mErrorMsg;
		private final Throwable mException;
		private String mLockKey;
 
	    DeleteInstance(ClipboardPage aInstance) throws DatabaseException
	    {
			super(aInstance.getString("pxObjClass"));
		    mInstance = aInstance;
		    mHandle = mInstance.getString("pzInsKey");
		    mErrorMsg = null;
		    mException = null;
			// Consults the database's lock manager directly, so a lock manager must exist whenever
			// a delete is created.
			mLockKey = mDB.getLockManager().getLockHandle(aInstance);
	    }

	    DeleteInstance(ClipboardPage aInstance, String aErrorMsg, Throwable aException) throws DatabaseException
	    {
			super(aInstance.getString("pxObjClass"));
		    mInstance = aInstance;
		    mHandle = mInstance.getString("pzInsKey");
		    mErrorMsg = aErrorMsg;
		    mException = aException;
			mLockKey = mDB.getLockManager().getLockHandle(aInstance);
		}

	    /**
	     * Mirrors the SaveOperation restore: an empty message becomes null, the exception is not
	     * restored, and the page and lock key are rebuilt.
	     */
	    DeleteInstance(Map aSerializedForm) throws DatabaseException
	    {
			super((String) aSerializedForm.get("pzClass"));
		    mHandle = (String) aSerializedForm.get("pzHandle");
			String errorMsg = (String)aSerializedForm.get("pzErrorMsg");
			if (errorMsg == null || errorMsg.length() == 0) {
				mErrorMsg = null;
			} else {
				mErrorMsg = errorMsg;
			}
		    mException = null;
			byte [] pageData = (byte [])aSerializedForm.get("pzInstance");

			// The factory page is cast to ClipboardPageAPI up front, so adoptStreamForm can be
			// called on it directly.
			ClipboardPageAPI thePage = (ClipboardPageAPI)ClipboardPageFactory.acquire();
			try {
				thePage.adoptStreamForm(pageData);
			}
			catch (InvalidStreamError e) {
				oLog.error("Error restoring instance data -- invalid stream", e);
			}
			mInstance = thePage;
			mLockKey = mDB.getLockManager().getLockHandle(mInstance);
	    }

	    public ClipboardPage getInstance()
	    {
		    return mInstance;
	    }

		public ClipboardPage getInstanceToLock()
		{
			return mInstance;
		}

		/**
		 * Depends only on the page's class, unlike SaveOperation, which also needs a config flag.
		 */
		public boolean isConfig()
		{
			return isConfigInstance(mInstance);
		}

		protected String getKey()
		{
			return mHandle;
		}

		public String getLockKey()
		{
			return mLockKey;
		}

		/**
		 * Example: handle "H2" with an error message gives "<delete instance H2 ERROR >".
		 */
		public String toString()
		{
			StringBuffer rep = StringBufferFactory.acquire(512);
			rep.append("<delete instance ");
			rep.append(mHandle);
			if (mErrorMsg != null) {
				rep.append(" ERROR ");
			}
			rep.append(">");
			return StringBufferFactory.exchangeForString(rep);
		}

	    public Object serializedForm()
	    {
			Map sf = new HashMap();
			sf.put("pzOpClass", "DeleteInstance");
			sf.put("pzClass", this.getClassName());
			sf.put("pzHandle", mHandle);
			if (mErrorMsg != null) {
				sf.put("pzErrorMsg", mErrorMsg);
			}
			try {
				byte [] pageData = ((ClipboardPageAPI)mInstance).getStreamForm();
				sf.put("pzInstance", pageData);
			}
			catch (InvalidStreamError ise) {
				oLog.error("Problem serializing instance data", ise);
			}
			return sf;
	    }

		public String getErrorMsg()
		{
			return mErrorMsg;
		}

		public Throwable getException()
		{
			return mException;
		}

    }

    /**
     * Deletes one index row, identified by index class, indexed instance, purpose and index count.
     * Its key is the computed index handle.
     */
    class DeleteIndex extends Operation implements DeferredOperation.DeleteIndex
    {
        private final String mIndexHandle;
	    private final String mPurpose;
	    private final int mIndexID;
	    private final String mIndexedInstanceHandle;

		public String toString()
		{
			return new StringBuffer().append("<delete index with purpose ").append(mIndexHandle).append(">").toString();
		}

	    /**
	     * Builds a key map from the class, the indexed instance handle, the count as a decimal
	     * string (3 becomes "3") and the purpose. InstanceName then turns it into a handle using
	     * this class's definition, which super has already looked up.
	     */
	    DeleteIndex(String aIndexClass, String aInstanceHandle, String aPurpose, int aIndexID) throws DatabaseException
	    {
			super(aIndexClass);
		    mPurpose = aPurpose;
		    mIndexID = aIndexID;
		    mIndexedInstanceHandle = aInstanceHandle;
			
			StringMap indexKeys = new HashStringMap();
			indexKeys.putString("pxObjClass", aIndexClass);
			indexKeys.putString("pxInsIndexedKey", aInstanceHandle);
			indexKeys.putString("pxIndexCount", String.valueOf(aIndexID));
			indexKeys.putString("pxIndexPurpose", aPurpose);
			mIndexHandle = InstanceName.getHandle(indexKeys, mClassStorageInfo.mClassDef, mDB);
	    }

	    /**
	     * The index handle is taken as stored, not recomputed. pzIndexID must be a present
	     * Integer, otherwise unboxing throws.
	     */
	    DeleteIndex(Map aSerializedForm) throws DatabaseException
	    {
			super((String) aSerializedForm.get("pzClass"));
		    mIndexedInstanceHandle = (String) aSerializedForm.get("pzIndexedInstanceHandle");
		    mIndexHandle = (String) aSerializedForm.get("pzIndexHandle");
		    mIndexID = ((Integer) aSerializedForm.get("pzIndexID")).intValue();
		    mPurpose = (String) aSerializedForm.get("pzPurpose");
		}

		public String getHandle()
		{
			return mIndexHandle;
		}

        public String getPurpose()
        {
            return mPurpose;
        }

        public int getIndexID()
        {
            return mIndexID;
        }

		public String getHandleOfIndexedInstance()
		{
			return mIndexedInstanceHandle;
		}

		protected String getKey()
		{
			return mIndexHandle;
		}

	    public Object serializedForm()
	    {
			Map sf = new HashMap();
			sf.put("pzOpClass", "DeleteIndex");
			sf.put("pzClass", this.getClassName());
			sf.put("pzIndexedInstanceHandle", mIndexedInstanceHandle);
			sf.put("pzIndexHandle", mIndexHandle);
			// The id is stored as an Integer so the restore constructor can unbox it.
			sf.put("pzIndexID", IntegerPool.get(mIndexID));
			sf.put("pzPurpose", mPurpose);
			return sf;
	    }
    }

    /**
     * Deletes all index rows of one purpose for one instance. It sorts ahead of every other
     * operation and blocks matching DeleteIndex operations in add.
     */
    class DeletePurposeForInstance extends Operation implements DeferredOperation.DeletePurposeForInstance
    {
		private final String mInstanceHandle;
		private final String mPurpose;
		private final String mKey;

		/**
		 * Parameter order is instance handle, index class, purpose, which differs from the
		 * DeleteIndex constructor.
		 */
		DeletePurposeForInstance(String aInstanceHandle, String aIndexClass, String aPurpose) throws DatabaseException
		{
			super(aIndexClass);
			mInstanceHandle = aInstanceHandle;
			mPurpose = aPurpose;
			// Key is the purpose, a space, then the handle. For example, purpose "P" and handle
			// "H" give "P H".
			mKey = StringUtils.concat(0, mPurpose, " ", mInstanceHandle);
		}

		DeletePurposeForInstance(Map aSerializedForm) throws DatabaseException
		{
			super((String) aSerializedForm.get("pzClass"));
			mInstanceHandle = (String) aSerializedForm.get("pzInstanceHandle");
			mPurpose = (String) aSerializedForm.get("pzPurpose");
			mKey = StringUtils.concat(0, mPurpose, " ", mInstanceHandle);
		}

		public String getHandle()
		{
			return mInstanceHandle;
		}

		public String getPurpose()
		{
			return mPurpose;
		}

		protected String getKey()
		{
			return mKey;
		}

		public String toString()
		{
			return new StringBuffer().append("<delete indexes for purpose ").append(mPurpose).append(", instance ").append(mInstanceHandle).append(">").toString();
		}

		public Object serializedForm()
		{
			Map sf = new HashMap();
			sf.put("pzOpClass", "DeletePurposeForInstance");
			sf.put("pzClass", getClassName());
			sf.put("pzInstanceHandle", mInstanceHandle);
			sf.put("pzPurpose", mPurpose);
			return sf;
		}
    }

    /**
     Records a change to a declarative rule instance, working with
     the clipboard page passed in.
     */
    class InsertDeclareChange extends Operation implements DeferredOperation.SaveChangeForDeclarative
    {
        private final ClipboardPage mIndex;
        private final String mHandle;

	    InsertDeclareChange(ClipboardPage aIndex) throws DatabaseException
	    {
			super(aIndex.getString("pxObjClass"));
		    mIndex = aIndex;
		    mHandle = aIndex.getString("pzInsKey");
	    }

	    InsertDeclareChange(Map aSerializedForm) throws DatabaseException
	    {
			super((String) aSerializedForm.get("pzClass"));
		    mHandle = (String) aSerializedForm.get("pzHandle");
			byte [] bPageData = (byte [])aSerializedForm.get("pzInstance");

			ClipboardPage cpPage = ClipboardPageFactory.acquire();
			try {
				((ClipboardPageAPI)cpPage).adoptStreamForm(bPageData);
			}
			catch (InvalidStreamError isErr) {
				oLog.error("Error restoring instance data -- invalid stream", isErr);
			}
		    mIndex = cpPage;
	    }

	    public ClipboardPage getInstance()
	    {
		    return mIndex;
	    }

	    protected String getKey()
	    {
		    return mHandle;
	    }

		public String toString()
		{
			return new StringBuffer().append("<insert declare change ").append(mHandle).append(">").toString();
		}

	    public Object serializedForm()
	    {
			Map sf = new HashMap();
			sf.put("pzOpClass", "InsertDeclareChange");
			sf.put("pzClass", this.getClassName());
			sf.put("pzHandle", mHandle);
			try {
				byte [] pageData = ((ClipboardPageAPI)mIndex).getStreamForm();
				sf.put("pzInstance", pageData);
			}
			catch (InvalidStreamError ise) {
				oLog.error("Problem serializing instance data", ise);
			}
			return sf;
	    }
    }

	/**
	 Delete all stored change information about a given instance.
	 */
    class DeleteChangesForInstance extends Operation implements DeferredOperation.DeleteChangesForDeclarative
    {
		private final String mInstanceHandle;
		private final String mKey;
        private final static String OP_PREFIX = "DeclareChanges ";

	    DeleteChangesForInstance(String aInstanceHandle) throws DatabaseException
	    {
			// Storage lookup always uses the System-Declare-Changes class here. The restore
			// constructor instead uses whatever pzClass was stored.
			super("System-Declare-Changes");
		    mInstanceHandle = aInstanceHandle;
	        // The prefix makes the key differ from the bare handle used by instance operations.
	        // For handle "H" the key is "DeclareChanges H", so add never lets the two replace each
	        // other.
	        mKey = StringUtils.concat(0, OP_PREFIX, mInstanceHandle); 
	    }

	    DeleteChangesForInstance(Map aSerializedForm) throws DatabaseException
	    {
			super((String) aSerializedForm.get("pzClass"));
		    mInstanceHandle = (String) aSerializedForm.get("pzInstanceHandle");
	        mKey = StringUtils.concat(0, OP_PREFIX, mInstanceHandle); 
	    }

		public String getKey()
		{
			return mKey;
		}

	    public String getHandle()
	    {
		    return mInstanceHandle;
	    }

		public String toString()
		{
			return new StringBuffer().append("<delete change information for ").append(mInstanceHandle).append(">").toString();
		}

	    public Object serializedForm()
	    {
			Map sf = new HashMap();
			sf.put("pzOpClass", "DeleteChangesForInstance");
			sf.put("pzClass", this.getClassName());
			sf.put("pzInstanceHandle", mInstanceHandle);
			return sf;
	    }
    }

	/**
	 * Queues a system pulse message. Its storage information always comes from Rule-Obj-Class,
	 * whatever class the event refers to.
	 */
	class InsertSystemPulseMessage extends Operation
	{
		private final String mMessageType;
		private final String mObjClass;
		private final String mInsKey;
		private final String mParameters;
		private final boolean mOnThisNode;
		private final boolean mOnAllSystems;
		private final String mKey;

		InsertSystemPulseMessage(String aMessageType, String aObjClass, String aInsKey, String aParameters, boolean aOnThisNode, boolean aOnAllSystems) throws DatabaseException
		{
			super("Rule-Obj-Class");
			mMessageType = aMessageType;
			mObjClass = aObjClass;
			mInsKey = aInsKey;
			mParameters = aParameters;
			mOnThisNode = aOnThisNode;
			mOnAllSystems = aOnAllSystems;
			// All six fields joined by "|" form the key, so one message replaces another only when
			// every field matches. For example, type "T", class "C", key "K", params "p", true and
			// false give "T|C|K|p|true|false", and a null field appears as "null".
			mKey = new StringBuffer().append(mMessageType).append("|").append(mObjClass).append("|").append(mInsKey).append("|").append(mParameters).append("|").append(mOnThisNode).append("|").append(mOnAllSystems).toString();
		}

		InsertSystemPulseMessage(Map aSerializedForm) throws DatabaseException
		{
			super((String) aSerializedForm.get("pzClass"));
			mMessageType = (String)aSerializedForm.get("pzMessageType");
			mObjClass = (String)aSerializedForm.get("pzEventObjClass");
			mInsKey = (String)aSerializedForm.get("pzEventInsKey");
			mParameters = (String)aSerializedForm.get("pzParameters");
			// Both flags must be present Booleans in the map, otherwise unboxing throws
			// NullPointerException.
			mOnThisNode = ((Boolean)aSerializedForm.get("pzOnThisNode")).booleanValue();
			mOnAllSystems = ((Boolean)aSerializedForm.get("pzOnAllSystems")).booleanValue();
			mKey = new StringBuffer().append(mMessageType).append("|").append(mObjClass).append("|").append(mInsKey).append("|").append(mParameters).append("|").append(mOnThisNode).append("|").append(mOnAllSystems).toString();
		}

		public String getMessageType()
		{
			return mMessageType;
		}

		public String getEventObjectClass()
		{
			return mObjClass;
		}

		public String getEventInsKey()
		{
			return mInsKey;
		}

		public String getParameters()
		{
			return mParameters;
		}

		public boolean getOnThisNode()
		{
			return mOnThisNode;
		}

		public boolean getOnAllSystems()
		{
			return mOnAllSystems;
		}

		public String toString()
		{
			return new StringBuffer().append("<insert system pulse event [message type: ").append(mMessageType)
					.append(", obj class = ").append(mObjClass).append(", ins key = ").append(mInsKey)
					.append(", params: ").append(mParameters).append(" ")
					.append(mOnThisNode ? "on all nodes, including this one " : "on all nodes, except for this one")
					.append(mOnAllSystems ? " on all systems " : " on just this system").append("]>").toString();
		}

		public Object serializedForm()
		{
			HashMap hmSerializable = new HashMap();
			hmSerializable.put("pzOpClass", "InsertSystemPulseMessage");
			hmSerializable.put("pzClass", getClassName());
			hmSerializable.put("pzMessageType", mMessageType);
			hmSerializable.put("pzEventObjClass", mObjClass);
			hmSerializable.put("pzEventInsKey", mInsKey);
			hmSerializable.put("pzParameters", mParameters);
			// Boolean constants are written so the restore constructor can unbox them.
			hmSerializable.put("pzOnThisNode", mOnThisNode ? Boolean.TRUE : Boolean.FALSE);
			hmSerializable.put("pzOnAllSystems", mOnAllSystems ? Boolean.TRUE : Boolean.FALSE);
			return hmSerializable;
		}

		protected String getKey()
		{
			return mKey;
		}
	}

	/**
	 Add an operation to the deferred list, replacing any operation
	 with the same key.
	 */
	void add(Operation aOp)
	{
		// Stays true unless a pending purpose delete already covers the incoming index delete.
		boolean addOp = true;
		for (Iterator opIter = mEntries.iterator(); opIter.hasNext(); ) {
			Operation deferredOp = (Operation)opIter.next();
			// Index deletes are not added while a purpose delete for the same instance and purpose is pending
			if ((aOp instanceof DeleteIndex) && (deferredOp instanceof DeletePurposeForInstance)
					&& ((DeletePurposeForInstance) deferredOp).getHandle().equals(((DeleteIndex) aOp).getHandleOfIndexedInstance())
					&& ((DeletePurposeForInstance) deferredOp).getPurpose().equals(((DeleteIndex) aOp).getPurpose())) {
				// The incoming delete is not added, but the scan goes on. Any other entry with the
				// same key is still removed, so a pending DeleteIndex with that key is dropped and
				// nothing replaces it.
				addOp = false;
				continue;
			}
			// Same key means the new operation supersedes the old one, even when they are
			// different kinds. Removal goes through the iterator so the TreeSet scan can continue.
			if (aOp.getKey().equals(deferredOp.getKey())) {
				opIter.remove();
			}
		}
		if (addOp) {
			// Inserted after the scan, at the position compareTo gives it. This happens only after
			// all same-key entries have been removed.
			mEntries.add(aOp);
			// At debug level, logs the new operation and then every entry in sorted order.
			if (oLog.isDebugEnabled()) {
				oLog.debug("Added operation " + aOp + " to deferred list; list of operations is now");
				for (Iterator entryIter = mEntries.iterator(); entryIter.hasNext(); ) {
					oLog.debug("\t" + entryIter.next());
				}
			}
		}
	}

	/**
	 Return all operations in this deferred operation list.
	 */
	Collection getOps()
	{
		// Returns the live set itself, so callers see later changes, and a removal made through it
		// changes this list.
		return mEntries;
	}

	/**
	 This method will return an operation with a given key, or NULL
	 if none exists.
	 */
	Operation get(String aHandle)
	{
		// Linear scan in sorted order that returns the first entry with an equal key. aHandle must
		// be non-null, since equals is called on it.
		for (Iterator entryIter = mEntries.iterator(); entryIter.hasNext(); ) {
			Operation deferredOp = (Operation)entryIter.next();
			if (aHandle.equals(deferredOp.getKey())) {
				return deferredOp;
			}
		}
		return null;
	}

    /**
     Remove any operations whose key matches the given handle.
     */
    void cancel(String aHandle)
    {
		// Removes every matching entry, not just the first, through the iterator.
		for (Iterator entryIter = mEntries.iterator(); entryIter.hasNext(); ) {
			Operation deferredOp = (Operation)entryIter.next();
			if (aHandle.equals(deferredOp.getKey())) {
				entryIter.remove();
			}
		}
    }

	/**
	 Clears both the cached class information and the operations.
	 */
	void clear()
	{
		// The cache may be shared with copies, so clearing it here makes their next lookups
		// rebuild entries too.
		mClassInfo.clear();
	    mEntries.clear();
	}

    /**
     Discards all pending operations.
     */
    void rollback()
    {
	    // Unlike clear, keeps the cached class information for reuse.
	    mEntries.clear();
    }

    boolean isEmpty()
    {
	    return mEntries.isEmpty();
    }

    /**
     Return the ClassStorageInformation for a class, creating and
     caching it on first use.
     */
    protected ClassStorageInformation lookupClassInfo(String aClassName) throws DatabaseException
    {
	    // Cached by class name. An entry is built only once per map and stays until clear().
	    ClassStorageInformation classInfo = (ClassStorageInformation) mClassInfo.get(aClassName);

	    if (classInfo == null) {
		    // The class definition, SQL, table and table information all come from the shared
		    // ClassMap and TableInformationMap, keyed by the class name and this database.
		    ClassDefinitionImpl instanceClass = ClassMap.getClassMap().getDef(aClassName);
		    instanceClass.isConsideredInvocation();

            // The SQL is fetched for the database's current thread.
            ClassSQL storage = ClassMap.getClassMap().getSQL(aClassName, 
			                                                 mDB.getThread()); 
			DatabaseTableImpl tableName = ClassMap.getClassMap().getTableName(aClassName, mDB);
			// Table metadata is looked up for the table that stores this class.
			TableInformation tableInfo = TableInformationMap.getDBTableMap().get(tableName, mDB);

		    classInfo = new ClassStorageInformation(instanceClass, tableName, storage, tableInfo);
		    mClassInfo.put(aClassName, classInfo);
	    }

	    return classInfo;
    }

	public Object getSerializedForm()
	{
	    // Serialized in the set's sort order, one map per operation, each built by that
	    // operation's own serializedForm.
	    List list = new ArrayList(mEntries.size());
	    for (Iterator itr = mEntries.iterator(); itr.hasNext(); ) {
		    Operation op = (Operation) itr.next();
		    Object sf = op.serializedForm();
		    list.add(sf);
	    }
	    return list;
    }

    public void restoreSerializedForm(Object aSerializedForm)
    {
		// A null argument restores nothing and leaves the current entries alone.
		if (aSerializedForm == null) {
			return;
		}

	    // Expects a List of Maps as built by getSerializedForm. Anything else causes a
	    // ClassCastException here or on each element.
	    List list = (List) aSerializedForm;
	    for (Iterator itr = list.iterator(); itr.hasNext(); ) {
		    Map sf = (Map) itr.next();
		    Operation op = null;
		    try {
			    // The pzOpClass tag picks which restore constructor rebuilds the entry. Each
			    // branch name matches the tag its serializedForm writes.
			    String theClass = (String) sf.get("pzOpClass");

			    if ("DeleteIndex".equals(theClass)) {
				    op = new DeleteIndex(sf);
			    } else if ("DeleteInstance".equals(theClass)) {
				    op = new DeleteInstance(sf);
			    } else if ("DeletePurposeForInstance".equals(theClass)) {
				    op = new DeletePurposeForInstance(sf);
			    } else if ("InsertIndex".equals(theClass)) {
				    op = new InsertIndex(sf);
			    } else if ("InsertInstance".equals(theClass)) {
				    op = new InsertInstance(sf);
			    } else if ("UpdateIndex".equals(theClass)) {
				    op = new UpdateIndex(sf);
			    } else if ("UpdateInstance".equals(theClass)) {
				    op = new UpdateInstance(sf);
			    } else if ("InsertDeclareChange".equals(theClass)) {
				    op = new InsertDeclareChange(sf);
			    } else if ("DeleteChangesForInstance".equals(theClass)) {
				    op = new DeleteChangesForInstance(sf);
			    } else if ("InsertSystemPulseMessage".equals(theClass)) {
			    	op = new InsertSystemPulseMessage(sf);
			    } else {
				    // An unknown tag is logged and op stays null, so that entry is skipped.
				    oLog.error("Unknown Operation subclass: " + theClass);
			    }
		    } catch (DatabaseException de) {
			    // A failure building one entry is logged and only that entry is lost. The
			    // remaining maps are still restored.
			    oLog.error("Exception while restoring deferred operations", de);
		    }

		    if (op != null) {
			    // Added straight to the set, bypassing add, so there is no key replacement and no
			    // purpose-delete check. An entry that compares equal to one already present is not
			    // added.
			    mEntries.add(op);
		    }
	    }
    }

	public String toString()
	{
		// Lists every entry's toString in sorted order.
		return mEntries.toString();
	}
}
