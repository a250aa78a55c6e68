package com.lanritec.belvarex.data.external.access;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers of the extract run: the checksum recorded for a zipped extract output, and its check.
 */
public class ExtractUtils
{
  private static final ExtractUtils INSTANCE = new ExtractUtils();

  public static ExtractUtils getInstance()
  {
    return INSTANCE;
  }

  /**
   * Computes the SHA-256 checksum of a file, as lower-case hex.
   * @param aFileName path of the file
   */
  public String computeChecksum(String aFileName)
  {
    try {
      return computeFileChecksum(aFileName);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Whether the file still has the checksum recorded for it (as computeChecksum gives it; case
   * does not count).
   * @param aFile the file to check
   * @param aChecksum the checksum recorded for the file
   */
  public boolean isChecksumValid(File aFile, String aChecksum)
  {
    return aChecksum != null && aChecksum.equalsIgnoreCase(computeChecksum(aFile.getPath()));
  }

  private String computeFileChecksum(String aFileName) throws IOException
  {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
    InputStream in = new FileInputStream(aFileName);
    try {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
    } finally {
      in.close();
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : digest.digest()) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }
}
