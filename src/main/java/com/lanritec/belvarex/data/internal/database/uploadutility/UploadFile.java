/*
 * Base type for a file to upload, holding its name, its source location and the staging directory
 * it is copied into.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;

public abstract class UploadFile
{
  private static final String VERSION = ModuleVersion.register("$Id: UploadFile.java 199574 2016-06-22 05:18:02Z AlexMorgan $");
  protected String fileName;
  protected String fileLoc;
  protected String stagingLoc;
  private String fileFormat;

  protected String getFileFormat()
  {
    // Splits at the first dot, so "data.tar.gz" yields "tar.gz"; a name with no dot gives -1, and
    // the whole name is returned.
    int index = fileName.indexOf(".");
    fileFormat = fileName.substring(index + 1);
    return fileFormat;
  }

  protected String getAbsoluteStagingFile()
  {
    return stagingLoc + File.separator + fileName;
  }
}
