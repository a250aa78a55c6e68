/*
 * Builds an e-mail draft from automation parameters. The message utility turns the parameter page
 * into an EmailRequest, and the e-mail client writes the message onto the caller's primary page. A
 * PegaEmailException is recorded on the parameter page as an automation error of class
 * Data-Corr-Email, and the page is returned. Any other exception is logged and rethrown wrapped in
 * PRRuntimeException.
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
import com.lanritec.platform.integrationengine.client.email.internal.EmailMessageUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The create e-mail automation: builds the e-mail request from the parameters (To, Cc, Bcc and
 * Headers name list pages; Subject, HtmlBody, TextBody) and has the e-mail client build the
 * message onto the primary page (the Data-Corr-Email instance), which is saved as a draft.
 */
public class CreateEmailAutomation implements Automation {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final Logger oLog = LoggerFactory.getLogger(CreateEmailAutomation.class);

	private AutomationUtility automationUtility;
	private PegaEmailClient pegaEmailClient;
	private EmailMessageUtility emailMessageUtility;

	@Inject
	public CreateEmailAutomation(PegaEmailClient pegaEmailClient, AutomationUtility automationUtility,
			EmailMessageUtility emailMessageUtility) {
		this.automationUtility = automationUtility;
		this.pegaEmailClient = pegaEmailClient;
		this.emailMessageUtility = emailMessageUtility;
	}

	@Override
	public ParameterPage execute(PublicAPI tools, ParameterPage parameterPage) {
		try {
			// Both are used below; a missing one is raised as PUBLICAPI_PARAMETERS_NULL, so it
			// ends up as an automation error and not as a null pointer.
			if (tools == null || parameterPage == null) {
				oLog.error(PegaEmailError.PUBLICAPI_PARAMETERS_NULL.getMessage());
				throw new PegaEmailException(PegaEmailError.PUBLICAPI_PARAMETERS_NULL);
			}
			// The caller's primary page is the page that the client builds the message onto.
			ClipboardPage corrPage = tools.getPrimaryPage();
			EmailRequest emailRequest = emailMessageUtility.transformToEmailRequestFromParameterPage(tools, parameterPage);
			pegaEmailClient.createEmail(tools, emailRequest, corrPage);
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
