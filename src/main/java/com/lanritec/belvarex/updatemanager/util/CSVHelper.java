/*
 * Two static helpers for CSV output: one packs storage files into a single zip beside their
 * directory, and the other maps a storage file to its operating system path.
 */
package com.lanritec.belvarex.updatemanager.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Files of the update manager's CSV output: the zip of a scan's CSV files and the place in the
 * file storage where a CSV file lies.
 */
public final class CSVHelper
{
  private CSVHelper()
  {
  }

  /**
   * Packs the files into ScanResults_&lt;timestamp&gt;.zip, beside the directory that holds the
   * first of them (that directory is removed once its files are packed).
   * @throws InstallException when a file cannot be read or the zip cannot be written
   */
  public static PRFile zipResults(String aTimestamp, PRFile[] aFiles) throws InstallException
  {
    // The first file decides where the zip goes, so an empty array throws
    // ArrayIndexOutOfBoundsException. The zip goes one level above that file's directory; for
    // example, files in /a/scan/ give /a/ScanResults_<timestamp>.zip.
    PRFile directory = aFiles[0].getParentFile();
    PRFile zipFile = new PRFile(directory.getParentFile(), "ScanResults_" + aTimestamp + ".zip");
    // The streams close in reverse order, so the zip is finished before the file stream closes.
    try (PROutputStream os = new PROutputStream(zipFile); ZipOutputStream zos = new ZipOutputStream(os))
    {
      byte[] buffer = new byte[8192];
      for (PRFile file : aFiles)
      {
        // Entries are flat and named only by file name. Two files with the same name make
        // ZipOutputStream throw a ZipException, which is reported as InstallException.
        zos.putNextEntry(new ZipEntry(file.getName()));
        try (InputStream in = new PRInputStream(file))
        {
          int n;
          while ((n = in.read(buffer)) != -1)
            zos.write(buffer, 0, n);
        }
        zos.closeEntry();
      }
    }
    catch (IOException e)
    {
      throw new InstallException("Could not write file " + zipFile.getAbsolutePath(), e);
    }
    return zipFile;
  }

  /**
   * The file of the operating system where the file storage keeps the file.
   */
  public static File getFile(PRFile aFile)
  {
    return new File(PREngineProvider.getExec().getFileStorageUtils().getRealPathForFile(aFile));
  }
}
