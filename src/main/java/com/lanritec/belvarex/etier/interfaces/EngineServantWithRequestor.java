/*
 * Servant contract with the same invoke signature as EngineServant, but it declares no checked
 * exception, so an implementation can signal failure only through unchecked exceptions.
 */
package com.lanritec.belvarex.etier.interfaces;

import java.util.Map;

/**
 * EngineServantWithRequestor Interface. 
 */
public interface EngineServantWithRequestor 
{
  // Class Constants
  public static final String VERSION =
      "$Id: EngineServantWithRequestor.java,v 1.3 2006/04/28 18:11:01 devuser Exp $";
  public static final String COPYRIGHT =
      "Copyright (c) 2005  Acme Corp.";
  
  //-------------------------------------------------------------------------------------------
  // Methods

  public Object[] invoke(Object[] aArgs, Map aContext);

} // EngineServantWithRequestor
