/*
 * Runtime exception for a clipboard feature the implementation does not support. The text naming
 * the feature, and the property reference when one is given, is formatted once in the constructor
 * and kept in mMessage. getMessage adds the lightweight-mode notice and a log hint around it,
 * while toString returns it bare.
 */
package com.lanritec.platform.clipboard.feature;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Date;

public class UnsupportedFeatureException extends PRRuntimeException
{
	/**
   * Serial Version
   */
  private static final long serialVersionUID = 1L;
	
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public static final String PRE_NEW_GEN_PAGES_MESSAGE = "Because lightweight clipboard mode is enabled, execution has failed.";

	public static final String EXCEPTION_MESSAGE = "'%s' feature is not supported by this clipboard implementation, on property reference : %s";
	public static final String EXCEPTION_MESSAGE_WITHOUT_REFERENCE = "'%s' feature is not supported by this clipboard implementation";
	
	private final String mMessage;
	
	
	public UnsupportedFeatureException(Feature aFeature, String aReference)
	{
		// A reference that StringUtils.isBlank rejects selects the shorter template, so the text
		// never ends with an empty reference.
		if(StringUtils.isBlank(aReference))
		{
			mMessage = String.format(EXCEPTION_MESSAGE_WITHOUT_REFERENCE, aFeature.name());
			
		}
		else
		{
			mMessage = String.format(EXCEPTION_MESSAGE, aFeature.name(), aReference);
			
		}
	}

	@Override
	public String toString()
	{
		// Only the formatted feature text, without the notice and log hint that getMessage adds.
		return mMessage;
	}

	@Override
	public String getMessage()
	{
		// The time comes from the getMessage call, not from the moment the exception was thrown.
		String postNewGenPagesMessage = "Check the log files around " + new Date() + " for more information.";

		return String.format("%s\nMessage : %s\n%s", UnsupportedFeatureException.PRE_NEW_GEN_PAGES_MESSAGE, mMessage, postNewGenPagesMessage);
	}
}
