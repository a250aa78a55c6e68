package com.lanritec.belvarex.exec.external.rules.methods;

import java.util.HashSet;
import java.util.Set;

/**
 * Constant holder for Connect method names.
 */
public final class MethodConnectConstant
{
    /**
     * Connect method names, and which of them require error normalization.
     */
    public static final class METHOD_NAME
    {
        public static final String CONNECT_DOTNET = "Connect-dotNet";
        public static final String CONNECT_EJB = "Connect-EJB";
        public static final String CONNECT_FILE = "Connect-File";
        public static final String CONNECT_FTP = "Connect-FTP";
        public static final String CONNECT_HTTP = "Connect-HTTP";
        public static final String CONNECT_JAVA = "Connect-Java";
        public static final String CONNECT_JCA = "Connect-JCA";
        public static final String CONNECT_REST = "Connect-REST";
        public static final String CONNECT_SOAP = "Connect-SOAP";
        public static final String CONNECT_SAP = "Connect-SAP";
        /**
         * Holds the upper-cased names so lookups ignore case; CONNECT_FILE and CONNECT_FTP are
         * left out and so never need normalization.
         */
        private static final Set<String> REQUIRES_NORMALIZATION;
        static {
            final Set<String> temp = new HashSet<String>();
            java.util.Collections.addAll(temp, new String[]{CONNECT_DOTNET.toUpperCase(),
                    CONNECT_EJB.toUpperCase(), CONNECT_HTTP.toUpperCase(), 
                    CONNECT_JAVA.toUpperCase(), CONNECT_JCA.toUpperCase(),
                    CONNECT_REST.toUpperCase(), CONNECT_SOAP.toUpperCase(),
                    CONNECT_SAP.toUpperCase()});
            // Wrapped as unmodifiable so the set built in this static block cannot be changed by
            // callers.
            REQUIRES_NORMALIZATION = java.util.Collections.unmodifiableSet(temp);
        }
        
        /**
         * Case-insensitive: "connect-soap" and "CONNECT-SOAP" both return true; "Connect-FTP"
         * returns false.
         */
        public static final boolean isErrorNormalizationRequired(final String aMethodName)
        {
            // A null name is treated as not needing normalization rather than throwing.
            if (aMethodName == null)
            {
                return false;
            }
            // Upper-cases the argument to match how the set was filled, so a new name added to the
            // set must be upper-cased too.
            return REQUIRES_NORMALIZATION.contains(aMethodName.toUpperCase());
        }
    }
}
