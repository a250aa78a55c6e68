/*
 * Declares the populate steps for an application bundle: database names, code-archive metadata and
 * length, each of which may throw PRException.
 */
package com.lanritec.belvarex.deploy.internal.archive.metadata;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

public interface ApplicationBundleMetadataPopulator
{
  String VERSION = ModuleVersion.register("$Id$");

  void populateDatabaseNames() throws PRException;

  void populateCodeArchiveMetadata() throws PRException;

  void populateLength() throws PRException;
}
