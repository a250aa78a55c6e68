/*
 * Declares thread-level services for declarative rules: setting up a thread, feature switches, a
 * critical-area bracket, recording When references for rules, and turning clipboard paths into
 * entry handles.
 */
package com.lanritec.belvarex.exec.external.declare.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public interface DeclarativeCommon
{
  public final static String VERSION = ModuleVersion.register("$Id: DeclarativeCommon.java 172964 2016-01-28 09:22:26Z DeveloperB $");

  public void initialize(IPRThread thread);

  boolean ignoreBlockedForwardChainingRules();

  boolean ignoreAutoPopulatePropertyChangeTracking();

  /**
   * The returned int must be handed back to endCriticalArea for the same thread, so every begin
   * call needs a matching end call.
   */
  public int beginCriticalArea(IPRThread thread);

  public void endCriticalArea(IPRThread thread, int data);

  public boolean useLegacyAutopopulateRefreshBehavior();

  public void addWillsAndWhensForRule(ClipboardPage page, PRThread thread);

  public void addWhenRefsForRule(ClipboardPage page, String key, String cn, PRThread thread);

  public String path2EntryHandle(ClipboardPage ctx, String entry, Dictionary db);

  /**
   * Takes a page name and an existing handle, and returns the combined handle.
   */
  public String prependPageNameToEntryHandle(String op_pageName, String entryHandle);

  public String path2RelativeEntryHandle(String entry, String fullRef, Dictionary db);

}
