/*
 * Resolves one fixed class name to the database table that stores it. It returns a one-entry map
 * from that table's key to a set holding the class name. Unlike the default table finder, it does
 * not visit the class map, ignores the handle argument and does not switch the requestor's tenant.
 * The cross-tenant flag only drives the check that the requestor is in the shared tenant.
 */
package com.lanritec.platform.executionengine.vtable.dao.internal.query;

import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformationCache;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VirtualTableSpecificTableToQuery implements RuleSpecificQueryTemplate.VirtualTableGetTableToQuery {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(VirtualTableSpecificTableToQuery.class);
    private final String mInstanceClass;
    private final boolean mCrossTenant;

    public VirtualTableSpecificTableToQuery(String objClassName, boolean aCrossTenant) {
        this.mInstanceClass = objClassName;
        this.mCrossTenant = aCrossTenant;
    }

    public Map<DatabaseTableKey, Set<String>> getTablesToQuery(IPRThread aThread, ClassMap classMap, ITenantInformationCache tenantInformationCache, RuleSpecificQueryTemplate.VirtualTableHandle handle) {
        IPRRequestor requestor = aThread.getRequestor();
        boolean updateContext = this.mCrossTenant;
        // Cross-tenant calls must come from the shared tenant, or an IllegalStateException is
        // thrown before any lookup.
        if (updateContext && !"shared".equals(requestor.getTenantName())) {
            throw new IllegalStateException("Cannot load VTable from a user tenant context");
        } else {
            Map<DatabaseTableKey, Set<String>> tables = new HashMap();
            EngineClassDefinition.I ruleClassDef = null;

            try {
                ruleClassDef = classMap.getDef(this.mInstanceClass);
            } catch (BadClassDefinitionException e) {
                // A bad definition is logged and then treated like a missing one.
                oLog.error(e, "Could not find class definition for %s", this.mInstanceClass);
            }

            if (ruleClassDef == null) {
                // With no definition the result is the immutable Collections.EMPTY_MAP, not null,
                // so callers get no tables for this class.
                return Collections.EMPTY_MAP;
            } else {
                DatabaseTableKey key = null;

                try {
                    key = new DatabaseTableKey((EngineDatabaseTable)ruleClassDef.getTable());
                } catch (DatabaseException e) {
                    // When key creation fails the error is logged and key stays null, so the entry
                    // below is stored under a null key, which HashMap permits.
                    oLog.error(e, "Exception occurred during table key creation for %s class definition", this.mInstanceClass);
                }

                // Example: for Rule-Declare-Expressions the result is one entry, from its table's
                // key to a set holding the definition's name.
                Set<String> classNames = new HashSet();
                classNames.add(ruleClassDef.getName());
                tables.put(key, classNames);
                return tables;
            }
        }
    }
}
