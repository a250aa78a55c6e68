/*
 * Keys of dynamic system settings: each constant pairs a ruleset with a purpose string, and
 * readers look the setting up by that pair.
 */
package com.lanritec.platform.integrationengine;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The dynamic system settings that the integration engine reads: each constant names the owning
 * ruleset and the purpose under which the setting is stored.
 */
public enum IntegDssCatalogue
{
    /**
     * Regular expressions, separated by '|', that mark an e-mail server's error message as
     * throttling (read by ThrottlingExceptionMatcher before its built-in patterns).
     */
    INTEG_ENG_EMAIL_THROTTLING_PATTERN("Pega-IntegrationEngine", "email/throttlingPattern"),

    /**
     * "true" or "false": whether JavaMail must base64 encode an outgoing body that holds line ends
     * (mail.mime.encodeeol.strict); read by EmailClientUtils before each send.
     */
    EMAIL_ENCODE_EOL_STRICT("Pega-IntegrationEngine", "email/encodeEolStrict");

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String ruleSet;
    private final String purpose;

    /**
     * Both values are fixed per constant. The two constants share one ruleset and differ only in
     * purpose.
     */
    IntegDssCatalogue(String ruleSet, String purpose)
    {
        this.ruleSet = ruleSet;
        this.purpose = purpose;
    }

    public String getRuleSet()
    {
        return ruleSet;
    }

    /**
     * Purposes are slash-separated paths, e.g. "email/throttlingPattern".
     */
    public String getPurpose()
    {
        return purpose;
    }
}
