/*
 * Collects written bytes in memory and, on close, passes the whole buffer to JDBCStorage.writeFile
 * for the given path; whether or not that write succeeds, the JDBCFileImplCache entry for the path
 * has its cached content cleared so later reads are not served stale data.
 */
package com.lanritec.belvarex.storage.db;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.FileStorageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

//
// simple output stream for the JDBCStorage
// we save the file down on closing
// the output is buffered by the underlying ByteArrayOutputStream

public class JDBCOutputStream extends ByteArrayOutputStream
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: JDBCOutputStream.java,v 1.3 2006/04/26 21:05:51 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(JDBCOutputStream.class);

  private JDBCStorage mStorage;
  private String mPath;

  // construction
  public JDBCOutputStream(JDBCStorage aStorage, String aPath)
  {
    super();
    mStorage = aStorage;
    mPath = aPath;
  }        // JDBCOutputStream

  public void close()
    throws IOException
    {
      try {
        // Only close writes to storage, so nothing written earlier reaches the database until now.
        mStorage.writeFile(mPath, this.toByteArray());
      } catch(FileStorageException fsEx) {
        oLog.error("Error writing to database: " + mPath, fsEx);
        // The storage failure is logged with its cause, then reported as the IOException that
        // close declares.
        throw new IOException("Error writing file to database");
      } finally {
        JDBCFileImplCache.resetEntry(mPath);
      }
    }

}
