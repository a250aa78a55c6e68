package com.lanritec.belvarex.priv.util.javaproperty;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.JavaPropertyTransform;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;

import java.util.Date;

/**
 * This class provides the implementation for copying
 * a java.util.Date to/from the clipboard.
 */
public class TransformUtilDate
  implements JavaPropertyTransform
{
   public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
   public static final String VERSION = ModuleVersion.register("$Id: TransformUtilDate.java,v 1.2 2006/04/26 21:06:22 jdoe Exp $");
   // Method called when copying FROM a java.util.Date to the clipboard.
   public String instanceToString(ClipboardProperty pIn, Object pInstance)
   {
      // A non-Date argument fails here with ClassCastException before the null check runs.
      Date tempDate = (Date)pInstance;
      if (tempDate == null)
      {
         // A null Date is written to the clipboard as an empty string rather than failing.
         return "";
      }
      return PRStringFormat.dateToPega(pIn.getType(), tempDate);
   }
 
   // Method called when copying FROM the clipboard to a java.util.Date.
   public Object stringToInstance(ClipboardProperty pIn, String pIValue)
   {
      // The property type chooses the parse format; an empty or unparseable value is left to
      // pegaToDate to handle.
      return PRStringFormat.pegaToDate(pIn.getType(), pIValue, null);
   }
}
