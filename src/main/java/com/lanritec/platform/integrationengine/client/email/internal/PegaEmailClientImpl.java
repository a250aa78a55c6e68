/*
 * Sends, drafts and tracks email messages held as clipboard pages, turning a message page and an
 * account page into a provider message through an EmailClientProxy and recording each outcome on a
 * response or correlation page. The single-message sendEmail resolves the sender protocol, obtains
 * a provider through prepareClientConfiguration, and lets prepareMessage fill in content, headers,
 * optional signing and encryption, and a Message-ID before the client sends it. Failures there are
 * written onto the response page instead of being thrown. The list-returning sendEmail stores
 * option flags on the correlation page, then either sends now or saves a QUEUED record and
 * enqueues it, optionally once per To address, and commits afterwards. The tools field is set only
 * by initTools in the single-message send, and signing and encryption read it, so they depend on
 * that call coming first.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.EnqueueOperationBuilder;
import com.lanritec.belvarex.pub.context.EnqueueOperationConfig;
import com.lanritec.belvarex.pub.context.QueueProcessorLockConfiguration;
import com.lanritec.belvarex.pub.context.QueueProcessorLockConfigurationBuilder;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.EmailClientResponse;
import com.lanritec.platform.integrationcore.client.email.EmailProtocol;
import com.lanritec.platform.integrationcore.client.email.EmailProviderType;
import com.lanritec.platform.integrationcore.client.email.MIMEMultipart;
import com.lanritec.platform.integrationcore.client.email.PegaEmailMessage;
import com.lanritec.platform.integrationcore.client.email.config.EmailClientConfiguration;
import com.lanritec.platform.integrationengine.automation.email.EmailRequest;
import com.lanritec.platform.integrationengine.automation.email.EmailStatus;
import com.lanritec.platform.integrationengine.automation.email.ReadEmailStatus;
import com.lanritec.platform.integrationengine.client.email.EmailClientConfigBuilderFactory;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxy;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxyFactory;
import com.lanritec.platform.integrationengine.client.email.IEmailAccountProperties;
import com.lanritec.platform.integrationengine.client.email.PegaEmailClient;
import com.lanritec.platform.integrationengine.client.email.PegaEmailError;
import com.lanritec.platform.integrationengine.client.email.PegaEmailException;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation class for the PegaEmailClient interface.
 *
 */
public class PegaEmailClientImpl implements PegaEmailClient {

	/**
	 * Property references into a message page's header list. The "(1)" forms select the first
	 * value under a header, while the plain ".pyValues" forms address the whole value list, which
	 * getAddresses iterates.
	 */
	public static final String SUBJECT_REFERENCE = ".pyHeaders(Subject).pyValues(1).pyValue";
	public static final String PRIORITY_REFERENCE = ".pyHeaders(Priority).pyValues(1).pyValue";
	public static final String TO_ADDRESSES_REFERENCE = ".pyHeaders(To).pyValues";
	public static final String CC_ADDRESSES_REFERENCE = ".pyHeaders(Cc).pyValues";
	public static final String BCC_ADDRESSES_REFERENCE = ".pyHeaders(Bcc).pyValues";

	public static final String FROM_ADDRESSES_REFERENCE = ".pyHeaders(From).pyValues";
	public static final String FROM_ADDRESS_REFERENCE = ".pyHeaders(From).pyValues(1).pyValue";
	public static final String REPLYTO_REFERENCE = ".pyHeaders(ReplyTo).pyValues(1).pyValue";
	public static final String CONTENT_TYPE_REFERENCE = ".pyHeaders(ContentType).pyValues(1).pyValue";
	public static final String CONTENTID_REFERENCE = ".pyHeaders(ContentID).pyValues(1).pyValue";
	public static final String CONTENT_DISPOSITION_REFERENCE = ".pyHeaders(ContentDisposition).pyValues(1).pyValue";

	public static final String DEFAULT_LEGACY_SENDER_PROTOCOL = "smtp";

	private static final String VERSION = "$Id:$";
	/**
	 * The logger is named after the PegaEmailClient interface rather than this class, so logging
	 * levels set for that name govern every trace, debug and error check in this class.
	 */
	private static final Logger slf4jLog = LoggerFactory.getLogger(PegaEmailClient.class);
	private EmailClientProxyFactory emailClientProxyFactory;
	private EmailClientUtils emailClientUtils;
	private EmailClientConfigBuilderFactory providerConfigBuilderFactory;
	/**
	 * Holds the client last created by testConnection. sendEmail works with a local client
	 * instead, so this field reflects only the most recent connectivity test on this instance.
	 */
	private EmailClient emailClient;
	/**
	 * Assigned by initTools during each single-message send. signMessage and encryptMessage read
	 * it, so they rely on initTools having run earlier on this instance.
	 */
	private PublicAPI tools;
	
	/**
	 * Field-injected, unlike the constructor collaborators. createEmail and the list-returning
	 * sendEmail call it directly, so the injector must fill it before either runs.
	 */
	@Inject
	private EmailMessageUtility emailMessageUtility;

	/**
	 * Instantiates a new PegaEmailClientImpl object with other internally required
	 * objects.
	 * 
	 * @param emailClientProxyFactory           {@link EmailClientProxyFactory} to
	 *                                          be used for creating
	 *                                          EmailClientProxy objects
	 * @param providerConfigBuilderFactory      provides relevant
	 *                                          EmailClientConfigBuilder for
	 *                                          the provider
	 * @param emailClientUtils                  An object of the EmailClientUtils
	 */
	@Inject
	public PegaEmailClientImpl(EmailClientProxyFactory emailClientProxyFactory,
			EmailClientConfigBuilderFactory providerConfigBuilderFactory, EmailClientUtils emailClientUtils) {
		// The proxy factory can later be swapped through setEmailClientProxyFactory; the other two
		// collaborators stay fixed for the life of the instance.
		this.emailClientProxyFactory = emailClientProxyFactory;
		this.providerConfigBuilderFactory = providerConfigBuilderFactory;
		this.emailClientUtils = emailClientUtils;
	}

	/**
	 * This function takes care of setting the PublicAPI object and verify the
	 * values.
	 * 
	 * @param tools
	 *            An instance of PublicAPI.
	 * @throws PRRuntimeException
	 *             when tools is null.
	 */
	private void initTools(PublicAPI tools) {
		// Failing here keeps a null tools away from the createPage call that follows in sendEmail
		// and from the later signing and encryption steps.
		if (tools == null) {
			throw new PRRuntimeException("tools (PublicAPI) cannot be null.");
		}

		this.tools = tools;
	}

	/**
	 * The steps run in a fixed order: content and recipients, provider-specific headers, signing,
	 * encryption, then Message-ID. Signing precedes encryption, so the signed message is the one
	 * that gets encrypted, and the Message-ID lands on whichever message object the earlier steps
	 * returned.
	 */
	private PegaEmailMessage prepareMessage(ClipboardPage message, EmailClientProxy provider, EmailClient emailClient,
			ClipboardPage account) {
		PegaEmailMessage msg = prepareMessageFromClipboard(message, provider, emailClient);

		// set embedding relevant email header properties
		provider.setHeaders(msg, account);

		// setting up signing
		boolean skipSigning = message.getBoolean("pySkipSigning");
		// pySkipSigning is set by the list-returning sendEmail as the inverse of its signMessage
		// argument. Even when it is false, signing happens only if the account names a keystore
		// instance.
		if (!skipSigning) {
			msg = signMessage(msg, provider, account);
		}
		
		boolean encrypt = message.getBoolean("pyEncryptMessage");
		// The encrypted message replaces msg. If no certificate chain is found, encryptMessage
		// throws, so the send is aborted rather than sent unencrypted.
		if (encrypt) {
			msg = encryptMessage(msg, message, provider);
		}
		setMessageIDHeader(msg, message);

		return msg;
	}

	/**
	 * Provider content is set first. After that come the subject, an X-Priority header taken from
	 * the first Priority value, sender, reply-to and recipient lists, and the current time as sent
	 * date. Client exceptions are logged and rethrown unchecked, so sendEmail's catch block
	 * records them on the response page.
	 */
	private PegaEmailMessage prepareMessageFromClipboard(ClipboardPage message, EmailClientProxy provider,
			EmailClient emailClient) {
		try {
			PegaEmailMessage msg = emailClient.createMessage(null);
			// set email content
			provider.setMessageContent(msg, message);

			// Newlines are flattened so the subject stays a single header line. For example,
			// "Order\nshipped" becomes "Order shipped". Only '\n' is replaced.
			msg.setSubject(
					message.getProperty(SUBJECT_REFERENCE).getStringValue().replace('\n', ' '));
			msg.addHeader("X-Priority",
					message.getProperty(PRIORITY_REFERENCE).getStringValue());

			prepareAddressList(message, msg);
			// set sent date
			msg.setSentDate(new Date());
			return msg;

		} catch (EmailClientException ex) {
			slf4jLog.error("Failed to prepare email message", ex);
			throw new PRRuntimeException(ex);
		}
	}

	/**
	 * The keystore instance and alias are read through the page API's indirect getter. A blank
	 * instance returns the message unsigned, so an account without a keystore sends unsigned even
	 * when signing was requested.
	 */
	private PegaEmailMessage signMessage(PegaEmailMessage msg, EmailClientProxy provider, ClipboardPage account) {
		// Sign the message when a keystore instance is configured
		String keyStoreInstance = ((ClipboardPageAPI) account).getStringIndirect("pyKeyStoreInstance");
		String keyStoreAlias = ((ClipboardPageAPI) account).getStringIndirect("pyKeystoreAlias");
		if (StringUtils.isNotBlank(keyStoreInstance)) {
			msg = signMessage(msg, keyStoreInstance, keyStoreAlias, provider);
		}
		return msg;
	}

	private void setMessageIDHeader(PegaEmailMessage msg, ClipboardPage message) {
		//if correlation data is present
		String emailCorrelationData = message.getString("pyCorrelationData");
		// The Message-ID is only overridden when correlation data is present; otherwise the
		// message keeps whatever ID the client assigns. The null check stops a null message from
		// the earlier steps from reaching generateMessageID.
		if(StringUtils.isNotBlank(emailCorrelationData) && msg != null) {
			String messageID = generateMessageID(msg, emailCorrelationData);
			msg.setHeader("Message-ID", messageID);
		}
	}
	
	/**
	 * saveChanges runs before the caller sets the header, so the custom ID is written after any
	 * header updates that save makes. The ID itself is derived only from the correlation data;
	 * extractCorrelationData delegates to the same utility class for reading such data back from
	 * an ID.
	 */
	private String generateMessageID(PegaEmailMessage msg, String emailCorrelationData){
		msg.saveChanges();
		return EmailClientUtils.prepareMessageID(emailCorrelationData);
	}

	/**
	 * Returns the password-stripped account copy, so a later failure log in sendEmail can reuse it
	 * instead of copying the account again.
	 */
	private ClipboardPage logAccountAndMessageInfo(ClipboardPage account, ClipboardPage message) {
		String methodName = "sendEmail";
		ClipboardPage accountPageCopy = logEmailAccount(account, methodName);
		logEmailMessage(message, methodName);
		return accountPageCopy;
	}

	private void logEmailMessage(ClipboardPage message, String methodName) {
		// The whole message page is written as XML at trace level. Passwords are stripped only
		// from account pages, not from message pages.
		slf4jLog.trace(String.format(methodName + " message: %s",
				Optional.ofNullable(message).map(ClipboardPage::getXML).orElse("null")));
	}

	/**
	 * Works on a copy so the caller's account page keeps its passwords for the actual send. When
	 * trace logging was off, no copy exists yet and one is made here. Passwords are removed at the
	 * top level and inside the embedded sender and receiver protocol pages.
	 */
	private ClipboardPage cleanPasswordsOnAccountPageCopy(ClipboardPage account, ClipboardPage accountPageCopy) {
		if (accountPageCopy == null) {
			accountPageCopy = account.copy();
		}
		accountPageCopy.remove("pyPassword");
		accountPageCopy.remove("pyReceiverPassword");
		accountPageCopy.remove("pySignatureKeyStorePassword");
		accountPageCopy.getProperty("pyEmbedSenderProtocol").getPageValue().remove("pyPassword");
		accountPageCopy.getProperty("pyEmbedReceiverProtocol").getPageValue().remove("pyReceiverPassword");
		return accountPageCopy;
	}

	/**
	 * The failure is always logged with a sanitized account copy. The response gets a prefixed
	 * error message and, as error type, the cause's string form. For example, an exception with no
	 * cause yields the type "null", because String.valueOf of a null object gives that text.
	 */
	private void setErrorAndLogEmailFailure(ClipboardPage account, ClipboardPage message, ClipboardPage accountPageCopy,
			ClipboardPage emailResponse, Exception ex) {
		accountPageCopy = cleanPasswordsOnAccountPageCopy(account, accountPageCopy);
		logEmailDeliveryFailure(accountPageCopy, message, ex);
		String exceptionMsg = "Caught unhandled exception : " + ex.getMessage();
		setErrorsOnResponsePage(emailResponse, exceptionMsg, String.valueOf(ex.getCause()));
		// For client exceptions, pyMessageId carries the client error code instead of a provider
		// message ID. sendEmailSynchronously later stores that value as the provider message ID on
		// the FAILED record.
		if (ex instanceof EmailClientException) {
			emailResponse.getProperty("pyMessageId").setValue(((EmailClientException) ex).getErrorCode());
		}
	}

	private void logEmailDeliveryFailure(ClipboardPage account, ClipboardPage message, Exception ex) {
		slf4jLog.error(String.format("Failed to send email with account detail as %s \r\n and message detail as %s",
				Optional.ofNullable(account).map(ClipboardPage::getXML).orElse("null"),
				Optional.ofNullable(message).map(ClipboardPage::getXML).orElse("null")), ex);
	}

	private void setErrorsOnResponsePage(ClipboardPage emailResponse, String exceptionMessage, String exceptionCause) {
		emailResponse.getProperty("pyErrorMessage").setValue(exceptionMessage);
		emailResponse.getProperty("pyErrorType").setValue(exceptionCause);
	}

	/**
	 * Runs only when debug logging is on. The same debug text goes to both pySmtpDebugInfo and
	 * pyDebugInfo. A null response means the send failed before the client returned one, so both
	 * are left unset.
	 */
	private void setDebugInfoOnResponsePage(ClipboardPage emailResponse, EmailClientResponse emailClientResponse) {
		if (emailClientResponse != null) {
			emailResponse.getProperty("pySmtpDebugInfo").setValue(emailClientResponse.getDebugInfo());
			emailResponse.getProperty("pyDebugInfo").setValue(emailClientResponse.getDebugInfo());
		}
	}

	/**
	 * The provider fills its own fields first. pyMessageId is set afterwards, so the top-level ID
	 * always comes from the client response and not from whatever the provider wrote there.
	 */
	private void populateOutboundResponsePage(EmailClientProxy provider, ClipboardPage emailResponse,
			EmailClientResponse emailClientResponse) {
		provider.populateResponsePage(emailResponse, emailClientResponse, EmailClient.ProfileType.SENDER);
		emailResponse.getProperty("pyMessageId").setValue(emailClientResponse.getMessageId());
	}

	/**
	 * The configuration is built for the requested profile type, and the matching receiver or
	 * sender profile is handed to the factory. Every call in this class passes false as the
	 * factory's second argument.
	 */
	private EmailClientProxy getEmailProvider(PublicAPI tools, ClipboardPage account, EmailClient.ProfileType profileType,
			String protocol, boolean isTestConnectivity) throws EmailClientException {
		EmailClientConfiguration config = prepareClientConfiguration(account, profileType, isTestConnectivity, tools,
				protocol);

		EmailClientProxy provider;
		if (EmailClient.ProfileType.RECEIVER == profileType) {
			provider = emailClientProxyFactory.createEmailClientProxy(config.getReceiverProfile(), false);
		} else {
			provider = emailClientProxyFactory.createEmailClientProxy(config.getSenderProfile(), false);
		}
		return provider;
	}

	/**
	 * pySkipValidation bypasses both the null check and the recipient check. When validation
	 * fails, only pyErrorMessage is set and nothing is sent.
	 */
	private boolean areInputsValid(ClipboardPage account, ClipboardPage message, ClipboardPage emailResponse) {
		// skipValidation flag bypasses the input validation
		boolean skipValidation = message.getBoolean("pySkipValidation");
		return skipValidation ? true : validateInputs(account, message, emailResponse);
	}

	private boolean validateInputs(ClipboardPage account, ClipboardPage message, ClipboardPage emailResponse) {
		// do not proceed with the email operation
		if (account == null || message == null) {
			// This returns before any client is created, so sendEmail hands back a response that
			// carries only this error text.
			populateMessage(emailResponse, "At-least one parameter is null");
			return false;
		}
		return checkMailingAddressPresentAndPopulateErrorMessage(message, emailResponse);
	}

	private boolean checkMailingAddressPresentAndPopulateErrorMessage(ClipboardPage message,
			ClipboardPage emailResponse) {
		boolean mailingAddressPresent = checkMailingAddressPresent(message);
		if (!mailingAddressPresent) {
			populateMessage(emailResponse, "At-least one mailing address should be present (To, Cc, Bcc)");
			return false;
		}
		return true;
	}

	/**
	 * @param message
	 * @return boolean, true if To or Cc or Bcc IS not null/empty; false if all
	 *         To, Cc, Bcc are empty
	 */
	private boolean checkMailingAddressPresent(ClipboardPage message) {

		// Checks To first, then Cc, then Bcc, stopping at the first list that holds a non-empty
		// address. For example, with an empty To and "a@x" in Cc, the Bcc header is never read.
		// getIfPresent yields null for an absent header, and hasAtleastOneValidAddress treats null
		// as "no address".
		ClipboardProperty toAddresses = message.getIfPresent(TO_ADDRESSES_REFERENCE);
		boolean oneMailingPresent = hasAtleastOneValidAddress(toAddresses);
		if (!oneMailingPresent) {
			ClipboardProperty ccAddresses = message.getIfPresent(CC_ADDRESSES_REFERENCE);
			oneMailingPresent = hasAtleastOneValidAddress(ccAddresses);
		}

		if (!oneMailingPresent) {
			ClipboardProperty bccAddresses = message.getIfPresent(BCC_ADDRESSES_REFERENCE);
			oneMailingPresent = hasAtleastOneValidAddress(bccAddresses);
		}
		return oneMailingPresent;
	}

	/**
	 * getAddresses already omits empty strings, so any element in the list it returns is enough to
	 * yield true. A null property yields false.
	 */
	private boolean hasAtleastOneValidAddress(ClipboardProperty addresses) {
		boolean oneMailingPresent = false;
		if (addresses != null) {
			List<String> listTo = getAddresses(addresses);
			for (String address : listTo) {
				if (!address.isEmpty()) {
					oneMailingPresent = true;
					break;
				}
			}
		}
		return oneMailingPresent;
	}

	private void populateMessage(ClipboardPage emailResponsePage, String errorMessage) {
		emailResponsePage.getProperty("pyErrorMessage").setValue(errorMessage);
	}

	/**
	 * Collects each entry's pyValue in list order, dropping empty strings and keeping duplicates.
	 * For example, the values "a@x", "" and "b@x" give ["a@x", "b@x"].
	 */
	private List<String> getAddresses(ClipboardProperty prop) {
		List<String> addresses = new ArrayList<String>();
		Iterator<ClipboardProperty> iter = prop.iterator();
		while (iter.hasNext()) {
			ClipboardProperty address = iter.next();
			String strAddress = address.getProperty("pyValue").getStringValue();
			if (!strAddress.isEmpty()) {
				addresses.add(strAddress);
			}
		}
		return addresses;
	}

	/**
	 * From and Reply-To are set only when non-blank, so blank values leave the message without
	 * them. All three recipient lists are always set, and an absent header yields an empty list.
	 */
	private void prepareAddressList(ClipboardPage message, PegaEmailMessage msg) {

		String fromAddr = message.getProperty(FROM_ADDRESS_REFERENCE).getStringValue();
		if (!StringUtils.isBlank(fromAddr)) {
			msg.setFrom(fromAddr);
		}

		String replyTo = message.getProperty(REPLYTO_REFERENCE).getStringValue();
		if (!StringUtils.isBlank(replyTo)) {
			msg.setReplyTo(replyTo);
		}

		msg.setRecipient(PegaEmailMessage.RecipientType.TO, getAddresses(message.getProperty(TO_ADDRESSES_REFERENCE)));
		msg.setRecipient(PegaEmailMessage.RecipientType.CC, getAddresses(message.getProperty(CC_ADDRESSES_REFERENCE)));
		msg.setRecipient(PegaEmailMessage.RecipientType.BCC, getAddresses(message.getProperty(BCC_ADDRESSES_REFERENCE)));

	}

	/**
	 * Runs the getCertificate activity of Data-Admin-Security-Keystore with the keystore instance
	 * and alias on the thread's parameter page, then reads CertificateChain and CertificateKey
	 * back from that same page. A missing parameter page, an empty chain or a null key each log an
	 * error and return the message unsigned. Any exception is rethrown as PRRuntimeException,
	 * which aborts the send.
	 */
	private PegaEmailMessage signMessage(PegaEmailMessage msg, String keyStoreInstance, String keyStoreAlias,
			EmailClientProxy emailClientProxy) {

		PegaEmailMessage signedMessage = null;
		try {
			StringMap certStrMap = new HashStringMap();
			certStrMap.putString("pyActivityName", "getCertificate");
			certStrMap.putString("pyClassName", "Data-Admin-Security-Keystore");
			ParameterPage paramPage = tools.getParameterPage();

			if (paramPage != null) {
				paramPage.putString("KeystoreInstance", keyStoreInstance);
				paramPage.putString("KeystoreAlias", keyStoreAlias);
			}

			// The activity receives the same parameter page that its outputs are read from below,
			// which is why the chain and key are looked up on paramPage afterwards.
			tools.doActivity(certStrMap, null, paramPage);

			if (paramPage == null) {
				slf4jLog.error("Failed to sign message");
				return msg;
			}
			Object oChain = paramPage.getObject("CertificateChain");
			EmailMessageUtility emailMsgUtility = new EmailMessageUtility();
			List<X509Certificate> certChain = emailMsgUtility.getX509Certs(oChain);
			if (certChain.isEmpty()) {
				slf4jLog.error("No certificate(s) found for signing email");
				return msg;
			}
			Object oKey = paramPage.getObject("CertificateKey");
			if (oKey == null) {
				slf4jLog.error("No private key was resolved for signing email");
				return msg;
			}
			PrivateKey certKey = null;
			if (oKey instanceof PrivateKey) {
				certKey = (PrivateKey) oKey;
			}
			signedMessage = emailClientProxy.signMessage(msg, certChain, certKey);

		} catch (Exception ex) {
			slf4jLog.error("Failed to sign message", ex);
			throw new PRRuntimeException(ex.getMessage(), ex);
		}

		return signedMessage;
	}

	/**
	 * Recipient certificates come from the message page through EmailMessageUtility, using the
	 * tools stored by initTools. The PRRuntimeException for a null chain is itself caught below,
	 * logged and wrapped again, so callers see one PRRuntimeException type for every encryption
	 * failure.
	 */
	private PegaEmailMessage encryptMessage(PegaEmailMessage msg, ClipboardPage message, EmailClientProxy emailClientProxy) {
		PegaEmailMessage encryptedMessage = null;
		try {
			EmailMessageUtility emailMsgUtility = new EmailMessageUtility();
			List<X509Certificate> certChain = emailMsgUtility.getCertificationChain(this.tools, message);
			// If no certificate chain is found, the message is not sent.
			if (certChain == null) {
				throw new PRRuntimeException("No certificate(s) found for encrypting email");
			}
			encryptedMessage = encryptMessage(msg, certChain, emailClientProxy);
			//saving the changes on the encrypted message
			encryptedMessage.saveChanges();
		} catch (Exception ex) {
			slf4jLog.error("Failed to encrypt message", ex);
			throw new PRRuntimeException(ex.getMessage(), ex);
		}
		return encryptedMessage;
	}

	private PegaEmailMessage encryptMessage(PegaEmailMessage msg, List<X509Certificate> certChain,
			EmailClientProxy emailClientProxy) {
		return emailClientProxy.encryptMessage(msg, certChain);
	}

	/**
	 * Validates the request, then joins each recipient list with semicolons; for example, ["a@x",
	 * "b@x"] becomes "a@x;b@x". It builds a UTF-8 message page marked multipart/mixed, adds the
	 * text and HTML bodies and custom headers, and attaches the page under pyEmailMessage. The
	 * correlation page itself is returned, now saved with DRAFT status.
	 */
	@Override
	public ClipboardPage createEmail(PublicAPI tools, EmailRequest emailRequest, ClipboardPage dataCorrEmailMessage) {
		ClipboardPage emailMessage = null;
		String charset = StandardCharsets.UTF_8.name();
		emailMessageUtility.areInputsValid(emailRequest);
		String toAddressList = String.join(";", emailRequest.getToAddressList()), 
				ccAddressList = String.join(";", emailRequest.getCcAddressList()),
				bccAddressList = String.join(";", emailRequest.getBccAddressList());
		
		emailMessage = new EmailMessageUtility.EmailMessageBuilder(tools)
				.recipientTo(toAddressList)
				.recipientCC(ccAddressList)
				.recipientBCC(bccAddressList)
				.messageSubject(emailRequest.getSubject())
				.charSet(charset).build();

		EmailHeaderUtility.setHeaderValue(emailMessage, "ContentType",
				MIMEMultipart.MultipartTypes.MIXED.getType());
		EmailMessageUtility.buildEmailMessageWithMultiPart(tools, emailRequest.getTextBody(), emailRequest.getHtmlBody(),
				emailRequest.getSubject(), emailRequest.getHeadersMap(), emailMessage);
		if (emailMessage == null) {
			throw new PegaEmailException(PegaEmailError.EMAIL_MESSAGE_CREATION_FAILED);
		}
		dataCorrEmailMessage.putPage("pyEmailMessage", emailMessage);
		
		// Unlike the list-returning sendEmail, no commit follows here, so persisting the draft
		// depends on a later commit in the caller's transaction.
		saveAndProcessEmailMessage(tools, dataCorrEmailMessage, EmailStatus.DRAFT, null, null, null);
		return dataCorrEmailMessage;
	}
	
	/**
	 * Builds a Data-EmailClientResponse page and returns it in every case. Validation failures
	 * return it early, and any exception during conversion, configuration, message preparation or
	 * sending is caught and recorded on it. Callers therefore read pyErrorMessage rather than
	 * catching exceptions for send failures.
	 */
	@Override
	public ClipboardPage sendEmail(PublicAPI tools, ClipboardPage account, final ClipboardPage message) {

		ClipboardPage accountPageCopy = null;
		// The sanitized copy is made only when trace is on. Otherwise setErrorAndLogEmailFailure
		// makes one on failure, so successful sends with trace off never copy the account.
		if (slf4jLog.isTraceEnabled()) {
			accountPageCopy = logAccountAndMessageInfo(account, message);

		}
		initTools(tools);
		emailClientUtils.checkEncodeEolStrict(tools);
		EmailClientResponse emailClientResponse = null;
		ClipboardPage emailResponse = tools.createPage("Data-EmailClientResponse", "emailResponse");

		if (!areInputsValid(account, message, emailResponse)) {
			return emailResponse;
		}
		try {
			
			// converting the incoming account page to supported format
			account = EmailAccountUtility.buildEmailAccountFromAccountPage(account);
			// get the proper sender protocol
			String senderProtocol = account.getProperty("pyEmbedSenderProtocol")
					.getProperty("pySenderProtocol").getStringValue();
			// The provider is chosen by the sender protocol read from the embedded sender page of
			// the converted account, so the conversion above must run first.
			EmailClientProxy provider = getEmailProvider(tools, account, EmailClient.ProfileType.SENDER, senderProtocol,
					false);
			EmailClient client = provider.getEmailClient();
			PegaEmailMessage msg = prepareMessage(message, provider, client, account);
			emailClientResponse = client.sendEmail(msg, true);
			// copy the messageId to the top level
			populateOutboundResponsePage(provider, emailResponse, emailClientResponse);
		} catch (Exception ex) {
			// If conversion had already succeeded, account here refers to the converted page, and
			// that page is the one sanitized and logged.
			setErrorAndLogEmailFailure(account, message, accountPageCopy, emailResponse, ex);
		} finally {
			// The finally block runs on success and on failure. emailClientResponse is still null
			// when the failure came before the send, and setDebugInfoOnResponsePage skips that
			// case.
			if (slf4jLog.isDebugEnabled()) {
				setDebugInfoOnResponsePage(emailResponse, emailClientResponse);
			}
		}
		return emailResponse;
	}

	/**
	 * The type is compared case-insensitively. The sender path converts the account and reads its
	 * sender protocol. The receiver path reads the protocol from the embedded receiver page when
	 * it has one, and from the top-level pyReceiverProtocol otherwise. Errors end up in
	 * pyErrorMessage rather than being thrown.
	 */
	@Override
	public ClipboardPage testConnection(PublicAPI tools, ClipboardPage account, final String type) {
		if (slf4jLog.isTraceEnabled()) {
			logEmailAccount(account, "TestConnection");
		}
		// Validate profiletype (Sender/Receiver)
		EmailClient.ProfileType profileType = null;
		String protocol = "";
		if ("sender".equalsIgnoreCase(type)) {
			profileType = EmailClient.ProfileType.SENDER;
			// Only the sender path converts the account through EmailAccountUtility; the receiver
			// path uses the page as it was given.
			account=EmailAccountUtility.buildEmailAccountFromAccountPage(account);
			protocol=account.getProperty("pyEmbedSenderProtocol").getProperty("pySenderProtocol").getStringValue();
		}

		else if ("receiver".equalsIgnoreCase(type)) {
			profileType = EmailClient.ProfileType.RECEIVER;
			if(account.getProperty("pyEmbedReceiverProtocol").getPageValue().getIfPresent("pyReceiverProtocol")==null)
			{
				protocol=account.getString("pyReceiverProtocol");
			}
			else
			{
				protocol=account.getProperty("pyEmbedReceiverProtocol").getProperty("pyReceiverProtocol").getStringValue();
			}
		}

		else {
			// Any other type only logs an error, then continues with a null profile type and an
			// empty protocol. Any exception the later steps raise is caught below and written to
			// pyErrorMessage.
			slf4jLog.error("Invalid value of Profile Type : Should be either SENDER or RECEIVER");
		}

		ClipboardPage emailResponse = null;
		try {			
			// Build EmailClientConfiguration Object
			EmailClientConfiguration configuration = prepareClientConfiguration(account, profileType, true,  tools, protocol);
			EmailClientProxy emailClientProxy = emailClientProxyFactory.createEmailClientProxy(
					(profileType == EmailClient.ProfileType.RECEIVER) ? configuration.getReceiverProfile()
							: configuration.getSenderProfile(),
					false);

			// populate the status
			emailResponse = tools.createPage("Data-EmailClientResponse", "emailResponse");

			// create the client
			this.emailClient = emailClientProxy.getEmailClient();
			// The client used here is the one just stored in the emailClient field, so that field
			// now refers to it after this call.
			EmailClientResponse emailClientResponse = emailClient.testConnection(profileType);
			// copy the response to the top
			emailClientProxy.populateResponsePage(emailResponse, emailClientResponse, profileType);
			// The client's error message and debug info are copied on every completed test, so a
			// caller reads the outcome from these two properties.
			emailResponse.getProperty("pyErrorMessage").setValue(emailClientResponse.getErrorMessage());
			emailResponse.getProperty("pyDebugInfo").setValue(emailClientResponse.getDebugInfo());
		} catch (Exception ex) {
			slf4jLog.debug("Exception occurred while testing email connectivity ", ex);
			// The response page is created on demand when the failure happened before it existed,
			// so the caller always receives a page.
			if (emailResponse == null)
				emailResponse = tools.createPage("Data-EmailClientResponse", "emailResponse");
			emailResponse.getProperty("pyErrorMessage").setValue(ex.getMessage());
		}
		// return the client response
		return emailResponse;
	}

	/**
	 * Returns the sanitized copy so sendEmail can reuse it later when a send fails.
	 */
	private ClipboardPage logEmailAccount(ClipboardPage account, String methodName) {
		ClipboardPage accountPageCopy = cleanPasswordsOnAccountPageCopy(account, null);
		slf4jLog.trace(String.format(methodName + " account: %s",
				Optional.ofNullable(accountPageCopy).map(ClipboardPage::getXML).orElse("null")));
		return accountPageCopy;
	}

	@Override
	public String extractCorrelationData(String messageId) {
		return EmailClientUtils.extractCorrelationData(messageId);
	}
	
	/**
	 * Records the options as flags on the pages so the later steps read them from there:
	 * pySkipSigning is the inverse of signMessage, and the account is stored under pyEmailAccount
	 * for sendEmailSynchronously. Signing and encryption prerequisites are checked before any
	 * record is saved.
	 */
	@Override
	public List<ClipboardPage> sendEmail(PublicAPI tools, final ClipboardPage account, final ClipboardPage message, 
			boolean sendSynchronously, boolean sendDiscretely, boolean signMessage, boolean encryptMessage, boolean persistMinimalEmail, boolean skipValidation){
		List<ClipboardPage> responseList = new ArrayList<>();
		boolean skipSigning=!signMessage;
		ClipboardPage emailMessage = message.getPage("pyEmailMessage");
		EmailAccountUtility.validateforSigning(skipSigning, tools, account);
		emailMessageUtility.validateforEncryption(tools, encryptMessage, emailMessage);
		message.getProperty("pyPersistMinimalEmail").setValue(persistMinimalEmail);
		emailMessage.getProperty("pySkipValidation").setValue(skipValidation);
		emailMessage.getProperty("pyEncryptMessage").setValue(encryptMessage);
		emailMessage.getProperty("pySkipSigning").setValue(skipSigning);
		message.getProperty("pyEmailAccount").setValue(account);
		// Discrete sending happens only when the To header holds at least one value; otherwise the
		// whole message goes out once. The To page is copied so sendDiscretely can iterate the
		// copied values while clearing and refilling the live list.
		if(sendDiscretely){
			ClipboardPage toList = message.getPage("pyEmailMessage")
									.getProperty("pyHeaders").getPageValue("To")
									.copy();
			ClipboardProperty toListValues = toList.getProperty("pyValues");
			if(toListValues == null || toListValues.size() == 0)
				sendDiscretely = false;
			else
				return sendDiscretely(tools, message, sendSynchronously, toListValues);
		}
		// The single-send path commits right after sending or queuing. The discrete path commits
		// inside sendDiscretely and returns before reaching here.
		if(!sendDiscretely){
			ClipboardPage response = sendSyncOrAsyncEmail(tools, message, sendSynchronously);
			commitTransaction(tools);
			responseList.add(response);
		}
		return responseList;
	}

	/**
	 * Returns one status page per list entry, in order. Each entry must carry pyGeneratedEmailID,
	 * which is opened as a database instance key. A blank key, a missing record or a database
	 * error marks that entry DOES_NOT_EXIST with the error text and the loop continues. Only a
	 * null list throws.
	 */
	@Override
	public List<ClipboardPage> getEmailStatus(PublicAPI tools, ClipboardProperty emailMessageIdList){

		if(emailMessageIdList == null)	{
			slf4jLog.error(PegaEmailError.INVALID_EMAIL_MESSAGE_ID_LIST.getMessage());
			throw new PegaEmailException(PegaEmailError.INVALID_EMAIL_MESSAGE_ID_LIST);
		}

		Iterator<ClipboardProperty> itr = emailMessageIdList.iterator();
		List<ClipboardPage> emailStatusList = new ArrayList<ClipboardPage>();
		ClipboardPage currentEmailMessageId= null;
		ClipboardPage emailStatusPage = null;
		ClipboardPage dataCorrEmail;

		while(itr.hasNext()){
			try {
				currentEmailMessageId = itr.next().getPageValue();
				
				// The page is created before the lookup so the catch blocks below have a page to
				// record a failed lookup on.
				emailStatusPage = tools.createPage("Data-EmailSummary", "EmailStatus");
				
				String pzInsKey = currentEmailMessageId.getString("pyGeneratedEmailID");
				if(org.apache.commons.lang.StringUtils.isBlank(pzInsKey)){
					throw new PegaEmailException(PegaEmailError.INVALID_EMAIL_MESSAGE_ID);
				}
				dataCorrEmail = tools.getDatabase().open(pzInsKey, false);
				if(dataCorrEmail == null){
					throw new PegaEmailException(PegaEmailError.INVALID_EMAIL_MESSAGE_ID);
				}
				emailStatusPage.putString("pxObjClass", "Data-EmailSummary");
				emailStatusPage.putString("pyGeneratedEmailID", dataCorrEmail.getString("pzInsKey"));
				emailStatusPage.putString("pyProviderMessageID", dataCorrEmail.getProperty("pyEmailSummary").getStringValue("pyProviderMessageID"));
				emailStatusPage.putString("pyStatusValue", dataCorrEmail.getString("pyStatusValue"));
				emailStatusPage.putString("pyErrorMessage", dataCorrEmail.getProperty("pyEmailSummary").getStringValue("pyErrorMessage"));
			}
			catch(PegaEmailException ex) {
				slf4jLog.error(ex.getMessage());
				emailStatusPage.putString("pyStatusValue", EmailStatus.DOES_NOT_EXIST.toString());
				emailStatusPage.putString("pyErrorMessage", ex.getMessage());
			}catch (DatabaseException ex)	{
				slf4jLog.error(ex.getMessage());
				emailStatusPage.putString("pyStatusValue", EmailStatus.DOES_NOT_EXIST.toString());
				emailStatusPage.putString("pyErrorMessage", ex.getMessage());
			}
			emailStatusList.add(emailStatusPage);
		}
		return emailStatusList;
	}

	/**
	 * Opens the stored record by its instance key and copies its status, error details and
	 * provider message ID onto a summary page. A missing record and a database error both become
	 * INVALID_EMAIL_MESSAGE_ID. The result carries both the stored record and the summary.
	 */
	@Override
	public ReadEmailStatus readEmail(PublicAPI tools, String messageID) {
		
		ClipboardPage readEmailStatus = null;
		ClipboardPage message;
		try {
			message = tools.getDatabase().open(messageID, false);

			if(message == null){
				throw new PegaEmailException(PegaEmailError.INVALID_EMAIL_MESSAGE_ID);
			}

			readEmailStatus = tools.createPage("Data-EmailSummary", "EmailStatus");
			readEmailStatus.putString("pyGeneratedEmailID", messageID);
			readEmailStatus.putString("pyStatusValue", message.getString("pyStatusValue"));
			readEmailStatus.putString("pyErrorMessage", 
					message.getProperty("pyEmailSummary").getStringValue("pyErrorMessage"));
			readEmailStatus.putString("pyErrorType", 
					message.getProperty("pyEmailSummary").getStringValue("pyErrorType"));
			readEmailStatus.putString("pyProviderMessageID", 
					message.getProperty("pyEmailSummary").getStringValue("pyProviderMessageID"));
		} 
		catch (DatabaseException dbe) {
			slf4jLog.error(dbe.getMessage());
			throw new PegaEmailException(PegaEmailError.INVALID_EMAIL_MESSAGE_ID);
		}

		return (new ReadEmailStatus.Builder().emailMessage(message).readEmailStatus(readEmailStatus).build());
	}
	
	/**
	 * Any failure to commit is logged and reported to the caller as an execution error.
	 */
	private void commitTransaction(PublicAPI tools){
		// Both send paths of the list-returning sendEmail call this after their saves or enqueues,
		// so a commit failure surfaces as EXECUTION_ERROR even after mail may already have gone
		// out.
		try{
			tools.getDatabase().commit();
		}
		catch(DatabaseException ex){
			slf4jLog.error("Failed to commit email records", ex);
			throw new PegaEmailException(PegaEmailError.EXECUTION_ERROR, ex.getMessage());
		}
	}
	
	/**
	 * Stamps the creation time and status on the correlation page and its pyEmailSummary, records
	 * the error and provider details, and saves the page. It then writes the instance key from the
	 * save into the summary as pyGeneratedEmailID. Any exception becomes EXECUTION_ERROR. A copy
	 * of the summary is returned, so later edits to the message page, as in sendDiscretely, do not
	 * alter earlier responses.
	 */
	private ClipboardPage saveAndProcessEmailMessage(PublicAPI tools, ClipboardPage message, EmailStatus status, String errorMessage, String errorType, String providerMessageId) {
		ClipboardPage emailSummary;
		  
        try {        	
        	message.getProperty("pxCreateDateTime").setValue(new Date());
        	message.getProperty("pyStatusValue").setValue(status.name());        	 
        	
        	emailSummary = message.getProperty("pyEmailSummary").getPageValue();
        	emailSummary.getProperty("pyStatusValue").setValue(status.name());
    		emailSummary.putString("pyErrorMessage", errorMessage);
    		emailSummary.putString("pyProviderMessageID", providerMessageId);
    		emailSummary.putString("pyErrorType", errorType);
    		// The ID is removed before saving, so a page saved repeatedly, as in sendDiscretely,
    		// does not store an ID left over from the previous record.
    		emailSummary.remove("pyGeneratedEmailID");
    		tools.getDatabase().saveDeferred(message, false, true, false);
        	// pzInsKey is read only after saveDeferred. It is the key that getEmailStatus and
        	// readEmail later open to find this record.
        	String genEmailId = message.getString("pzInsKey");
        	emailSummary.putString("pyGeneratedEmailID", genEmailId);
    		return emailSummary.copy();
            
        } catch (Exception dbe) {
        	slf4jLog.error(dbe.getMessage());
            throw new PegaEmailException(PegaEmailError.EXECUTION_ERROR, dbe.getMessage());
        } 
    
	}
	
	/**
	 * The status is SENT unless the inner send reported a non-blank error message, which makes it
	 * FAILED. For example, an error of "Caught unhandled exception : timeout" stores FAILED with
	 * that text and its error type. With pyPersistMinimalEmail on a successful send, the message
	 * and account pages are detached during the save so the stored record omits them, then
	 * reattached so the caller's page is whole again.
	 */
	private ClipboardPage sendEmailSynchronously(PublicAPI tools, ClipboardPage message){
		ClipboardPage emailMessage = message.getPage("pyEmailMessage");
		ClipboardPage emailAccount = message.getPage("pyEmailAccount");
		ClipboardPage response = null;
		ClipboardPage sendEmailResponse = sendEmail(tools, emailAccount, emailMessage);
		String errorType = sendEmailResponse.getString("pyErrorType");
		String errorMessage = sendEmailResponse.getString("pyErrorMessage");
		String providerMessageID = sendEmailResponse.getString("pyMessageId");
		EmailStatus status = EmailStatus.SENT;

		if (!org.apache.commons.lang.StringUtils.isBlank(errorMessage)){				
			status = EmailStatus.FAILED;
		}
		boolean persistMinimalEmail = message.getBoolean("pyPersistMinimalEmail");
		if (persistMinimalEmail && EmailStatus.SENT.equals(status)){				
			message.remove("pyEmailMessage");
			message.remove("pyEmailAccount");
			response = saveAndProcessEmailMessage(tools, message, status, errorMessage, errorType, providerMessageID);
			message.putPage("pyEmailMessage", emailMessage);
			message.putPage("pyEmailAccount", emailAccount);
		}
		else {						
			response = saveAndProcessEmailMessage(tools, message, status, errorMessage, errorType, providerMessageID);
		}
		return response;
	}
	
	/**
	 * For each To value, the live To list is cut down to that single address and the message is
	 * sent or queued; pzInsKey is then removed so the next save creates a new record. For example,
	 * To addresses a, b and c give three records and three responses. Cc and Bcc are unchanged, so
	 * they appear on each of the three. After the loop, the To list holds only the last address.
	 */
	private List<ClipboardPage> sendDiscretely(PublicAPI tools, ClipboardPage message, boolean sendSynchronously, ClipboardProperty toListValues){
		List<ClipboardPage> responseList = new ArrayList<>();
		Iterator<ClipboardProperty> iterator = toListValues.iterator();
		while(iterator.hasNext()){
			ClipboardProperty headerValue = iterator.next();
			ClipboardPage emailMessage = message.getPage("pyEmailMessage");						
			ClipboardProperty toHeader = emailMessage.getProperty("pyHeaders").getPageValue("To").getProperty("pyValues");
			toHeader.clearValue();
			// pyMeetingData is cleared before every send, so no per-recipient send carries that
			// data.
			message.getProperty("pyMeetingData").clearValue();
			toHeader.add(headerValue.getPageValue());
			responseList.add(sendSyncOrAsyncEmail(tools, message, sendSynchronously));
			message.remove("pzInsKey");
		}
		// Sends are committed once, after all items are sent or queued.
		commitTransaction(tools);
		return responseList;
	}
	
	/**
	 * The asynchronous path saves a QUEUED record first, so the page has a pzInsKey before it is
	 * enqueued under a lock on that key.
	 */
	private ClipboardPage sendSyncOrAsyncEmail(PublicAPI tools, ClipboardPage message, boolean sendSynchronously){
		ClipboardPage response;
		if(sendSynchronously){
			response = sendEmailSynchronously(tools, message);
		}
		else{
			response = saveAndProcessEmailMessage(tools, message, EmailStatus.QUEUED, null, null, null);
			sendEmailAsynchronously(tools, message, message.getString("pzInsKey"));
		}
		return response;
	}
	
	private void sendEmailAsynchronously(PublicAPI tools, ClipboardPage corrPage, String insKey){
		// The page lock is keyed by the record's instance key, with a timeout of 30 in the
		// builder's units, and is handed to the enqueue configuration.
		QueueProcessorLockConfiguration lockConfig = QueueProcessorLockConfigurationBuilder.pageLock(insKey).withTimeout(30).build();
		EnqueueOperationConfig enqueueConfig = new EnqueueOperationBuilder().withLockConfiguration(lockConfig).build();
		// The correlation page goes to the dedicated "pySendEmail" queue processor. The returned
		// item ID is logged and placed on the thread's parameter page as pxItemID.
		String itemId = tools.getThread().getDedicatedQueueProcessor("pySendEmail").enqueue(corrPage, enqueueConfig);
		slf4jLog.debug("Item queued. ItemId: " + itemId);
		tools.getParameterPage().putString("pxItemID", itemId);
	}

	/**
	 * This function will prepare EmailClientConfiguration for the account
	 * 
	 * @param account
	 *            Pega email account page
	 * @param profileType
	 *            SENDER or RECEIVER as per the Email Client object type
	 * @param isTestConnectivity
	 *            True if call is for testing connectivity
	 * @return An instance of EmailClientConfiguration. This will contain the
	 *         configuration and profile details.
	 * @throws PegaEmailException
	 *             when failed to resolve the account properties.
	 * @see {@link EmailClientConfiguration}
	 */
	private EmailClientConfiguration prepareClientConfiguration(ClipboardPage account,
			EmailClient.ProfileType profileType, boolean isTestConnectivity, PublicAPI tools, String protocol) {

		IEmailAccountProperties accountProperties;
		try {
			// The account page is wrapped and its references are resolved against the current
			// thread. Any failure there becomes a bare EXECUTION_ERROR that does not carry the
			// original exception.
			accountProperties = new EmailAccountProperties(account);
			accountProperties.resolveReferences(tools.getThread());
			
		} catch (Exception ex) {
			throw new PegaEmailException(PegaEmailError.EXECUTION_ERROR);
		}
		// The builder is chosen through two lookups: the protocol code maps to an EmailProtocol,
		// which maps to a provider type. The builder then receives tools, resolved properties and
		// the test flag, and builds the configuration for the requested profile.
		return providerConfigBuilderFactory.getEmailClientConfigBuilder(EmailProviderType.getFromProtocol(EmailProtocol.getByCode(protocol)))
				.setTools(tools)
				.setEmailAccountProperties(accountProperties).setTestConnectivity(isTestConnectivity)
				.buildClientConfig(profileType);
	}
	
	/**
	 * Replaces the factory that getEmailProvider and testConnection use from the next call onward.
	 */
	public void setEmailClientProxyFactory(EmailClientProxyFactory emailClientProxyFactory) {
		this.emailClientProxyFactory = emailClientProxyFactory;
	}
	
}
