/*
 * Declares three populate steps for a code archive: code-set name and version, length, and the jar
 * list.
 */
package com.lanritec.belvarex.deploy.internal.archive.metadata;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface CodeArchiveMetadataPopulator {
  String VERSION = ModuleVersion.register("$Id$");

  void populateCodeSetNameVersion();

  void populateLength();

  void populateJarList();

}
