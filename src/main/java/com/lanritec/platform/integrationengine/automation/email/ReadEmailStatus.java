/*
 * Pairs two clipboard pages, an email message and a status for reading it. They are set through
 * the nested Builder and exposed by two getters, with no setters.
 */
package com.lanritec.platform.integrationengine.automation.email;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

@SuppressWarnings("PMD")
public class ReadEmailStatus {

    private ClipboardPage emailMessage;
    private ClipboardPage readEmailStatus;

    public static final String VERSION = ModuleVersion.register("$Id: ReadEmailStatus.java 0 2019-10-10 14:59:57Z - $");

    /**
     * Called only from Builder.build; it takes the two page references as the builder holds them
     * at that moment, and either may be null.
     */
    private ReadEmailStatus(Builder builder) {
        emailMessage = builder.emailMessage;
        readEmailStatus = builder.readEmailStatus;
    }

    public static final class Builder {
        private ClipboardPage emailMessage;
        private ClipboardPage readEmailStatus;

        public Builder emailMessage(ClipboardPage val) {
            emailMessage = val;
            return this;
        }

        public Builder readEmailStatus(ClipboardPage val) {
            readEmailStatus = val;
            return this;
        }

        /**
         * Every call makes a new instance.
         */
        public ReadEmailStatus build() {
            return new ReadEmailStatus(this);
        }
    }

    public ClipboardPage getemailMessage() {
        return emailMessage;
    }

    public ClipboardPage getreadEmailStatus() {
        return readEmailStatus;
    }

}
