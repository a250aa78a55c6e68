/*
 * Unchecked exception that pairs a PegaEmailError with either a cause or a list of detail strings.
 * The error's text becomes the exception message.
 */
package com.lanritec.platform.integrationengine.client.email;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PegaEmailException extends RuntimeException
{

    private static final long serialVersionUID = 1L;
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final PegaEmailError error;
	/**
	 * Transient, so after Java deserialization this field is null rather than a list.
	 */
	private final transient List<String> messsageParams;

	public PegaEmailException(PegaEmailError automationError, Throwable throwable)
	{
		super(automationError.getMessage(), throwable);
		error = automationError;
		messsageParams = Collections.emptyList();
	}

	/**
	 * The varargs array is wrapped as a fixed-size list, so passing no details gives an empty list
	 * that cannot grow.
	 */
	public PegaEmailException(final PegaEmailError automationError, final String... msgDetails)
	{
		super(automationError.getMessage());
		
		messsageParams = Arrays.asList(msgDetails);
		error = automationError;
	}

	public PegaEmailError getError(){return error;}

	public List<String> getMesssageParams(){return messsageParams;}
}
