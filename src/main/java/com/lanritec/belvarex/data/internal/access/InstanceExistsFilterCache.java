/*
 * Declares the contract of a cache that can rule out, without a database query, that an instance
 * exists; InstanceExistsFilter implements it with a Bloom filter that rebuild fills from the
 * database and noteChange keeps current.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;

/**
 * This class represents the cache that can be used for quick rejection of instance existence queries.
 */
public interface InstanceExistsFilterCache {

    public static final String VERSION = ModuleVersion.register("$Id: InstanceExistsFilterCache.java 85565 2014-03-28 17:27:13Z developer2 $");

    public abstract double getFalsePositiveRate();

    /**
     * A false answer means the instance cannot exist; true means only that it may, including when
     * the filter is not built.
     */
    public abstract boolean doesInstanceMaybeExist(InstanceKey aKey);

    public abstract boolean isTypeCached(ClassDefinition aClassDefinition);

    public abstract void noteChange(InstanceKey... aKeys);

    public abstract int estimateSize();

    public abstract void rebuild(boolean aReportTime);

    public abstract void accept(CacheContainer.InstanceExistsFilterVisitor visitor) throws Exception;

}
