/*
 * Serves as an immutable value object naming an index by IndexType and name, with a dedicated
 * flag. Equality and hashing use only the type and the name.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class IndexDetails
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(IndexDetails.class);

    private final IndexType indexType;

    private final String indexName;

    /**
     * The dedicated flag is left out of equals and hashCode, so two details that differ only in
     * this flag are equal and collide as map or set keys.
     */
    private final boolean isDedicated;

    public IndexDetails(IndexType indexType, String indexName)
    {
        this(indexType, indexName, false);
    }

    public IndexDetails(IndexType indexType, String indexName, boolean isDedicated)
    {
        this.indexType = indexType;
        this.indexName = indexName;
        this.isDedicated = isDedicated;
    }

    public IndexType getIndexType()
    {
        return indexType;
    }

    public String getIndexName()
    {
        return indexName;
    }

    public boolean isDedicated()
    {
        return isDedicated;
    }

    @Override
    public int hashCode()
    {
        // Null fields count as zero. With both fields null, result goes from 1 to 31*1+0 = 31,
        // then to 31*31+0 = 961.
        int prime = 31;
        int result = 1;
        result = prime * result + ((indexName == null) ? 0 : indexName.hashCode());
        result = prime * result + ((indexType == null) ? 0 : indexType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Because the check uses exact class equality, an instance of a subclass is never equal to
        // a plain IndexDetails.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        IndexDetails other = (IndexDetails) obj;
        if (indexName == null)
        {
            if (other.indexName != null)
            {
                return false;
            }
        }
        else if (!indexName.equals(other.indexName))
        {
            return false;
        }
        // IndexType is compared by reference with !=, which matches the hashCode only while equal
        // types are the same instance.
        if (indexType != other.indexType)
        {
            return false;
        }
        return true;
    }

}
