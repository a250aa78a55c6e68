package com.lanritec.belvarex.internal.etier.interfaces;

/**
 * This interface defines the services that may be performed on the Database
 * class. This is the business interface layer.
 */
public interface DatabaseBILocal
{
	static final String VERSION = "$Id: DatabaseBILocal.java 0 2024-03-15 20:51:46Z - $";

	/**
	 * Saves changes to this instance in a new transaction.
	 * @param aGlobalContext the AccessArea used for the global context.
	 * @param aForceUpdates boolean indicating whether optimistic locking
	 *    is to be ignored.
	 * @param aAbortOnLockConflict boolean indicating whether or not to abort
	 *    the save on a lock conflict.
	 */
	public void saveInOwnTransaction(Object aGlobalContext, boolean aForceUpdates, boolean aAbortOnLockConflict)
	    throws Exception;
	/**
	 * Returns a unique ID for the input data object.
	 *
	 * @param 	aParent					The parent of the data object for which the to-be-returned unique ID is for.
	 * @param	aDataPageClass			The page class of the top level data page.
	 * @param	aDataObj				The data object for which this method is called to get the unique ID for.
	 * @return	String					The unique ID for the input data object.
	 */
	public String getDataUniqueID(Object aParent, Object aDataPageClass, Object aDataObj) throws Exception;
	/**
	 * Saves a modified object.
	 * @param aParam is the logical param object containing the parameters for the call.
	 * @return the result of the save
	 */
	public Object save(Object aParam) throws Exception;
}
