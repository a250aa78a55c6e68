/*
 * Requestor-level state for the execution subsystem. It extends PRRequestorState with a
 * show-method suppression flag, a clipboard recording session, a declaratives switch, response
 * maps keyed by masked URL, and data page definition lookup.
 */
package com.lanritec.belvarex.exec.external;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;

import java.util.Map;

public interface PRExecRequestorState
extends PRRequestorState
{
  static final String VERSION = ModuleVersion.register("$Id: PRExecRequestorState.java 65159 2013-08-08 09:39:30Z DevUserB $");

  public void setSuppressShowMethod(boolean suppressShowMethod);

  public boolean isSuppressShowMethod();

  /**
   * A recording session starts with the current page group here, can be checked with isRecording
   * or getSnapshot, and ends with stopRecording returning a ClipboardPage.
   */
  public void startRecording(ClipboardPage currentPageGroup);

  public ClipboardPage getSnapshot(ClipboardPage currentPageGroup);

  public ClipboardPage stopRecording();

  public boolean isRecording();

  public void addInputs(String contextClass, String ruleName);

  public void addCommittedPage(String href, ClipboardPage page);

  public boolean areDeclarativesEnabled();

  public boolean setDeclarativesEnabled(boolean declarativesEnabled);

  /**
   * get, remove and put share maskedURL as the key and use raw Map values.
   */
  public Map getDataContentKey(String maskedURL);

  public Map removeDataContentKey(String maskedURL);

  public void putDataContentKey(String maskedURL, Map response);

  public DeclarativePageDefinition getDataPageDefinition(
      String dataPageName,
      PRThread thread);
}
