/*
 * Contract for listener management commands: each one implements executeCommand to return a
 * ClipboardPage. The interface also shares property names, Yes/No labels, failure messages and a
 * default formatter for per-listener errors. Its fields are implicitly static and final, so the
 * engine and session lookups among them run once, when the interface is initialized.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public interface ListenerCommand {
    String VERSION = ModuleVersion.register( "$Id$");

    LogHelper oLog = new LogHelper(ListenerCommand.class);

    /**
     * Read once at interface initialization, unlike the tier flag, which is read on each call.
     */
    boolean isMTEnv = PREngineProvider.getData().isMultiTenantEnvironment();
    /**
     * The tier flag belongs to the calling thread, so it is read on each call.
     */
    static boolean isInEtier() {
        return ThreadInEtier.get();
    }
    /**
     * Taken from the session at interface initialization, so a session must already exist when the
     * interface is first used.
     */
    IPRNode oNode = (IPRNode) PREngineProvider.getSession().getNodeContainer();

    String LISTENER_CLASS_NAME = "Data-SystemOperations-ListenerManagement-ListenerInfo";
    /**
     * Cached once, like oNode, so it always names the node that first loaded the interface.
     */
    String CURRENT_NODE_ID = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID();
    String CLUSTER_ID = "All Nodes";

    String REMOTE_LISTENER_ID = "pyListenerID";
    String REMOTE_LISTENER_TENANTNAME = "pyTenantName";
    String REMOTE_LISTENER_CLASS = "pyListenerClass";
    String REMOTE_LISTENER_CLASS_LABEL = "pyListenerClassLabel";
    String REMOTE_LISTENER_NAME = "pyListenerName";
    String REMOTE_LISTENER_INSNAME = "pyListenerInsName";
    String REMOTE_LAST_ACCESS = "pyLastAccess";
    String REMOTE_TIME_STARTED = "pyTimeStarted";
    String REMOTE_REQUEST_COUNT = "pyRequestCount";
    String REMOTE_PENDING_REQUEST_COUNT = "pyPendingRequestCount";
    String REMOTE_PROCESSED_REQUEST_COUNT = "pyProcessedRequestCount";
    String REMOTE_REQUEST_PROCESSING_TIME_TOTAL = "pyRequestProcessingTimeTotal";
    String REMOTE_RECENT_REQUEST_PROCESSING_TIME_AVERAGE = "pyRecentRequestProcessingTimeAvg";
    String REMOTE_LAST_REQUEST = "pyLastRequest";
    String REMOTE_ERROR_COUNT = "pyErrorCount";
    String REMOTE_LAST_ERROR = "pyLastError";
    String REMOTE_LISTENER_JAVA_CLASS = "pyListenerJavaClass";
    String REMOTE_LISTENER_SERVER_NAME = "pyServerName";
    String REMOTE_NODE_ID = "pyNodeId";
    String REMOTE_IS_SELECTED = "pyIsSelected";
    String REMOTE_STATUS = "pyStatus";
    String REMOTE_DISPLAY_STATUS = "pyDisplayStatus";

    String YES = "Yes";
    String NO = "No";

    String STOP_OPERATION_FAILED_MESSAGE = "Stop operation failed";
    String RESTART_OPERATION_FAILED_MESSAGE = "Restart operation failed";
    String PZINSKEY_CANNOT_BE_BLANK = "pzInsKey cannot be blank";

   
    ClipboardPage executeCommand();

    /**
     * Returns empty for a null map or one without "OperationErrorMessage". Otherwise that entry
     * becomes the heading, and each other non-blank entry becomes a line. For example,
     * {OperationErrorMessage=x, L1=timeout, L2=""} yields "Error details: x\n- Listener: L1,
     * error: timeout\n". Listener lines follow the map's iteration order.
     */
    default Optional<String> getDetailedErrorMessagePerListener(Map<String,String> errorsMap){
        if(Objects.nonNull(errorsMap) && errorsMap.containsKey("OperationErrorMessage"))
        {
            StringBuilder sb = new StringBuilder();
            String detailedErrorInfo = errorsMap.get("OperationErrorMessage");
            sb.append(String.format("Error details: %s", detailedErrorInfo));
            sb.append("\n");
            // Excluding the summary key stops it from being listed again as if it were a listener.
            errorsMap.entrySet().stream().filter(entry -> !"OperationErrorMessage".equals(entry.getKey()))
                    .filter(entry -> StringUtils.isNotBlank(entry.getValue()))
                    .forEach(entry -> {
                        sb.append(String.format("- Listener: %s, error: %s", entry.getKey(), entry.getValue()));
                        sb.append("\n");
                    });
            return Optional.of(sb.toString());
        }
        return Optional.empty();
    }
}
