/*
 * A contract for a frame with an int id that merges a source page and a modified ClipboardPage. It
 * also keeps a thread-use count, changed through increment and decrement and read back through
 * getThreadUseCount and isAnyThreadUsing.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public abstract interface IChangeFrame
{
  public static final String VERSION = ModuleVersion.register("$Id: IChangeFrame.java 95622 2014-06-27 10:39:48Z JamieBrooks $");

  public abstract void setId(int id);

  public abstract int getId();

  public abstract void mergeChange(ClipboardPage sourcePage, ClipboardPage modifiedPage);

  public abstract void incrementThreadUse();

  public abstract void decrementThreadUse();

  public abstract boolean isAnyThreadUsing();

  public abstract void dispose();
  
  public int getPropertiesCount();

  public int getThreadUseCount();
}
