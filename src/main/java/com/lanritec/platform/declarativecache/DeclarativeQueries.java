package com.lanritec.platform.declarativecache;

import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Set;

/**
 * Defines methods to get some database queries related to Global Declarative Cache.
 */
public interface DeclarativeQueries {

    /**
     * Returns a select query for rules from the rule table for further in-memory processing.
     *
     * @param propertiesForRuleResolution the string array of properties used for rule resolution
     * @return SQLSelectQueryCreator
     */
    ISQLSelectQueryCreator getDeclareRulesQuery(String[] propertiesForRuleResolution, boolean isMT);

    /**
     * Returns a select query for expressions from the rule table for further in-memory processing.
     *
     * @param propertiesForRuleResolution the string array of properties used for rule resolution
     * @return SQLSelectQueryCreator
     */
    ISQLSelectQueryCreator getDeclareExpressionRulesQuery(String[] propertiesForRuleResolution, boolean isMT);

    /**
     * Returns a select query for instance changes from System-Declare-Changes for further in-memory processing.
     *
     * @param systemDeclareChangesColumns the string of columns from the decl system table being queried
     * @return SQLSelectQueryCreator
     */
    ISQLSelectQueryCreator getDeclareChangesQuery(IPRThread aThread, Set<String> systemDeclareChangesColumns);
}
