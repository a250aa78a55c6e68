package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.BackgroundDeployable;
import com.lanritec.belvarex.priv.deploy.DeploymentException;
import com.lanritec.belvarex.priv.deploy.DeploymentProgress;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;
import com.lanritec.belvarex.pub.PRException;

import java.io.Serializable;

/**
 * This interface represents an importable "component".
 * 
 * Typical use: preExecute(), then doImport().
 *
 */
public interface ImportProcess extends BackgroundDeployable, Serializable{

	static final String VERSION = ModuleVersion.register(
	        "$Id$");

  /***
   * run the import
   * 
   * @return The progress at the end of the import
   */
  public DeploymentProgress doImport() throws DeploymentException;

  public String getProcessClass();

  public String getComponentName();

	public ImportableInventory getInventory();
	
	/**
	 * Sets/initializes values that cannot be determined until after the XML parsing
	 * occurs, therefore after the constructor of this class.
	 * @throws PRException 
	 */
	public void preExecute() throws PRException;

  /**
   * Kind of process, used to tell import components apart.
   */
  public ProcessType getType();

  /**
   * False means the component has no instances to import.
   */
  public boolean hasInstances();
}
