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

    /**
     * The Connect-FTP step's parameters that are handed, by name, to the FTP connector with the
     * FTP server record (the step's FTPServer parameter names that record): the operation (Get, Put
     * or Delete), the remote file, the local file in the node's file store and the transfer mode.
     */
    public static final class FTP
    {
        public static final String OPERATION = "Operation";
        public static final String REMOTE_FILE = "RemoteFile";
        public static final String LOCAL_FILE = "LocalFile";
        public static final String TRANSFER_MODE = "TransferMode";

        private static final java.util.List<String> INVOKE_PARAMS = java.util.Collections.unmodifiableList(
                java.util.Arrays.asList(OPERATION, REMOTE_FILE, LOCAL_FILE, TRANSFER_MODE));

        public static java.util.Collection<String> getInvokeParams()
        {
            return INVOKE_PARAMS;
        }
    }

    /**
     * Connect-File: the operations its Operation parameter names. The file connector keeps the
     * file it writes open for the requestor (pyConnectorResources.pyConnectFile) until it is
     * closed; opening names the file in the step's Parameter.
     */
    public static final class FILE
    {
        public static enum OPERATION
        {
            OPEN("Open", "Open", true),
            WRITE("Write", "Write", false),
            CLOSE("Close", "Close", false);

            private final String mID;
            private final String mLabel;
            private final boolean mRequiresParamValue;

            private OPERATION(String aID, String aLabel, boolean aRequiresParamValue)
            {
                mID = aID;
                mLabel = aLabel;
                mRequiresParamValue = aRequiresParamValue;
            }

            public String getLabel()
            {
                return mLabel;
            }

            public boolean requiresParamValue()
            {
                return mRequiresParamValue;
            }

            /** The operation whose ID is aID, ignoring case; null for any other text. */
            public static OPERATION forID(String aID)
            {
                for (OPERATION op : values())
                {
                    if (op.mID.equalsIgnoreCase(aID))
                    {
                        return op;
                    }
                }
                return null;
            }
        }
    }

    /** Values of a Rule-Connect-SAP rule's pyType. */
    public static final class CONNECT_SAP_TYPE
    {
        public static final String IDoc = "IDoc";
    }
}
