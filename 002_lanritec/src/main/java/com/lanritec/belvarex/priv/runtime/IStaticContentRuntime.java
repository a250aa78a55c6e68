/*
 * Declares a script and style resource collector. It has setters for app, path, URL prefix and
 * three boolean flags, addBundle and addFile with optional type and location, and a no-argument
 * emitContent.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IStaticContentRuntime 
{
  public final static String  VERSION   = ModuleVersion.register("$Id: IStaticContentRuntime.java 0 2019-10-10 14:59:49Z - $");
  public final static String  COPYRIGHT = "Copyright (c) 2011  Example Software Ltd.";

  /**
   * These two are compile-time String constants that are inlined at use sites. Their type matches
   * the type parameter of addBundle and addFile.
   */
  public final static String TYPE_SCRIPT = "script";
  public final static String TYPE_STYLE = "style";
  
  void setApp(String s_App);
  void setPath(String s_Path);
  void setMoveToEnd(boolean b_Val);
  void setTemplateMoveToEnd(boolean b_Val);
  void setSysGen(boolean b_Val);
  void setPrefixURL(String s_Url);

  void addBundle(String s_Name,String s_Type);
  void addBundle(String s_Name);

  void addFile(String file, String type, String location);
  void addFile(String s_Name);
  void emitContent();
}
