/*
 * Contract for building a Topology from a configuration file path; JsonTopologyConfigurator
 * implements it by parsing a JSON array.
 */
package com.lanritec.belvarex.data.internal.access.topology.filemanager;

import com.lanritec.belvarex.data.internal.access.topology.Topology;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.simple.parser.ParseException;

public abstract interface FileRunner
{
  public static final String VERSION = ModuleVersion.register("$Id: FileRunner.java 182112 2016-03-16 14:15:05Z DevUserB $");
  
  /**
   * Problems reading or parsing the file reach the caller as the declared exceptions.
   */
  public abstract Topology updateTopology(String aFilePath)
    throws FileNotFoundException, IOException, ParseException;
}
