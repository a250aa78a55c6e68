package com.lanritec.belvarex.priv.runtime.ui;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.IUIComponent;

/**
 * IScriptLoader is an interface that defines script loading operations
 * during emission by UIOutputStream.
 */
public interface IScriptLoader
{
  /**
   * Registers this interface's version string with ModuleVersion when the interface is first
   * initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Includes any scripts or html to load in rule-html-content.js, so they can be loaded before the section/UI is loaded.
   * obj stream has the stored value
   * @param value
   */
  public void includeNonTemplateScripts(String value);
  /**
   * The template emit methods below are separate steps: immediate, deferred, and the combined
   * template scripts.
   */
  public boolean isTemplateScriptReorderEnabled();
  public void emitTemplateScriptsImmediate(final boolean isEmittingComponentScript);
  public void emitTemplateDeferedScripts();
  public void emitTemplateScripts(final boolean isEmittingAsyncComponentScript);
  public void includeScripts(final IUIComponent uic);
  public void includeInlineScript(final String script);
  /**
   * Writes the scripts collected by includeNonTemplateScripts and extractScripts.
   */
  public void emitNonTemplateScripts();
  public void emitComponentDefaultsScript();
  public void emitTemplateRendererScript();
  
  /**
   * Extracts/Modifies the scripts from the input NT content
   * @param content is reference to the objStream
   * @param startAt is the offset of token
   */
  public void extractScripts(final StringBuilder content, final int startAt);
  /* extract scripts on nontemplate content*/
  public String extractScripts(String content);

  /**
   * there are many pages that have doubly encoded html, for example embedded DP list columns.
   * this is because the html has previously been encoded and written to a clipboard page that is encoded
   * again as part of template emission.  we have special scriptregex code to unwrap these and it disturbs
   * the overall flow of the output stream nontemplate section processing, so this masks out the regex
   */
  public void disableNTScriptsExtraction();
}
