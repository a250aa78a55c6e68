package com.lanritec.belvarex.monitor.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Apply simple key conversion for the grouping of activities. Current implementation to truncate long keys.
 */
class GroupingKeyGenerator implements Function<String, Optional<String>>
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Widened visibility lets tests check the truncation limit directly.
     */
    @VisibleForTesting
    static final int MAX_LENGTH = 40;

    /**
     * An empty Optional means the key is rejected, for example when it is null, empty or
     * whitespace only. Keys of 40 characters or fewer are kept unchanged; longer keys are cut to
     * 39 characters (substring(0, 39)), so a 50-character key becomes 39 characters.
     */
    @Override
    public Optional<String> apply(final String keySrc)
    {
        // null or blank keys are not accepted
        return Optional.ofNullable(keySrc)
                .filter(StringUtils::isNotBlank)
                .map(key -> (key.length() <= MAX_LENGTH) ? key : key.substring(0, MAX_LENGTH - 1));
    }
}
