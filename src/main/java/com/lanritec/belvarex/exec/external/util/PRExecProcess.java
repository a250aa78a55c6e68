/*
 * Runs external commands. Verbose diagnostics and the working directory are set on the instance.
 * runWithLog takes the command as an argument array, a log file and an output buffer, optionally
 * with an encoding, and returns an int.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;

public abstract interface PRExecProcess
{
  static final String VERSION = ModuleVersion.register("$Id: PRExecProcess.java 28680 2012-06-04 11:39:03Z DevUserTwo $");
  
  public abstract void setVerboseDiag(boolean aVerbose);
  
  public abstract boolean getVerboseDiag();
  
  public abstract void setWorkDir(File aWorkDir);
  
  public abstract int runWithLog(String[] aCommand, File aLogFile, StringBuffer aOutput);
  
  public abstract int runWithLog(String[] aCommand, File aLogFile, StringBuffer aOutput, String aEncoding);
}
