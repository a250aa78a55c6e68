/*
 * Declares a configurable CSS parser: content is set or appended, the mode, selectors, annotation
 * parsing and an IE9 flag are configured, and parse returns the result as a string.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

public interface ICSSParser 
{
  static final String VERSION = ModuleVersion.register("$Id: ICSSParser.java 159332 2015-10-20 08:28:40Z DanaFrost $");
  
  static final String RTL = "rtl";
    
  void setMode(String mode);
  
  void disableAnnotationParsing();
  
  void enableAnnotationParsing();  
  
  void appendContent(String aContent);
  
  void setContent(String aContent);
  
  void setSelectors(Set selectors);
  
  void setForIE9(boolean isForIE9);
  
  String parse();
}
