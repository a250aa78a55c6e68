package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Exception indicating a client of <code>ClipboardProperty</code> attempting operations on deleted <code>ClipboardPage</code>.
 *
 *
 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
 */
public class StalePropertyReferenceException extends PRRuntimeException
{

   /**
     * Version string
     */
   private static final String VERSION = ModuleVersion.register("$Id: StalePropertyReferenceException.java 31 2009-06-24 13:38:04Z devuser1 $");

   /**
    * Serialized instances of this class are only compatible while this value stays the same;
    * change it only when the serialized form changes.
    */
   static final long serialVersionUID = 1605070119251920000L;

   public StalePropertyReferenceException()
   {
      // The message is fixed text, not a message name, so callers cannot attach the property or
      // page that went stale.
      super ("Attempted to reference a property in a deleted page.");
   }

}
