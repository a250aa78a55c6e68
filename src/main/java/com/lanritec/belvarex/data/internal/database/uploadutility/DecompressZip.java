/*
 * Reads a list of files from one location as a single continuous zip stream, in list order, and
 * extracts every entry into a staging folder. All the parts are opened first and chained through a
 * SequenceInputStream, so a zip split into consecutive pieces unpacks as one archive. Each entry's
 * canonical path must lie under the staging folder, or extraction stops with an IOException.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.storage.PrivilegedFileStorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DecompressZip {

  private static final String VERSION =
                                        ModuleVersion.register("$Id: DecompressZip.java 199574 2016-06-22 05:18:02Z jsample $");

  private final LogHelper     oLog    =
                                          new LogHelper(DataUploader.class
                                              .getSimpleName());

  /**
   * Normalized in the constructor and resolved again for each listed name.
   */
  final String                fileLoc;
  final List<String>          files;
  final String                stagingLoc;

  public DecompressZip(String fileLoc, List<String> files, String stagingLoc) {
    this.fileLoc = PrivilegedFileStorageManager.normalizeLocationToFileSpec(fileLoc);
    this.files = files;
    this.stagingLoc = stagingLoc;
  }

  public void decompress() throws IOException {
    oLog.infoForced("Decompressing in progress.");
    List<InputStream> inputStreams = new ArrayList<>(files.size());
    // The list order sets the byte order of the combined stream, so the parts must be listed in
    // sequence.
    for (String name : files) {
      IFile file = PrivilegedFileStorageManager.getFile(fileLoc);
      IFile srcFile = PrivilegedFileStorageManager.getFile(file, name);
      inputStreams.add(PrivilegedFileStorageManager.getInputStream(srcFile.getAbsolutePath(), false));
    }
    // The parts are read one after another as a single zip stream
    Enumeration<InputStream> streams = Collections.enumeration(inputStreams);
    SequenceInputStream sequenceInputStream = new SequenceInputStream(streams);
    byte[] buffer = new byte[1024];
    File folder = new File(stagingLoc);
    if (!folder.exists()) {
      // mkdir creates only the last level, so the parent of stagingLoc must already exist.
      folder.mkdir();
    }
    // The trailing separator keeps a sibling such as /stage2 from passing the prefix check for
    // /stage.
    String basePath = new File(stagingLoc + File.separator).getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }

    ZipInputStream zis = new ZipInputStream(sequenceInputStream);

    ZipEntry ze = zis.getNextEntry();

    while (ze != null) {

      String fileName = ze.getName();
      File newFile = new File(stagingLoc + File.separator + fileName);
      if (!newFile.getCanonicalPath().startsWith(basePath)) {
        zis.close();
        throw new IOException("Zip entry is outside of the staging folder: " + fileName);
      }
      // If a plain file sits where the entry's parent folder should be, it is deleted and replaced
      // by a directory.
      File temp = new File(newFile.getParent());
      temp.mkdirs();
      if (temp.exists() && !temp.isDirectory()) {
        temp.delete();
        temp.mkdir();
      }
      FileOutputStream fos = new FileOutputStream(newFile);
      int len;
      while ((len = zis.read(buffer)) > 0) {
        fos.write(buffer, 0, len);
      }
      fos.close();
      ze = zis.getNextEntry();
    }

    zis.closeEntry();
    // Closing the zip stream also closes the chained part streams.
    zis.close();
    oLog.infoForced("Decompressing done.");
  }
}
