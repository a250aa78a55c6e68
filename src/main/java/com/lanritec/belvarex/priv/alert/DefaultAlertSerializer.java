package com.lanritec.belvarex.priv.alert;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Class to provide functionality to serialize an Alert to a String
 */
public class DefaultAlertSerializer implements AlertSerializer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String DELIMITER = "*";

    private static class AlertOutputImpl implements AlertOutput {

        private final StringBuilder delimitedAlert;

        /**
         * Constructor
         */
        public AlertOutputImpl(StringBuilder aDelimitedAlert) {
            delimitedAlert = aDelimitedAlert;
        }

        /**
         * @return the string buffer in format for shipping to the AES
         */
        @Override
        public String toAESString() {
            return delimitedAlert.toString();
        }

        /**
         * @return the string buffer in format for writing to this VM's Alert log
         * 
         */
        @Override
        public String toLogString() {
            return delimitedAlert.toString();
        }


        /**
         * free up any resources associated with this AlertOutput (i.e close any open byte/character streams, etc)
         */
        @Override
        public void close() throws IOException {
            delimitedAlert.setLength(0);
        }
    }


    /**
     * Take in an alert, serialize it to a buffer and return it
     * 
     * @param sNow - timestamp when alert started
     * @param alertVersion - version of the Alert
     * @param alert - the alert
     * @return the serialized alert
     */
    @Override
    public AlertOutput serialize(String sNow, int alertVersion, Alert alert) {
        // The 20480 capacity is only an initial size; the builder grows past it for large stacks
        // or messages.
        StringBuilder delimitedAlert = new StringBuilder(20480);
        boolean success = false;
        // Version 7 adds the tenant fields and version 8 also adds the correlation ID and trailing
        // fields, which is why the field comments give two index numbers.
        boolean version8orHigher = alertVersion >= 8;

        try {
            // (0) timestamp when the Alert started
            delimitedAlert.append(sNow).append(DELIMITER);

            // (1) Alert Version
            delimitedAlert.append(alertVersion).append(DELIMITER);

            // (2) Message ID
            delimitedAlert.append(alert.getMessageID()).append(DELIMITER);

            // (3) Observed KPI
            delimitedAlert.append(alert.getObservedKPI()).append(DELIMITER);

            // (4) Threshold KPI
            delimitedAlert.append(alert.getThresholdKPI()).append(DELIMITER);

            // (5) Node ID
            delimitedAlert.append(alert.getNodeId()).append(DELIMITER);

            // (6) Tenant name and TenantIDHash
            if (alertVersion >= 7) {
                delimitedAlert.append(alert.getTenantName()).append(DELIMITER);
                delimitedAlert.append(alert.getTenantIdHash()).append(DELIMITER);
            }

            // (6, 7) Request ID
            delimitedAlert.append(alert.getReqId()).append(DELIMITER);

            // (7, 8) User ID
            delimitedAlert.append(alert.getUserId()).append(DELIMITER);

            // (8, 9) Workpool
            delimitedAlert.append(alert.getWorkPool()).append(DELIMITER);

            // (9, 10) Application Name + version
            delimitedAlert.append(alert.getRuleAppNameAndVersion()).append(DELIMITER);

            // (10, 11) Ruleset List
            delimitedAlert.append(alert.getEncodedRulesetList()).append(DELIMITER);

            // (11, 12) Are rulesets personal
            delimitedAlert.append(alert.getPersonalRulesetYN()).append(DELIMITER);

            // (12, 13) Interaction Number
            delimitedAlert.append(alert.getInteractionNumber()).append(DELIMITER);

            // (13, 14) Requestor Correlation ID
            if (version8orHigher) {
                delimitedAlert.append(alert.getCorrelationID()).append(DELIMITER);
            }

            // (14, 15) Unique Alert Identifier
            delimitedAlert.append(alert.getUniqueAlert()).append(DELIMITER);

            // (15, 16) Thread name
            delimitedAlert.append(alert.getThreadName()).append(DELIMITER);

            // (17) PegaThread name
            delimitedAlert.append(alert.getPegaThreadName()).append(DELIMITER);

            // (18) Logger Name
            delimitedAlert.append(alert.getLogger()).append(DELIMITER);

            // (19) Stack Trace
            delimitedAlert.append(alert.getsStack()).append(DELIMITER);

            // (20) Last Input, filtered against cross-site scripting
            delimitedAlert.append(StringUtils.urlCrossScriptingFilter(alert.getLastInput())).append(DELIMITER);

            // (21) First Act, filtered against cross-site scripting
            delimitedAlert.append(StringUtils.urlCrossScriptingFilter(alert.getFirstAct())).append(DELIMITER);

            // (22-23, 24) Last Step executed
            delimitedAlert.append(alert.getLastStep()).append(DELIMITER);

            // Version 8 and higher always adds four extra fields here, the page load ID and three
            // empty ones, so readers must count fields by version and not by position alone.
            if (version8orHigher) {
                // (25) Client PageLoadID
                delimitedAlert.append(alert.getClientPageLoadId()).append(DELIMITER);

                // Three empty fields
                delimitedAlert.append(DELIMITER);

                delimitedAlert.append(DELIMITER);

                delimitedAlert.append(DELIMITER);
            }

            // The trace list field is either "NA" or a run of encoded entries, each ending in ";",
            // and the single delimiter below closes it in both cases.
            if ((alert.getTraceLists().size() > 0)) {
                addTraceList(alert, delimitedAlert);
            }
            else {
                delimitedAlert.append("NA");
            }

            // (35, 36)Trace list field
            delimitedAlert.append(DELIMITER);

            // (34, 35) Pal string
            delimitedAlert.append(alert.getPalString()).append(DELIMITER);

            // (35, 36) Primary page class
            delimitedAlert.append(alert.getPrimaryPageClass()).append(DELIMITER);

            // (36, 37) Primary page name
            delimitedAlert.append(alert.getPrimaryPageName()).append(DELIMITER);

            // (37, 38) Step page class
            delimitedAlert.append(alert.getStepPageClass()).append(DELIMITER);

            // (38, 39) Step page name
            delimitedAlert.append(alert.getStepPageName()).append(DELIMITER);

            // (39, 40) PRStackTrace
            delimitedAlert.append(alert.getPrStackTrace()).append(DELIMITER);

            // (40, 41) Parameter Page fields
            delimitedAlert.append(alert.getParameterPageData()).append(DELIMITER);

            // (41-43, 44) encoded message
            delimitedAlert.append(alert.getMessage().replaceAll("[\r\n]", "<CR>").replaceAll("[*]", "ASTERISK"))
                    .append(DELIMITER);

            // The builder is handed over, not copied, so closing the returned output clears the
            // very text it reports.
            AlertOutputImpl out = new AlertOutputImpl(delimitedAlert);
            success = true;
            return out;
        } finally {
            // On any exception the buffer is emptied before the exception propagates; nothing
            // partly written can reach a caller.
            if (!success) {
                // if this method threw an exception, erase any partially
                // serialized Alert data from the buffer
                delimitedAlert.setLength(0);
            }
        }
    }

    /**
     * Add trace list to delimited alert.
     */
    private void addTraceList(Alert alert, StringBuilder delimitedAlert) {
        // Null lists and null elements are skipped without leaving a placeholder, so an all-null
        // trace list writes nothing, not "NA".
        Iterator<List> iterator = alert.getTraceLists().iterator();
        while (iterator.hasNext()) {
            List traceList = iterator.next();
            if (traceList != null) {
                String traceListElement = null;
                for (int i = 0; i < traceList.size(); i++) {

                    if (traceList.get(i) != null) {
                        // Each element is encoded before the ";" separator is added, so its text
                        // cannot be mistaken for the separator or the field delimiter.
                        traceListElement = AlertStringOperationsHelper.lhEncodeString(traceList.get(i).toString());
                        delimitedAlert.append(traceListElement).append(";");
                    }
                }
            }
        }
    }
}
