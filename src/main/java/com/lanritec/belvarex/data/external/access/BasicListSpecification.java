package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Iterator;

/**
 *  Objects of this interface provide sufficient ListSpecification support to
 *  satisfy QueryPageList's need for construction of a single-condition query.
 *  <p>
 *  Other classes can subclass BasicListSpecification Class of type
 *  BasicListSpecification interafce like Listorepations
 */

public interface BasicListSpecification extends ConditionListSpecification
{
    /**
     * Registers this interface's version tag with ModuleVersion when the class loads.
     */
    public static final String VERSION = ModuleVersion.register("$Id: BasicListSpecification.java 190652 2016-05-03 18:31:35Z EvanHart $");

    @Override
    public EngineClassDefinition.I getObjectClass();
	
    @Override
    public ClassDefinition getInstanceClass();
    
    /**
     * True when the list covers the whole class group instead of one class.
     */
    public boolean listsEntireClassGroup();

    @Override
    public Iterator getOutputProperties();

    /**
     * Cap on the number of rows returned to the caller, as opposed to getMaxRowsFromDB.
     */
    public int getMaxResultCount();

    @Override
    public int getMaxRowsFromDB(ListInformationAPI.I listInfo) throws DatabaseException;

    /**
     * Handle at which listing starts.
     */
    public String getStartHandle();

    public Iterator getConditions();

    public Iterator getSortProperties();

    public void setListEntireClassGroup (boolean listClassGroup) ;

    public void setOutputProperties (String[] outputProperties) ;

    /**
     * Adds one sort key. setSortProperties sets the whole list at once.
     */
    public void addSort( String propertyName, SortOrder.Direction direction );

    public void setSortProperties (String[] sortProperties) ;

    public void setMaxResultCount (int maxReturned) ;

    /**
     * Adds a single comparison. The helpers below are shorthands for common operators.
     */
    public void addCondition (String propName, ListCondition.Operator comparisonOp, String compareTo);

    public void addLikeCondition (String propName, String compareTo);

    public void addNotLikeCondition (String propName, String compareTo);

    public void addEqualsCondition (String propName, String compareTo);

    /**
     * Varargs, so a call with no values is legal. What that produces is up to the implementation.
     */
    public void addInCondition(String propName, String... values);

    @Override
    public boolean checkSecurity();

    public ResultIteratorResultPackager getResultIteratorPackager();

    @Override
    public ClassDefinition getResultClass();
    
    /**
     * Sets the fetch size to use when retrieving result rows.  This is a hint,
     * and only one phase will use it.  ListPhases (and their drivers) may paginate,
     * i.e. fetch a resultset one page at a time in many steps.  For the simple case
     * such as most of the ListorOperations use cases currently -- a "pure" DB list,
     * one where the query is written once and will execute as one DB query, and may
     * return a sizable number of rows (greater than say 100) this is a performance
     * tuning mechanism for memory vs. performance.
     * 
     * Some databases will define this as the "batch" size while performing an array
     * style fetch of the rows.  Database drivers are at their discretion as to whether
     * to honor this parameter, and Oracle explicitly does not.
     * 
     * 0 or negative integers for this parameter typically would result in the fetch
     * size being set so that the databaes implementations run their default number
     * of rows per fetch (blocking 0.k behavior).
     */
    public void setFetchSize(int fetchSize);
    /**
     * Returns the hint set through setFetchSize.
     */
    public int getFetchSize();
    
    /**
     * Instruct the list phases to operate under optimal performance for large results.
     * This may increase memory overhead in "small" query cases for getting those very low-latency
     * results back. Default is false.  Setting this true tells the phase to optimize for
     * large results, even if every query executed is going to run a fairly tiny number of records.
     */
    public void setOptimizeForLargeResults(boolean value);
    
    /**
     * Defaults to false, as described on the setter.
     */
    public boolean isOptimizeForLargeResults();

}
