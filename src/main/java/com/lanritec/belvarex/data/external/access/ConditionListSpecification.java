/*
 * Extends the internal list specification with OR-capable conditions, a result class, security
 * checking and the query pieces that ListPhases consume. getQuery, getQueryInserts and
 * getQueryConditionColumnList each take the same ListInformationAPI.I and can throw
 * DatabaseException, so query text, bind inserts and condition columns are derived per
 * list-information object. Lightweight and virtual list flags have both getters and setters here,
 * and hints and tenant qualification are adjusted through their own mutators.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.util.List;

/**
 *  Internal API for a list specification which supports OR'd conditions.
 *  It also provides an extended list information interface, which includes
 *  a result class and security checking.
 */
public interface ConditionListSpecification extends InternalListSpecification {
    public static final String VERSION = ModuleVersion.register("$Id: ConditionListSpecification.java 43552 2013-01-12 19:48:55Z KimBell $");

    public EngineClassDefinition.I getObjectClass();
    
    @Override
    public ClassDefinition getResultClass();

    // Query generation fields; used by ListPhases when processing this list
    @Override
    public List getQueryConditionColumnList(ListInformationAPI.I listInfo) throws DatabaseException;
    @Override
    public String getQuery(ListInformationAPI.I listInfo) throws DatabaseException;
    @Override
    public List getQueryInserts(ListInformationAPI.I listInfo) throws DatabaseException;

    // Miscellaneous interfaces
    @Override
    public PALStatistic getPALTimer();
    @Override
    public PALStatistic[] getPALCounters();
    @Override
    public String getDBName();
    public boolean recordPALStats();
    @Override
    public boolean useLightweightList();
    /**
     * The setter returns a boolean rather than void, so callers receive a result from changing the
     * lightweight flag.
     */
    public boolean setIsLightweightList(boolean value);
    @Override
    public boolean isVirtualList();
    /**
     * Returns a boolean like setIsLightweightList, pairing with isVirtualList above.
     */
    public boolean setIsVirtualList(boolean value);
    @Override
    public void addDBTraceEvent();
    @Override
    public DatabaseTable getTable();
    @Override
    public String getSQLOperation();
    @Override
    public PALCount getListCounter(int count);
    @Override
    public PALCount getResultCounter(int count);
    @Override
    public boolean trackChanges();
    @Override
	public boolean jumpToArbitraryResult();
    /**
     * Hints are added one at a time; no removal method is declared here.
     */
    public void addHint(Hint hint);
    /**
     * Takes no argument and has no matching enable method in this interface.
     */
    public void disableTenantQualifier();
	public void fetchTenantId();

}
