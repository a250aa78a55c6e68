package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * This exception is thrown when the request does not conform to protocols such as HTTP, or Soap
 */
public class InvalidHttpRequestException extends PRRuntimeException
{
	public static final String VERSION =
		ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	
		/**
		 * Constructor
		 * 
		 */
		public InvalidHttpRequestException(String aMessage)
		{
			super(aMessage);
		}
}
