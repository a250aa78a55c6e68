/*
 * Checks imports, saves and role edits against the tenant of the current requestor. The
 * constructor used decides what can be checked: an inventory for validateForMTImport, a page for
 * validateForMTSave, and neither for canEditRole. A check whose input is null returns without
 * doing anything. Stored tenants are found by a one-row query on pzTenantID by instance key. Each
 * check first asks the engine data whether the environment is multi-tenant.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Iterator;

/**
 * Multi-tenant validation of imports and saves: an instance stored for another tenant (another
 * context) cannot be imported or saved by this one. On import each instance gets its validation
 * mode: a rule whose ruleset belongs to another context, a work object held by another context,
 * or a duplicate of an instance of another context; the others are allowed. Outside a
 * multi-tenant system everything is allowed.
 */
public class MTRuleValidatorImpl
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(MTRuleValidatorImpl.class);

    static final String RULESET_CLASS = "Rule-RuleSet-Name";
    static final String ROLE_CLASS = "Rule-Access-Role-Name";

    private final Inventory mInventory;
    private final ClipboardPage mPage;

    public MTRuleValidatorImpl()
    {
        this(null, null);
    }

    public MTRuleValidatorImpl(Inventory aInventory)
    {
        this(aInventory, null);
    }

    public MTRuleValidatorImpl(ClipboardPage aPage)
    {
        this(null, aPage);
    }

    private MTRuleValidatorImpl(Inventory aInventory, ClipboardPage aPage)
    {
        mInventory = aInventory;
        mPage = aPage;
    }

    private static boolean isMT()
    {
        return PREngineProvider.getData().isMultiTenantEnvironment();
    }

    private static String currentTenant()
    {
        PRThread thread = ThreadContainer.get();
        String hash = ((IPRRequestor) thread.getRequestor()).getTenantIDHash();
        // A requestor without a tenant hash compares as the empty string, so any instance stored
        // with a non-empty tenant then counts as another context.
        return hash == null ? "" : hash;
    }

    /** The tenant the stored instance belongs to; null when it is not stored. */
    private static String storedTenant(Database aDB, String aClassName, String aKey) throws DatabaseException
    {
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        query.putString("pyMaxRecords", "1");
        query.putString("pyKey", aKey);
        // No row means the instance is not stored, which is reported as null.
        aDB.executeRDB("SELECT pzTenantID AS \"pzTenantID\" FROM {Class:" + aClassName + "} WHERE pzInsKey = {.pyKey}", query);
        PXResultsIterator results = new PXResultsIterator(query);
        return results.hasNext() ? results.next().getString("pzTenantID") : null;
    }

    private static boolean isOtherContext(String aStoredTenant, String aTenant)
    {
        // Only a stored instance with a different tenant conflicts. An empty stored tenant differs
        // from a non-empty current one and so conflicts too.
        return aStoredTenant != null && !aStoredTenant.equals(aTenant);
    }

    public void validateForMTImport() throws PRException
    {
        if (!isMT() || mInventory == null)
            return;
        Database db = ThreadContainer.get().getDatabase();
        String tenant = currentTenant();
        Iterator iter = mInventory.iterator();
        while (iter.hasNext())
        {
            Inventory.InventoryInstance instance = (Inventory.InventoryInstance) iter.next();
            // Each instance starts allowed and is downgraded by at most one of the checks below.
            Inventory.InventoryInstance.MTValidationMode mode = Inventory.InventoryInstance.MTValidationMode.ALLOWED_IN_MT;
            String ruleSet = instance.getRuleSetName();
            // The ruleset check comes first: for a rule in ruleset MyRS it looks up
            // RULE-RULESET-NAME MYRS. Only when that does not conflict, or the instance is not a
            // rule with a ruleset, is the instance's own key looked up in its class with a second
            // query. There a class starting with WORK- in any case counts as a work object.
            if (instance.isRule() && ruleSet != null && ruleSet.length() > 0
                    && isOtherContext(storedTenant(db, RULESET_CLASS, (RULESET_CLASS + " " + ruleSet).toUpperCase()), tenant))
                mode = Inventory.InventoryInstance.MTValidationMode.CONFLICITING_ASSOCIATED_RULESET;
            else if (isOtherContext(storedTenant(db, instance.getClassName(), instance.getKey()), tenant))
                mode = instance.getClassName().toUpperCase().startsWith("WORK-")
                        ? Inventory.InventoryInstance.MTValidationMode.CONFLICTING_WORKOBJECT
                        : Inventory.InventoryInstance.MTValidationMode.CONFLICTING_DUPLICATE_IN_OTHER_CONTEXT;
            // Every instance gets a mode, the allowed ones included.
            instance.setMTValidationMode(mode);
        }
    }

    /** A page stored for another tenant cannot be saved by this one. */
    public void validateForMTSave() throws PRException
    {
        if (!isMT() || mPage == null)
            return;
        String pageTenant = mPage.getString("pzTenantID");
        // An empty tenant on the page passes, unlike an empty stored tenant during import. Only a
        // non-empty tenant other than the requestor's throws.
        if (pageTenant.length() > 0 && !pageTenant.equals(currentTenant()))
            throw new PRException("The instance " + mPage.getString("pzInsKey") + " belongs to another tenant and cannot be saved");
    }

    /** A tenant can edit only the roles of its own context. */
    public boolean canEditRole(String roleName) throws PRException
    {
        if (!isMT())
            return true;
        // Role keys are built like ruleset keys, so role Manager is looked up as
        // RULE-ACCESS-ROLE-NAME MANAGER.
        String stored = storedTenant(ThreadContainer.get().getDatabase(), ROLE_CLASS, (ROLE_CLASS + " " + roleName).toUpperCase());
        // A role not yet stored can be edited by any tenant.
        return stored == null || stored.equals(currentTenant());
    }
}
