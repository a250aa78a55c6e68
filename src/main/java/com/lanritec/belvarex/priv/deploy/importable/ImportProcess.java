package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.BackgroundDeployable;
import com.lanritec.belvarex.priv.deploy.DeploymentException;
import com.lanritec.belvarex.priv.deploy.DeploymentProgress;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;
import com.lanritec.belvarex.pub.PRException;

import java.io.Serializable;

/**
 * Represents a single component which can be imported as part of an export package
 * (an export archive or an export set). This could be a set of rules,
 * a set of email accounts.
 */
public interface ImportProcess extends BackgroundDeployable, Serializable {

	public static final String VERSION = ModuleVersion.register("$Id: ImportProcess.java 0 2019-10-10 14:59:43Z - $");
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor";
    
    /**
     * Type tags a component reports through getType; RuleImportInspector accepts only RULES and
     * throws IllegalStateException for any other value.
     */
    public static enum ProcessType { RULES, CODE, PRE_IMPORT, POST_IMPORT, REPORT, DB_CONFIG, SCHEMA };
    
    
    /**
     * Runs the import of this single component and reports its progress as a DeploymentProgress.
     */
    public DeploymentProgress doImport() throws DeploymentException;

    public String getProcessClass();

    public String getComponentName();

    public ImportableInventory getInventory();

    /**
     * Hook called before the import runs; it may throw PRException to signal failure.
     */
    public void preExecute() throws PRException;
    
    /**
     * Callers branch on this value before casting, so a RULES component is expected to implement
     * RuleImportProcess.
     */
    public ProcessType getType();
	
    boolean hasInstances();

}
