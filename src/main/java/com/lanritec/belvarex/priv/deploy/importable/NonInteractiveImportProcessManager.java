package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.DeploymentException;
import com.lanritec.belvarex.priv.deploy.DeploymentProgress;

/**
 * Represents an import process which will run as a simple sequence in a background thread.
 * No state needs to be retained between method calls, as the sequence of steps is managed internally.
 */
public interface NonInteractiveImportProcessManager {

    /**
     * Unlike the interactive manager, this interface extends neither BackgroundDeployable nor
     * Serializable.
     */
    public static final String VERSION = ModuleVersion.register("$Id: NonInteractiveImportProcessManager.java 0 2019-10-10 14:59:43Z - $");
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor";

    /**
     * Runs the whole import sequence in a single call and returns its progress; ordering is
     * handled internally.
     */
    public DeploymentProgress doImport() throws DeploymentException;

}
