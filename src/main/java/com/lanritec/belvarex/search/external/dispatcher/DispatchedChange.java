/*
 * Immutable description of a local change to a search index. It is built in steps: from gives the
 * class and index type, withSnapshot adds the changed page, change type and work key, and
 * withTenant sets the tenant. Each step returns a new instance and copies the other fields across.
 */
package com.lanritec.belvarex.search.external.dispatcher;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A local change in one of the search indexes, optionally carrying a snapshot of the changed page
 */
public class DispatchedChange
    implements ChangeDescription
{

    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Property read from the snapshot page to get the work key.
     */
    private static final String PZINSKEY = "pzInsKey";

    private final ClipboardPage clipboardPage;
    private final DispatchedChangeType changeType;
    private final IndexType indexType;
    private final String className;
    private final String workKey;
    private final String tenantId;

    private DispatchedChange(ClipboardPage clipboardPage,
                             DispatchedChangeType changeType, IndexType indexType,
                             String className, String workKey, String tenantId)
    {
        this.clipboardPage = clipboardPage;
        this.changeType = changeType;
        this.indexType = indexType;
        this.className = className;
        this.workKey = workKey;
        this.tenantId = tenantId;
    }

    /**
     * Starting point of the chain: page, change type, work key and tenant all start as null.
     */
    public static DispatchedChange from(String className, IndexType indexType)
    {
        return new DispatchedChange(null,
                                    null,
                                    indexType,
                                    className,
                                    null,
                                    null);
    }

    /**
     * Keeps the index type, class name and tenant. snapshotPage must not be null, because its
     * pzInsKey value becomes the work key.
     */
    public DispatchedChange withSnapshot(ClipboardPage snapshotPage, DispatchedChangeType newChangeType)
    {
        return new DispatchedChange(snapshotPage,
                                    newChangeType,
                                    indexType,
                                    className,
                                    snapshotPage.getString(PZINSKEY, true),
                                    tenantId);
    }

    /**
     * Works before or after withSnapshot, since both copy the fields they do not set.
     */
    public DispatchedChange withTenant(String newTenantId)
    {
        return new DispatchedChange(clipboardPage,
                                    changeType,
                                    indexType,
                                    className,
                                    workKey,
                                    newTenantId);
    }

    @Override public String getClassName()
    {
        return className;
    }

    @Override public String getWorkKey()
    {
        return workKey;
    }

    @Override public DispatchedChangeType getChangeType()
    {
        return changeType;
    }

    public ClipboardPage getClipboardPage()
    {
        return clipboardPage;
    }

    public IndexType getIndexType()
    {
        return indexType;
    }

    /**
     * Always false, because instances of this class describe changes made locally.
     */
    @Override public boolean isRemote()
    {
        return false;
    }

    public String getTenantId()
    {
        return tenantId;
    }

    /**
     * Maps each requested property name to its string value on the snapshot page. A duplicate name
     * in the list, or a null value, makes Collectors.toMap throw. Without a snapshot, as after
     * from alone, clipboardPage is null and building the method reference throws
     * NullPointerException.
     */
    public Map<String, String> findClipboardPropertiesBy(List<String> properties) {
        return properties.stream().collect(Collectors.toMap(Function.identity(), clipboardPage::getString));
    }
}
