/*
 * Checks file operations of the OS file utility: copying to a relative file name, deleting under a
 * security manager, deleting subdirectories past a failure, and writing a signed UTF-8 file. The
 * tests use a temporary folder, except for the copy, whose target lies in the working directory
 * and is deleted afterwards.
 */
package com.lanritec.belvarex.exec.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanritec.belvarex.exec.external.util.OSFileUtils;

public class OSFileUtilsImplTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void copyToBareFileNameLandsInTheWorkingDirectory() throws IOException {
    File src = tmp.newFile("source.txt");
    FileWriter w = new FileWriter(src);
    w.write("content");
    w.close();
    // A bare relative name resolves against the process working directory, not the temporary
    // folder.
    File dest = new File("OSFileUtilsImplTest-copy.txt");
    try {
      assertTrue(OSFileUtilsImpl.getInstance().copyFile(src, dest, true));
      // The file is read through its absolute path in the working directory to confirm that the
      // copy landed there.
      assertEquals("content", new String(Files.readAllBytes(dest.getAbsoluteFile().toPath()), "UTF-8"));
    } finally {
      // This file lies outside the temporary folder, so it is removed here.
      dest.delete();
    }
  }

  @Test
  public void deleteUnderSecurityManagerKeepsTheFilesOfACallerWithoutPermission() throws IOException {
    final File dir = tmp.newFolder("kept");
    tmp.newFile("kept/file.txt");
    final OSFileUtils utils = OSFileUtilsImpl.getInstance();
    // The domain is built with an explicit empty permission set and no code source, so file
    // actions run under this context are denied.
    final AccessControlContext noPermissions = new AccessControlContext(
        new ProtectionDomain[] {new ProtectionDomain(null, new Permissions())});
    Policy oldPolicy = Policy.getPolicy();
    // A policy that grants everything keeps the test's own code able to install and later remove
    // the security manager.
    Policy.setPolicy(new Policy() {
      @Override
      public boolean implies(ProtectionDomain domain, Permission permission) {
        return true;
      }
    });
    // Once installed, every file check consults the access control context set by doPrivileged
    // below.
    System.setSecurityManager(new SecurityManager());
    boolean refused = false;
    try {
      AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
        public Boolean run() {
          return utils.deleteDirectory(dir, true);
        }
      }, noPermissions);
    } catch (SecurityException e) {
      refused = true;
    } finally {
      // Restores the global security state even when the delete does not throw, so later tests run
      // without a manager.
      System.setSecurityManager(null);
      Policy.setPolicy(oldPolicy);
    }
    assertTrue(refused);
    assertTrue(new File(dir, "file.txt").exists());
  }

  @Test
  public void deleteSubDirectoryReportsAFailureFollowedByASuccess() throws IOException {
    final File root = tmp.newFolder("root");
    // delete always reports failure for this directory, although the directory itself is real.
    final File stuck = new File(root, "stuck") {
      @Override
      public boolean delete() {
        return false;
      }
    };
    final File gone = new File(root, "gone");
    assertTrue(stuck.mkdir() && gone.mkdir());
    // The overridden listFiles lists the failing directory first, so the test shows the loop goes
    // on to the next entry.
    File parent = new File(root.getPath()) {
      @Override
      public File[] listFiles() {
        return new File[] {stuck, gone};
      }
    };
    // One failed delete makes the result false, yet "gone" is still deleted after it.
    assertFalse(OSFileUtilsImpl.getInstance().deleteSubDirectory(parent, true));
    assertFalse(gone.exists());
  }

  @Test
  public void writerOnAUtf8FileWithSignatureAddsNoSecondSignature() throws IOException {
    File dir = tmp.newFolder("signed");
    OSFileUtilsImpl.getInstance().writeFile(dir.getPath(), "sig", "txt", "x", "UTF8", true, true);
    // Four bytes means one byte for "x" plus one three-byte UTF-8 signature; a second signature
    // would make seven.
    assertEquals(4, new File(dir, "sig.txt").length());
  }
}
