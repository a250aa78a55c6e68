/*
 * Business interface with a single method, saveInOwnTransaction, which takes a ClipboardPage and
 * two flags and reports failure only through DatabaseException.
 */
package com.lanritec.belvarex.etier.interfaces;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * It extends no EJB type, so DatabaseLocal can combine it with EJBLocalObject while plain classes
 * can implement it as well.
 */
public interface DatabaseBILocal
{
  //---------------------------------------------------------------------------
  // Class Constants

  public static final String VERSION =
         "$Id: DatabaseBILocal.java,v 1.5 2006/04/28 18:11:02 devuser Exp $";
  public static final String COPYRIGHT =
         "Copyright (c) 2005  Acme Corp.";

  //---------------------------------------------------------------------------
  // Methods
  
  public void saveInOwnTransaction(ClipboardPage aClipboardPage, boolean aAllowChildPass, boolean aAllowParentReldbReq)
    throws DatabaseException;  

} // DatabaseBILocal
