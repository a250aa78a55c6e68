package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.BackgroundDeployable;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;

/**
 * This is the interactive import process manager.  It is responsible for
 * tracking the process of an interactive import (all components) and what
 * components have already been processed and which one is in progress
 * at a given moment
 *
 */
public interface InteractiveImportProcessManager extends BackgroundDeployable, Serializable, Closeable  {
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
  static final String VERSION = ModuleVersion.register(
          "$Id:$");

  /**
   * @return <code>true</code> - if there are more components to process
   */
  public boolean hasMoreComponents();
  
  /**
   * Advances to the next component's process
   * @return The process
   * @throws IOException 
   */
  public ImportProcess advanceToNextComponent() throws IOException;
  
  /**
   * @return The import process currently in progress (or next, if last completed
   * as determined by advanceToNextComponent(), null if there are none
   */
  public ImportProcess getCurrentComponent();
  
  public ImportOptions getImportOptions();
  
  /**
   * Logs a fatal error if it occurs during the processing of the components
   * @param errorMessage
   */
  public void logFatalError(String errorMessage);

  /**
   * Overrides Closeable.close without the IOException, so callers need not catch it.
   */
  public void close();
}
