package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PageResultSetIterator;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Set;

/**
 * This interface abstracts various database operations 
 * 
 *
 */
public interface ImporterDataModel
{

    /** VERSION of this file */
    public final static String VERSION = ModuleVersion.register("$Id: ImporterDataModel.java 205860 2016-07-28 21:08:02Z AlexMorgan $");

    /**
     * Clear all of the shipped instances for the given class
     *  
     * @param clazz the class in question
     * @throws DatabaseException
     */
    public void clearShippedInstancesOfClass(String clazz) throws DatabaseException;

    /**
     * Clear all of the non-Pega-shipped instances for the given class
     *  
     * @param clazz the class in question
     * @param validIDs a Collection of Strings containing the IDs of the rules that should NOT be removed
     * @throws DatabaseException
     */
    public void clearNonPegaInstancesOfClass(String clazz, Set<String> validIDs) throws DatabaseException;

    /**
     * Clear ALL of the instances for the given class (Use with care!)
     *  
     * @param clazz the class in question
     * @throws DatabaseException
     */
    public void clearInstancesOfClass(String clazz) throws DatabaseException;
    
    /**
     * Rebuild the class map from the current classes
     *  
     * @throws DatabaseException
     */
    public void rebuildClassMap() throws DatabaseException;

    
    /**
     * Get a ResultSetIterator the set of pages for the given class
     * 
     * @param className (fully qualified)
     * @return ResultSetIterator
     * @throws DatabaseException
     */
    public PageResultSetIterator getResultSetIteratorForClass(String className)
        throws DatabaseException;

    /**
     * Get a ResultSetIterator for ALL concrete classes derived from the given base class
     * @param className (fully qualified)
     * @return ResultSetIterator
     * @throws DatabaseException
     */
    public PageResultSetIterator getResultSetIteratorForBaseClass(String className)
        throws DatabaseException;

    /**
     * Get a ResultSetIterator for ALL classes derived from the Rule- class
     * @param className (fully qualified)
     * @return ResultSetIterator
     * @throws DatabaseException
     */
    public PageResultSetIterator getResultSetIteratorForRuleClass(String className)
        throws DatabaseException;

    /**
     * Is a rule with the given key in the rule table?
     * @param rulekey
     * @return true if the rule is found
     */
    public boolean isRuleResolved(String rulekey);

    /**
     * Get the primary DB the model is operating on
     * @return EngineDatabase
     */
    public EngineDatabase getDatabase();

    /**
     * Provide a ResultSetIterator for the given index class over a specific range
     * @param className
     * @param matchCriteria - values to match against
     * @param startIndex - row number (0 based)
     * @param recordCount - total number of records to retrieve (-1 means retrieve all)
     * @param checkForTruncation - if true, truncate classes which are not index classes
     * @return ResultSetIterator
     * @throws DatabaseException
     */
    public PageResultSetIterator getResultSetIteratorForIndexClass(String className, 
                                                                   String matchCriteria, 
                                                                   int startIndex, 
                                                                   int recordCount, 
                                                                   Set<String> moveKeysSet, 
                                                                   boolean checkForTruncation)
        throws DatabaseException;
    
    /**
     * Deletes the instances of className that the inventory marks for delete, logging through
     * oLog; count is passed through to the implementation, which defines its meaning.
     */
    public void deleteInstancesMarkedForDelete(
    	    int count, Inventory inventory, IMgmtLog oLog, String className)
    	        throws PRException;
    
    /**
     * Removes index rows that refer to the given key and returns how many rows were deleted, so
     * zero means none were found.
     */
    public int deleteIndexReferencesForKey(String key)
        throws DatabaseException;
    
}
