/*
 * File strategy without an archive for JavaArchiveImpl code sources: the file name goes to the
 * parent constructor, and isDir always returns true, marking the source as a directory.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.internal.archive.JavaArchiveImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class CodeDirStrategy
  extends NoArchiveStrategy<JavaArchiveImpl>
  implements CodeStrategy
{
  private static final long serialVersionUID = 7567093546568553475L;
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(CodeDirStrategy.class);

  public CodeDirStrategy(String fileName)
  {
    super(fileName);
  }

  @Override
  public boolean isDir()
  {
    return true;
  }
}
