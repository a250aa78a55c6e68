package com.lanritec.belvarex.priv.deploy;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Read-only view of a deploy operation's progress; it is Serializable so snapshots can be passed
 * between threads or nodes.
 */
public interface DeploymentProgress extends Serializable {

  /** The Constant VERSION. */
  String VERSION = ModuleVersion.register("$Id: DeploymentProgress.java 0 2019-10-10 14:59:43Z - $");
  
  /** The Constant COPYRIGHT. */
  String COPYRIGHT = "Copyright (c) 2016" + "  Example Corp.";
  
  /**
   * Shared placeholder for a deployment that has not started yet: zero counts, "0" percent and "?
   * seconds" left.
   */
  DeploymentProgress INITIAL = new InitialDeploymentProgress();

  /**
   * Get the percent complete of the deploy operation when extracting is non-parallel.
   * 
   * @return a Double value as a string when extracting or importing is non-parallel. Returns "?" otherwise since the
   *         final total record count can't be safely predicted.
   */
  String getPercentageComplete();

  /**
   * Get the total number of records/instances that have been extracted or will be imported
   * 
   * @return
   */
  int getTotalRecords();

  /**
   * Get the total number of records that have been moved thus far
   * 
   * @return
   */
  int getRecordsMovedCount();

  /**
   * Get the total number of records that have been skipped (because no sub-import was specified and the instance was
   * not in the main import)
   * 
   * @return
   */
  int getRecordsSkippedCount();

  /**
   * Get the total number of errors that have occurred
   * 
   * @return
   */
  int getErrorsCount();

  /**
   * Get the time left estimate
   * 
   * @return a formatted time string broken down to seconds, minutes and hours. If asked for an export an no import
   *         instance count is known, returns "? seconds" since not enough information is available to give a good
   *         estimate.
   */
  String getTimeLeft();

  /**
   * Get the human-readable message describing the current state of the extraction or import
   * 
   * @return
   */
  String getOperationStatus();

  /**
   * Gets if the user asked for a library to be generated.
   * 
   * @return
   */
  boolean getGenerateLibrary();

  /**
   * Simply returns an empty string immediately in the case that 'getGenerateLibrary' was false. Otherwise returns a
   * human readable string indicating the status of the library generation.
   * 
   * @return
   */
  String getLibraryGenerationStatus();
  
  /**
   * Get the sub archive name when user has asked for a sub-export
   * 
   * @return
   */
  String getSubArchive();
  
  /**
   * Returns the total number of instances being imported.
   * 
   * @return
   */
  int getTotalImportedInstanceCount();
  
  /**
   * Return true only when the total count of instances can accurately be reported (i.e. export and non-parallel import in both cases).
   * 
   * @return
   */
  boolean getCompleteInstanceCounts();
  
  /** 
   * Only works on the fatalError() callback. Will return the file path of the file that caused the deployer to terminate.
   * 
   * @return
   */
  String getFileName();
  
  /**
   * Only works on the fatalError() callback. Will return the error message for why the deployer had to be terminated.
   * 
   * @return
   */
  String getFatalError();
  
  /**
   * Returns the move log handle.
   * 
   * @return
   */
  String getMoveLogHandle();
  

  /**
   * Stateless, so the single INITIAL instance can be shared by all callers.
   */
  public static class InitialDeploymentProgress implements DeploymentProgress {

    private static final long serialVersionUID = 1L;

    @Override
    public String getPercentageComplete() {
      // A string, like the interface's percentage values, not a number.
      return "0";
    }

    @Override
    public int getTotalRecords() {
      return 0;
    }

    @Override
    public int getRecordsMovedCount() {
      return 0;
    }

    @Override
    public int getRecordsSkippedCount() {
      return 0;
    }

    @Override
    public int getErrorsCount() {
      return 0;
    }

    @Override
    public String getTimeLeft() {
      // Uses the same "? seconds" form the interface documents for an unknown estimate.
      return "? seconds";
    }

    @Override
    public String getOperationStatus() {
      return "Initializing...";
    }

    @Override
    public boolean getGenerateLibrary() {
      return false;
    }

    @Override
    public String getLibraryGenerationStatus() {
      return "";
    }

    @Override
    public String getSubArchive() {
      return "";
    }
    
    @Override
    public int getTotalImportedInstanceCount() {
      return 0;
    }
    
    @Override
    public boolean getCompleteInstanceCounts() {
      // Nothing has been counted yet, so counts are not reported as complete.
      return false;
    }

    @Override
    public String getFileName() {
      return "";
    }

    @Override
    public String getFatalError() {
      return "";
    }

    @Override
    public String getMoveLogHandle() {
      return "";
    }
  }
}
