/*
 * Declares a component whose assembly method turns a ClipboardPage of stream context lists into a
 * String; the same page also feeds generateMetaData and setGenJava.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IComponentStreamAssembly
{
  String VERSION = ModuleVersion.register("$Id: IComponentStreamAssembly.java 0 2019-10-10 14:59:55Z - $");

  public String assembly(ClipboardPage pcStreamContextLists);

  public void generateMetaData(ClipboardPage pcStreamContextLists);

  public void generateRenderer();

  public void setGenJava(ClipboardPage pcStreamContextLists);

}
