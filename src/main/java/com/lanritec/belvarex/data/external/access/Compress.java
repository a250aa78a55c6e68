/*
 * Declares byte-array compression with deflate and inflate, plus isCompressed so callers can test
 * a stream before inflating it.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Compression services.
 */
public interface Compress {

  public static final String VERSION = ModuleVersion.register("$Id: Compress.java 28680 2012-06-04 11:39:03Z DanaBrooks $");

  /**
   * The PALCount parameter travels with the bytes, so compression work can be counted against the
   * caller's statistics.
   */
  public byte[] deflate( byte[] uncompressedBytes, PALCount countDiff );

  /**
   * releaseBinaryReply and the IPRThread are passed in, so inflating depends on per-call thread
   * context.
   */
  public byte[] inflate( byte[] compressedBytes, boolean releaseBinaryReply, IPRThread thread  );

  public boolean isCompressed( byte[] byteStream );
  
}
