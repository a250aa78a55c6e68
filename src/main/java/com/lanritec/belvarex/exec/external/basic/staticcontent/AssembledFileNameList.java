/*
 * Declares a sequenced entry that returns an ordered list of file-name strings and carries a
 * settable flag saying whether it is usable. Its nested key combines an application name, a base
 * file name and a file type.
 */
package com.lanritec.belvarex.exec.external.basic.staticcontent;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

import java.util.List;

public interface AssembledFileNameList extends SequencedEntry
{
  public static final String VERSION = ModuleVersion.register("$Id: AssembledFileNameList.java 65670 2013-08-13 16:12:44Z JaneRoe $");

  public static interface Key
  {
    public String getAppName();
    public String getBaseFileName();
    public String getFileType();
  }

  public List<String> toList();
  public boolean isSafeToUse();
  public void setSafeToUse(boolean b);
}
