/*
 * Checked exception whose message is the mismatch report, so callers must catch or declare it.
 */
package com.lanritec.belvarex.priv.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ConfigurationParserException extends Exception
{
   private static final String VERSION = ModuleVersion.register("$Id:$");

   private static final long serialVersionUID = 1L;

   public ConfigurationParserException( String mismatchReport )
   {
      super( mismatchReport );
   }
}
