/*
 * Declares how virtual table candidates are loaded from the database: the whole table, the
 * candidates for one insId under a rule key, or the changes for one handle under a rule key.
 * runCustomQuery runs a named query with a ParameterPage, a crossTenant flag and a
 * CustomQueryFactory. It takes a ResultCollector over VirtualTableCacheDataAccessor items and
 * returns that collector's output type T. Every method declares DatabaseException.
 */
package com.lanritec.platform.executionengine.vtable.dao;

import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.dao.query.CustomQueryFactory;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

import java.util.Collection;

@Deprecated
public interface VirtualTableDataAccessObject {
    Collection<VirtualTableCandidate> loadTable(IPRThread thread) throws DatabaseException;

    /**
     * The two boolean options are passed through as given; their meaning rests with the
     * implementing class.
     */
    Collection<VirtualTableCandidate> reloadForInsId(IPRThread thread, VirtualRuleKey ruleKey, String insId, boolean firstOption, boolean secondOption) throws DatabaseException;

    <T> T runCustomQuery(IPRThread thread, String queryName, boolean crossTenant, ParameterPage params, ResultCollector<VirtualTableCacheDataAccessor, T> collector, CustomQueryFactory queryFactory) throws DatabaseException;

    Collection<VirtualTableCandidate> loadChangesForHandle(IPRThread thread, VirtualRuleKey ruleKey, String handle) throws DatabaseException;
}
