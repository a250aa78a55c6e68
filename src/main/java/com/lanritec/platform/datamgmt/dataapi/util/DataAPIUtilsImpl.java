/*
 * Single shared helper of the data API automations; building a report parameter page always throws
 * UnsupportedOperationException.
 */
package com.lanritec.platform.datamgmt.dataapi.util;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datamanagement.dataapi.util.IDataAPIUtils;

/**
 * The helper operations of the data API automations, one shared instance. Their content was not
 * shipped.
 */
public class DataAPIUtilsImpl implements IDataAPIUtils
{
    /**
     * Created when the class loads, so getInstance always hands out this one object.
     */
    private static final DataAPIUtilsImpl INSTANCE = new DataAPIUtilsImpl();

    public static DataAPIUtilsImpl getInstance()
    {
        return INSTANCE;
    }

    @Override
    public void buildReportParamPage(PegaAPI oPegaApi, String reportRuleFullName, ClipboardPage parameterPage)
    {
        // The parameter page passed in is left untouched.
        throw new UnsupportedOperationException("DataAPIUtilsImpl.buildReportParamPage: not shipped");
    }
}
