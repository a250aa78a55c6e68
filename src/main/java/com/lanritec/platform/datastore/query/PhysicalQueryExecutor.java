package com.lanritec.platform.datastore.query;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.alert.QueryAlertSource;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

/**
 * A component that is able to parse a {@link QueryDefinition} and resolve it into a query specific to the target Data Store
 */
public interface PhysicalQueryExecutor {

    /**
     * Performs all guardrail checks for given query and executor type
     * @param queryDefinition representation of input QueryDefinition
     * @param thread
     * @return initialized instance of QueryAlertsSource with all alerts triggered
     */
    QueryAlertSource checkGuardrails(QueryDefinition queryDefinition, PRThread thread);

    /**
     * @param queryDefinition representation of input QueryDefinition
     * @param ownerPage ParameterPage of the owner object
     * @param thread PRThread representation of requestor thread
     * @return Resolved Query, which can further be executed upon call to {@link ResolvedQuery#executable()}
     */
    ResolvedQuery resolve(QueryDefinition queryDefinition, ParameterPage ownerPage, PRThread thread);

    /**
     * Identifies which data store this executor targets.
     */
    DataStoreID getDataStoreID();

    enum DataStoreID {

        /**
         * Each data store carries a priority; RDBMS has 1 and ES has 0. How the values are ordered
         * is left to the code that reads them.
         */
        RDBMS(1),
        ES(0);

        private int priority;

        DataStoreID(int aPriority) {
            priority = aPriority;
        }

        public int getPriority() {
            return priority;
        }

    }

}
