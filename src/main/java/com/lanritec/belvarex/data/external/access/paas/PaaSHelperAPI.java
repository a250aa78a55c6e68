package com.lanritec.belvarex.data.external.access.paas;

import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Data layer operations in support of the PaaS services, reached through the data provider's
 * StaticI.
 */
public interface PaaSHelperAPI
{
    public interface StaticI
    {
        /**
         * Runs the query and hands each row to the handler.
         */
        void performQuery(String aSQL, IPaaSQueryItemHandler aHandler) throws BadClassDefinitionException, DatabaseException;
    }
}
