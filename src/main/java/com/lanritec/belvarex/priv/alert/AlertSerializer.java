package com.lanritec.belvarex.priv.alert;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Closeable;

/**
 * An interface to encapsulate the serialization of an alert.
 */
public interface AlertSerializer 
{
  public static final String VERSION = ModuleVersion.register("$Id$"); 
  /**
   * Turns one alert into output that gives both an AES string and a log string; the output must be
   * closed after use.
   */
  AlertOutput serialize(String aFileNameIdentifier, int aBatchToken, Alert alert);
  
  /**
   * Represents the output of an alert serialization operation
   */
  public interface AlertOutput extends Closeable
  {
    String toAESString();
    String toLogString();
  }
}
