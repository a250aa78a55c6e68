/*
 * Checked exception that carries only a message string and adds no state of its own, so callers
 * must catch it or declare it.
 */
package com.lanritec.belvarex.priv.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ConfigurationParserException extends Exception
{
   public static final String COPYRIGHT = "Copyright (c) 2016 Example Holdings";

   /** <b>Versioning and history</b> */
   public static final String VERSION = ModuleVersion.register("$Id: ConfigurationParserException.java 0 2019-10-10 14:59:45Z - $");

   private static final long serialVersionUID = 1L;

   /**
    * The message goes unchanged to Exception, so getMessage returns it; no cause is attached.
    */
   public ConfigurationParserException(String MismatchReport)
   {
      super(MismatchReport);
   }

}
