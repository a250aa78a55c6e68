/*
 * Turns input from clipboard pages, parameter pages and string maps into outbound e-mail message
 * pages (Embed-MessagePart), and checks recipient addresses and encryption certificates. The
 * builders run in a fixed order. The message page is built with its addressing headers, then case,
 * keyed and page attachments are added. Next the HTML body's local image sources are rewritten to
 * cid: references and the matching inline parts are attached. Headers are set next, and the body
 * part is inserted last. During one build, the attachment and inline helpers share a set of
 * content hashes, a CSV of attachment names and a set of inlined content IDs.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import com.google.common.hash.Hashing;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.util.ServiceUtilsPriv;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.integrationcore.client.email.ContentDisposition;
import com.lanritec.platform.integrationcore.client.email.MIMEMultipart;
import com.lanritec.platform.integrationengine.automation.email.EmailRequest;
import com.lanritec.platform.integrationengine.client.email.PegaEmailClient;
import com.lanritec.platform.integrationengine.client.email.PegaEmailError;
import com.lanritec.platform.integrationengine.client.email.PegaEmailException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class that handles the some of the email operation.
 * This class can be shared by all platform wrapper apis.
 */
public class EmailMessageUtility {
    /** The version string managed by source code control. */
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");


    /**
     * The logger.
     */
    private static final Logger slf4jLog = LoggerFactory.getLogger(PegaEmailClient.class);

    
    /**
     * The regular expression to identify and extract image sources from HTML content.
     */
    protected static final String IMAGE_EXPRESSION = "((<[iI][mM][gG][\\s\\S]*?)|([iI][mM][aA][gG][eE][dD][aA][tT][aA][\\s\\S]*?))((\\s[sS][rR][cC])(\\s*=\\s*[\"|']))([^\"|']+?)([\"|'][\\s\\S]*?>)"; //$NON-NLS$

    
    /**
     * A pattern object to identify and extract image sources from HTML content. Full expressions are typically 
     * expensive to compile several times per message.
     */
    protected static final Pattern IMAGE_PATTERN = Pattern.compile(IMAGE_EXPRESSION);
    
    
    /**
     * host name for the domain.
     */
    private static final String CONTENT_ID_DOMAIN = "@content.example";

    
    /**
     * Checks if the string is a valid email address.
     *
     * @param email .
     *
     * @return .
     */
    public boolean isValidEmail(String email) {
        // The InternetAddress constructor parses the string and validate() checks its syntax;
        // either one throwing AddressException makes the result false.
        try {
            InternetAddress emailAddr = new InternetAddress(email);
            emailAddr.validate();
            return true;
        } catch (AddressException ex) {
            return false;
        }
    }

    /**
     * Checks if the email address list for To, CC, BCC is completely NULL.
     * Checks that at least one of the TO, CC or BCC is not null or empty.
     * Checks that the email address in To, CC and BCC list have a proper format.
     *
     * @param emailRequest .
     */
    public void areInputsValid(EmailRequest emailRequest) {
        // Presence is checked before format, so a request with no recipients at all gets the
        // missing-address error rather than an invalid-address error.
        if (!checkMailingAddressPresent(emailRequest)) {
            throw new PegaEmailException(PegaEmailError.EMAIL_ADDRESS_MISSING);
        }
        checkValidMailingAddressPresent(emailRequest);
    }

    /**
     * Checks that at least one of the TO, CC or BCC is not null or empty.
     *
     * @param emailRequest .
     *
     * @return OneMailingAddressPresent.
     */
    public boolean checkMailingAddressPresent(EmailRequest emailRequest) {
        boolean oneMailingPresent = false;
        // Cc and Bcc are only examined when the lists before them had no non-empty entry.
        oneMailingPresent = hasAtleastOneNonEmptyAddress(emailRequest.getToAddressList());
        if (!oneMailingPresent) {
            oneMailingPresent = hasAtleastOneNonEmptyAddress(emailRequest.getCcAddressList());
        }
        if (!oneMailingPresent) {
            oneMailingPresent = hasAtleastOneNonEmptyAddress(emailRequest.getBccAddressList());
        }
        return oneMailingPresent;
    }

    /**
     * Checks that the email address in To, CC and BCC list have a proper format.
     *
     * @param emailRequest .
     */
    public void checkValidMailingAddressPresent(EmailRequest emailRequest) {
        hasValidEmailAddresses(emailRequest.getToAddressList(), "To");
        hasValidEmailAddresses(emailRequest.getCcAddressList(), "Cc");
        hasValidEmailAddresses(emailRequest.getBccAddressList(), "Bcc");
    }

    /**
     * Checks whether the list has at least one non-empty address;
     * an empty or null list has none.
     *
     * @param addresses .
     *
     * @return .
     */
    public boolean hasAtleastOneNonEmptyAddress(List<String> addresses) {
        boolean oneMailingPresent = false;
        if (CollectionUtils.isNotEmpty(addresses)) {
            // Only zero-length strings count as empty here, so a list such as ["", " "] still
            // returns true because " " is not empty.
            return addresses.stream().anyMatch(address -> !address.isEmpty());
        }
        return oneMailingPresent;
    }

    private void hasValidEmailAddresses(List<String> addresses, String addressType) {
        // forEach stops at the first address that fails isValidEmail; the exception carries that
        // address and the list label ("To", "Cc" or "Bcc").
        addresses.forEach(email -> {
            if (!isValidEmail(email)) {
                throw new PegaEmailException(PegaEmailError.EMAIL_ADDRESS_INVALID, email, addressType);
            }
        });

    }

    /**
     * Get Email Address List.
     *
     * @param addressProperty .
     *
     * @return .
     */
    public List<String> getEmailAddressList(ClipboardProperty addressProperty) {
        List<String> emailAddressList;
        // A null property yields Collections.emptyList(), which is immutable, so callers must not
        // add to the returned list in that case.
        if (addressProperty != null) {
            emailAddressList = getAddresses(addressProperty);
        } else {
            emailAddressList = Collections.emptyList();
        }
        return emailAddressList;
    }

    /**
     * Get the Email Address List from the Address Property.
     *
     * @param prop .
     *
     * @return .
     */
    private List<String> getAddresses(ClipboardProperty prop) {
        List<String> addresses = new ArrayList<String>();
        Iterator<ClipboardProperty> iter = prop.iterator();
        while (iter.hasNext()) {
            ClipboardProperty address = iter.next();
            // Each entry of the list keeps its address in pyMapFromKey; blank values are dropped,
            // so the result can be shorter than the property.
            String emailAddress = address.getProperty("pyMapFromKey").getStringValue();
            if (!StringUtils.isBlank(emailAddress)) {
                addresses.add(emailAddress);
            }
        }
        return addresses;
    }

    /**
     * Get Email Headers.
     *
     * @param fromHeaders .
     *
     * @return .
     */
    public Map<String, Collection<String>> getHeaders(ClipboardProperty fromHeaders) {
        String headerActualName;
        Map<String, Collection<String>> customHeaders = new HashMap<String, Collection<String>>();
        for (Iterator iterator = fromHeaders.iterator(); iterator.hasNext(); ) {
            ClipboardProperty headerProp = (ClipboardProperty) iterator.next();
            String headerName = headerProp.getName();
            /*
             * skip all content related headers (case insensitive check)
             */
            if (!org.apache.commons.lang.StringUtils.containsIgnoreCase(headerName, "Content")) {
                headerActualName = headerProp.getProperty(".pyHeaderActualName").getStringValue();
                // When pyHeaderActualName is blank, the clipboard property name becomes the header
                // name.
                if (StringUtils.isBlank(headerActualName)) {
                    headerActualName = headerName;
                }
                // Only the first value of each header is read; further pyValues entries are
                // ignored.
                String headerValue = headerProp.getProperty(".pyValues(1).pyValue").getStringValue();
                List<String> al = new ArrayList<String>();
                al.add(headerValue);
                // is there a use case for empty headers ?
                if (StringUtils.isNotBlank(headerValue)) {
                    customHeaders.put(headerActualName, al);
                }
            }
        }
        return customHeaders;
    }

    /**
     * Transform parameter page to EmailRequest.
     *
     * @param tools         .
     * @param parameterPage .
     *
     * @return .
     */
    public EmailRequest transformToEmailRequestFromParameterPage(PublicAPI tools, ParameterPage parameterPage) {
        // The To, Cc, Bcc and Headers parameters hold page names; a name that finds no page leaves
        // that list empty (or the headers map null).
        ClipboardPage toAddressPage = tools.findPage(parameterPage.getString("To"));
        ClipboardPage ccAddressPage = tools.findPage(parameterPage.getString("Cc"));
        ClipboardPage bccAddressPage = tools.findPage(parameterPage.getString("Bcc"));
        List<String> toAddressList = Collections.emptyList();
        List<String> ccAddressList = Collections.emptyList();
        List<String> bccAddressList = Collections.emptyList();
        Map<String, Collection<String>> headersMap = null;
        if (toAddressPage != null) {
            toAddressList = getEmailAddressList(toAddressPage.getProperty("pxResults"));
        }
        if (ccAddressPage != null) {
            ccAddressList = getEmailAddressList(ccAddressPage.getProperty("pxResults"));
        }
        if (bccAddressPage != null) {
            bccAddressList = getEmailAddressList(bccAddressPage.getProperty("pxResults"));
        }
        ClipboardPage headersPage = tools.findPage(parameterPage.getString("Headers"));
        if (headersPage != null) {
            ClipboardProperty headersProp = headersPage.getProperty("pxResults");
            headersMap = getHeaders(headersProp);
        }

        String subject = parameterPage.getString("Subject");
        String htmlBody = parameterPage.getString("HtmlBody");
        String textBody = parameterPage.getString("TextBody");
        // Only a non-blank HTML body is passed through prepareContentAsHtml together with the
        // subject; the text body is passed on unchanged.
        if(StringUtils.isNotBlank(htmlBody)){
            htmlBody = EmailClientUtils.prepareContentAsHtml(subject, htmlBody);
        }

        return new EmailRequest.Builder()
                .toAddressList(toAddressList)
                .ccAddressList(ccAddressList)
                .bccAddressList(bccAddressList)
                .subject(subject)
                .htmlBody(htmlBody)
                .textBody(textBody)
                .headersMap(headersMap)
                .build();
    }

    /**
     * This utility method helps construct a EmailMessage(Embed-MessagePart) from an EmailMessage(EMAIL-CORRESPONSENCE)
     * which is passed in as an argument.
     *
     * @param publicApi      .
     * @param correspondence .
     *
     * @return ClipboardPage(Embed-MessagePart) which represents the Email
     */

    public static final ClipboardPage buildEmailMessageFrom(PublicAPI publicApi, ClipboardPage correspondence) {
        // Both arguments are required; the lookups below would fail on either one being null.
        if (null == publicApi || null == correspondence) {
            throw new IllegalArgumentException("Received illegal arguments.");
        }

        // getStringIndirect from correspondence page
        ServiceUtilsPriv serviceUtilsPriv = ((PRIntegrationEngineProvider) PREngineProvider
                .getIntegrationEngine()).getServiceUtilsPriv();

        String workID = serviceUtilsPriv.getStringIndirect(correspondence, "pyOwnerKey");
        // Boolean.valueOf gives true only for "true" in any letter case; a missing or other value
        // means no send-all.
        boolean allAttachments = Boolean.valueOf(serviceUtilsPriv.getStringIndirect(correspondence, "pySendAllAttachments"));
        String attachCategories = serviceUtilsPriv.getStringIndirect(correspondence, "pyAttachmentCategories");
        String attachFields = serviceUtilsPriv.getStringIndirect(correspondence, "pyAttachmentFields");
        String attachKeys = serviceUtilsPriv.getStringIndirect(correspondence, "pyAttachmentKeys");
        String from = serviceUtilsPriv.getStringIndirect(correspondence, "pyFrom");
        String charset = serviceUtilsPriv.getStringIndirect(correspondence, "pyCharset");
        String emailType = serviceUtilsPriv.getStringIndirect(correspondence, "pyEmailType");
        String messageBodyText = serviceUtilsPriv.getStringIndirect(correspondence, "pyBody");
        String recipientTo = serviceUtilsPriv.getStringIndirect(correspondence, "pyToString");
        String recipientCC = serviceUtilsPriv.getStringIndirect(correspondence, "pyCCString");
        String recipientBCC = serviceUtilsPriv.getStringIndirect(correspondence, "pyBCCString");
        String messageSubject = serviceUtilsPriv.getStringIndirect(correspondence, "pySubject");
        String messagePriority = serviceUtilsPriv.getStringIndirect(correspondence, "pyPriority");
        // getBoolean is turned into "true" or "false", which EmailMessageBuilder later reads back
        // with Boolean.parseBoolean.
        String isEncryptedMessage = String.valueOf(correspondence.getBoolean("pyEncryptMessage"));
        String correlationData = serviceUtilsPriv.getStringIndirect(correspondence, "pyCorrelationData");
        String attachmentPageName = serviceUtilsPriv.getStringIndirect(correspondence, "pyAttachmentPageName");

        // A blank type means HTML, and only "text" in any letter case means plain text: "" ->
        // HTML, "TEXT" -> text, "html" -> HTML.
        boolean isHTMLEmail = StringUtils.isBlank(emailType) ? true : !"text".equalsIgnoreCase(emailType);
        String zipString = serviceUtilsPriv.getStringIndirect(correspondence, "pyBodyZippedEncoded");

        if(isHTMLEmail){
            messageBodyText = EmailClientUtils.prepareContentAsHtml(messageSubject, messageBodyText);
        }

        // A blank charset falls back to UTF-8 so that the message page always carries pyCharset.
        if (StringUtils.isBlank(charset)) {
            charset = StandardCharsets.UTF_8.name();
        }

        Map<String, Collection<String>> customHeaders = new HashMap<String, Collection<String>>();

        // Adding Property(.pyHeader) of Email Message to the custom headers
        ClipboardProperty headersProp = correspondence.getProperty("pyEmailHeaders");
        // Correspondence headers go in first; headers from the attachment page are merged in later
        // with putAll, so a header of the same name from that page replaces these.
        customHeaders.putAll(EmailHeaderUtility.getHeadersFromProp(headersProp));

        ClipboardPage emailMessage = new EmailMessageBuilder(publicApi)
                .messagePriority(messagePriority)
                .from(from)
                .recipientTo(recipientTo)
                .recipientCC(recipientCC)
                .recipientBCC(recipientBCC)
                .messageSubject(messageSubject)
                .charSet(charset)
                .correlationData(correlationData)
                .isEncryptedMessage(isEncryptedMessage)
                .build();

        // Copy over pyMeetingData if available
        ClipboardProperty meetingData = correspondence.getIfPresent("pyMeetingData");
        // Meeting data is copied only when the property exists and is not empty, so plain messages
        // get no empty pyMeetingData.
        if (null != meetingData && !meetingData.isEmpty()) {
            emailMessage.getProperty("pyMeetingData").setValue(meetingData);
        }

        // Attachments, inline content, headers and the body are added after build(), onto the page
        // that build() created.
        buildEmailMessageWithAttachments(publicApi, messageBodyText, messageSubject, customHeaders, attachmentPageName, isHTMLEmail, emailMessage, workID, allAttachments, attachCategories, attachFields, attachKeys,zipString);
        return emailMessage;
    }

    /**
     * Builds a message that has both text and HTML bodies. Attachments and inline parts come from
     * two fixed-name output pages, which are consumed and then removed. Custom headers are set
     * next, and handleBodyPart then places the body.
     */
    public static void buildEmailMessageWithMultiPart(PublicAPI publicApi, String messageBodyText, String messageBodyHTML, String messageSubject,
                                                      Map<String, Collection<String>> aCustomHeaders, ClipboardPage emailMessage) {
        // MIME structure
        // prop whose values[j].pyAttachmentPayload = j'th related content attachment
        ClipboardPage attProperty = publicApi.findPage("AttachmentsOutputPage");
        // prop whose values[j].pyAttachmentPayload = j'th inline related content attachment
        ClipboardPage inlineAttProperty = publicApi.findPage("InlineAttachmentsOutputPage");
        // The related page gathers the HTML part and its inline images; handleBodyPart does not
        // use the alternative page it is given.
        ClipboardPage multipartRelatedPage = createMultipartRelatedPage(publicApi);
        ClipboardPage multipartAlternativePage = createMultipartAlternativePage(publicApi);
        Set<String> inlinedContentIDs = new HashSet<>();
        boolean isHTMLEmail = true;
        // The HTML body is rewritten so that local image sources point to cid: IDs, and the IDs of
        // the inlined content are recorded in inlinedContentIDs; no zip is used on this path.
        messageBodyHTML = handleInlineAndZipAndWord(publicApi, inlinedContentIDs, isHTMLEmail, emailMessage, multipartRelatedPage, messageBodyHTML, null);

        if (attProperty != null) {
            ClipboardProperty attachmentsProperty = attProperty.getProperty("pxResults");
            if (attachmentsProperty.size() > 0) {
                try {
                    // Passing null for the hash set means no content-hash bookkeeping is shared
                    // with other attachment calls on this path.
                    EmailAttachmentUtility.addAttachmentsFromEmailAttachmentsPage(publicApi, null, emailMessage, attachmentsProperty, ContentDisposition.ATTACHMENT, true);
                } finally {
                    // The finally block clears the output page and removes it from the clipboard
                    // even when attaching fails, so a later call does not send the same
                    // attachments again.
                    attProperty.clear();
                    attProperty.removeFromClipboard();
                }
            }
        }

        if (inlineAttProperty != null) {
            ClipboardProperty inlineAttachmentsProperty = inlineAttProperty.getProperty("pxResults");
            if (inlineAttachmentsProperty.size() > 0) {
                try {
                    // The inlinedContentIDs from the body rewrite are passed along, so the IDs
                    // already in the message are known to the inline helper.
                    EmailAttachmentUtility.handleInlineAttachmentsFromAttachmentsPage(publicApi, inlinedContentIDs, emailMessage, multipartRelatedPage, inlineAttachmentsProperty, isHTMLEmail, null, true);
                } finally {
                    inlineAttProperty.clear();
                    inlineAttProperty.removeFromClipboard();
                }
            }
        }

        // No attachment-ID list exists on this path, so null is passed for it.
        EmailHeaderUtility.addCustomMessageHeaders(messageSubject, emailMessage, null, aCustomHeaders);

        // The body is placed after the attachments and headers, using the related page only when
        // inline parts were added to it.
        handleBodyPart(publicApi, messageBodyText, messageBodyHTML, emailMessage, multipartRelatedPage, multipartAlternativePage);
    }

    /**
     * Builds a mixed multipart message. Case attachments, keyed attachments, the rewritten HTML or
     * zip body with inline parts, and attachment-page content are added in order. Then the
     * attachment-ID headers, the custom headers and finally the body part are set. Note that
     * aCustomHeaders is modified in place.
     */
    private static void buildEmailMessageWithAttachments(PublicAPI publicApi, String messageBodyText, String messageSubject, Map<String, Collection<String>> aCustomHeaders, String attachmentPageName, boolean isHTMLEmail, ClipboardPage emailMessage, String aWorkIDForAttach, boolean aAttachAllFromCase, String aAttachmentCategories, String aAttachmentFields, String aAttachmentKeys, String aZippedMessage) {
        // A multipart mail should have a content type of mixed.
        EmailHeaderUtility.setHeaderValue(emailMessage, "ContentType", MIMEMultipart.MultipartTypes.MIXED.getType());

        // Legacy headers are added in addition to the "X-Pega" named headers when enabled
        String strAddLegacyHeaders = publicApi.getSystemSettings().getDynamic("Pega-IntSvcs", "Email/AddLegacyHeaders");
        // parseBoolean returns false for a null or any non-"true" setting, so the legacy header is
        // off unless the setting is explicitly "true".
        boolean addLegacyHeaders = Boolean.parseBoolean(strAddLegacyHeaders);

        ClipboardPage attachmentPage = publicApi.findPage(attachmentPageName);
        ClipboardPage multipartRelatedPage = createMultipartRelatedPage(publicApi);
        StringBuilder attachNamesCSV = new StringBuilder();
        // These collections are shared by every attach call below, so all of them add to the same
        // hash set, name list and content-ID set.
        Set<Integer> attachedContentHashes = new HashSet<Integer>();
        Set<String> inlinedContentIDs = new HashSet<>();
        // Keys alone do not need a case: only send-all, categories or fields make a case handle
        // mandatory.
        boolean caseSpecificAttachmentsWereRequested = aAttachAllFromCase || StringUtils.isNotBlank(aAttachmentCategories) || StringUtils.isNotBlank(aAttachmentFields);
        if (StringUtils.isBlank(aWorkIDForAttach)) {
            slf4jLog.debug("No referenced record handle found for the Email Message Utility");
        } else {
            slf4jLog.debug("Email Message Utility found referenced record handle: " + aWorkIDForAttach);
        }

        if (caseSpecificAttachmentsWereRequested) {
            if (StringUtils.isBlank(aWorkIDForAttach)) {
                // Case attachments cannot be resolved without a handle, so a blank work ID with
                // any case-attachment request fails here before anything is attached.
                throw new IllegalArgumentException("Case Attachment categories/fields were identified," + " but no Case handle could be resolved.");
            }
            Set<String> categories = new HashSet<String>();
            Set<String> fields = new HashSet<String>();
            // With send-all set, the category and field sets are left empty and only the
            // all-attachments flag selects what is sent.
            if (!aAttachAllFromCase) {
                EmailClientUtils.csvToCollection(aAttachmentCategories, categories);
                EmailClientUtils.csvToCollection(aAttachmentFields, fields);
            }
            EmailAttachmentUtility.attachWorkAttachments(publicApi, attachedContentHashes, attachNamesCSV, emailMessage, aWorkIDForAttach, aAttachAllFromCase, categories, fields);
        }

        // aAttachmentKeys hold the keys of attachments that would be added to the outgoing email Message
        Set<String> keys = new HashSet<String>();
        // Attachment keys are parsed from CSV into a set, which removes duplicate keys before
        // attaching.
        EmailClientUtils.csvToCollection(aAttachmentKeys, keys);
        EmailAttachmentUtility.attachIndividualAttachments(publicApi, attachedContentHashes, attachNamesCSV, emailMessage, keys);

        // The result is the body with cid: references (or the HTML taken from the zip); it is kept
        // for handleTextPart rather than written to the page at once.
        String handleEmbeddedContent = handleInlineAndZipAndWord(publicApi, inlinedContentIDs, isHTMLEmail, emailMessage, multipartRelatedPage, messageBodyText, aZippedMessage);

        if (attachmentPage != null) {
            ClipboardProperty attachmentsProperty = attachmentPage.getProperty("pyAttachments");
            if (attachmentsProperty != null) {
                EmailAttachmentUtility.addAttachmentsFromEmailAttachmentsPage(publicApi, attachedContentHashes, attachNamesCSV, emailMessage, attachmentsProperty);
            }
            ClipboardProperty inlineProp = attachmentPage.getProperty("pyInlineContent");
            if (inlineProp != null) {
                EmailAttachmentUtility.handleInlineAttachmentsFromAttachmentsPage(publicApi, inlinedContentIDs, emailMessage, multipartRelatedPage, inlineProp, isHTMLEmail, attachNamesCSV, false);
            }
            ClipboardProperty emailHeaders = attachmentPage.getProperty("pyEmailHeaders");
            // Headers from the attachment page overwrite same-named entries already in
            // aCustomHeaders, including those copied from the correspondence.
            aCustomHeaders.putAll(EmailHeaderUtility.getHeadersFromProp(emailHeaders));
        }

        String allAttachmentIdsWithCommaSeperated = null;

        // The attachment-ID header is only set when at least one attachment name was collected,
        // and the legacy-named copy only when the setting is on.
        if (attachNamesCSV.length() > 0) {
            allAttachmentIdsWithCommaSeperated = attachNamesCSV.toString();
            EmailHeaderUtility.setHeaderValue(emailMessage, "X-PegaAttachmentID", allAttachmentIdsWithCommaSeperated);
            if (addLegacyHeaders) {
                EmailHeaderUtility.setHeaderValue(emailMessage, "PegaAttachmentID", allAttachmentIdsWithCommaSeperated);
            }
        }

        // The same attachment-ID CSV, or null, is passed so the custom-header step sees the IDs
        // that were sent.
        EmailHeaderUtility.addCustomMessageHeaders(messageSubject, emailMessage, allAttachmentIdsWithCommaSeperated, aCustomHeaders);

        // The body is inserted last so that it can be nested in the related page when inline parts
        // exist.
        handleTextPart(handleEmbeddedContent, publicApi, emailMessage, isHTMLEmail, multipartRelatedPage);

    }

    /**
     * Creates an empty related part; it only ends up in the message when inline content was added
     * to its pyParts.
     */
    private static final ClipboardPage createMultipartRelatedPage(PublicAPI publicApi) {
        ClipboardPage multiPartRelatedPage = publicApi.createPage("Embed-MessagePart", "messagePart");
        EmailHeaderUtility.setHeaderValue(multiPartRelatedPage, "ContentType", MIMEMultipart.MultipartTypes.RELATED.getType());
        return multiPartRelatedPage;
    }

    /**
     * Creates an empty alternative part with its content type set.
     */
    private static final ClipboardPage createMultipartAlternativePage(PublicAPI publicApi) {
        ClipboardPage multiPartAlternativePage = publicApi.createPage("Embed-MessagePart", "messagePart");
        EmailHeaderUtility.setHeaderValue(multiPartAlternativePage, "ContentType", MIMEMultipart.MultipartTypes.ALTERNATE.getType());
        return multiPartAlternativePage;
    }

    /**
     * Picks a single body part for the message. With inline parts present, the HTML part is
     * inserted into the related page and the related page into the message. Otherwise the text
     * part is used when text is non-blank, and the HTML part when it is not.
     */
    private static final void handleBodyPart(PublicAPI publicApi,
                                             String messageBodyText,
                                             String messageBodyHTML,
                                             ClipboardPage emailMessage,
                                             ClipboardPage multiPartRelated,
                                             ClipboardPage multiPartAlternate) {

        // Both parts are created up front, but a part only gets a content type and payload when
        // its body is non-blank.
        ClipboardPage textPart = publicApi.createPage("Embed-MessagePart", "messageTextPart");
        ClipboardPage htmlPart = publicApi.createPage("Embed-MessagePart", "messageHTMLPart");
        String textSub = "text/plain";
        String bodyContent;

        if (StringUtils.isNotBlank(messageBodyText)) {
            bodyContent = messageBodyText;
            EmailHeaderUtility.setHeaderValue(textPart,
                    "ContentType",
                    textSub);
            textPart.getProperty("pyPayload").setValue(bodyContent);
        }

        if (StringUtils.isNotBlank(messageBodyHTML)) {
            String htmlSub = "text/html";
            bodyContent = messageBodyHTML;
            EmailHeaderUtility.setHeaderValue(htmlPart,
                    "ContentType",
                    htmlSub);
            htmlPart.getProperty("pyPayload").setValue(bodyContent);
        }


        // When both bodies are blank, an empty text/plain part is produced and is chosen below
        // through the HTML-part branch only if text is blank, so the message still gets a part.
        if (StringUtils.isBlank(messageBodyText)
                && StringUtils.isBlank(messageBodyHTML)) {
            bodyContent = "";
            EmailHeaderUtility.setHeaderValue(textPart,
                    "ContentType",
                    textSub);
            textPart.getProperty("pyPayload").setValue(bodyContent);

        }

        ClipboardProperty relatedParts = null;
        // A related page with no parts means no inline content was added, so it is treated as
        // absent.
        if (null != multiPartRelated) {
            ClipboardProperty temp = multiPartRelated.getIfPresent("pyParts");
            if (temp != null && temp.size() > 0) {
                relatedParts = temp;
            }
        }

        if (null != relatedParts) {
            // Both the inner and outer inserts use index 1 rather than appending.
            relatedParts.add(1, htmlPart);
            emailMessage.getProperty("pyParts").add(1, multiPartRelated);
        } else if (StringUtils.isNotBlank(messageBodyText)) {
            emailMessage.getProperty("pyParts").add(1, textPart);
        } else {
            emailMessage.getProperty("pyParts").add(1, htmlPart);
        }
    }

    /**
     * Adds the single body part for the attachment path: text/html when isHTMLEmail, else
     * text/plain. It is nested in the related page when that page has inline parts.
     */
    private static final void handleTextPart(String messageBodyText, PublicAPI publicApi, ClipboardPage emailMessage, boolean isHTMLEmail, ClipboardPage multiPartRelated) {
        ClipboardPage textPart = publicApi.createPage("Embed-MessagePart", "messageTextPart");
        String textSub = "text/plain";
        if (isHTMLEmail) {
            textSub = "text/html";
        }
        String bodyContent;
        // A null body becomes an empty payload so the part still exists with its content type.
        if (messageBodyText == null) {
            bodyContent = "";
        } else {
            bodyContent = messageBodyText;
        }

        EmailHeaderUtility.setHeaderValue(textPart, "ContentType", textSub);

        textPart.getProperty("pyPayload").setValue(bodyContent);

        ClipboardProperty relatedParts = null;
        if (null != multiPartRelated) {
            ClipboardProperty temp = multiPartRelated.getIfPresent("pyParts");
            if (temp != null && temp.size() > 0) {
                relatedParts = temp;
            }
        }

        // With inline parts, the text part is inserted into the related page and that page goes
        // into the message; otherwise the part goes straight into the message.
        if (null != relatedParts) {
            relatedParts.add(1, textPart);
            emailMessage.getProperty("pyParts").add(1, multiPartRelated);
        } else {
            emailMessage.getProperty("pyParts").add(1, textPart);
        }
    }

    /*
     * build the message up from a base64 encoded zip
     */
    private static final String getMessageFromZip(String zipString, Set<String> filesInZip) throws IOException {
        byte[] decodedBuffer = null;
        try {
            // A zip string that cannot be base64-decoded yields an empty body instead of an
            // exception.
            decodedBuffer = EmailClientUtils.base64Decode(zipString);
        } catch (Exception e) {
            slf4jLog.debug("could not decode zip", e);
            return "";
        }
        ZipInputStream zipInStream = new ZipInputStream(new ByteArrayInputStream(decodedBuffer));
        try {
            boolean foundHtml = false;

            StringBuilder bodyBuilder = new StringBuilder();
            ZipEntry zip_Entry = null;
            // Every entry name, including directories, is recorded in filesInZip so the caller can
            // tell zip-relative image sources from static files.
            while ((zip_Entry = zipInStream.getNextEntry()) != null) {
                String strEntryName = zip_Entry.getName();
                // for greater compatability for inline images,
                // get the entire list of files in the zip.
                filesInZip.add(strEntryName);

                // Only the first non-directory entry ending in "htm" or "html" (any letter case)
                // becomes the body; later HTML files are still listed but not read.
                if (!foundHtml
                        && !zip_Entry.isDirectory()
                        && (strEntryName.toLowerCase().endsWith("htm")
                        || strEntryName.toLowerCase().endsWith("html"))) {
                    int len = (int) zip_Entry.getSize();
                    // A size of -1 means unknown: readZipEntry reads the rest of the entry, and
                    // the loop below does not run because len - offset is negative.
                    byte[] ZipData = len < 0 ? readZipEntry(zipInStream) : new byte[len];
                    int chunk = 0;
                    // The read loop fills the array until the declared size is reached or the
                    // stream ends, since one read may return fewer bytes.
                    for (int offset = 0; len - offset > 0; offset += chunk) {
                        chunk = zipInStream.read(ZipData, offset, len - offset);
                        if (chunk == -1) {
                            break;
                        }
                    }
                    // A leading three-byte signature selects UTF-8 and either order of a two-byte
                    // signature selects UTF-16; anything else is decoded with the platform default
                    // charset.
                    if (ZipData.length > 2
                            && ZipData[0] == (byte) 0xEF
                            && ZipData[1] == (byte) 0xBB
                            && ZipData[2] == (byte) 0xBF) {
                        bodyBuilder.append(new String(ZipData, StandardCharsets.UTF_8));

                    } else if (ZipData.length > 1
                            && ((ZipData[0] == (byte) 0xFE && ZipData[1] == (byte) 0xFF)
                            || (ZipData[0] == (byte) 0xFF && ZipData[1] == (byte) 0xFE))) {
                        bodyBuilder.append(new String(ZipData, StandardCharsets.UTF_16));
                    } else {
                        bodyBuilder.append(new String(ZipData));
                    }
                    foundHtml = true;
                }
            }
            // An empty builder means no HTML entry was found, and the method then returns "".
            if (bodyBuilder != null && bodyBuilder.length() > 0) {
                return bodyBuilder.toString();

            }
        } finally {
            if (zipInStream != null) {
                try {
                    // Close failures are logged at debug level only, so they never hide the body
                    // that was already built.
                    zipInStream.closeEntry();
                    zipInStream.close();
                } catch (Exception any) {
                    slf4jLog.debug("caught Exception while closing zipped email content", any);
                }
                zipInStream = null;
            }
        }
        return "";
    }

    /**
     * We walk through the inline content that is in the outbound message,
     * and if not there, try and find it through the UI action UID in the
     * URL.
     *
     * @return the aOriginalMessage with the URLs updated to content ID
     * references to files added to the message
     */
    private static final String handleInlineAndZipAndWord(PublicAPI aTools
            , Collection<String> aContentAlreadyInMessage
            , boolean aIsHTMLEmail
            , ClipboardPage aMessage
            , ClipboardPage aPartForInline //
            , String aOriginalMessage //
            , String strZippedMessage) {
        // Only a non-null, non-empty zip string switches on zip handling.
        boolean isZippedMessage = (strZippedMessage != null) && (strZippedMessage.length() > 0);
        String message = aOriginalMessage;
        if (message == null) {
            message = "";
        }

        try {
            Set<String> filesReferenceSet = null;
            filesReferenceSet = new HashSet<String>();
            Set<String> filesInZip = new HashSet<String>();
            byte[] decodedBuffer = null;
            if (isZippedMessage) {
                // With a zip, the HTML from the zip replaces aOriginalMessage completely; the
                // buffer is decoded again here for handleZipContent.
                message = getMessageFromZip(strZippedMessage, filesInZip);
                decodedBuffer = EmailClientUtils.base64Decode(strZippedMessage);
            }

            // searching for pattern <IMG src="url">
            Matcher match = IMAGE_PATTERN.matcher(message);
            int capacity = message.length() + 1024;
            StringBuffer updatedMarkup = new StringBuffer(capacity);
            // In IMAGE_PATTERN, group 1 is the tag start ("<img..." or "imagedata..."), group 4
            // the " src=" plus opening quote, group 7 the source URL and group 8 the closing quote
            // up to '>'.
            while (match.find()) {
                // <IMG src="url"> for GROUP(7) input is url
                String originalURL = match.group(7);
                // if has a scheme e.g., http(s):// or data:
                if (!(originalURL.indexOf(":") == -1)) {
                    continue;
                }
                PRFile prfile = null;
                boolean fileExists = true;
                // search to see if file is already extracted from Zip
                // also files are saved in zip files with URI encoding
                if (!filesInZip.contains(originalURL)) {
                    try {
                        //escape the '+' before URL decode
                        originalURL = URLDecoder.decode(originalURL.replace("+", "%2B"), "UTF-8");
                        prfile = ((PegaAPI) aTools).getStaticContentUtils().getResolvedFile(originalURL);
                    } catch (IOException e) {
                        fileExists = false;
                    }
                    // A source is replaced only when the lookup neither threw nor returned null;
                    // other sources stay as they were.
                    fileExists = (fileExists && prfile != null);

                }
                if (fileExists) {
                    // Group7 holds source
                    match.appendReplacement(updatedMarkup, "$1$4cid:");
                    // The ID is made from the name with spaces turned into underscores, exactly as
                    // the inline parts are named later, so the cid: reference and the part always
                    // match.
                    String generatedContentId = generateContentId(originalURL.replaceAll(" ", "_"));
                    updatedMarkup.append(generatedContentId);
                    updatedMarkup.append(match.group(8));
                    // The decoded name is stored so the static-file loop below can resolve it
                    // again; zip names are removed from this set by handleZipContent.
                    filesReferenceSet.add(originalURL);
                }
            }

            // The buffer is only non-empty after at least one replacement; with none, appendTail
            // is skipped and the message is kept unchanged.
            if (updatedMarkup != null && updatedMarkup.length() > 0) {
                match.appendTail(updatedMarkup);
                message = updatedMarkup.toString();

            }

            if (isZippedMessage) {
                // Every zip entry is attached as inline content, and each attached name is removed
                // from filesReferenceSet so it is not resolved again as a static file.
                handleZipContent(aTools, aContentAlreadyInMessage, aIsHTMLEmail, aMessage, aPartForInline, decodedBuffer, filesReferenceSet);
            }

            // resolve the remaining referenced files and add them as inline content
            for (String strEntryName : filesReferenceSet) {
                // If any remaining static file cannot be resolved, the whole method returns "",
                // which gives an empty body.
                PRFile prfile = ((PegaAPI) aTools).getStaticContentUtils().getResolvedFile(strEntryName);
                if (prfile == null) {
                    slf4jLog.error("Unable to extract " + strEntryName);
                    return "";
                }
                // there could be an error extracting the file
                try (PRInputStream prFileStream = new PRInputStream(prfile.getAbsolutePath())) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = prFileStream.read(buffer)) != -1) {
                        bo.write(buffer, 0, len);
                    }

                    String fileExtension = "";
                    // "my logo.png" becomes "my_logo.png", giving fileName "my_logo", extension
                    // "png" and the same content ID as the rewritten src; a name without a dot
                    // keeps an empty extension.
                    strEntryName = strEntryName.replaceAll(" ", "_");
                    String fileName = new String(strEntryName);
                    int dotPos = strEntryName.lastIndexOf(".");
                    if (dotPos != -1) {
                        fileExtension = strEntryName.substring(dotPos + 1);
                        fileName = strEntryName.substring(0, dotPos);
                    }
                    strEntryName = generateContentId(strEntryName);
                    EmailAttachmentUtility.addInlineContent(aTools, aContentAlreadyInMessage, aIsHTMLEmail, aMessage, aPartForInline, strEntryName, fileName, fileExtension, bo.toByteArray());
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the message is returned as it stood, which may already
            // have its sources rewritten while some inline parts are missing.
            slf4jLog.error("Caught Exception while processing outbound Email before send", e);
        }

        return message;
    }

    /**
     * This method to generate the content Id for files passed in the zipped input stream.
     *
     * @param contentId : file name passed in zipped input stream
     *
     * @return content id : appended with the content id domain
     */
    private static String generateContentId(String contentId) {
        // The SHA-256 of the name's characters is cut to an int and made non-negative, then the
        // domain suffix is added, e.g. "my_logo.png" -> "<digits>@content.example"; equal names
        // always give equal IDs.
        String generatedContentId = String.valueOf(Math.abs(Hashing.sha256()
                .hashUnencodedChars(contentId)
                .asInt())) + CONTENT_ID_DOMAIN;

        return generatedContentId;
    }

    /**
     * Reads the rest of the current zip entry when its size is not known in advance.
     */
    private static byte[] readZipEntry(ZipInputStream zipInStream) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int chunk;
        // ZipInputStream.read returns -1 at the end of the current entry, so only that entry's
        // bytes are collected.
        while ((chunk = zipInStream.read(buffer)) != -1) {
            bo.write(buffer, 0, chunk);
        }
        return bo.toByteArray();
    }

    private static final void handleZipContent(PublicAPI aTools, Collection<String> aContentAlreadyInMessage, boolean aIsHTMLEmail, ClipboardPage aMessage, ClipboardPage aPartForInline, byte[] decodedBuffer, Set<String> filesReferenceSet) throws IOException {
        // Reads the zip again from the already-decoded buffer, this time to attach its entries as
        // inline content rather than to find the body.
        ZipInputStream zipInStream = new ZipInputStream(new ByteArrayInputStream(decodedBuffer));
        try {
            ZipEntry zip_Entry = null;
            while ((zip_Entry = zipInStream.getNextEntry()) != null) {
                String strEntryName = zip_Entry.getName();
                // skip HTML directory entries that are not referenced
                if (zip_Entry.isDirectory()
                        && (strEntryName.toLowerCase().endsWith("htm")
                        || strEntryName.toLowerCase().endsWith("html"))
                        && !filesReferenceSet.contains(strEntryName)) {
                    continue;
                }
                // we don't know if an individual file is used or not,
                // so send it anyway; mail clients ignore unused content.
                filesReferenceSet.remove(strEntryName);
                int len = (int) zip_Entry.getSize();
                // The same known-size or read-to-end logic as in getMessageFromZip is used, so an
                // entry of unknown size is still read completely.
                byte[] ZipData = len < 0 ? readZipEntry(zipInStream) : new byte[len];
                int chunk = 0;
                for (int offset = 0; len - offset > 0; offset += chunk) {
                    chunk = zipInStream.read(ZipData, offset, len - offset);
                    if (chunk == -1) {
                        break;
                    }
                }

                String fileExtension = "";
                String fileName = new String(strEntryName);
                // fileName and extension are split at the last dot, but keep the entry name's
                // spaces; only the content ID is built from the underscored name.
                int dotPos = strEntryName.lastIndexOf(".");
                if (dotPos != -1) {
                    fileExtension = strEntryName.substring(dotPos + 1);
                    fileName = strEntryName.substring(0, dotPos);
                }
                // attachment will only add if not already in message
                EmailAttachmentUtility.addInlineContent(aTools, aContentAlreadyInMessage, aIsHTMLEmail, aMessage, aPartForInline, generateContentId(strEntryName.replaceAll(" ", "_")), fileName, fileExtension, ZipData);

            }
        } finally {
            if (zipInStream != null) {
                try {
                    zipInStream.closeEntry();
                    zipInStream.close();
                } catch (Exception any) {
                    slf4jLog.debug("caught Exception while closing zipped email content", any);
                }
                zipInStream = null;
            }
        }
    }

    /**
     * Looks through the pick list parameters to see if a record should be associated with the outbound message.
     *
     * @param publicApi .
     * @param params    .
     *
     * @return workHandle, or the step page's pzInsKey (or an empty string) if none is referenced by the params
     */
    static String getWorkHandleFromMap(PublicAPI publicApi, Map<String, String> params) {
        // The handle is resolved in this order: the ReferencePage page's handle, then
        // ReferenceKey, then the step page's pzInsKey, else "".
        String workHandle = "";
        String pgName = EmailClientUtils.getStringFromMap(params, "ReferencePage");
        if (StringUtils.isNotBlank(pgName)) {
            ClipboardPage refPage = publicApi.findPage(pgName);
            if (refPage == null) {
                throw new IllegalArgumentException("The Page " + pgName + " in the '" + "ReferencePage" + "' parameter was not found.");
            }
            String errIfNotFound = "The Page " + pgName + " in the '" + "ReferencePage" + "' parameter does not represent a saved record and cannot be used by the Email Message Utility.";
            try {
                // A page that is not a saved record either throws DatabaseException or yields a
                // blank handle; both become the same IllegalArgumentException.
                workHandle = publicApi.getDatabase().findHandle(refPage);
            } catch (DatabaseException e) {
                throw new IllegalArgumentException(errIfNotFound, e);
            }
            if (StringUtils.isBlank(workHandle)) {
                throw new IllegalArgumentException(errIfNotFound);
            }
            return workHandle;
        }

        workHandle = EmailClientUtils.getStringFromMap(params, "ReferenceKey");
        if (StringUtils.isNotBlank(workHandle)) {
            boolean haveAccess = false;
            String errIfNoAccess = "The EmailMessage Utiilty was unable to access the record referenced by the 'ReferenceKey' parameter: " + workHandle + ". It may not exist.";
            try {
                // The key is accepted only if opening it returns a page; a null result or a
                // DatabaseException both raise IllegalStateException.
                haveAccess = (null != (publicApi.getDatabase().open(workHandle, true)));
            } catch (DatabaseException dbe) {
                throw new IllegalStateException(errIfNoAccess, dbe);
            }
            if (!haveAccess) {
                throw new IllegalStateException(errIfNoAccess);
            }
            return workHandle;
        }
        // fall back to the pzInsKey of the step page, if there is one
        ClipboardPage stepPage = publicApi.getStepPage();
        if (stepPage != null) {
            // With neither parameter set, the step page's pzInsKey is used, which is blank when
            // the step page has none.
            workHandle = stepPage.getString("pzInsKey");
        }
        return workHandle;
    }

    public static ClipboardPage buildEmailMessageFromMap(PublicAPI publicApi, Map<String, String> params) {
        // Both arguments are required; a null map would fail at the first lookup.
        if (null == publicApi || null == params) {
            throw new IllegalArgumentException("Received illegal arguments.");
        }
        String from = EmailClientUtils.getStringFromMap(params, "From");
        String charset = EmailClientUtils.getStringFromMap(params, "Charset");
        // Boolean.valueOf on the raw map value is true only for "true" in any letter case; a
        // missing key means a plain-text body.
        boolean isHTMLEmail = Boolean.valueOf(params.get("HTMLmessage"));
        String messageBodyText = EmailClientUtils.getStringFromMap(params, "Message");
        String recipientTo = EmailClientUtils.getStringFromMap(params, "To");
        String recipientCC = EmailClientUtils.getStringFromMap(params, "CC");
        String recipientBCC = EmailClientUtils.getStringFromMap(params, "BCC");
        String messageSubject = EmailClientUtils.getStringFromMap(params, "Subject");
        String messagePriority = EmailClientUtils.getStringFromMap(params, "Priority");
        String isEncryptedMessage = EmailClientUtils.getStringFromMap(params, "EncryptMessage");
        // The work handle is resolved before the page is built, so a bad ReferencePage or
        // ReferenceKey fails before any page is created.
        String workID = getWorkHandleFromMap(publicApi, params);
        boolean allAttachments = Boolean.valueOf(EmailClientUtils.getStringFromMap(params, "pySendAllAttachments"));
        String attachCategories = EmailClientUtils.getStringFromMap(params, "AttachmentCategoriesToSend");
        String attachFields = EmailClientUtils.getStringFromMap(params, "AttachmentFieldsToSend");
        String attachKeys = EmailClientUtils.getStringFromMap(params, "AttachmentKeysToSend");
        Map<String, Collection<String>> customHeaders = new HashMap<String, Collection<String>>();
        String zipString = EmailClientUtils.getStringFromMap(params, "pyZippedMessage");
        String correlationData = EmailClientUtils.getStringFromMap(params, "CorrelationData");
        String attachmentPageName = EmailClientUtils.getStringFromMap(params, "AttachmentPage");

        if(isHTMLEmail){
            messageBodyText = EmailClientUtils.prepareContentAsHtml(messageSubject, messageBodyText);
        }

        if (StringUtils.isBlank(charset)) {
            charset = StandardCharsets.UTF_8.name();
        }

        // to remove empty addresses
        recipientTo = Arrays.asList(recipientTo.split(","))
                .stream().filter(item -> !org.apache.commons.lang.StringUtils.isBlank(item))
                .collect(Collectors.joining(","));

        ClipboardPage emailMessage = new EmailMessageBuilder(publicApi)
                .messagePriority(messagePriority)
                .from(from)
                .recipientTo(recipientTo)
                .recipientCC(recipientCC)
                .recipientBCC(recipientBCC)
                .messageSubject(messageSubject)
                .charSet(charset)
                .correlationData(correlationData)
                .isEncryptedMessage(isEncryptedMessage)
                .build();

        // customHeaders starts empty on this path and is filled only from the attachment page's
        // pyEmailHeaders.
        buildEmailMessageWithAttachments(publicApi, messageBodyText, messageSubject, customHeaders, attachmentPageName, isHTMLEmail, emailMessage, workID, allAttachments, attachCategories, attachFields, attachKeys,zipString);
        return emailMessage;
    }

    /**
     * @return headerParams, the name value pairs parsed out of the parameter noted as a String
     */
    public static final Map<String, String> getHeaderParamsAsMap(String headerVal) {
        // Null or empty input gives an empty map rather than null.
        Map<String, String> headerParams = new HashMap<String, String>();
        if ((headerVal == null)
                || headerVal.isEmpty()) {
            return headerParams;
        }
        // "charset=UTF-8; name=a.txt" splits into "charset=UTF-8" and " name=a.txt", giving keys
        // "charset" and "name".
        String[] headerParamsArr = headerVal.split(";");
        for (String oneParam : headerParamsArr) {
            int valueIndex;
            String paramName = "";
            String paramVal = "";
            valueIndex = oneParam.indexOf('=');
            // A part with no '=' or with '=' first leaves both name and value empty, so it is
            // stored under the key "".
            if (valueIndex > 0) {
                paramName = oneParam.substring(0, valueIndex);
                paramVal = oneParam.substring(valueIndex + 1);
            }
            // Keys are trimmed and lower-cased but values are kept raw; a repeated key keeps the
            // last value.
            headerParams.put(paramName.trim().toLowerCase(), paramVal);
        }
        return headerParams;
    }

    // parse the subtype from the content type
    // no parameters are quoted, so no need to sweat escaped chars
    public static final String getSubTypeFromContentType(String contentType) {
        String subType;
        // "text/html; charset=UTF-8" has the slash at 4 and the semicolon at 9, so the subtype is
        // "html"; without a semicolon, everything after the slash is taken.
        int slashIndex = contentType.indexOf('/');
        int semiColonIndex = contentType.indexOf(';');
        if (semiColonIndex > 0) {
            subType = contentType.substring(slashIndex + 1, semiColonIndex);
        } else {
            subType = contentType.substring(slashIndex + 1);
        }

        // An empty subtype, as in "text/", defaults to "plain".
        if (StringUtils.isBlank(subType)) {
            subType = "plain";
        }
        return subType;
    }

    public List<X509Certificate> getCertificationChain(PublicAPI tools, ClipboardPage message) {

        // The activity and class are named in the map passed to doActivity; the lookup itself is
        // done by that activity.
        StringMap certStrMap = new HashStringMap();
        certStrMap.putString("pyActivityName", "pyGetEmailCertificates");
        certStrMap.putString("pyClassName", "Data-Admin-Security-Keystore");

        ParameterPage paramPage = new ParameterPage();

        String emailAddress = "";
        ClipboardProperty toAddress = message.getProperty(".pyHeaders(To).pyValues");
        Iterator<ClipboardProperty> iter = toAddress.iterator();
        while (iter.hasNext()) {
            ClipboardProperty address = iter.next();
            emailAddress = emailAddress + address.getProperty("pyValue").getStringValue();
            if (iter.hasNext()) {
                emailAddress = emailAddress + ",";
            }
        }

        if (paramPage != null) {
            paramPage.putString("EmailAddress", emailAddress);
        }
        // The activity gets the addresses through paramPage and returns its result in the same
        // page under "CertificateChain".
        tools.doActivity(certStrMap, null, paramPage);

        if (paramPage == null) {
            slf4jLog.error("Failed to encrypt message");
            return null;
        }

        Object oChain = paramPage.getObject("CertificateChain");
        List<X509Certificate> certChain = getX509Certs(oChain);
        // An empty chain is logged and reported as null, which validateforEncryption turns into an
        // error.
        if (certChain.isEmpty()) {
            slf4jLog.error("No certificate(s) found for encrypting email");
            return null;
        }
        return certChain;
    }

    public List<X509Certificate> getX509Certs(Object obj) {

        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        // The result may be a single certificate, a Collection or an Object array; elements of
        // another type are skipped, and any other object (including null) gives an empty list.
        if (obj instanceof X509Certificate) {
            certs.add((X509Certificate) obj);
        } else if (obj instanceof Collection) {
            for (Object o : ((Collection) obj)) {
                if (o instanceof X509Certificate) {
                    certs.add((X509Certificate) o);
                }
            }
        } else if (obj instanceof Object[]) {
            for (Object o : ((Object[]) obj)) {
                if (o instanceof X509Certificate) {
                    certs.add((X509Certificate) o);
                }
            }
        }
        return certs;
    }

    public void validateforEncryption(PublicAPI tools, boolean encryptMessage, ClipboardPage message) {
        // Unencrypted messages skip the certificate lookup entirely.
        if (!encryptMessage) {
            return;
        }
        List<X509Certificate> certificationChain = null;
        try {
            // Any failure while fetching certificates is logged and rethrown as the
            // invalid-encryption-data error with the original message.
            certificationChain = getCertificationChain(tools, message);
        } catch (Exception ex) {
            slf4jLog.error(ex.getMessage());
            throw new PegaEmailException(PegaEmailError.INVALID_ENCRYPTING_DATA, ex.getMessage());
        }

        // A null chain means no certificates were found for the To addresses.
        if (certificationChain == null) {
            throw new PegaEmailException(PegaEmailError.INVALID_ENCRYPTING_DATA, "No certificate(s) found for encrypting email");
        }
    }

    /**
     * Returns false for a blank value or one without '/', and true otherwise, so "text/html" and
     * "application/pdf; name=a" pass while "texthtml" fails.
     */
    public boolean isValidContentType(String contentType) {
        String primaryType = null;
        String subType = null;
        int slashIndex;
        int semiColonIndex;

        if (!StringUtils.isBlank(contentType)) {
            slashIndex = contentType.indexOf('/');
            semiColonIndex = contentType.indexOf(';');

            if (slashIndex == -1) {
                return false;
            }

            primaryType = contentType.substring(0, slashIndex);
            if (semiColonIndex > 0) {
                subType = contentType.substring(slashIndex + 1, semiColonIndex);
            } else {
                subType = contentType.substring(slashIndex + 1);
            }

            if ((primaryType == null) || (subType == null)) {
                return false;
            }
            return true;
        }

        return false;
    }


    /**
     * Builds the page of an e-mail message (Embed-MessagePart) with its addressing headers in the
     * form PegaEmailClientImpl reads them: pyHeaders(To|Cc|Bcc).pyValues(n).pyValue one address
     * each (a recipient list may separate its addresses with ',' or ';'; blank entries are
     * dropped), pyHeaders(From|Subject|Priority).pyValues(1).pyValue, and the message's
     * pyCharset, pyCorrelationData and pyEncryptMessage. A value not given leaves its header out.
     */
    public static class EmailMessageBuilder {
        /**
         * The PublicAPI is needed only in build() to create the page; the other fields stay null
         * until their setter is called.
         */
        private final PublicAPI publicApi;
        private String messagePriority;
        private String from;
        private String recipientTo;
        private String recipientCC;
        private String recipientBCC;
        private String messageSubject;
        private String charSet;
        private String correlationData;
        private String isEncryptedMessage;

        public EmailMessageBuilder(PublicAPI publicApi) {
            this.publicApi = publicApi;
        }

        public EmailMessageBuilder messagePriority(String messagePriority) {
            this.messagePriority = messagePriority;
            return this;
        }

        public EmailMessageBuilder from(String from) {
            this.from = from;
            return this;
        }

        public EmailMessageBuilder recipientTo(String recipientTo) {
            this.recipientTo = recipientTo;
            return this;
        }

        public EmailMessageBuilder recipientCC(String recipientCC) {
            this.recipientCC = recipientCC;
            return this;
        }

        public EmailMessageBuilder recipientBCC(String recipientBCC) {
            this.recipientBCC = recipientBCC;
            return this;
        }

        public EmailMessageBuilder messageSubject(String messageSubject) {
            this.messageSubject = messageSubject;
            return this;
        }

        public EmailMessageBuilder charSet(String charSet) {
            this.charSet = charSet;
            return this;
        }

        public EmailMessageBuilder correlationData(String correlationData) {
            this.correlationData = correlationData;
            return this;
        }

        /**
         * "true" in any letter case marks the message for encryption.
         */
        public EmailMessageBuilder isEncryptedMessage(String isEncryptedMessage) {
            this.isEncryptedMessage = isEncryptedMessage;
            return this;
        }

        public ClipboardPage build() {
            // Each call to build() creates a new page from the current field values, so one
            // builder can make several pages.
            ClipboardPage emailMessage = publicApi.createPage("Embed-MessagePart", "emailMessage");
            setAddresses(emailMessage, "To", recipientTo);
            setAddresses(emailMessage, "Cc", recipientCC);
            setAddresses(emailMessage, "Bcc", recipientBCC);
            // From, Priority and charset are set only when non-blank, but Subject is set whenever
            // it is non-null, so an empty subject still creates its header.
            if (!StringUtils.isBlank(from)) {
                EmailHeaderUtility.setHeaderValue(emailMessage, "From", from);
            }
            if (messageSubject != null) {
                EmailHeaderUtility.setHeaderValue(emailMessage, "Subject", messageSubject);
            }
            if (!StringUtils.isBlank(messagePriority)) {
                EmailHeaderUtility.setHeaderValue(emailMessage, "Priority", messagePriority);
            }
            if (!StringUtils.isBlank(charSet)) {
                emailMessage.putString("pyCharset", charSet);
            }
            if (!StringUtils.isBlank(correlationData)) {
                emailMessage.putString("pyCorrelationData", correlationData);
            }
            // pyEncryptMessage is always written; a null or non-"true" value stores false.
            emailMessage.getProperty("pyEncryptMessage").setValue(Boolean.parseBoolean(isEncryptedMessage));
            return emailMessage;
        }

        /**
         * Adds one pyValues entry per non-blank address under the given header; a blank or
         * all-separator string adds no header at all.
         */
        private static void setAddresses(ClipboardPage emailMessage, String headerName, String addresses) {
            if (StringUtils.isBlank(addresses)) {
                return;
            }
            ClipboardProperty values = null;
            for (String address : addresses.split("[,;]")) {
                if (StringUtils.isBlank(address.trim())) {
                    continue;
                }
                // The header page is created only on the first non-blank address, so a list such
                // as " , ;" leaves no empty To/Cc/Bcc header.
                if (values == null) {
                    ClipboardPage header = emailMessage.getProperty("pyHeaders").getPageValue(headerName);
                    header.putString("pyHeaderActualName", headerName);
                    values = header.getProperty("pyValues");
                }
                // Index -1 is used for every address, so each non-blank address lands in its own
                // pyValues entry as that entry's pyValue.
                values.getPropertyValue(-1).getPageValue().putString("pyValue", address.trim());
            }
        }
    }
}
