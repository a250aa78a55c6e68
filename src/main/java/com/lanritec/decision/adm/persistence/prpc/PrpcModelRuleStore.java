/*
 * Loads and saves adaptive model rules as database clipboard pages through the PublicAPI. A lookup
 * by configuration id delegates to the name and class overload. That overload opens the instance
 * keyed by object class, purpose and applies-to class, and wraps the page in a ModelRule, or
 * returns absent when the open yields null. currentApplicationRules runs a report-definition
 * activity into a new "AdmRules" list page, then opens each listed instance key in turn. save
 * stamps the update time on the rule's own page before writing it back.
 */
package com.lanritec.decision.adm.persistence.prpc;

import com.google.common.base.Optional;
import com.lanritec.decision.adm.ModelRule;
import com.lanritec.decision.adm.client.ConfigurationId;
import com.lanritec.decision.adm.persistence.ModelRuleStore;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashSet;
import java.util.Set;

/**
 * Store for @see {@link ModelRule} persisted as @see {@link com.lanritec.belvarex.pub.clipboard.ClipboardPage}
 */
public class PrpcModelRuleStore implements ModelRuleStore {

    @Override
    public Optional<ModelRule> get(PublicAPI tools, ConfigurationId configurationId) throws DatabaseException {
        return get(tools, configurationId.getConfigurationName(), configurationId.getAppliesToClass());
    }

    @Override
    public Optional<ModelRule> get(PublicAPI tools, String name, String appliesToClass) throws DatabaseException {
        final StringMap modelKeys = new HashStringMap();
        modelKeys.putString("pxObjClass", "Rule-Decision-AdaptiveModel");
        modelKeys.putString("pyPurpose", name);
        modelKeys.putString("pyClassName", appliesToClass);
        final ClipboardPage rule = tools.getDatabase().open(modelKeys, true);
        return rule==null ? Optional.<ModelRule>absent() : Optional.of(ModelRule.from(rule));
    }

    @Override
    public Set<ModelRule> currentApplicationRules(final PublicAPI tools) throws DatabaseException {
        // run the pzRetrieveAdmRulesInContext report definition and open each rule it lists
        final HashStringMap keys = new HashStringMap();
        keys.put("pyClassName", "Rule-Obj-Report-Definition");
        keys.put("pyActivityName", "pxRetrieveReportData");
        // The report name, its class and the target page name go in as activity parameters;
        // pyPageName matches the list page created just below.
        final ParameterPage activityParams = tools.getParameterPage();
        activityParams.putParamValue("pyReportName", "pzRetrieveAdmRulesInContext");
        activityParams.putParamValue("pyReportClass", "Rule-Decision-AdaptiveModel");
        activityParams.putParamValue("pyPageName", "AdmRules");
        final ClipboardPage resultPage = tools.createPage("Code-Pega-List", "AdmRules");
        tools.doActivity(keys, resultPage, activityParams);
        final ClipboardProperty pxResults = resultPage.getProperty("pxResults");
        Set<ModelRule> resultSet = new HashSet<>();
        // pxResults is read with 1-based indexes from 1 through size, so an empty report result
        // gives an empty set.
        for(int i = 1; i <= pxResults.size(); i++) {
            final String pzInsKey = pxResults.getPageValue(i).getString("pzInsKey");
            final ClipboardPage rulePage = tools.getDatabase().open(pzInsKey, true);
            // A listed key that no longer opens to a page is skipped, not reported.
            if(rulePage != null) {
                resultSet.add(ModelRule.from(rulePage));
            }
        }
        return resultSet;
    }

    @Override
    public ModelRule save(PublicAPI tools, ModelRule modelRule) throws DatabaseException {
        final ClipboardPage rulePage = modelRule.getPage();
        // The timestamp is put on the page before the write so the stored record carries it, and
        // the returned ModelRule is the same object whose page was changed.
        rulePage.putString("pxUpdateDateTime", tools.getThread().getDateTimeUtils().getCurrentTimeStamp());
        tools.getDatabase().save(rulePage, false, true);
        return modelRule;
    }
}
