/*
 * A contract for saving auto-populated properties the way their source data pages are saved.
 * saveAutoPopulate does the save at run time for a property on a step page.
 * validateSavableAutoPopulateProperty checks a property against its source context and returns the
 * message a rule form shows. Both methods declare Exception, so callers must handle any failure.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Checks that an auto-populated property can be saved like the data page it is sourced from.
 */
public interface AutoPopulateSaver
{
  public static final String VERSION = ModuleVersion.register("$Id: AutoPopulateSaver.java $");

  /**
   * Saves the auto-populated property of the step page like its source data page; with aWriteNow
   * the save is committed at once; aWhenRule names the when rule that decides whether to save.
   */
  public void saveAutoPopulate(PegaAPI aPegaAPI, ClipboardPage aStepPage, String aAutoPopulatePropertyName, boolean aWriteNow, String aWhenRule) throws Exception;

  /**
   * Validates the auto-populated property in its source context (a class, or a page named among
   * the rule's pages and classes); gives back the validation message for the rule form.
   */
  public String validateSavableAutoPopulateProperty(PegaAPI aPegaAPI, String aProperty, String aSrcContext, ClipboardProperty aPagesAndClasses) throws Exception;
}
