package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.DeploymentException;
import com.lanritec.belvarex.priv.deploy.DeploymentProgress;

/**
 * This class provides the exported interface by which an external caller (such as the non-interactive deployment
 * process) can manage an interactive import process.
 */
public interface NonInteractiveImportProcessManager {

	/** Current Source Version **/
	public static final String VERSION = ModuleVersion.register("$Id$");	
	/**
	 * This method will do the actual import review and apply merge options
	 * and finish the import and return the listner progress
	 * @return DeploymentProgress
	 */
	DeploymentProgress doImport() throws DeploymentException;
	
}
