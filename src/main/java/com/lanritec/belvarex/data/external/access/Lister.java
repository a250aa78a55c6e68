package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Criteria are collected by addListCriterion and only become query constraints when
 * convertListCriteria runs.
 */
public interface Lister {
    static final String VERSION = ModuleVersion.register("$Id: Lister.java 28680 2012-06-04 11:39:03Z RileyQuinn $");

    /**
     * Adds a {@link ListCriterion} to this {@link ConditionListSpecification} which will be used to construct a query
     */
    void addListCriterion(String paramName, String operation, Object val1, Object val2, ClipboardPage keyPage);

    /**
     * Adds parameterizedQueries and constraints to the {@link ListInformationMgr}
     * from the {@link ListCriterion}'s in this {@link ConditionListSpecification}
     */
    void convertListCriteria(EngineDatabase engineDatabase, ClipboardPage keyPage)
            throws BadClassDefinitionException, BadInputException, DatabaseException;
    
}
