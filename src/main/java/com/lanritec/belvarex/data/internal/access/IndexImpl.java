/*
 * Holds one index's description as plain mutable state: a name, a type, and clustered, unique and
 * primary-key flags, each set through its own setter. The name, type, clustered and unique values
 * are read back through getters. Columns live in a list created with the object and handed out
 * directly by getIndexColumn, so callers fill the index by adding to the returned list.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.schema.Index;
import com.lanritec.belvarex.priv.database.schema.IndexColumn;

import java.util.ArrayList;
import java.util.List;

public class IndexImpl implements Index {

    private static final String VERSION = ModuleVersion.register("$Id: IndexImpl.java 154927 2015-09-23 09:38:32Z AlexMorgan $");

    private static final long serialVersionUID = 7526472395622876147L;

    private String mName;
    private boolean mClustered;
    private boolean mUnique;
    private String mType;
    private boolean mPrimaryKey;

    /**
     * List of IndexColumns
     */
    private List<IndexColumn> mColumns = new ArrayList<>();

    public void setName(String aName) {
        mName = aName;
    }

    public void setClustered(boolean isClustered) {
        mClustered = isClustered;
    }

    public void setUnique(boolean isUnique) {
        mUnique = isUnique;
    }

    public String getName() {
        return mName;
    }

    public boolean getClustered() {
        return mClustered;
    }

    public boolean getUnique() {
        return mUnique;
    }

    public String getType() {
        return mType;
    }

    public void setType(String aType) {
        mType = aType;
    }

    public void setPrimaryKey(boolean isPrimaryKey) {
        mPrimaryKey = isPrimaryKey;
    }

    /**
     * Returns the internal list itself rather than a copy, so any addition or removal by the
     * caller changes this index; it is never null because it is created at construction.
     */
    public List<IndexColumn> getIndexColumn() {
        return mColumns;
    }
}
