/*
 * Shared base for presence query engines that leaves the lookup itself abstract and supplies
 * validation and context helpers. validateQueryClauses runs three checks in a fixed order and
 * throws PresenceRuntimeException on the first failure, and subclasses call it before querying.
 * The Standard-field check relies on getQueriableStandardAttributeNames. getTenantId reads the
 * multi-tenant flag and, when it is set, the thread context of the current request.
 */
package com.lanritec.platform.presence.query;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.presence.PresenceRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.presence.PresenceQueryClause;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/*
 * This class is used for selection of records based on the presence data
 */
public abstract class PresenceQueryEngine implements IPresenceQueryEngine {

    private static final String VERSION = ModuleVersion.register("$Id: PresenceQueryEngine.java 201958 2016-07-05 09:25:39Z SaiNukala $");
    public static final LogHelper oLog = new LogHelper(PresenceQueryEngine.class);

    public PresenceQueryEngine() {
    }

    public void init() {
    }

    @Override
    public abstract List<PresenceRecord> queryPresence(List<String> listOfSelectClause, List<PresenceQueryClause> aQueryClauses, String customCategory);

    /**
     * The order only decides which error is reported: a duplicate identifier is reported before a
     * category conflict, and a category conflict before a non-queriable Standard field.
     */
    public final void validateQueryClauses(String aCategoryName, List<PresenceQueryClause> aClauses) {
        validateQueryQualifiers(aClauses);
        validateQueryCategories(aClauses, aCategoryName);
        validateQueriableFields(aClauses);
    }
    
    /**
     * Only clauses in the Standard category are checked; custom-category attributes pass here
     * without any field check.
     */
    private void validateQueriableFields (List<PresenceQueryClause> aClauses) {
    	List<PresenceCacheAttributeNames> queriableStandardFields = getQueriableStandardAttributeNames();
    	for (PresenceQueryClause clause : aClauses) {
    		if ("Standard".equals(clause.getAttributeCategory()) && !queriableStandardFields.contains(PresenceCacheAttributeNames.getEnum(clause.getAttributeName()))) {
    			throw new PresenceRuntimeException(String.format("%s is not a queriable field in %s category",clause.getAttributeName(), "Standard"));
    		}
    	}
    }

    /**
     * Identifiers must be unique across the list, so two clauses both tagged 'A' are rejected; an
     * empty list passes.
     */
    private void validateQueryQualifiers(List<PresenceQueryClause> aClauses) {
        List<Character> qualifiers = new ArrayList<>();
        for (PresenceQueryClause clause : aClauses) {
            if (qualifiers.contains(clause.getQueryClauseIdentifier())) {
                throw new PresenceRuntimeException("cannot have same clause identifier more than once. Please validate your query clauses input");
            }
            qualifiers.add(clause.getQueryClauseIdentifier());
        }
    }

    private void validateQueryCategories(List<PresenceQueryClause> aClauses, String aCategoryName) {
        // Collects the distinct custom categories in lowercase, so "Geo" and "geo" count as one;
        // the Standard exclusion compares case-sensitively, before lowercasing.
        Set<String> set = aClauses.stream().filter(c -> !c.getAttributeCategory().equals("Standard")).map(PresenceQueryClause::getAttributeCategory).collect(Collectors.toSet()).stream().map(String::toLowerCase).collect(Collectors.toSet());
        if (set.size() > 1) {
            throw new PresenceRuntimeException("Cannot query on more than one custom category");
        }
        // When the caller asks for Standard records, any single custom category in the clauses is
        // accepted; otherwise it must equal the requested category, ignoring case.
        if (!set.isEmpty() && !aCategoryName.equalsIgnoreCase("Standard")) {
            if (!set.contains(aCategoryName.toLowerCase())) {
                throw new PresenceRuntimeException("Category name in query clauses is different than the category name specified to return ");
            }
        }
    }

    /**
     * Builds a new list on each call from the enum values flagged queriable, sorted in enum
     * declaration order.
     */
    public final List<PresenceCacheAttributeNames> getQueriableStandardAttributeNames() {
        List<PresenceCacheAttributeNames> selectableAttributeNames = new ArrayList<>();
        PresenceCacheAttributeNames[] vals = PresenceCacheAttributeNames.values();
        for (PresenceCacheAttributeNames val : vals) {
            if (val.isQueriable()) {
            	selectableAttributeNames.add(val);
            }
        }
        if (oLog.isDebugEnabled()) {
            oLog.debug("List of selectable fields are: " + selectableAttributeNames);
        }
        Collections.sort(selectableAttributeNames);
        return selectableAttributeNames;
    }

    /**
     * In a multi-tenant environment, returns the tenant hash of the requestor bound to the current
     * thread and throws if no thread is bound; otherwise returns the default shared tenant name.
     */
    public String getTenantId() {
        boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
        if (isMT) {
            IPRThread thread = (IPRThread) ThreadContainer.get();
            if (null != thread) {
                String tenantHash = thread.getRequestor().getTenantIdentifier().getTenantHash();
                return tenantHash;
            } else {
                throw new PresenceRuntimeException("Current thread is null.");
            }
        } else {
            return TenantIdentifier.oDefaultShared.getTenantName();
        }
    }
}
