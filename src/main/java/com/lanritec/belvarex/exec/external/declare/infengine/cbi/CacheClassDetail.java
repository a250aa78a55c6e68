package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/*
 * Details of a particular class in the cache. Note that this is NOT a class implementation. 
 * 
 */
public interface CacheClassDetail
{
  	static final String VERSION = ModuleVersion.register( "$Id: CacheClassDetail.java 28680 2012-06-04 11:39:03Z DevTwo $" );
  	
  	/**
  	 * This describes cache contents for reporting only; it is not a runtime class, so the getters
  	 * return plain values.
  	 */
  	String getRuleSetList();
  	
  	String getDigestedKey();
  	
  	/**
  	 * The lists are raw types: getRules holds RuleDetail, getPropertiesOfInterest holds String,
  	 * and getRulesOfInterest holds declarative rule type names.
  	 */
  	List getRules(); // List of RuleDetail
  	
  	List getPropertiesOfInterest(); // List of String
  	
  	List getRulesOfInterest(); // List of declarative rule types which are of interest
  	
  	
  
}
