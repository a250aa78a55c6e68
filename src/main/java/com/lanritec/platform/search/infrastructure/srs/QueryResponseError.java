/*
 * Jackson target for one entry of a response's "errors" array. The outer class holds the message
 * and an Extension, which holds the classification and a list of ExtensionError entries. Unknown
 * properties are skipped at every level. The toString methods nest, so logging one error prints
 * its message, its classification and every "subCode: userMessage" pair.
 */
package com.lanritec.platform.search.infrastructure.srs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * An error in the "errors" array of a search and reporting service response: its message and its
 * extensions (a classification and the detailed errors, each with a sub code and a message for the
 * user).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryResponseError {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @JsonProperty
    private String message;

    /**
     * Null when the entry has no "extensions" object, so callers must check it before reading the
     * classification or the errors.
     */
    @JsonProperty
    private Extension extensions;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Extension getExtensions() {
        return extensions;
    }

    public void setExtensions(Extension extensions) {
        this.extensions = extensions;
    }

    @Override
    public String toString() {
        return "QueryResponseError{message=" + message + ", extensions=" + extensions + '}';
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Extension {

        @JsonProperty
        private String classification;

        /**
         * Starts empty, so an extension without "errors" gives an empty list that callers can loop
         * over without a null check.
         */
        @JsonProperty
        private List<ExtensionError> errors = new ArrayList<>();

        public String getClassification() {
            return classification;
        }

        public List<ExtensionError> getErrors() {
            return errors;
        }

        @Override
        public String toString() {
            return "Extension{classification=" + classification + ", errors=" + errors + '}';
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ExtensionError {

        @JsonProperty
        private String subCode;

        @JsonProperty
        private String userMessage;

        public String getSubCode() {
            return subCode;
        }

        public String getUserMessage() {
            return userMessage;
        }

        /**
         * For example, subCode "X1" and userMessage "bad" print as "X1: bad", and a missing part
         * prints as "null".
         */
        @Override
        public String toString() {
            return subCode + ": " + userMessage;
        }
    }
}
