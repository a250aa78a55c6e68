/*
 * Immutable value holding a storage type together with a file location; the constructor sets both,
 * and only the location can be read back.
 */
package com.lanritec.platform.datastoreexecutor.opener.internal.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public class StorageInformation
{
  private static final String VERSION = ModuleVersion.register("$Id:InstanceOpener.java$");
  private StorageType storageType;
  private String fileLocation;
  public StorageInformation(StorageType storageType, String fileLocation)
  {
    this.storageType = storageType;
    this.fileLocation = fileLocation;
  }
  public String getFileLocation()
  {
    return this.fileLocation;
  }
}
