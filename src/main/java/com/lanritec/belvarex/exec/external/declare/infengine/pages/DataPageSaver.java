/*
 * A contract for saving a data page instance, chosen by its name and parameter page, to the class
 * its definition names. The caller chooses between an immediate commit and waiting for the
 * thread's next one, and any failure comes back as a checked Exception.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Saves a savable data page to the class its definition names.
 */
public interface DataPageSaver
{
  public static final String VERSION = ModuleVersion.register("$Id: DataPageSaver.java $");

  /**
   * Saves the data page instance of the name and parameters; with aWriteNow the save is
   * committed at once, otherwise it waits for the thread's next commit.
   */
  public void saveDataPage(PegaAPI aPegaAPI, String aPageName, ParameterPage aParameterPage, boolean aWriteNow) throws Exception;
}
