/*
 * Describes a read-only snapshot of a deployment: record counts, percentage, time left, status
 * texts, library generation, sub-archive, file name and fatal error. Because it extends
 * Serializable, a snapshot can be passed or stored as serialized data, for example inside a
 * DeploymentException. INITIAL holds a single stateless instance whose getters return zeroes,
 * empty strings, false or fixed placeholder texts, for callers that need a progress value before
 * any work has been counted.
 */
package com.lanritec.belvarex.priv.deploy;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Indicates the current state of the deployable operation in progress.
 */
public interface DeploymentProgress extends Serializable {

  static final String VERSION = ModuleVersion.register(
          "$Id$");

  // Initial record for progress
  public static final DeploymentProgress INITIAL = new InitialDeploymentProgress();  
  
  /**
   * The percentage is text, not a number; the initial state reports "0".
   */
  public String getPercentageComplete();
  
	public int getTotalRecords();
	
	public int getRecordsMovedCount();
	
	public int getRecordsSkippedCount();	
	
	public int getErrorsCount();

	public String getTimeLeft();

	public String getOperationStatus();

  public boolean getGenerateLibrary();

  public String getLibraryGenerationStatus();

  public String getSubArchive();

  public int getTotalImportedInstanceCount();

  public boolean getCompleteInstanceCounts();

  public String getFileName();

  public String getFatalError();

  public String getMoveLogHandle();
  
  /**
   * An "empty" implementation for an initial progress state
   */
  public static class InitialDeploymentProgress implements DeploymentProgress  {
    
    /**
     * Required because the interface extends Serializable; the class has no fields, so every
     * serialized copy behaves the same as INITIAL.
     */
    private static final long serialVersionUID = 1L;

    public String getMoveLogHandle() { return ""; }
    
    public String getPercentageComplete() { return "0"; }
    
    public int getTotalRecords() { return 0; };

    public int getRecordsMovedCount() { return 0; };
    
    public int getRecordsSkippedCount() { return 0; };
    
    public int getErrorsCount() { return 0; };

    /**
     * Fixed placeholder, since no estimate can exist before any record has been processed.
     */
    public String getTimeLeft() { return "? seconds"; };

    public String getOperationStatus() { return "Initializing..."; };

    public boolean getGenerateLibrary() { return false; };

    public String getLibraryGenerationStatus() { return ""; }

    public String getSubArchive() { return ""; }

    public int getTotalImportedInstanceCount() { return 0; }

    public boolean getCompleteInstanceCounts() { return false; }

    public String getFileName() { return "";  }

    public String getFatalError() { return "";  }
  }
}
