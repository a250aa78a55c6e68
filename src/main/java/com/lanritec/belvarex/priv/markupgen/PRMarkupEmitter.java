package com.lanritec.belvarex.priv.markupgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface implemented by the applications to provide custom markup
 */
public interface PRMarkupEmitter {

  /**
   * Implementations return the markup for a named section of the container rule.
   */
  public final static String COPYRIGHT = "Copyright (c) 2015  Example Software Inc.";

  public final static String VERSION = ModuleVersion.register("$Id: PRMarkupEmitter.java 0 2019-10-10 14:59:46Z - $");
	
  /**
   * Emit markup for the section with given name
   * 
   * @param markupName the name of the markup section from the container rule
   * @return markup string
   */
  public String emitMarkup(String markupName);
	
}
