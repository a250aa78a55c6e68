/*
 * Immutable record of one instance to index or delete, carrying its key, its class and the tenant
 * id of each. Hashing and equality rest only on the instance key and the instance tenant id. Two
 * entries for the same instance that differ in class or delete flag therefore count as equal and
 * collapse into one in hash-based sets or map keys.
 */
package com.lanritec.platform.pegasearch.indexer;

import com.lanritec.belvarex.priv.ModuleVersion;

public class IndexEntry {
    private static final String VERSION = ModuleVersion.register("$Id: IndexEntry.java 120667 2015-01-16 06:44:42Z JohnSmith $");

    public final String instanceKey;
    public final String instanceTenantId;
    public final String className;
    public final String classTenantId;
    public final boolean delete;

    public IndexEntry(String instanceKey, String instanceTenantId, String className, String classTenantId, boolean delete) {
        this.instanceKey = instanceKey;
        this.instanceTenantId = instanceTenantId;
        this.className = className;
        this.classTenantId = classTenantId;
        this.delete = delete;
    }

    /**
     * Folds instanceKey, then instanceTenantId when present, into the usual 17/31 scheme;
     * instanceKey must be non-null or this throws.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + instanceKey.hashCode();
        if (instanceTenantId != null) {
            result = 31 * result + instanceTenantId.hashCode();
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof IndexEntry)) {
            return false;
        }

        IndexEntry that = (IndexEntry) o;

        if (!instanceKey.equals(that.instanceKey)) {
            return false;
        }
        // Tenant ids match when both are null or both are equal; a null on only one side yields
        // false.
        if (instanceTenantId == null && that.instanceTenantId == null
                || instanceTenantId != null && instanceTenantId.equals(that.instanceTenantId)) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Tenant ids are appended only when they are non-null, so the shortest output holds just
        // key, class and delete flag.
        sb.append(String.format("Key [%s], Class [%s], Delete [%s]", instanceKey, className, delete));
        if (instanceTenantId != null) {
            sb.append(String.format(", Instance TenantId [%s]", instanceTenantId));
        }
        if (classTenantId != null) {
            sb.append(String.format(", Class TenantId [%s]", classTenantId));
        }
        return sb.toString();
    }
}
