/*
 * Decides whether an exception message signals email throttling and reads a backoff time from it.
 * Each call first reads patterns from a dynamic system setting and only then tries the built-in
 * THROTTLE_PATTERNS, so a matching configured pattern wins. isMatching only reports whether there
 * is a match. getParseBackoffTime reads capture group 1 of the chosen pattern as milliseconds and
 * returns -1 when no pattern matches or the group cannot be parsed.
 */
package com.lanritec.platform.integrationengine.internal.email;

import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationengine.IntegDssCatalogue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class ThrottlingExceptionMatcher {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(ThrottlingExceptionMatcher.class);

    /**
     * Built-in fallback patterns, filled once when the class loads. Only the first has a capturing
     * group. For a message matched only by the second, group(1) throws, the exception is caught
     * and logged, and -1 is returned.
     */
    protected static final List<Pattern> THROTTLE_PATTERNS = new ArrayList<>();

    static {
        // For example, "Backoff Time: 2500 milliseconds" captures 2500.
        THROTTLE_PATTERNS.add(Pattern.compile("-?Backoff Time: (\\d+) millisecond"));
        THROTTLE_PATTERNS.add(Pattern.compile("A3 BAD User"));
    }

    private SystemSettings systemSettings;

    public ThrottlingExceptionMatcher() {
    }

    /**
     * Constructor used by Guice for injection.
     */
    @Inject
    public ThrottlingExceptionMatcher(PRExecProviderForModules prExecProviderForModules) {
        this();
        systemSettings = prExecProviderForModules.getSystemSettings();
    }

    public ThrottlingExceptionMatcher(SystemSettings systemSettings) {
        this();
        this.systemSettings = systemSettings;
    }

    /**
     * A null cause or a blank message is never treated as throttling.
     */
    public boolean isMatching(Throwable cause) {
        if (cause == null || StringUtils.isBlank(cause.getMessage())) {
            return Boolean.FALSE;
        }

        return fetchMatchingThrottlingPatternsFromDSS(cause.getMessage()) != null ? Boolean.TRUE
                : THROTTLE_PATTERNS.stream().anyMatch(p -> p.matcher(cause.getMessage()).find());
    }

    /**
     * Splits the setting on a literal "|" character, so one configured regex cannot use
     * alternation. Each non-blank piece is compiled and searched on its own, and the first piece
     * that finds a match is returned. For example, "quota exceeded|retry in (\d+)" becomes two
     * patterns. A piece that does not compile is logged and skipped, and null means nothing
     * matched.
     */
    private Pattern fetchMatchingThrottlingPatternsFromDSS(CharSequence charSequence) {
        String throttlingPatternDss = systemSettings.getDynamic(IntegDssCatalogue.INTEG_ENG_EMAIL_THROTTLING_PATTERN.getRuleSet(),
                IntegDssCatalogue.INTEG_ENG_EMAIL_THROTTLING_PATTERN.getPurpose());

        if (StringUtils.isNotBlank(throttlingPatternDss)) {
            List<String> patterns = Arrays.asList(throttlingPatternDss.split(Pattern.quote("|")));
            // form a filtered list after removing blank patterns in it
            patterns = patterns.stream().filter(p -> StringUtils.isNotBlank(p)).collect(Collectors.toList());

            for (String patternString : patterns) {
                try {
                    Pattern throttlingPattern = Pattern.compile(patternString);
                    if (!throttlingPattern.matcher(charSequence).find()) {
                        continue;
                    }
                    return throttlingPattern;
                }
                // report invalid regex pattern
                catch (Exception e) {
                    oLog.warn(String.format("Invalid regex pattern %s found in DSS %s", patternString, throttlingPatternDss));
                }
            }
        }
        return null;

    }

    /**
     * For "Backoff Time: 2500 millisecond" with no configured match, the first built-in pattern is
     * chosen and 2500 is returned. The chosen pattern is searched again here so its group can be
     * read.
     */
    public long getParseBackoffTime(String exceptionMsg) {
        Pattern throttlingPattern = fetchMatchingThrottlingPatternsFromDSS(exceptionMsg);
        if (throttlingPattern == null) {
            Optional<Pattern> pattern = THROTTLE_PATTERNS.stream().filter(p -> p.matcher(exceptionMsg).find()).findFirst();
            throttlingPattern = pattern.isPresent() ? pattern.get() : null;
        }
        if (throttlingPattern != null) {
            Matcher m = throttlingPattern.matcher(exceptionMsg);
            if (m.find()) {
                try {
                    return Long.parseLong(m.group(1));
                }
                catch (Exception ex) {
                    oLog.warn(String.format("Could not parse error message %s with pattern %s", exceptionMsg, throttlingPattern));
                }
            }
        }
        return -1;
    }
}
