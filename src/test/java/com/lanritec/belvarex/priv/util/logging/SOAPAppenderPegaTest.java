/*
 * Checks that the appender copes with a WARN event appended before it is initialized, when its
 * saved settings file holds only an empty URL.
 */
package com.lanritec.belvarex.priv.util.logging;

import java.io.File;
import java.io.FileWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The appender reading its saved settings when a fallback warning is logged before it is
 * initialized.
 */
public class SOAPAppenderPegaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fallbackWarningWithOnlyTheUrlSavedIsHandled() throws Exception {
        final String logDir = folder.getRoot().getPath();
        try (FileWriter settings = new FileWriter(new File(logDir, "soap.config"))) {
            // The settings file lies in the log directory and names no setting but the URL, left
            // empty.
            settings.write("soapappender.url=\n");
        }
        SOAPAppenderPega appender = new SOAPAppenderPega("soap", PatternLayout.createDefaultLayout(), null, null, null, null) {
            @Override
            protected String _getSysProp(String aPropName) {
                // Only the log directory property is redirected, to the temporary folder; every
                // other property comes from the real system properties.
                return "pega.logdir".equals(aPropName) ? logDir : System.getProperty(aPropName);
            }
        };
        appender.setAllowLiveChanges(true);

        // The test passes when this append throws nothing.
        appender.append(Log4jLogEvent.newBuilder().setLoggerName("app").setLevel(Level.WARN)
                .setMessage(new SimpleMessage("PEGA0009 fallback")).build());
    }
}
