/*
 * Declares database access for assembled virtual table classes. It looks up a class name for a
 * candidate and a name, saves Java compilation results together with a StringMap of values, and
 * deletes cached entries by rule key. Only the delete declares DatabaseException and returns an
 * int; the save reports a boolean.
 */
package com.lanritec.platform.executionengine.vtable.dao;

import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

@Deprecated
public interface VirtualTableAssemblerDataAccess {
    String lookupClassName(IPRThread thread, VirtualTableCandidate candidate, String name);

    boolean saveAssemblyToCache(IPRThread thread, StringMap values, String name, JavaCompilationResults results);

    int deleteCacheForRule(String ruleKey, IPRThread thread) throws DatabaseException;
}
