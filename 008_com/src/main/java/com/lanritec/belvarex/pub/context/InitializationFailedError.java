/*
 * Error raised when initialization fails. It passes a message, and optionally the underlying
 * cause, straight through to PRRuntimeError's constructors.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;

public class InitializationFailedError extends PRRuntimeError
{

	   private static final long serialVersionUID = 4683935203123472450L;

	   private static final String VERSION = ModuleVersion.register("$Id: InitializationFailedError.java 31 2009-06-24 13:38:04Z dev02 $");

	   private static final LogHelper oLog = new LogHelper(InitializationFailedError.class);

	   public InitializationFailedError(String aMessage)
	   {
	      super(aMessage);
	   }

	   /**
	    * Use this form to keep the original failure as the cause, so that stack traces show the
	    * root problem.
	    */
	   public InitializationFailedError(String aMessage, Throwable aCause)
	   {
	      super(aMessage, aCause);
	   }

}
