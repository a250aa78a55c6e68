package com.lanritec.decision.adm.persistence;

import com.google.common.base.Optional;
import com.lanritec.decision.adm.ModelRule;
import com.lanritec.decision.adm.client.ConfigurationId;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Set;

/**
 * Store for @see {@link ModelRule}
 */
public interface ModelRuleStore {

    /**
     * Retrieves model rules according to @see {@link ConfigurationId}
     * Return Optional.absent() if there is no matching model rule.
     * @param tools PRPC API
     */
    Optional<ModelRule> get(PublicAPI tools, ConfigurationId configurationId) throws DatabaseException;

    /**
     * Retrieves model configuration according to configuration identifier fields.
     * Return Optional.absent() if there is no matching model rule.
     * @param tools PRPC API
     * @param configurationName DX API configuration name
     * @param className applies to class
     */
    Optional<ModelRule> get(PublicAPI tools, String configurationName, String className) throws DatabaseException;

    /**
     * Retrieves model rules currently relevant in the requestor's application context
     *
     * Acts only as a proxy for invoking the Report for the pzRetrieveAdmRulesInContext activity.
     * @param tools PRPC API
     * @return a set of {@link ModelRule} instances
     * @throws DatabaseException
     */
    Set<ModelRule> currentApplicationRules(PublicAPI tools) throws DatabaseException;

    /**
     * @param tools PRPC API
     * Save the ADM Rule to the database
     */
    ModelRule save(PublicAPI tools, ModelRule request) throws DatabaseException;

}
