package com.lanritec.platform.integrationengine.rulegeneration;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.integrationengine.rulegeneration.configuration.IProcessingRule;
import com.lanritec.platform.integrationengine.rulegeneration.configuration.IRuleConfiguration;
import com.lanritec.platform.integrationengine.rulegeneration.configuration.RuleConfigurationFactory;
import com.lanritec.platform.integrationengine.rulegeneration.configuration.RuleList;
import com.lanritec.platform.integrationengine.rulegeneration.configuration.RuleName;
import com.lanritec.platform.integrationengine.rulegeneration.configuration.RuleSaver;

import java.util.List;

/**
 * Builds the processing rule list for the data source type and runs each rule in order; on failure
 * it can roll back the saved changes.
 */
public class RuleGenerationManager implements RuleGeneration {
    private static final String VERSION = "$Id:$";
    private static final LogHelper logger = new LogHelper(RuleGenerationManager.class);

    @Override
    public void executeRuleGenerationRequest(PublicAPI tools, ClipboardPage ruleMetadata) {
        // Initialize metadata to the POJO
        final RuleGeneratorMetaData metaData = new RuleGeneratorMetaData(ruleMetadata);
        // Initialize RuleSaver instance
        final RuleSaver ruleSaver = new RuleSaver(tools);
        // Initialize RuleList instance and pass RuleSaver instance to it
        final RuleList rulelist = new RuleList(tools, ruleSaver);
        // Initialize the rule list based on the source type
        initRuleProcessingList(metaData, rulelist);
        List<IProcessingRule> processingRulesList = rulelist.getRuleList();
        logger.debug("Starting rule generation for source type: " + metaData.getDataSourceType());
        // Only PRRuntimeException triggers rollback handling; other runtime exceptions propagate
        // unchanged with no rollback.
        try {
            // In case of Update or Replace, save a copy of the existing data page in the ruleSaver instance.
            if (metaData.getMode() == RuleGenMode.UPDATE || metaData.getMode() == RuleGenMode.REPLACE) {
                // The copy is taken before any rule runs, so the saver holds the data page as it
                // was before this request.
                ruleSaver.addUpdatePages(metaData.getDataPage().copy());
            }
            // Iterate the each rule in the list and process it
            for (IProcessingRule rule : processingRulesList) {
                rule.process(metaData);
            }
        } catch (PRRuntimeException ex) {
            String errorMsg = "Rule generation failed";
            boolean isRollbackEnabled = ruleMetadata.getBoolean("pyIsRollbackEnabled");
            // Rollback runs only when the request enables it; either way the original exception is
            // rethrown wrapped with the outcome message.
            if (isRollbackEnabled) {
                ClipboardProperty navGadgetProps =
                        ruleMetadata.getProperty("pyNavigationGadgetProperties");
                ruleSaver.setUpdateProperties(navGadgetProps);
                try {
                    if (handleRuntimeError(tools, metaData, ruleSaver)) {
                        // Rollback complete. Commit the updated data pages.
                        ruleSaver.commit();
                        errorMsg += " Rollback done";
                    }
                } catch (DatabaseException e) {
                    logger.error("Error in rollback - " + e.getMessage());
                    errorMsg += " Rollback failed";
                }
            }
            throw new PRRuntimeException(errorMsg, ex);
        }
    }

    /**
     * Adds the rules configured for the data source type to the rule list.
     *
     * @param aMetadata
     * @param rulelist
     */
    private void initRuleProcessingList(RuleGeneratorMetaData aMetadata, RuleList rulelist) {
        // The source type is upper-cased to match an enum constant; an unknown type throws
        // IllegalArgumentException from valueOf, and a null type throws NullPointerException.
        RuleConfigurationFactory.Type t = RuleConfigurationFactory.Type.valueOf(aMetadata.getDataSourceType().toUpperCase());
        IRuleConfiguration rule = RuleConfigurationFactory.getInstance(t);
        List<RuleName> ruleNames = rule.getRuleList(aMetadata);
        for (RuleName ruleName : ruleNames) {
            rulelist.addRule(ruleName);
        }
    }

    /**
     * On processing of create data page with rollback enabled, any failure in rule processing
     * should rollback all the changes.
     *
     * @param tools
     * @return
     * @throws DatabaseException
     */
    private boolean handleRuntimeError(PublicAPI tools, RuleGeneratorMetaData metaData, RuleSaver ruleSaver) throws DatabaseException {
        // Saved rules are rolled back first; in NEW mode the generated data class and integration
        // class are deleted afterwards.
        ruleSaver.rollback();
        boolean status = Boolean.TRUE;
        if (metaData.getMode() == RuleGenMode.NEW) {
            // Instance keys use the uppercase class name, such as "RULE-OBJ-CLASS MYCO-DATA-X" for
            // class MyCo-Data-X.
            String aInsKey = "RULE-OBJ-CLASS " + metaData.getDataClassName().toUpperCase();
            ClipboardPage page = tools.findPageByHandle(aInsKey);
            status = tools.getDatabase().delete(page, Boolean.FALSE);

            aInsKey = "RULE-OBJ-CLASS " + metaData.getIntegrationClassName().toUpperCase();
            page = tools.findPageByHandle(aInsKey);
            // The integration class delete is attempted even if the data class delete failed; the
            // result is true only when both succeed.
            return status && tools.getDatabase().delete(page, Boolean.FALSE);
        }
        return status;
    }
}
