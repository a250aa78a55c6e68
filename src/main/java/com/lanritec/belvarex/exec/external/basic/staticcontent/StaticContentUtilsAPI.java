/*
 * Extends StaticContentUtils with three more operations. One ends relative-path enforcement in a
 * static tag for a given stack frame, one notes a change to a clipboard page, and one creates the
 * static content directories.
 */
package com.lanritec.belvarex.exec.external.basic.staticcontent;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRStackFrame;

public interface StaticContentUtilsAPI extends StaticContentUtils 
{
  public static final String VERSION = ModuleVersion.register("$Id: StaticContentUtilsAPI.java 154216 2015-09-17 16:49:58Z AlexSmith $");
  
  public void endEnforceRelativePathInStaticTag(IPRStackFrame oExc);
  public void noteChange(ClipboardPage oPage);  
  public void createStaticContentDirectories();
}
