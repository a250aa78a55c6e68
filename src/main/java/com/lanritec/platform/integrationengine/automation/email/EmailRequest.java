/*
 * Carries the parts of an outgoing email: to, cc and bcc address lists, a subject, an HTML body, a
 * plain-text body and a header map. Instances are made only through the nested Builder, whose
 * setters collect values that build then hands to the private constructor. No field is required or
 * checked, so any getter may return null.
 */
package com.lanritec.platform.integrationengine.automation.email;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class EmailRequest {

    public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: EmailRequest.java 0 2019-10-10 14:59:57Z - $");

    private List<String> toAddressList;
    private List<String> ccAddressList;
    private List<String> bccAddressList;
    private String subject;
    private String htmlBody;
    private String textBody;
    /**
     * Each key maps to a collection of values, so one key can carry several values.
     */
    private Map<String, Collection<String>> headersMap;

    /**
     * Assigns references, so the lists and map are shared with whoever passed them to the builder,
     * not copied.
     */
    private EmailRequest(Builder builder) {
        toAddressList = builder.toAddressList;
        ccAddressList = builder.ccAddressList;
        bccAddressList = builder.bccAddressList;
        subject = builder.subject;
        htmlBody = builder.htmlBody;
        textBody = builder.textBody;
        headersMap = builder.headersMap;
    }

    public static final class Builder {
        private List<String> toAddressList;
        private List<String> ccAddressList;
        private List<String> bccAddressList;
        private String subject;
        private String htmlBody;
        private String textBody;
        private Map<String, Collection<String>> headersMap;

        /**
         * Each setter replaces any earlier value and returns the builder, so calls can be chained
         * in any order.
         */
        public Builder toAddressList(List<String> val) {
            toAddressList = val;
            return this;
        }

        public Builder ccAddressList(List<String> val) {
            ccAddressList = val;
            return this;
        }

        public Builder bccAddressList(List<String> val) {
            bccAddressList = val;
            return this;
        }

        public Builder subject(String val) {
            subject = val;
            return this;
        }

        public Builder htmlBody(String val) {
            htmlBody = val;
            return this;
        }

        public Builder textBody(String val) {
            textBody = val;
            return this;
        }

        public Builder headersMap(Map<String, Collection<String>> val) {
            headersMap = val;
            return this;
        }

        /**
         * Each call yields a new request from the builder's current values; the builder can be
         * changed and built again without changing which values earlier requests hold.
         */
        public EmailRequest build() {
            return new EmailRequest(this);
        }
    }

    public List<String> getToAddressList() {
        return toAddressList;
    }

    public List<String> getCcAddressList() {
        return ccAddressList;
    }

    public List<String> getBccAddressList() {
        return bccAddressList;
    }

    public String getSubject() {
        return subject;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public String getTextBody() {
        return textBody;
    }

    public Map<String, Collection<String>> getHeadersMap() {
        return headersMap;
    }

}
