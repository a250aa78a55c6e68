/*
 * Builds and normalizes email account clipboard pages that carry sender settings, and fetches
 * OAuth access tokens from authentication profile pages. A correspondence page either points at an
 * existing account page, which is normalized, or has its fields read one by one and passed to
 * EmailAccountBuilder. The map-based variant does the same from a string map, and returns null
 * when no host is given. Account pages whose embedded sender protocol is empty get their flat
 * properties copied into the pyEmbedSenderProtocol page, with protocol smtp. validateforSigning
 * runs on a page already built; the only shared state is the static logger and the ACCOUNT_PROPS
 * list.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.ServiceUtilsPriv;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.integrationcore.client.email.EmailClientRuntimeException;
import com.lanritec.platform.integrationengine.client.email.PegaEmailClient;
import com.lanritec.platform.integrationengine.client.email.PegaEmailError;
import com.lanritec.platform.integrationengine.client.email.PegaEmailException;

import java.util.Map;

/**
 * utilities for email
 *
 */
public class EmailAccountUtility
{
    /**
     * REV
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * LOGGERS
     */
    private static final LogHelper oLog = new LogHelper(PegaEmailClient.class);

    /**
     * props we care about in an account
     */
    private static final String[] ACCOUNT_PROPS = new String[]{
            "pyHost",
            "pySMTPUserName",
            "pyEmailAddress",
            "pyFromFullName",
            "pyPassword",
            "pyReplyTo",
            "pySMTPPort",
            "pyUseSSL",
            "pyKeyStoreInstance",
            "pyKeystoreAlias",
            "pySenderAdvancedProps"};

    /**
     * open the authentication profile page with the given name
     * @param aAuthProfileName
     * @param tools
     * @return
     */
    public static ClipboardPage openAuthProfilePage(String aAuthProfileName, IExecutable tools) {
        // Starts as null so the check after the try also covers a lookup that returns no page
        // without throwing.
        ClipboardPage authPage = null;
        try
        {
            // The profile page is created in the authentication profile class and keyed only by
            // pyProfileName before it is opened from the database.
            authPage = tools.createPage("Data-Admin-Security-AuthenticationProfile", null);
            authPage.putString("pyProfileName",aAuthProfileName);
            authPage = tools.getDatabase().open(authPage, false);
        }
        catch (DatabaseException ex)
        {
            // A database failure is wrapped with the profile name; a missing record is reported
            // separately below with its own message.
            throw new EmailClientRuntimeException("Could not open Authentication profile: "+aAuthProfileName, ex);
        }
        // A null result from open becomes an exception, so callers always get a page back or an
        // exception, never null.
        if(authPage==null){
            throw new EmailClientRuntimeException("Could not find Authentication profile: "+aAuthProfileName);
        }
        return authPage;

    }

    /**
     * Get Access token from Auth Profile page
     *
     * @param tools
     * @param authProfilePage
     * @return
     */
    public static String getAccessToken(IExecutable tools, ClipboardPage authProfilePage) {
        ServiceUtilsPriv svcUtilPriv = tools.getServiceUtilsPriv();
        // Logs the profile's pzInsKey so a token failure can be matched to the record that was
        // used.
        oLog.debug("getting access token for authentication profile with pzInsKey {} ", authProfilePage.getString("pzInsKey"));
        String accessToken;
        try {
            // The token comes from an OAuth2 client built from the profile page; a
            // PRRuntimeException from building the client or fetching the token is logged and
            // rethrown.
            accessToken = svcUtilPriv.getOAuth2Client(tools, authProfilePage, "").getAccessToken();
        } catch (PRRuntimeException ex) {
            oLog.error("Failed to retrieve access token: {} ", ex.getMessage());
            // The new exception keeps only the message text; the caught exception is not attached
            // as its cause.
            throw new PRRuntimeException(ex.getMessage());
        }

        return accessToken;
    }

    /**
     * Get Fresh Access token from Auth Profile page
     *
     * @param tools
     * @param authProfilePage
     * @return
     */
    static String getFreshAccessToken(IExecutable tools, ClipboardPage authProfilePage) {
    	// Package-private twin of getAccessToken; the only difference is the call to
    	// getFreshAccessToken on the same client.
    	ServiceUtilsPriv svcUtilPriv = tools.getServiceUtilsPriv();
		oLog.debug("retrieving fresh access token for authentication profile with pzInsKey {} ", authProfilePage.getString("pzInsKey"));
		String accessToken;
        try {
			accessToken = svcUtilPriv.getOAuth2Client(tools, authProfilePage, "").getFreshAccessToken();
		} catch (PRRuntimeException ex) {
            oLog.error("Failed to retrieve fresh access token: {} ", ex.getMessage());
            throw new PRRuntimeException(ex.getMessage());
		}

		return accessToken;
	}

    /**
     * create an account page
     *
     * @param tools
     * @param correspondence
     * @return
     */
    public static final ClipboardPage buildEmailAccountFrom(PublicAPI tools, ClipboardPage correspondence)
    {
        // Both arguments are required, because every later step reads the correspondence or calls
        // services on tools.
        if (tools == null || correspondence == null)
        {
            throw new IllegalArgumentException("Received illegal arguments.");
        }
        ClipboardProperty emailAccount = correspondence.getIfPresent("pyEmailAccount");
        // An attached account with a non-empty pzInsKey wins, and none of the correspondence
        // fields below are read; getIfPresent gives null when pyEmailAccount is absent.
        if (emailAccount != null && !"".equals(emailAccount.getStringValue("pzInsKey"))) {
            return buildEmailAccountFromAccountPage(emailAccount.getPageValue());
        }
        // These service utilities come from the integration engine provider, not from tools; they
        // are used for the indirect property reads below.
        ServiceUtilsPriv serviceUtilsPriv = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getServiceUtilsPriv();
        boolean useSSL = correspondence.getBoolean("pyUseSSL");
        String smtpPassword = correspondence.getString("pyFromPassword");
        // The stored password is resolved with the correspondence page as context before it is
        // handed to the builder.
        String resolvedPassword = tools.getServiceUtils().resolvePassword(smtpPassword, correspondence);
        // Each sender field is read with getStringIndirect rather than a plain getString.
        String replyTo = serviceUtilsPriv.getStringIndirect(correspondence, "pyReplyTo");
        String fromAddress = serviceUtilsPriv.getStringIndirect(correspondence, "pyFrom");
        String smtpHost = serviceUtilsPriv.getStringIndirect(correspondence, "pysmtpHost");
        String smtpPort = serviceUtilsPriv.getStringIndirect(correspondence, "pysmtpPort");
        String fromFullName = serviceUtilsPriv.getStringIndirect(correspondence, "pyFromFullName");
        String keystoreAlias = serviceUtilsPriv.getStringIndirect(correspondence, "pyKeystoreAlias");
        String keystoreInstance = serviceUtilsPriv.getStringIndirect(correspondence, "pyKeystoreInstance");
        String trustStore = serviceUtilsPriv.getStringIndirect(correspondence, "pyTrustStore");
        String sslProtocolVersion = serviceUtilsPriv.getStringIndirect(correspondence, "pySSLProtocolVersion");
        String smtpUserID = serviceUtilsPriv.getStringIndirect(correspondence, "pyFromUserID");
        // A blank user ID falls back to the from address, so SMTP login uses the sender address;
        // trim() requires the indirect read to return a non-null string.
        if (StringUtils.isBlank(smtpUserID.trim())) {
            smtpUserID = fromAddress;
        }
        ClipboardPage emailAccountBuilder = new EmailAccountBuilder(tools)
					.keyStoreInstance(keystoreInstance)
					.keyStoreAlias(keystoreAlias)
					.useSSL(useSSL)
					.smtpPort(smtpPort)
					.host(smtpHost)
					.password(resolvedPassword)
					.smtpUsername(smtpUserID)
					.emailAddress(fromAddress)
					.replyTo(replyTo)
					.fromFullName(fromFullName)
					.trustStore(trustStore)
					.setProtocol()
					.sslProtocolVersion(sslProtocolVersion).build();

		// The copy is made only when debug is on; removing pyPassword from the copy's embedded
		// sender page keeps the password out of the log and leaves the returned page intact.
		if (oLog.isDebugEnabled()) {
			ClipboardPage cleanCopy = emailAccountBuilder.copy();
			cleanCopy.getProperty("pyEmbedSenderProtocol").getPageValue().remove("pyPassword");
			oLog.debug("Email Account record built:" + cleanCopy.toString());
		}
        return emailAccountBuilder;
    }
    
    /**
     * creating and building an email account page form the parameters on a map
     * 
     * @param tools
     * @param params
     * @return
     */
    public static ClipboardPage buildEmailAccountFromMap(PublicAPI tools, Map<String, String> params) {
    	
    	// Keys are looked up exactly as written, with mixed case such as "smtpHost", "UseSSL" and
    	// "FromUsername".
    	String smtpHost = EmailClientUtils.getStringFromMap(params, "smtpHost");
    	
    	// if host don't exist in params map do nothing
    	if(smtpHost == null || smtpHost.isEmpty()){
    		// Null here means no account was built, so callers must handle a null page instead of
    		// an exception.
    		return null;
    	}
    	
    	// Boolean.valueOf gives true only for "true" in any case; "yes", "1" or a null value all
    	// give false.
    	boolean useSSL = Boolean.valueOf(EmailClientUtils.getStringFromMap(params, "UseSSL"));
        String smtpPassword = EmailClientUtils.getStringFromMap(params, "Password");
        String replyTo = EmailClientUtils.getStringFromMap(params, "ReplyTo");
        String fromAddress = EmailClientUtils.getStringFromMap(params, "From");
        String fromFullName = EmailClientUtils.getStringFromMap(params, "UserFullName");
        String keystoreAlias = EmailClientUtils.getStringFromMap(params, "KeystoreAlias");
        String keystoreInstance = EmailClientUtils.getStringFromMap(params, "KeystoreInstance");
        String trustStore = EmailClientUtils.getStringFromMap(params, "Truststore");
        String sslProtocolVersion = EmailClientUtils.getStringFromMap(params, "SSLProtocolVersion");
        String smtpUserID = EmailClientUtils.getStringFromMap(params, "FromUsername");
        String smtpPort = EmailClientUtils.getStringFromMap(params, "smtpPort");
        
        // Unlike the correspondence path, the password is resolved with no page as context.
        String resolvedPassword = tools.getServiceUtils().resolvePassword(smtpPassword, null);
        // An empty user name falls back to the from address, as in buildEmailAccountFrom.
        if (smtpUserID.isEmpty()) {
            smtpUserID = fromAddress;
        }
        
        // Invalid ports are turned into an empty string for the builder: "587" is kept, "0" or
        // "-1" become "", and "abc", "25 " or null make parseInt throw, which also gives "".
        try {
        	int port = Integer.parseInt(smtpPort);
        	if(port < 1){
        		smtpPort = "";
        	}
        } catch(NumberFormatException e) {
        	smtpPort = "";
        }
        
        ClipboardPage emailAccountBuilder = new EmailAccountBuilder(tools)
					.keyStoreInstance(keystoreInstance)
					.keyStoreAlias(keystoreAlias)
					.useSSL(useSSL)
					.smtpPort(smtpPort)
					.host(smtpHost)
					.password(resolvedPassword)
					.smtpUsername(smtpUserID)
					.emailAddress(fromAddress)
					.replyTo(replyTo)
					.fromFullName(fromFullName)
					.trustStore(trustStore)
					.setProtocol()
					.sslProtocolVersion(sslProtocolVersion).build();

		if (oLog.isDebugEnabled()) {
			ClipboardPage cleanCopy = emailAccountBuilder.copy();
			cleanCopy.getProperty("pyEmbedSenderProtocol").getPageValue().remove("pyPassword");
			// Same password-stripped debug copy as the correspondence path, but logged as XML.
			oLog.debug("Email Account record built: " + cleanCopy.getXML());
		}
    	
        return emailAccountBuilder;
	}

	/**
     * build the new style email account
     *
     * @param emailAccount
     * @return
     */
    public static ClipboardPage buildEmailAccountFromAccountPage(ClipboardPage emailAccount) {
        // If the embedded sender protocol is already set, the page is taken as already in the new
        // layout and returned as it is, unchanged.
        if(!emailAccount.getProperty("pyEmbedSenderProtocol").
                getProperty("pySenderProtocol").getStringValue().
                equalsIgnoreCase("")) {
            return emailAccount;
        } else if("".equalsIgnoreCase(emailAccount.getString("pyHost"))){
            throw new IllegalArgumentException("Provided email account instance do not have sender details configured");
        }
        // The cast is needed because the migration step reads values with getStringIndirect; a
        // page of another implementation type would throw ClassCastException here.
        ClipboardPageAPI aEmailAcountPage = (ClipboardPageAPI) emailAccount;
        // The migration changes the given page in place, so the returned page is the same object
        // the caller passed in.
        setPropertiesOnEmbedSenderPage(aEmailAcountPage);
        return aEmailAcountPage;
    }

    /**
     * check that the email account has a keystore configured unless signing is skipped
     *
     * @param skipSigning
     * @param tools
     * @param emailAccountPage
     */
    public static void validateforSigning(boolean skipSigning, PublicAPI tools, ClipboardPage emailAccountPage) {

        // When signing is skipped, no keystore check is made and the page is not read.
        if (skipSigning) {
            return;
        } else {
            ClipboardProperty keystore = emailAccountPage.getProperty("pyEmbedSenderProtocol").
                    getProperty("pyKeyStoreInstance");
            // Only the keystore instance on the embedded sender page counts; a flat
            // pyKeyStoreInstance on the account itself is not checked.
            if (keystore != null && !keystore.isEmpty()) {
                return;
            } else {
                // The error is logged with its reason before the typed exception is thrown, so the
                // failure also shows up in the log.
                oLog.error(PegaEmailError.INVALID_SIGNING_DATA.getMessage() + ":Keystore not provided");
                throw new PegaEmailException(PegaEmailError.INVALID_SIGNING_DATA, "Keystore not provided");
            }
        }
    }
    
    /**
     * convert old style attributes to new style
     *
     * @param aEmailAccount
     */
    private static ClipboardPage setPropertiesOnEmbedSenderPage(ClipboardPageAPI aEmailAccount) {
        // Setting sender protocol
        aEmailAccount.getProperty("pyEmbedSenderProtocol").
                getProperty("pySenderProtocol").setValue("smtp");

        // Each name in ACCOUNT_PROPS is copied from the account's top level to the same name on
        // the embedded sender page.
        for (String name : ACCOUNT_PROPS) {
            // pyUseSSL is first written as a boolean; because it is not pySenderAdvancedProps, the
            // else branch below then writes it again from its indirect string value, and that
            // write is the one that stays.
            if (name.equals("pyUseSSL")) {
                boolean value = aEmailAccount.getBoolean(name);
                aEmailAccount.getProperty("pyEmbedSenderProtocol").getProperty(name).setValue(value);
            }
            // Advanced properties are copied as a whole property value, not as resolved text.
            if (name.equals("pySenderAdvancedProps")) {
                ClipboardProperty advProps = aEmailAccount.getProperty(name);
                aEmailAccount.getProperty("pyEmbedSenderProtocol").getProperty(name).setValue(advProps);
            } else {
                // All other names are copied as indirect string values.
                String resolvedValue = aEmailAccount.getStringIndirect(name);
                aEmailAccount.getProperty("pyEmbedSenderProtocol").getProperty(name).setValue(resolvedValue);
            }
        }
        // The same page object is returned after in-place changes.
        return aEmailAccount;
    }

    /**
     * get email account from email key parameter
     *
     * @param tools
     * @param accountID
     * @return
     */
    public ClipboardPage validateEmailAccount(PublicAPI tools, String accountID) {
        // The lookup key combines a fixed account type, the email account class and the given
        // account name.
        StringMap aInstancePage = new HashStringMap();
        aInstancePage.putString("pyAccountType", "Notify");
        aInstancePage.putString("pxObjClass", "Data-EmailAccount");
        aInstancePage.putString("pyAccountName", accountID);
        try
        {
            // A null result becomes an INVALID_EMAIL_ACCOUNT exception with the account ID, so
            // callers never receive null.
            ClipboardPage emailAccountPage = tools.getDatabase().open(aInstancePage, true);
            if (emailAccountPage == null)
            {
                throw new PegaEmailException(PegaEmailError.INVALID_EMAIL_ACCOUNT, accountID, "Cannot find record ");
            }
            oLog.debug("Successfully retrived email account with key :" + accountID);
            // The opened record goes through the same normalization as attached accounts, so the
            // result has a filled embedded sender page or an exception is thrown.
            return EmailAccountUtility.buildEmailAccountFromAccountPage(emailAccountPage);
        }
        catch (DatabaseException dbe)
        {
            // Database failures are logged only at debug level and rethrown with the database
            // message and the account ID.
            oLog.debug(PegaEmailError.INVALID_EMAIL_ACCOUNT.getMessage() + ":" + accountID);
            throw new PegaEmailException(PegaEmailError.INVALID_EMAIL_ACCOUNT, accountID, dbe.getMessage());
        }
    }
    
    /**
     * resolve a password
     *
     * @param aPropertyName
     * @param aAccountPage
     * @param aRequestor
     * @return
     */
    public static String resolvePassword(String aPropertyName, ClipboardPageAPI aAccountPage, IPRRequestor aRequestor) {
        String password;

        // With a blank property name there is nothing to read, so an empty string is returned.
        if(org.apache.commons.lang3.StringUtils.isBlank(aPropertyName)) {
            return "";
        }

        password = aAccountPage.getStringIndirect(aPropertyName);
        // A blank stored value is returned as read, which may be null or whitespace, without any
        // decoding.
        if(org.apache.commons.lang3.StringUtils.isBlank(password)) {
            return password;
        }

        try {
            // The value is first decoded, then resolved using the requestor's thread and the
            // account page.
            password = EmailClientUtils.decodePassword(password);
            password = EmailClientUtils.resolvePassword(aRequestor.getThread(), password, aAccountPage);

        } catch (Exception ex) {
            oLog.error(ex.getMessage());
        }
        return password;
    }
}
