package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/*********************************************************************************
 * JoinInfo interface implemented by one of the concrete implementation of "JoinInfo"
 * 
 *********************************************************************************/

public interface JoinInfo {

    /** Version information */
    String VERSION = ModuleVersion.register("$Id: JoinInfo.java 51350 2013-04-09 10:57:19Z DevDelta $");

    // Add join condition
    public void addJoinCondition ( Filter aFilterObj );

    // Get Prefix
    public String getPrefix ();

    // Get Join type
    public String getJoinType ();

    // Get filters of this join
    public Map<String, Filter> getFilters ();

    // Get expression indicating where conditions filtering logic
    public String getFilterLogic ();

    // Set expression indicating where conditions filtering logic
    public void setFilterLogic ( String filterLogic );

    // get the fromType of the joinInfo object
    public SQLConstants.FROM_TYPE getFromType ();

    /**
     * Returns Class Name.
     * 
     * @return Class Name
     */
    public String getClassName ();
    
    /**
     * Returns table name
     */
    public String getTableName();

    /**
     * @param isJoin
     *            indicates whether join is app context join or not
     */
    public void setRRAppContextJoin ( boolean isJoin );

    /**
     * @return true if it is app context join, else false.
     */
    public boolean isRRAppContextJoin ();
    
    /**
     * Returns FromClause from a joinInfo object
     * */
    public FromClause getFromClause();
}
