/*
 * Refreshes the status of the e-mail messages listed on a clipboard page. The EmailMessageIDList
 * parameter names that page. Its pxResults list goes to the e-mail client, which returns one
 * status page per message. The list is then cleared and refilled from those pages. Client errors
 * become automation errors on the parameter page; other exceptions are wrapped and rethrown.
 */
package com.lanritec.platform.integrationengine.automation.email;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.integrationengine.automation.Automation;
import com.lanritec.platform.integrationengine.automation.internal.AutomationUtility;
import com.lanritec.platform.integrationengine.client.email.PegaEmailClient;
import com.lanritec.platform.integrationengine.client.email.PegaEmailError;
import com.lanritec.platform.integrationengine.client.email.PegaEmailException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The get e-mail status automation: reads the status of the messages listed on the page that the
 * EmailMessageIDList parameter names (the list the send e-mail automation fills, one
 * Data-EmailSummary entry with pyGeneratedEmailID per message) and puts the current status of each
 * message into that list in place of the entries asked for.
 */
public class GetEmailStatusAutomation implements Automation {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final Logger oLog = LoggerFactory.getLogger(GetEmailStatusAutomation.class);

	public static final String EMAIL_MESSAGE_ID_LIST = "EmailMessageIDList";

	private AutomationUtility automationUtility;
	private PegaEmailClient pegaEmailClient;

	@Inject
	public GetEmailStatusAutomation(PegaEmailClient pegaEmailClient, AutomationUtility automationUtility) {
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
			// The parameter holds a page name, not IDs; findPage resolves it, and an unknown name
			// gives null.
			ClipboardPage messageIdList = tools.findPage(parameterPage.getString(EMAIL_MESSAGE_ID_LIST));
			// Without a list the client reports INVALID_EMAIL_MESSAGE_ID_LIST.
			ClipboardProperty pxResults = messageIdList == null ? null : messageIdList.getProperty("pxResults");
			// The client reads the IDs from pxResults before the list is touched; this call must
			// come before clearValue, which empties the same property.
			List<ClipboardPage> statuses = pegaEmailClient.getEmailStatus(tools, pxResults);

			// Clearing replaces the requested entries, so afterwards the list holds exactly one
			// entry per returned status, in the order the client returned them.
			pxResults.clearValue();
			for (ClipboardPage status : statuses) {
				// Each pass gets an entry of the list through index -1, the form used here to add
				// one entry per status.
				ClipboardPage msgRes = pxResults.getPropertyValue(-1).getPageValue();
				msgRes.putString("pyGeneratedEmailID", status.getString("pyGeneratedEmailID"));
				msgRes.putString("pyProviderMessageID", status.getString("pyProviderMessageID"));
				msgRes.putString("pyStatusValue", status.getString("pyStatusValue"));
				msgRes.putString("pyErrorMessage", status.getString("pyErrorMessage"));
				// Each refilled entry is given the summary class explicitly, alongside the four
				// values copied from the status page.
				msgRes.putString("pxObjClass", "Data-EmailSummary");
			}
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
