package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers of the extract run: the checksum recorded for a zipped extract output, and its check;
 * the check of the directories an extract rule writes to.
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

  /**
   * Checks the directories an extract rule writes its output to (pyOutputDirectory), its XML
   * schema to (pySchemaDirectory) and, with isManifest, its manifest to
   * (pyManifestOutputDirectory): each that is set must be an existing directory the node can read
   * and write. With isValidate the outcome of each goes to its status page (pyStatusValue
   * "Success" or "Fail", pyStatusMessage; the manifest's to stepPage); without, a directory that
   * fails gets its message on the rule page's property, or on stepPage when one is given.
   * @return whether every directory checked is usable
   */
  public boolean validateBIXDirectories(ClipboardPage extractRulePage, ClipboardPage outputDirectoryStatusPage,
      ClipboardPage xmlSchemaStatusPage, ClipboardPage stepPage, boolean isManifest, boolean isValidate)
  {
    boolean valid = validateBIXDirectory(extractRulePage, "pyOutputDirectory", outputDirectoryStatusPage, stepPage, isValidate);
    valid &= validateBIXDirectory(extractRulePage, "pySchemaDirectory", xmlSchemaStatusPage, stepPage, isValidate);
    if (isManifest) {
      valid &= validateBIXDirectory(extractRulePage, "pyManifestOutputDirectory", stepPage, stepPage, isValidate);
    }
    return valid;
  }

  private boolean validateBIXDirectory(ClipboardPage aRulePage, String aProperty, ClipboardPage aStatusPage,
      ClipboardPage aStepPage, boolean isValidate)
  {
    String directory = aRulePage.getString(aProperty);
    if (directory == null || directory.trim().length() == 0) {
      return true;
    }
    File dir = new File(directory);
    boolean valid = dir.isDirectory() && dir.canRead() && dir.canWrite();
    String message = valid ? "" : "No Directory/Folder is existing at the location OR user doesn't have required permissions to read/write to the directory: " + directory;
    if (isValidate) {
      if (aStatusPage != null) {
        aStatusPage.putString("pyStatusValue", valid ? "Success" : "Fail");
        aStatusPage.putString("pyStatusMessage", message);
      }
    } else if (!valid) {
      if (aStepPage != null) {
        aStepPage.addMessage(message);
      } else {
        aRulePage.getProperty(aProperty).addMessage(message);
      }
    }
    return valid;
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
