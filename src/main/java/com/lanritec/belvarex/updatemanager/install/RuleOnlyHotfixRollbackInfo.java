package com.lanritec.belvarex.updatemanager.install;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.updatemanager.common.Catalog;
import com.lanritec.belvarex.updatemanager.scan.ScannerService;
import com.lanritec.belvarex.updatemanager.util.ReleaseInformationProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rollback information for hotfixes that contain only rules.
 * 
 * Data required for rollback
 * is captured here by collecting rules in the hotfix.
 * 
 *
 */
public class RuleOnlyHotfixRollbackInfo extends HotfixRollbackInfo
{
    private static final String VERSION = ModuleVersion.register("$Id:  $");

    /**
     * @param id
     * @param currentDate
     * @param aScanner
     * @param aCatalog
     * @param thread
     * @param userID
     * @param userName
     */
    public RuleOnlyHotfixRollbackInfo(String id, Date currentDate, ScannerService aScanner, Catalog aCatalog,
            PRThread thread, String userID, String userName)
    {
        super(id, currentDate, aScanner, aCatalog, thread, userID, userName);
    }
    
    /**
     * Save rollback information for the changed rules using the hotfix products management service.
     * @return result of the hotfix products management service
     */
    @Override
    public String save() throws PRException {
        // Only rules that changed are passed on; unchanged rules in the hotfix leave no rollback
        // entry.
        List<ClipboardPage> changes = new ArrayList<ClipboardPage>();
        for (ClipboardPage ruleEntry : rulePages) {
            if (isRuleChanged(ruleEntry))
                changes.add(ruleEntry);
        }
        // The product name is fixed and the release is always the current one, so rollback data is
        // recorded against the running release regardless of the hotfix's own target.
        return PREngineProvider.getDeploy().getHotFixProdsMgmt().findLegacyHotFixProductRollbackInformation(id, autoCommit, "BelvaRex Process Commander", ReleaseInformationProvider.getCurrentReleaseInCatalogFormat(), c.getDescription(id), changes, thread.getDatabase(), userID, userName);
    }


    /**
     * Only process rules with RULE classes.
     */
    @Override
    protected boolean shouldProcessType( String type )
    {
        // Matching is exact and case sensitive, so entries whose type differs in any way from
        // "RULE" are skipped.
        return "RULE".equals(type);
    }

}
