package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/*
 * Details of a particular cache's entry set. Note that this is NOT a
 * runtime class. The variable names will therefore NOT match the description of the run-time classes with similar
 * names.
 * 
 */
public interface CacheDetail
{
  static final String VERSION = ModuleVersion.register( "$Id: CacheDetail.java 28680 2012-06-04 11:39:03Z DevTwo $" );
  	
  	String getRuleSetList();
  	
  	/**
  	 * The list is a raw type whose elements are CacheClassDetail objects, one entry per cached
  	 * class for this rule set list.
  	 */
  	List getEntryList(); // List of CacheClassDetail

}
