package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Map;

/*********************************************************************************
 * JoinClause interface holds list of "JoinInfo" objects
 * 
 *********************************************************************************/

public interface JoinClause {

    /** Version information */
    String VERSION = ModuleVersion.register("$Id: JoinClause.java 54959 2013-05-10 08:12:09Z DevBravo $");

    /**
     * Adds an JoinInfo to the list.
     * 
     * @param join
     *            JoinInfo object
     */
    public void addJoinInfo ( JoinInfo join );

    /**
     * Returns JoinList.
     * 
     * @return JoinList
     */
    public List<JoinInfo> getJoinList ();

    /**
     * Returns joinClause String.
     * 
     * @param ISqlSelectQry
     * @param subQryMap
     * @param bypassSQLParser 
     * 
     * @return JoinClause String
     */
    public String toString ( ISQLSelectQueryCreator ISqlSelectQry, Map<String, String> subQryMap,
            boolean bypassSQLParser );

}
