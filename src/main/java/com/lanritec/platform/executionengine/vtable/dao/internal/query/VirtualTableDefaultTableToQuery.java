/*
 * Visits the class definitions of a ClassMap and groups the names of the wanted classes by the
 * database table that stores them. The caller's VirtualTableHandle decides which definitions are
 * wanted. Names in the config's custom query loader set are left out. In cross-tenant mode the
 * requestor must start in the shared tenant. Each definition with a tenant id is then handled with
 * the requestor switched to that tenant, and the tenant is reset to shared after each definition.
 */
package com.lanritec.platform.executionengine.vtable.dao.internal.query;

import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.dictionary.ClassDefinitionVisitor;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformationCache;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VirtualTableDefaultTableToQuery implements RuleSpecificQueryTemplate.VirtualTableGetTableToQuery {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    static final LogHelper oLog = new LogHelper(VirtualTableDefaultTableToQuery.class);
    protected final boolean mCrossTenant;
    protected final VirtualTableConfig mConfig;

    public VirtualTableDefaultTableToQuery(boolean aCrossTenant, VirtualTableConfig aConfig) {
        this.mCrossTenant = aCrossTenant;
        this.mConfig = aConfig;
    }

    /**
     * Returns a new map from table key to class names. A definition that fails at any step is
     * logged at info level and skipped, so the map may be empty but is not null.
     */
    public Map<DatabaseTableKey, Set<String>> getTablesToQuery(IPRThread aThread, ClassMap classMap, final ITenantInformationCache tenantInformationCache, final RuleSpecificQueryTemplate.VirtualTableHandle classInterest) {
        final IPRRequestor requestor = aThread.getRequestor();
        final boolean updateContext = this.mCrossTenant;
        // Cross-tenant processing resets the requestor to shared after each definition, so
        // starting in any other tenant would lose the caller's tenant; the check rejects that
        // before any change is made.
        if (updateContext && !"shared".equals(requestor.getTenantName())) {
            throw new IllegalStateException("Cannot load VTable from a user tenant context");
        } else {
            final Map<DatabaseTableKey, Set<String>> tables = new HashMap<>();
            classMap.accept(new ClassDefinitionVisitor() {
                public void visit(EngineClassDefinition.I aDef) {
                    String defTenantId = aDef.getTenantId();

                    try {
                        // Inspect tenant-specific definitions within their own tenant context
                        if (updateContext && !StringUtils.isBlank(defTenantId)) {
                            // A tenant id with no cached information raises PRException, which the
                            // catch below turns into a logged skip of this definition.
                            ITenantInformation tenantInfo = tenantInformationCache.getInfoFromHash(defTenantId);
                            if (tenantInfo == null) {
                                String msg = "Couldn't retrieve tenant information for " + defTenantId;
                                throw new PRException(msg);
                            }

                            String tenantName = tenantInfo.getTenantName();
                            // The handle callback and the table lookup below then run under this
                            // tenant name.
                            requestor.setTenantName(tenantName);
                        }

                        // A definition the handle accepts is still skipped when the config lists
                        // its name for custom loading.
                        if (classInterest.handle(aThread, aDef) && !VirtualTableDefaultTableToQuery.this.customLoadAvailable(aDef)) {
                            DatabaseTableKey key = new DatabaseTableKey((EngineDatabaseTable)aDef.getTable());
                            // Classes stored in the same table share one key. Example: classes A
                            // and B that map to one table yield a single entry, key to {A, B}.
                            Set<String> classNames = (Set)tables.get(key);
                            if (classNames == null) {
                                classNames = new HashSet<>();
                                tables.put(key, classNames);
                            }

                            classNames.add(aDef.getName());
                        }
                    } catch (Exception e) {
                        // Logged at info level rather than rethrown, so one bad definition does
                        // not stop the rest of the visit.
                        VirtualTableDefaultTableToQuery.oLog.info("Unable to process " + aDef + ". If it is an executable type, it may not run properly", e);
                    } finally {
                        // Runs on success and on failure, so the next definition starts in the
                        // shared tenant even if this one threw.
                        if (updateContext) {
                            requestor.setTenantName("shared");
                        }

                    }

                }
            });
            return tables;
        }
    }

    /**
     * Exact match of the definition name against the configured set.
     */
    private boolean customLoadAvailable(EngineClassDefinition.I aDef) {
        return this.mConfig.getCustomQueryLoaderSet().contains(aDef.getName());
    }
}
