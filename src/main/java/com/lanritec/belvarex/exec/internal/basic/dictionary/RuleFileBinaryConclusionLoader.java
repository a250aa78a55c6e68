package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Load a java list of the RuleFileBinary conclusions within the Pega- rulesets only.
 */
public class RuleFileBinaryConclusionLoader extends AbstractConclusionsLoader
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final LogHelper oLog = new LogHelper(PropertyInfoConclusionsLoader.class);

    /**
     * Constructor
     * @param databaseSupplier provider pointer to EngineDatabase.
     */
    public RuleFileBinaryConclusionLoader(Supplier<EngineDatabase> databaseSupplier) {
        super(databaseSupplier, oLog);

    }

    /**
     * Load the Conclusions list from the database using a compound query for
     * optimal performance. Performed within the context of the supplied thread.
     *
     * @param aThread the thread
     * @return the loaded conclusions
     */
    @Override
    public List<Conclusion> loadConclusions(@Nullable IPRThread aThread) {
        List<String> distinctRuleFileBinaryConclusionNames = getDistinctRuleFileBinaryConclusionNames(aThread);

        // The name list may be empty when the query fails or finds nothing; the batch load then
        // receives an empty list rather than null.
        return batchLoadConclusionsWithNameList(aThread, this.getTypeID(), distinctRuleFileBinaryConclusionNames);
    }

    /**
     * Get the type ID for RuleFileBinaryConclusion
     *
     * @return the type ID for this type of conclusion
     */
    @Override
    public int getTypeID() {
        return RuleFileBinaryConclusion.sTypeID;
    }

    /**
     * Returns a list of distinct Conclusion names stored in the database.
     *
     * @param aThread - find this thread.  If null, just borrow a database from the supplier.
     * @return a list of Conclusion names
     */
    private List<String> getDistinctRuleFileBinaryConclusionNames(@Nullable IPRThread aThread) {
        // A set collapses names that differ only in ruleset, or that map to the same name after
        // the '!' rewriting below.
        Set<String> distinctRuleFileBinaryConclusionNames = new HashSet<>();

        try {
            LegacyPageAdapterFactory legacyPageAdapterFactory =
                    PRModulesProvider.get().getClipboard().getLegacyPageAdapterFactory();
            ClipboardPage lp = legacyPageAdapterFactory.createPage(Feature.ANCESTORLINK, Feature.MESSAGES,
                    Feature.LAZY_DICTIONARY);
            lp.putString("pxObjClass", "Code-Pega-List");
            // Passed as "0" to the list page, the same value the list query reads as its record
            // cap.
            lp.putString("pyMaxRecords", "0");
            lp.putString("pyObjClass", "Index-Reference");

            // Get a unique list of the Rule-File-Text conclusions that have a backing
            // Rule-File-Binary rule in a Pega- ruleset.
            // Note: the Rule-File-Text rules from different rulesets with the same name look the same to
            // this fetch.
            String sql = "select distinct pxRuleFamilyName as \"pxRuleFamilyName\" "
                    + "from {Class:Index-Reference} "
                    + "where pxInsIndexedClass = 'Rule-File-Text' and pxRuleObjClass = 'Rule-File-Binary' "
                    + "and pxReferencingRulesetName like 'Pega-%'";

            // With no thread, the database comes from the supplier passed to the constructor.
            EngineDatabase db = aThread != null ? (EngineDatabase) aThread.getDatabase() : getDatabaseFromSupplier();
            db.executeRDB(sql, lp);

            ClipboardProperty results = lp.getProperty("pxResults");
            int count = results.size();
            for (int i = 0; i < count; i++) {
                // pxResults is read with 1-based indexes, so i + 1 covers entries 1 through count.
                String rfbFamilyName = results.getPageValue(i + 1).getString("pxRuleFamilyName");
                // the last '!' separates the file extension, e.g. "app!file!ext" becomes "app!file.ext"
                int extensionStart = rfbFamilyName.lastIndexOf('!');
                String conclusionName;
                // The '!' must be neither first nor last, so "app!file!" and "!ext" are left as
                // they are instead of gaining an empty part.
                if (extensionStart > 0 && extensionStart < rfbFamilyName.length() - 1) {
                    conclusionName = rfbFamilyName.substring(0, extensionStart) + '.'
                            + rfbFamilyName.substring(extensionStart + 1);
                } else {
                    conclusionName = rfbFamilyName;
                }
                // After the rewrite, "app!file.ext" has its first '!' at 3 and becomes "file.ext";
                // a trailing '!' keeps the whole name.
                int appEnd = conclusionName.indexOf('!');
                if (appEnd >= 0 && appEnd < conclusionName.length() - 1) {
                    // strip the application name slot
                    conclusionName = conclusionName.substring(appEnd + 1);
                }
                distinctRuleFileBinaryConclusionNames.add(conclusionName);
            }
        }
        catch (DatabaseException dbEx) {
            // The failure is logged and not thrown; names collected before the failure are still
            // returned.
            oLog.error("Unable to load Conclusions for RulefileBinary", dbEx);
            if (aThread != null) {
                // Only a caller-supplied thread has its step status backed out.
                aThread.getStepStatus().backoutWorst();
            }
        }

        // HashSet order is unspecified, so the list order is not stable between calls.
        return new ArrayList<>(distinctRuleFileBinaryConclusionNames);
    }
}
