/*
 * Unchecked exception that wraps a PegaEmailError: the error's message becomes the exception
 * message, and the error itself stays available through getError. One constructor takes a cause
 * and leaves the detail list empty; the other takes detail strings and leaves the cause null.
 */
package com.lanritec.platform.integrationengine.client.email;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PegaEmailException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: PegaEmailException.java 0 2019-10-10 14:59:57Z - $");

	private final PegaEmailError error;
	/**
	 * Transient, so serialization skips it, and a deserialized instance reads back null here.
	 */
	private final transient List<String> messsageParams;

	/**
	 * Generic exception for Automation service
	 *
	 * @param automationError
	 * @param throwable
	 */
	public PegaEmailException(final PegaEmailError automationError, Throwable throwable) {
		super(automationError.getMessage(), throwable);
		this.error = automationError;
		this.messsageParams = Collections.emptyList();
	}

	public PegaEmailException(final PegaEmailError automationError, String... msgDetails) {
		super(automationError.getMessage());
		messsageParams = Arrays.asList(msgDetails);
		this.error = automationError;
	}

	/**
	 * Show the error enum with the details
	 *
	 * @return the error
	 */
	public PegaEmailError getError() {
		return error;
	}

	public List<String> getMesssageParams() {
		return messsageParams;
	}
}
