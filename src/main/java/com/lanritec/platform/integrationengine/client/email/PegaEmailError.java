/*
 * Lists the email failure kinds and pairs each with a fixed user-facing message.
 * PegaEmailException carries one of these constants, and it uses the constant's text as the
 * exception message.
 */
package com.lanritec.platform.integrationengine.client.email;

public enum PegaEmailError
{
	/**
	 * PARAMETER_MISSING and PUBLICAPI_PARAMETERS_NULL have identical text, so callers that need to
	 * tell them apart must compare the constant and not the message string.
	 */
	PARAMETER_MISSING("tools (PublicAPI) / Parameter page cannot be null"), EMAIL_ADDRESS_MISSING(
			"At-least one mailing address should be present (To, Cc, Bcc)"), EMAIL_ADDRESS_INVALID(
					"Email ID syntax is invalid"), EMAIL_MESSAGE_CREATION_FAILED(
							"Email message creation failed"), PUBLICAPI_PARAMETERS_NULL(
									"tools (PublicAPI) / Parameter page cannot be null"), INVALID_EMAIL_ACCOUNT(
											"Email account does not exist. Please provide a valid email account."), INVALID_SIGNING_DATA(
													"Missing configuration required to sign an email"), INVALID_ENCRYPTING_DATA(
															"Missing configuration required to encrypt an email"), INVALID_CREDENTIALS(
																	"Invalid credentials"), INVALID_MAIL_SERVER_DETAILS(
																			"Invalid mail server details"), INVALID_EMAIL_MESSAGE(
																					"Invalid email message configuration"), FAILED(
																							"Message sending failed"), INVALID_EMAIL_MESSAGE_ID_LIST(
																									"Email message id list is empty"), INVALID_EMAIL_MESSAGE_ID(
																											"Invalid / null Email message Id"), EXECUTION_ERROR(
																													"Unable to process message"), EMAIL_SEND_FAILED(
																															"Email sending failed");

	private final String message;

	PegaEmailError(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}
