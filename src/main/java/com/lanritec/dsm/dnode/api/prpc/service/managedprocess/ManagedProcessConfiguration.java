package com.lanritec.dsm.dnode.api.prpc.service.managedprocess;

import java.io.File;

public interface ManagedProcessConfiguration
{
    /**
     * Not read by ManagedProcess; unpack takes its location as an argument.
     */
    File getUnpackPath();

    String[] getCommandLine();

    boolean getForceUnpack();

    class Utils
    {
        private Utils() { }

        /**
         * A setting read by prefix keeps its full name (for example
         * "dsm/services/stream/server_properties/log.retention.hours"); the managed process takes
         * only the last segment, the property's own name.
         */
        public static String removeKeyPrefixesFrom(String key)
        {
            return key.substring(key.lastIndexOf('/') + 1);
        }
    }
}
