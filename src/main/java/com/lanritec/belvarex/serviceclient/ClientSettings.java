/*
 * Parses the command-line flags once, in the constructor, into immutable settings: operation, pool
 * size, timeout, temp and artifacts folders, fail strategy, and one RequestParameters per matching
 * properties file. Each field is validated or defaulted by its own helper. A helper that cannot
 * recover throws IllegalArgumentException, which aborts construction and so the run. Getters only
 * return the stored values, with the parameter list wrapped read-only.
 */
package com.lanritec.belvarex.serviceclient;

import com.lanritec.belvarex.util.deploy.DeployUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Settings of the utils, parsed from the command line arguments.
 * 
 * 
 */
public final class ClientSettings {

  private static final String VERSION = "$Id: ClientSettings.java 203464 2016-07-14 11:29:28Z asmith $";

  private static final LogHelper oLog = new LogHelper(ClientSettings.class);

  private final int threadPoolSize;

  private final PRPCOperation currentOperation;

  private final int requestTimeOut;

  private final String tempDir;

  private final String artifactsDir;

  private final List<RequestParameters> requestParameters;

  private final ProcessFailStrategyType processFailureStrategy;

  /**
   * 
   * @param args
   */
  public ClientSettings(final String args[]) {
    printArguments(args);
    // Values are read back under the flag name with a leading dash, such as -action, and each
    // helper below decides what a null value means.
    final Map<String, String> inputs = DeployUtils.processCmdArgs(
            "action+,propFileDir+,poolSize+,requestTimeOut+,tempDir+,artifactsDir+,processFailStrategy+", args);

    this.currentOperation = getOperation(inputs.get("-action"));
    this.threadPoolSize = parsePoolSize(inputs.get("-poolSize"));
    this.requestTimeOut = parseRequestTimeoOut(inputs.get("-requestTimeOut"));
    this.tempDir = checkTempDir(inputs.get("-tempDir"));
    this.artifactsDir = checkArtifactsDir(inputs.get("-artifactsDir"));
    this.requestParameters = findSystemsDetails(inputs.get("-propFileDir"));
    this.processFailureStrategy = parseProcessFailStrategy(inputs.get("-processFailStrategy"));
  }

  /**
   * 
   * @param value
   * @return
   */
  private ProcessFailStrategyType parseProcessFailStrategy(String value) {
    // valueOf is case-sensitive, so only the exact constant name selects a strategy; null or any
    // other text falls back to failing on a single system failure.
    if (value != null) {
      try {
        return ProcessFailStrategyType.valueOf(value);
      } catch (IllegalArgumentException ie) {
        oLog.error("Ignoring failure strategy type {1}", value);
        return ProcessFailStrategyType.FAIL_PROCESS_ON_SINGLE_SYSTEM_FAILURE;
      }
    }
    return ProcessFailStrategyType.FAIL_PROCESS_ON_SINGLE_SYSTEM_FAILURE;
  }

  /**
   * 
   * @param args
   */
  private void printArguments(final String[] args) {
    StringBuilder sb = new StringBuilder();
    for (String arg : args) {
      sb.append(arg);
      sb.append(" ");
    }
    oLog.info(sb.toString());
  }

  /**
   * 
   * @param propFileDir
   */
  private List<RequestParameters> findSystemsDetails(final String propFileDir) {
    List<RequestParameters> requestParameters = new ArrayList<>();

    // Only files directly in this folder are scanned. A missing folder, a plain file, or a folder
    // with no readable match throws IllegalArgumentException.
    File dir = new File(propFileDir);

    if (dir.exists() && (dir.isDirectory())) {
      // filter all the files ending with prpcServiceUtils.properties
      oLog.debug("looking for prpcServiceUtils property files in folder {}", propFileDir);
      // Names must end with prpcServiceUtils.properties. Matching subfolders are skipped and
      // logged below, and a file that fails to read is logged without stopping the scan.
      File[] files = dir.listFiles((parent, name) -> name.endsWith("prpcServiceUtils.properties"));
      for (File file : files) {
        if (file.isFile()) {
          try {
            String fileName = file.getName();
            oLog.debug("Property File found {}", file.getAbsolutePath());
            String systemName = extractSystemName(fileName);

            FileInputStream fis = new FileInputStream(file);
            StringBuilder builder = new StringBuilder();
            int ch;
            // Each byte becomes one char, so the text is read as single-byte characters before
            // parsing.
            while ((ch = fis.read()) != -1) {
              builder.append((char) ch);
            }

            Properties prop = new Properties();
            // Properties.load treats a backslash as an escape, so doubling every backslash keeps
            // values such as Windows paths literal.
            prop.load(new StringReader(builder.toString().replace("\\", "\\\\")));
            fis.close();

            requestParameters.add(new RequestParameters(prop, systemName));

          } catch (IOException ie) {
            oLog.error("Error reading property file " + file, ie);
          }
        } else {
          oLog.info("Directory {} ignored", file.getAbsolutePath());
        }
      }
      if (requestParameters.isEmpty()) {
        throw new IllegalArgumentException("Property File Dir " + propFileDir + " has no valid property files");
      }
      return requestParameters;
    }

    throw new IllegalArgumentException("Property file dir " + propFileDir + " is not a valid Directory ");
  }

  /**
   * 
   * SystemName Extractor.
   * 
   * @param fileName
   * @return
   */
  private String extractSystemName(final String fileName) {

    // The filter guarantees the suffix is present. A bare prpcServiceUtils.properties gives
    // DefaultSystem; otherwise the one separator character before the suffix is dropped, e.g.
    // dev_prpcServiceUtils.properties has index 4 and yields dev.
    int index = fileName.indexOf("prpcServiceUtils.properties");
    String systemName = null;
    if (index == 0) {
      systemName = "DefaultSystem";
    } else {
      systemName = fileName.substring(0, index - 1);
    }
    return systemName;
  }

  /**
   * 
   * @param requestTimeOut
   * @return
   */
  private int parseRequestTimeoOut(final String requestTimeOut) {
    // Absent or non-numeric input keeps the default 300, since parseInt throws
    // NumberFormatException on null too; any parsed integer is used as given.
    int timeOut = 300;
    try {
      timeOut = Integer.parseInt(requestTimeOut);
      oLog.info("Setting Request TimeOut to {}", timeOut);
    } catch (NumberFormatException nfe) {
      oLog.info("Setting Request TimeOut to default {}", timeOut);
    }

    return timeOut;
  }

  /**
   * check Thread pool size, default value 5
   * 
   * @param poolSize
   * @return
   */
  private int parsePoolSize(final String poolSize) {
    // Absent or non-numeric input keeps 5, and a parsed value of zero or below is also replaced by
    // 5, e.g. -poolSize -2 gives 5.
    int size = 5;
    try {
      size = Integer.parseInt(poolSize);
      oLog.info("Setting Thread Pool Size to {}", size);
    } catch (NumberFormatException nfe) {
      oLog.info("Setting Thread Pool Size to default {}", size);
    }
    if (size <= 0) {
      size = 5;
    }
    return size;
  }

  /**
   * 
   * @param inputTempDir
   * @return
   */
  private String checkTempDir(final String inputTempDir) {
    String localTempDir = inputTempDir;
    // Without -tempDir the current working folder is used; either way the path must already exist
    // as a directory.
    if (localTempDir == null) {
      localTempDir = ".";
    }

    File dir = new File(localTempDir);

    if (dir.exists() && (dir.isDirectory())) {
      oLog.debug("Temporary directory set to {}", localTempDir);
      return localTempDir;
    }

    throw new IllegalArgumentException(localTempDir + " is not a valid directory");
  }

  /**
   * 
   * @param inputArtifactsDir
   * @return
   */
  private String checkArtifactsDir(final String inputArtifactsDir) {
    // Without -artifactsDir a relative logs folder is used and created with any missing parents;
    // the path is returned as given, not made absolute.
    String localArtifactsDir = (inputArtifactsDir == null) ? "logs" : inputArtifactsDir;

    File dir = new File(localArtifactsDir);
    try {
      dir.mkdirs();
      return localArtifactsDir;
    } catch (Exception e) {
      throw new IllegalArgumentException(localArtifactsDir + " is invalid or doesn't exist or you don't have permissions to create.");
    }
  }

  /**
   * 
   * @param operation
   * @return
   */
  private static PRPCOperation getOperation(String operation) {
    // Case is ignored in the input only, e.g. getstatus or GetStatus both select GETSTATUS; an
    // unknown name makes valueOf throw IllegalArgumentException.
    return PRPCOperation.valueOf(operation.toUpperCase());
  }

  /**
   * @return the threadPoolSize
   */
  public int getThreadPoolSize() {
    return threadPoolSize;
  }

  /**
   * @return the currentOperation
   */
  public PRPCOperation getCurrentOperation() {
    return currentOperation;
  }

  /**
   * @return the requestTimeOut
   */
  public int getRequestTimeOut() {
    return requestTimeOut;
  }

  /**
   * @return the requestParameters
   */
  public List<RequestParameters> getRequestParameters() {
    // Returns a read-only view, so callers cannot add or remove systems, though the view still
    // reflects the internal list.
    return Collections.unmodifiableList(this.requestParameters);
  }

  /**
   * 
   * @return
   */
  public String getTempDirectoryPath() {
    return tempDir;
  }

  @Override
  public String toString() {
    // Summarizes the scalar settings for the startup log; the artifacts folder and the system
    // parameters are left out.
    StringBuilder sb = new StringBuilder();
    sb.append("Current Operation = ");
    sb.append(getCurrentOperation());
    sb.append("; Thread Pool Size = ");
    sb.append(getThreadPoolSize());
    sb.append("; RequestTimeOut = ");
    sb.append(getRequestTimeOut());
    sb.append("; TemporaryDirectory = ");
    sb.append(getTempDirectoryPath());
    sb.append("; ProcessFailStrategy = ");
    sb.append(getProcessFailStrategy().name());
    return sb.toString();
  }

  /**
   * @return the artifactsdir
   */
  public String getArtifactsDir() {
    return artifactsDir;
  }

  /**
   * @return the processFailureStrategy
   */
  public ProcessFailStrategyType getProcessFailStrategy() {
    return processFailureStrategy;
  }
}
