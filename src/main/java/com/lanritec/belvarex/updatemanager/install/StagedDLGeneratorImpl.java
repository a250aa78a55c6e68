/*
 * Rebuilds DL files for the names that StagedRulesUtil reports as staged, each path being the
 * fixed input directory followed by the name; with no staged names it returns an empty iterable.
 */
package com.lanritec.belvarex.updatemanager.install;

import com.google.common.collect.FluentIterable;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.updatemanager.util.StagedRulesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The DL files whose hotfixes were staged by a code and schema only install, read again from
 * the update manager's installer input directory, where DL files are put to be installed.
 */
public class StagedDLGeneratorImpl implements StagedDLGenerator
{
  /**
   * Ends with a slash so the name can be appended directly, e.g. the name a.zip gives
   * /UPDATEMANAGER/INSTALLER/INPUT/a.zip.
   */
  static final String DL_DIRECTORY = "/UPDATEMANAGER/INSTALLER/INPUT/";

  @Override
  public FluentIterable<IDLFile> getStagedDLFiles(Database db) throws DatabaseException
  {
    List<IDLFile> dls = new ArrayList<>();
    for (String name : StagedRulesUtil.getStagedDLNames(db))
      dls.add(new DLFileImpl(DL_DIRECTORY + name));
    return FluentIterable.from(dls);
  }
}
