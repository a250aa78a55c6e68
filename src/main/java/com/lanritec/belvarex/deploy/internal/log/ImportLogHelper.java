/*
 * Builds a system-management log helper for import work. Its appender prefix comes from an
 * optional caller prefix, and it logs a fixed list of import, archive, inventory and loader
 * classes. LogManagerImpl creates a new one on each startDetailLogging call and reads it back in
 * endDetailLogging.
 */
package com.lanritec.belvarex.deploy.internal.log;

import com.lanritec.belvarex.deploy.internal.AbstractSysMgmtLogHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

public class ImportLogHelper extends AbstractSysMgmtLogHelper
{

  private static final long serialVersionUID = 5740315414420030196L;

  private static final LogHelper oLog = new LogHelper(ImportLogHelper.class);

  @SuppressWarnings("hiding")
  private static final String VERSION = ModuleVersion.register("$Id: ImportLogHelper.java 108076 2014-10-09 13:48:09Z devuser $");

  /**
   * Every instance shares this one static array, and getLogClasses returns it as is, so changing
   * an element affects all helpers.
   */
  private static String[] importDetailLogClasses = {
      "com.lanritec.belvarex.deploy.internal.util.ImportImpl",
      "com.lanritec.belvarex.deploy.internal.archive.ImportableAbstract",
      "com.lanritec.belvarex.deploy.internal.archive.ApplicationBundle",
      "com.lanritec.belvarex.deploy.internal.archive.PegaArchiveImpl",
      "com.lanritec.belvarex.deploy.internal.archive.ParFile",
      "com.lanritec.belvarex.deploy.internal.archive.ParUtilsImpl",
      "com.lanritec.belvarex.deploy.internal.archive.RulesMoveArchive",
      "com.lanritec.belvarex.deploy.internal.archive.PegaArchiveAbstract",
      "com.lanritec.belvarex.deploy.internal.inventory.ImportSynchronizer",
      "com.lanritec.belvarex.deploy.internal.util.MoveLog",
      "com.lanritec.belvarex.deploy.internal.loaders.PegaArchiveLoader" };

  public ImportLogHelper(String logAppenderPrefix)
  {
    // getPrefix must be static because it runs as the superclass constructor argument, before this
    // instance exists.
    super(getPrefix(logAppenderPrefix));
  }

  @Override
  protected String[] getLogClasses()
  {
    return importDetailLogClasses;
  }

  private static String getPrefix(String logAppenderPrefix)
  {
    String prefixToUse;
    // A prefix of "deploy" yields "deploy-ImportLog-", while a prefix that isBlank rejects yields
    // just "ImportLog-".
    if (!StringUtils.isBlank(logAppenderPrefix)) {
      prefixToUse = logAppenderPrefix + "-";
    } else {
      prefixToUse = "";
    }
    return prefixToUse + "ImportLog-";
  }
}
