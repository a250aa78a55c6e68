/*
 * Subclass of DatabaseBean whose only addition is a saveInOwnTransaction overload taking the
 * instance page typed as Object; it casts to ClipboardPage and hands all three arguments unchanged
 * to the inherited method.
 */
package com.lanritec.bootstrap.wrappers;

import com.lanritec.belvarex.etier.ejb.DatabaseBean;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class DatabaseBean4Bootstrap extends DatabaseBean
{
public static final String COPYRIGHT = "Copyright (c) 2007  Example Software Co.";
public static final String VERSION = ModuleVersion.register("$Id: DatabaseBean4Bootstrap.java,v 1.1 2007/03/27 21:52:26 devuser Exp $");


  static final long serialVersionUID = 1605070119251920001L;
   private static final LogHelper oLog = new LogHelper(com.lanritec.bootstrap.wrappers.DatabaseBean4Bootstrap.class);
   
   public DatabaseBean4Bootstrap()
   {
      super();
   }

   public void saveInOwnTransaction(Object aInstancePage, boolean aOnlyIfNew, boolean aCheckSecurity)
   throws DatabaseException
   {
	   // An argument that is not a ClipboardPage fails here with ClassCastException before
	   // anything is saved.
	   super.saveInOwnTransaction((ClipboardPage)aInstancePage,aOnlyIfNew,aCheckSecurity);
   }

}
