package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public final class ListInformation
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ListInformation.java,v 1.6 2006/04/26 21:10:27 devuser2 Exp $");
    
    // number of instance name conditions
    int mInstanceNameConditionCount = 0;
    
    // number of exposed column conditions
    int mExposedColumnConditionCount = 0;

    // conditions remaining to be applied as a post-query filter
    int mPostQueryConditionCount = 0;

    
    // the generated sql and inserts for a query
    String mQuery = null;
    /**
     * This holds the insert values for mQuery, in placeholder order.
     */
    List mQueryInserts = null;

    // next result, if read
    String mNextResult = null;

    public int getExposedColumnConditionCount()
    {
        return mExposedColumnConditionCount;
    }
    
    public int getInstanceNameConditionCount()
    {
        return mInstanceNameConditionCount;
    }
    
    public int getPostQueryConditionCount()
    {
        return mPostQueryConditionCount;
    }
    
    public String getQuery()
    {
        return mQuery;
    }
}
