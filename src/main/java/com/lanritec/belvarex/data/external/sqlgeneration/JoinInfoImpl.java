package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;

/******************************************************************************
 * Implementation of JoinInfo
 ******************************************************************************/
public class JoinInfoImpl implements JoinInfo {

    /** Version information */
    private static final String VERSION = ModuleVersion
            .register("$Id: JoinInfoImpl.java 70766 2013-10-08 07:16:10Z DevBravo $");

    /** Join Type 'INNER / OUTER'. */
    String joinType;

    /** Filters expression indicating the filtering logic of this join. */
    String filterLogic;

    /** FilterMap holding the filters list. */
    Map<String, Filter> filterMap;

    /** From clasue object */
    FromClause fromClause;

    /**
     * Indicates whether the join involves app context class or not
     */
    boolean isRRAppConJoin;

    /**
     * Constructor
     * 
     * @param aClassName
     *            The name of the class.
     * @param aPrefix
     *            The class Name abbreviation i.e. Prefix for further usage from this points.
     * @param aJoinType
     *            Join Type 'INNER / OUTER'.
     */
    public JoinInfoImpl ( String aClassName, String aPrefix, String aJoinType ) {
        this (SQLConstants.FROM_TYPE.CLASS, aClassName, aPrefix, aJoinType);
    }

    /**
     * * Constructor
     * 
     * @param aFromClause
     *            FROM_TYPE An alias to represent sub query or Database Table or Class
     * @param aFromName
     *            The name of the Class or DatabaseTable or SubQuery
     * @param aPrefix
     *            The prefix used for the joined source.
     * @param aJoinType
     *            Join Type 'INNER / OUTER'.
     */
    public JoinInfoImpl ( SQLConstants.FROM_TYPE aFromClause, String aFromName, String aPrefix, String aJoinType ) {
        // The prefix becomes the alias of the inner FromClause. getPrefix and the SUBQUERY lookup
        // both read it from there.
        fromClause = new FromClauseImpl(aFromClause, aFromName, aPrefix);
        joinType = aJoinType;
        // Filters are keyed by label, so the labels in filterLogic must match these keys.
        filterMap = new HashMap<String, Filter>(3);
    }

    /**
     * Constructor for a sub query join
     * 
     * @param aSubQryPrefix
     *            The prefix of the sub query.
     * @param aJoinType
     *            Join Type 'INNER / OUTER'.
     */
    public JoinInfoImpl ( String aSubQryPrefix, String aJoinType ) {
        // A subquery join has an empty name. Its SQL is taken from subQryMap using the prefix.
        this (SQLConstants.FROM_TYPE.SUBQUERY, "", aSubQryPrefix, aJoinType);
    }

    /**
     * Returns prefix String.
     * 
     * @return prefix
     * 
     * @see com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo#getPrefix()
     */
    @Override
    public String getPrefix () {
        return fromClause.getAlias();
    }

    /**
     * Returns joinType.
     * 
     * @return joinType
     * 
     * @see com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo#getJoinType()
     */
    @Override
    public String getJoinType () {
        return joinType;
    }

    /**
     * Returns Map.
     * 
     * @return filters
     * 
     * @see com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo#getFilters()
     */
    @Override
    public Map<String, Filter> getFilters () {
        return filterMap;
    }

    /**
     * Returns filterLogic.
     * 
     * @return filterLogic
     * 
     * @see com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo#getFilterLogic()
     */
    @Override
    public String getFilterLogic () {
        return filterLogic;
    }

    /**
     * Sets Filter logic.
     * 
     * @param aFilterLogic
     *            filterLogic
     * 
     * @see com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo#setFilterLogic(java.lang.String)
     */
    @Override
    public void setFilterLogic ( String aFilterLogic ) {
        filterLogic = aFilterLogic;
    }

    /**
     * Adds filter to filter map, keyed by its label
     * 
     * @param aFilter
     *            Filter object
     * 
     * @see com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo#addJoinCondition(com.lanritec.belvarex.data.external.sqlgeneration.Filter)
     */
    @Override
    public void addJoinCondition ( Filter aFilter ) {
        // A second filter with the same label replaces the first.
        filterMap.put(aFilter.getFilterLabel(), aFilter);
    }

    /**
     * Returns Class Name.
     * 
     * @return Class Name
     * 
     * @see com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo#getClassName()
     */
    @Override
    public String getClassName () {
        return fromClause.getClassName();
    }

    /**
     * Returns table Name.
     * 
     * @return table Name
     * 
     * @see com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo#getTableName()
     */
    @Override
    public String getTableName () {
        return fromClause.getTableName();
    }

    /**
     * Returns FROM Clause type.
     * 
     * @return FROM Clause type
     * 
     * @see com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo#getFromType()
     */
    @Override
    public SQLConstants.FROM_TYPE getFromType () {
        return fromClause.getFromType();
    }

    /**
     * @param isRRAppJoin
     *            indicates whether join is app context join or not
     */
    @Override
    public void setRRAppContextJoin ( boolean isRRAppJoin ) {
        isRRAppConJoin = isRRAppJoin;
    }

    /**
     * @return true if it is app context join, else false.
     */
    @Override
    public boolean isRRAppContextJoin () {
        return isRRAppConJoin;
    }

    @Override
    public FromClause getFromClause () {
        return fromClause;
    }
}
