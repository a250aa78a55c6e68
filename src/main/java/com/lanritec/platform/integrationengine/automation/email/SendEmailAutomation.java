/*
 * Sends the email on the current primary page through the account named by the EmailAccount
 * parameter, and reports each send result as a list entry. execute reads the sign, encrypt and key
 * flags from the parameter page and validates the account through EmailAccountUtility. It then
 * hands everything to PegaEmailClient.sendEmail and copies each returned result into a
 * Code-Pega-List page. Results that carry an error message become automation errors through
 * AutomationUtility. A PegaEmailException is recorded as an automation error; any other exception
 * is rethrown as a PRRuntimeException.
 */
package com.lanritec.platform.integrationengine.automation.email;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.integrationengine.automation.Automation;
import com.lanritec.platform.integrationengine.automation.internal.AutomationUtility;
import com.lanritec.platform.integrationengine.client.email.PegaEmailClient;
import com.lanritec.platform.integrationengine.client.email.PegaEmailError;
import com.lanritec.platform.integrationengine.client.email.PegaEmailException;
import com.lanritec.platform.integrationengine.client.email.internal.EmailAccountUtility;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is an implementation of the send email automation
 *
 */
public class SendEmailAutomation implements Automation {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final Logger oLog = LoggerFactory.getLogger(SendEmailAutomation.class);

	/**
	 * Parameter names read with getAsBoolean in execute and passed on to sendEmail as the sign and
	 * encrypt flags.
	 */
	public static final String ENCRYPT_MESSAGE = "EncryptMessage";
	public static final String SIGN_MESSAGE = "SignMessage";
	public static final String PY = "py";

	//Key properties
	public static final String SEND_EMAIL_SYNCHRONOUSLY = "SendInForeground";
	/**
	 * These key names, like SEND_EMAIL_SYNCHRONOUSLY, are read as booleans and passed to sendEmail
	 * in a fixed order: foreground, discrete, then minimal persistence after the sign and encrypt
	 * flags.
	 */
	public static final String SEND_DISCRETELY = "SendDiscretely";
	public static final String PERSIST_MINIMAL_EMAIL = "PersistMinimalEmail";

	private AutomationUtility automationUtility;
	private PegaEmailClient pegaEmailClient;
	private EmailAccountUtility emailAccountUtility;
	
	/**
	 * Guice injects all three collaborators, and execute uses each of them once per call.
	 */
	@Inject
	public SendEmailAutomation(PegaEmailClient pegaEmailClient, AutomationUtility automationUtility,EmailAccountUtility emailAccountUtility) {

		this.automationUtility = automationUtility;
		this.pegaEmailClient = pegaEmailClient;
		this.emailAccountUtility = emailAccountUtility;

	}

	@Override
	public ParameterPage execute(PublicAPI tools, ParameterPage parameterPage) {

		try{
			// The exception thrown here is caught by the PegaEmailException handler below, so a
			// null argument produces a recorded error rather than a propagated failure.
			if (tools == null || parameterPage == null) {
				oLog.error(PegaEmailError.PUBLICAPI_PARAMETERS_NULL.getMessage());
				throw new PegaEmailException(PegaEmailError.PUBLICAPI_PARAMETERS_NULL);
			}

			//Get the email object
			ClipboardPage corrPage = tools.getPrimaryPage();
			// The account ID is not checked here; validateEmailAccount receives it as is and
			// returns the account page that is passed to sendEmail.
			String accountID = parameterPage.getString("EmailAccount");

			boolean signMessage = parameterPage.getAsBoolean(SIGN_MESSAGE);
			boolean encryptMessage = parameterPage.getAsBoolean(ENCRYPT_MESSAGE);

			//Validate the Email Account
			ClipboardPage emailAccountPage = emailAccountUtility.validateEmailAccount(tools, accountID);

			//Get Key Properties from Parameter Page
			boolean sendSynchronously 	=	parameterPage.getAsBoolean(SEND_EMAIL_SYNCHRONOUSLY);
			boolean sendDiscretely 		=	parameterPage.getAsBoolean(SEND_DISCRETELY);
			boolean persistMinimalEmail =	parameterPage.getAsBoolean(PERSIST_MINIMAL_EMAIL);

			// Send Email using the PegaEmail Client
			List<ClipboardPage> results = pegaEmailClient.sendEmail(tools, emailAccountPage, corrPage, sendSynchronously,
					sendDiscretely, signMessage, encryptMessage, persistMinimalEmail, true);

			// Create Email Status Page with the relevant results
			ClipboardPage messageIdList = tools.findPage(parameterPage.getString("EmailMessageIDList"));

			// If the EmailMessageIDList parameter names no existing page, a list page is created
			// under that fixed name and the name is written back, so later readers of the
			// parameter find it.
			if (messageIdList == null) {
				messageIdList = tools.createPage("Code-Pega-List",
						"EmailMessageIDList");
				parameterPage.putString("EmailMessageIDList",
						"EmailMessageIDList");
			}

			ClipboardProperty pxResults = messageIdList.getProperty("pxResults");
			// Clearing pxResults first keeps entries from an earlier run on a reused page from
			// mixing with this run's results.
			pxResults.clearValue();

			// Copy Status from result page to email Message Id List
			for (ClipboardPage result : results) {

				// Index -1 is used to get a fresh entry in pxResults, giving one summary entry per
				// result, in result order.
				ClipboardPage msgRes = pxResults.getPropertyValue(-1).getPageValue();
				String errorMessage = result.getString("pyErrorMessage");
				String genEmailId = result.getString("pyGeneratedEmailID");
				String providerId = result.getString("pyProviderMessageID");
				String errorType = result.getString("pyErrorType");
				String statusValue = result.getString("pyStatusValue");

				msgRes.putString("pyGeneratedEmailID", genEmailId);
				msgRes.putString("pyProviderMessageID", providerId);
				msgRes.putString("pyErrorType", errorType);
				msgRes.putString("pyErrorMessage", errorMessage);
				msgRes.putString("pyStatusValue", statusValue);
				msgRes.putString("pxObjClass", "Data-EmailSummary");

				// Only results with a non-blank error message become automation errors. Their
				// message arguments are the error text followed by the generated email ID.
				if (StringUtils.isNotBlank(errorMessage)) {
					PegaEmailError errorCode = getErrorType(errorType);
					automationUtility.buildAutomationErrors(tools, parameterPage, "Data-Corr-Email",
							errorCode, Arrays.asList(errorMessage, genEmailId));
				}
			}
		}catch (PegaEmailException ex){
			//Record the error on the parameter page using the automation utility
			if (parameterPage == null) {
				// A fresh page replaces a null one, so the error can be recorded and a non-null
				// page returned.
				parameterPage = new ParameterPage();
			}

			oLog.error(ex.getMessage());
			automationUtility.buildAutomationErrors(tools, parameterPage, "Data-Corr-Email", ex.getError(), ex.getMesssageParams());
		}catch (Exception ex) {
			// Exceptions other than PegaEmailException are not recorded on the errors page; the
			// caller sees them as a PRRuntimeException.
			oLog.error(ex.getMessage());
			throw new PRRuntimeException(ex);
		}
		return parameterPage;
	}

	/**
	 * Return Error type
	 * @param errorType
	 */
	private PegaEmailError getErrorType(String errorType) {
		// Blank error types, and any non-blank type not matched below, become
		// EMAIL_SEND_FAILED.
		if (!StringUtils.isBlank(errorType)) {
			// Matching uses substrings in this order. For example,
			// "javax.mail.AuthenticationFailedException: 535" gives INVALID_CREDENTIALS, and a
			// type naming both exceptions also gives INVALID_CREDENTIALS.
			if (errorType.contains("AuthenticationFailedException")) {
				return PegaEmailError.INVALID_CREDENTIALS;
			} else if (errorType.contains("MailConnectException")) {
				return PegaEmailError.INVALID_MAIL_SERVER_DETAILS;
			} else {
				return PegaEmailError.EMAIL_SEND_FAILED;
			}
		}
		return PegaEmailError.EMAIL_SEND_FAILED;
	}

}
