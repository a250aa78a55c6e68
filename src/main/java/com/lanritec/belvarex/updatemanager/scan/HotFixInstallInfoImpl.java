/*
 * Collects the per-entry install results of one hotfix in four lists (code, rule, schema and data
 * NRR entries), together with its criticality, product scope and FNIBUM flag, and works out one
 * overall status for the hotfix from those entries. A scan builds it through the constructor,
 * fills it with the add and set methods from IHotFixInstallInfo, and reads it through
 * HotFixInstallInfo. getStatus and toString need at least one entry that is valid for the scanner,
 * or they throw IllegalStateException.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.CodeInstallInfo;
import com.lanritec.belvarex.priv.updatemanager.EntryInstallInfo;
import com.lanritec.belvarex.priv.updatemanager.RuleInstallInfo;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus;
import com.lanritec.belvarex.updatemanager.common.HotFixEntry;

import java.util.ArrayList;
import java.util.List;

public class HotFixInstallInfoImpl implements IHotFixInstallInfo
{
    private static final String VERSION =
        ModuleVersion.register("$Id: HotFixInstallInfoImpl.java 148554 2015-08-12 16:03:40Z DavisWalsh $");
    
    /**
     * Set once in the constructor, with no null check.
     */
    private final String id;
    private final String description;
    
    /**
     * getStatus reads all four lists together; the getters hand out these same list objects rather
     * than copies, so an entry added through a getter also counts toward the status.
     */
    private List<CodeInstallInfo> codeChanges;
    private List<RuleInstallInfo> ruleChanges;
    private List<RuleInstallInfo> schemaChanges;
    private List<RuleInstallInfo> dataNRRChanges;
    
    /**
     * Stays NONCRITICAL until setCriticality is called.
     */
    private HotFixEntry.CriticalLevels criticality;
    
    /**
     * Both product fields stay null until their setters are called.
     */
    private String productName = null;
    private String productVersion = null;

    /**
     * Only setIsFNIBUM changes this, and only to true; nothing resets it.
     */
    private boolean isFNIBUM = false;
    
    public HotFixInstallInfoImpl(String id, String description)
    {
        codeChanges = new ArrayList<>();
        ruleChanges = new ArrayList<>();
        schemaChanges = new ArrayList<>();
        dataNRRChanges = new ArrayList<>();
        
        criticality = HotFixEntry.CriticalLevels.NONCRITICAL;

        this.id = id;
        this.description = description;
    }
    
    @Override
    public String getID()
    {
        return id;
    }
    
    @Override
    public List<CodeInstallInfo> getCodeChanges()
    {
        return codeChanges;
    }
    
    @Override
    public List<RuleInstallInfo> getRuleChanges()
    {
        return ruleChanges;
    }
    
    @Override
    public List<RuleInstallInfo> getSchemaChanges()
    {
        return schemaChanges;
    }
    
    @Override
    public List<RuleInstallInfo> getDataNRRChanges()
    {
        return dataNRRChanges;
    }
    
    @Override
    public void addCodeChange(CodeInstallInfo codeChange)
    {
        codeChanges.add(codeChange);
    }
    
    @Override
    public void addRuleChange(RuleInstallInfo ruleChange)
    {
        ruleChanges.add(ruleChange);
    }
    
    @Override
    public void addSchemaChange(RuleInstallInfo schemaChange)
    {
        schemaChanges.add(schemaChange);
    }
    
    @Override
    public void addDataNRRChange(RuleInstallInfo dataNRRChange)
    {
        dataNRRChanges.add(dataNRRChange);
    }

    // Get the overall status of the hot fix from the statuses of its
    // entries that are valid for the scanner.
    @Override
    public HotfixInstallStatus.HotFixInstallStatus getStatus()
    {
        // prevents passing a check of no code or rule changes in the hotfix
        if (codeChanges.size() + ruleChanges.size() + schemaChanges.size() + dataNRRChanges.size() == 0)
        {
            // A hotfix with no entries at all is rejected here rather than being reported as
            // installed.
            throw new IllegalStateException("Can not determine HotFixInstallStatus with no code or rule changes");
        }
        
        boolean hasInstalled = false;
        boolean hasNotInstalled = false;
        boolean hasSuperseded = false;
        
        List<? extends EntryInstallInfo> changes = null;
        // Each pass points changes at one of the four lists; the flags are only ever ORed
        // together, so the order of the lists does not change the result.
        for (int i = 0; i < 4; i++)
        {
            if (i == 0)
            {
                changes = codeChanges;
            }
            if (i == 1)
            {
                changes = ruleChanges;
            }
            if (i == 2)
            {
                changes = schemaChanges;
            }
            if (i == 3)
            {
                changes = dataNRRChanges;
            }
    
            for(EntryInstallInfo change : changes)
            {
                // Skipped entries set no flag; if every entry is skipped, all three flags stay
                // false and the final else throws.
                if(!change.isValidForScanner())
                {
                    continue;
                }
                
                switch(change.getStatus())
                {
                    case INSTALLED:
                        hasInstalled = true;
                        break;
                    case NOT_INSTALLED:
                        hasNotInstalled = true;
                        break;
                    case SUPERSEDED:
                        hasSuperseded = true;
                        break;
                    default:
                        // Any status other than these three stops the whole calculation instead of
                        // being ignored.
                        throw new IllegalStateException(
                        		"Invalid status for entry " + change.getID() + ": " + change.getStatus());
                }
            }
        }
        
        if(hasInstalled && !hasNotInstalled)
        {
            // This branch comes first, so INSTALLED plus SUPERSEDED entries with no NOT_INSTALLED
            // one give INSTALLED; for example, two installed and one superseded entry end here.
            return HotfixInstallStatus.HotFixInstallStatus.INSTALLED;
        }
        else if (!hasInstalled && hasNotInstalled && !hasSuperseded)
        {
            // Reached only when every counted entry is NOT_INSTALLED.
            return HotfixInstallStatus.HotFixInstallStatus.NOT_INSTALLED;
        }
        else if (hasInstalled && hasNotInstalled)
        {
            // One INSTALLED and one NOT_INSTALLED entry give a partial install, whether or not any
            // entry is superseded.
            return HotfixInstallStatus.HotFixInstallStatus.PARTIALLYINSTALLED;
        }
        else if (hasNotInstalled && hasSuperseded)
        {
            // NOT_INSTALLED plus SUPERSEDED with nothing installed is also partial, not
            // NOT_INSTALLED.
            return HotfixInstallStatus.HotFixInstallStatus.PARTIALLYINSTALLED;
        }
        // If no Not Installed and at least one Superseded.
        else if (!hasNotInstalled && hasSuperseded)
        {
            // If it's superseded, don't care if we have any installed yet.
            return HotfixInstallStatus.HotFixInstallStatus.SUPERSEDED;
        }
        else
        {
            // Reached only when no flag is set, which happens when every entry was skipped as not
            // valid for the scanner.
            throw new IllegalStateException("Could not determine HotFixInstallStatus. hasInstalled = " + hasInstalled +
                    " hasNotInstalled = " + hasNotInstalled + " hasSuperceded = " + hasSuperseded);
        }
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        // Calls getStatus first, so this throws in the same cases that getStatus does; code
        // entries are listed by class name, and all other kinds by key.
        sb.append(id).append(" STATUS = ").append(getStatus()).append("\n");
        for(CodeInstallInfo code : codeChanges)
        {
            sb.append("\t").append(code.getClassName()).append(" ").append(code.getStatus()).append("\n");
        }
        
        for(RuleInstallInfo rule : ruleChanges)
        {
            sb.append("\t").append(rule.getKey()).append(" ").append(rule.getStatus()).append("\n");
        }
        
        for(RuleInstallInfo schema : schemaChanges)
        {
            sb.append("\t").append(schema.getKey()).append(" ").append(schema.getStatus()).append("\n");
        }
        
        for(RuleInstallInfo dataNRR : dataNRRChanges)
        {
            sb.append("\t").append(dataNRR.getKey()).append(" ").append(dataNRR.getStatus()).append("\n");
        }
        
        return sb.toString();
    }
    
    @Override
    public String getDescription()
    {
        return description;
    }
    
    @Override
    public void setCriticality(int value)
    {
        // The int is mapped through HotFixEntry.CriticalLevels.get, and isCritical then checks the
        // result against CRITICAL.
        this.criticality = HotFixEntry.CriticalLevels.get(value);
    }
    
    @Override
    public boolean isCritical()
    {
        // Only the CRITICAL level counts; NONCRITICAL and every other level give false.
        return (criticality == HotFixEntry.CriticalLevels.CRITICAL);
    }
    
    @Override
    public String getProductName() {
        return productName;
    }

    @Override
    public String getProductVersion() {
        return productVersion;
    }
    
    @Override
    public void setProductName(String name) {
        this.productName = name;
    }

    @Override
    public void setProductVersion(String version) {
        this.productVersion = version;
    }

    @Override
    public boolean isFNIBUM()
    {
        return isFNIBUM;
    }

    @Override
    public void setIsFNIBUM()
    {
        // Takes no argument, so the flag can only be turned on.
        this.isFNIBUM = true;
    }
}
