/*
 * Reads the whole of the node's configuration file into one report object that carries its path
 * and its bytes. It opens the path as a URL or as a file path depending on the form of the path. A
 * missing path or a failed read surfaces as a PRRuntimeException instead of an error answer.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaFileReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;

/**
 * Reads the configuration file (prconfig.xml) that the node it runs on was started with, a URL or
 * a file path, and returns it with its content.
 */
public class DownloadPRConfigFileJob extends AbstractSystemOperationsJob<NoInput, PegaFileReportsDTO> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public PegaFileReportsDTO invokeOperation(final NoInput aJobInput) {
    String configPath = PREngineProvider.getExec().getSettings().getConfigurationPath();
    if (configPath == null) {
      throw new PRRuntimeException("The node was started without a configuration file");
    }
    PegaFileReportsDTO file = new PegaFileReportsDTO();
    file.setFilePath(configPath);
    // Try-with-resources closes the stream on success and on failure; the whole file is held in
    // memory as bytes.
    try (InputStream in = open(configPath)) {
      file.setSrcContent(IOUtils.toByteArray(in));
    } catch (IOException e) {
      throw new PRRuntimeException("Could not read the configuration file " + configPath, e);
    }
    return file;
  }

  private static InputStream open(String aConfigPath) throws IOException {
    // A path with a scheme (file:, jar:, ...) is a URL; anything else is a file path.
    if (aConfigPath.matches("^[A-Za-z][A-Za-z0-9+.-]+:.*") && !aConfigPath.matches("^[A-Za-z]:[\\\\/].*")) {
      return new URL(aConfigPath).openStream();
    }
    return Files.newInputStream(Paths.get(aConfigPath));
  }
}
