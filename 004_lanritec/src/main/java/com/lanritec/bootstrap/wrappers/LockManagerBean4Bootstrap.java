/*
 * Subclass of LockManagerBean that adds acquireLock and isLocked overloads taking the lock info as
 * a plain Map; each casts it to StringMap and delegates to the inherited method with the other
 * arguments unchanged.
 */
package com.lanritec.bootstrap.wrappers;

import com.lanritec.belvarex.etier.ejb.LockManagerBean;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Map;

public class LockManagerBean4Bootstrap extends LockManagerBean
{
public static final String COPYRIGHT = "Copyright (c) 2007  Example Software Co.";
public static final String VERSION = ModuleVersion.register("$Id: LockManagerBean4Bootstrap.java,v 1.1 2007/03/27 21:52:26 devuser Exp $");


  static final long serialVersionUID = 1605070119251920001L;
   private static final LogHelper oLog = new LogHelper(com.lanritec.bootstrap.wrappers.LockManagerBean4Bootstrap.class);
   
  
   public LockManagerBean4Bootstrap( )
   {
      super();
   }
   
   public int acquireLock(String aLockName, boolean aUnlockOnCommit, Map aInfo)
   throws Exception
   {
	   // The Map must already be a StringMap, or the cast throws ClassCastException and no lock is
	   // requested.
	   return super.acquireLock(aLockName, aUnlockOnCommit, (StringMap)aInfo);
   }
   
   public boolean isLocked(String aLockName, Map aInfo) throws Exception
   {
	   return super.isLocked(aLockName, (StringMap)aInfo);
   }
   
}
