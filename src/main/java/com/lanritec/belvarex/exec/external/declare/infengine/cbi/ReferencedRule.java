package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/*
 * Interface to rules that we know by a proxy reference. 
 */

public interface ReferencedRule
{
  /**
   * Only the class, applies-to and purpose of the backing rule are exposed, so callers can read
   * those three values and nothing else about it.
   */
  static final String VERSION = ModuleVersion.register( "$Id: ReferencedRule.java 28680 2012-06-04 11:39:03Z DevTwo $" );


  /**
   * Provide a mini-interface to get the class name of the backing rule
   */
  String getObjClass();

  /**
   * Provide a mini-interface to get the applies to of the backing rule
   */
  String getAppliesTo();
 
 /**
   * Provide a mini-interface to get the purpose the backing rule
   */
  String getPurpose();
	
}
