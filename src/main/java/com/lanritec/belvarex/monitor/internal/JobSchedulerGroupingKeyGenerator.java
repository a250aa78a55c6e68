package com.lanritec.belvarex.monitor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Optional;

/**
 * Key generator that takes the second element of a colon separated key, such as the job of "agent:job:process".
 *
 */
class JobSchedulerGroupingKeyGenerator extends GroupingKeyGenerator {

    /**
     * Registers this file's revision string with the module version registry when the class is
     * loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Example: "agent:job:process" becomes the key "job", which then gets the default truncation.
     * A key with no colon is handled by the default generator.
     */
    @Override
    public Optional<String> apply(final String keySrc) {
        Optional<String> keyOptional;

        // check if process group name has j-s format
        if (StringUtils.isNotBlank(keySrc)) {
            // the second element in the sequence is taken as the job name
            final String[] tokenizedKey = keySrc.split(":");

            // The recursive call is made on the job token alone; if that token itself contains a
            // colon, its second part is used in turn. A blank token such as the one in "a::b" is
            // rejected and gives an empty result.
            keyOptional = tokenizedKey.length > 1
                    // use job name for matching
                    ? this.apply(tokenizedKey[1])
                    // go to default processing if do not contain needed info
                    : super.apply(keySrc);
        } else {
            // Null or blank keys are passed to the default generator, which rejects them.
            keyOptional = super.apply(keySrc);
        }

        return keyOptional;
    }
}
