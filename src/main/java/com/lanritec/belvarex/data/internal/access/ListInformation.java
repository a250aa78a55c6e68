package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.ListInformationAPI;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * This class contains the information from a clipboard list request such as the total number of instances
 * matching a particular query and the query string that was used.
 */
public final class ListInformation implements ListInformationAPI.I
{
    /**
     * The package-private fields are filled in directly by code in this package. Only the total
     * count has a public setter.
     */
    private static final String VERSION = ModuleVersion.register("$Id: ListInformation.java 594 2009-10-05 15:50:04Z dev3 $");
    int mInstanceNameConditionCount = 0;
    int mExposedColumnConditionCount = 0;
    int mPostQueryConditionCount = 0;
    String mQuery = null;
    /**
     * -1 means no total count was recorded for the request.
     */
    private int mTotalCount = -1;
    List mQueryInserts = null;
    String mNextResult = null;

    /**
     * Return the number of instances that matched the list request
     * @return the number of instances that matched the list request
     */
    public int getTotalCount()
    {
        return mTotalCount;
    }

    /**
     * Only used internally
     * @param aCount the number of instances that matched the list request
     */
    public void setTotalCount(int aCount)
    {
        mTotalCount = aCount;
    }

    /**
     * Retrieves the number of list condition's that were on exposed columns
     * @return the number of list condition's that were on exposed columns
     */
    public int getExposedColumnConditionCount()
    {
        return mExposedColumnConditionCount;
    }

    /** Retrieves the number of conditions that will be resolved at the instance level
     * @return the number of Instance name conditions in this filter
     */
    public int getInstanceNameConditionCount()
    {
        return mInstanceNameConditionCount;
    }

    /**
     * Retrieves the number of conditions that were not resolved during the inital query
     * @return the number of post query conditions
     */
    public int getPostQueryConditionCount()
    {
        return mPostQueryConditionCount;
    }

    /**
     * Retrieves the SQL query (or null if no query was recorded) that was executed to satisfy the list conditions
     * @return The SQL Query that was executed by the list request
     */
    public String getQuery()
    {
        return mQuery;
    }

}
