/*
 * Loads one stored e-mail by its generated ID. The e-mail client returns the message page together
 * with its status page. The message is copied into the caller's primary page, and four status
 * properties are copied into the parameter page. A client error is recorded on the parameter page
 * as an automation error; other exceptions are wrapped and rethrown.
 */
package com.lanritec.platform.integrationengine.automation.email;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.integrationengine.automation.Automation;
import com.lanritec.platform.integrationengine.automation.internal.AutomationUtility;
import com.lanritec.platform.integrationengine.client.email.PegaEmailClient;
import com.lanritec.platform.integrationengine.client.email.PegaEmailError;
import com.lanritec.platform.integrationengine.client.email.PegaEmailException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The read e-mail automation: reads the stored e-mail message (Data-Corr-Email) that the
 * EmailMessageID parameter names (the pyGeneratedEmailID that the create and send e-mail
 * automations report) into the primary page, and puts the message's status (pyStatusValue,
 * pyErrorType, pyErrorMessage, pyProviderMessageID of its summary) into the parameter page.
 */
public class ReadEmailAutomation implements Automation {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final Logger oLog = LoggerFactory.getLogger(ReadEmailAutomation.class);

	public static final String EMAIL_MESSAGE_ID = "EmailMessageID";

	private AutomationUtility automationUtility;
	private PegaEmailClient pegaEmailClient;

	@Inject
	public ReadEmailAutomation(PegaEmailClient pegaEmailClient, AutomationUtility automationUtility) {
		this.automationUtility = automationUtility;
		this.pegaEmailClient = pegaEmailClient;
	}

	@Override
	public ParameterPage execute(PublicAPI tools, ParameterPage parameterPage) {
		try {
			if (tools == null || parameterPage == null) {
				oLog.error(PegaEmailError.PUBLICAPI_PARAMETERS_NULL.getMessage());
				throw new PegaEmailException(PegaEmailError.PUBLICAPI_PARAMETERS_NULL);
			}
			// An unknown ID makes the client throw INVALID_EMAIL_MESSAGE_ID, recorded below.
			ReadEmailStatus readStatus = pegaEmailClient.readEmail(tools, parameterPage.getString(EMAIL_MESSAGE_ID));

			// The loaded message is copied onto the caller's primary page, which the caller then
			// reads as the e-mail.
			tools.getPrimaryPage().putAll(readStatus.getemailMessage());

			// The status values come from this summary page, not from the message page copied
			// above.
			ClipboardPage status = readStatus.getreadEmailStatus();
			parameterPage.putString("pyStatusValue", status.getString("pyStatusValue"));
			parameterPage.putString("pyErrorType", status.getString("pyErrorType"));
			parameterPage.putString("pyErrorMessage", status.getString("pyErrorMessage"));
			parameterPage.putString("pyProviderMessageID", status.getString("pyProviderMessageID"));
		} catch (PegaEmailException ex) {
			// A null page reaches this point only from the null check; a fresh page gives the
			// error a place to be written and something to return.
			if (parameterPage == null) {
				parameterPage = new ParameterPage();
			}
			oLog.error(ex.getMessage());
			automationUtility.buildAutomationErrors(tools, parameterPage, "Data-Corr-Email", ex.getError(), ex.getMesssageParams());
		} catch (Exception ex) {
			oLog.error(ex.getMessage());
			// Other failures are not turned into automation errors: the caller gets an exception
			// and no page.
			throw new PRRuntimeException(ex);
		}
		return parameterPage;
	}
}
