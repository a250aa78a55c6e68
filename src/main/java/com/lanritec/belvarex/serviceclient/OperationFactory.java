/*
 * Maps each PRPCOperation to the two objects that carry it out. One is an IOperation built from a
 * system's RequestParameters; the other is an IOperationHandler that processes the collected
 * success and failure responses. Both switches cover all eleven constants, so a new constant needs
 * a case in each or it reaches the UnsupportedOperationException default. The only data-driven
 * choice is for GETSTATUS, where a rollback status query gets a RollbackOperation.
 */
package com.lanritec.belvarex.serviceclient;

import com.google.common.base.Strings;
import com.lanritec.belvarex.serviceclient.operation.DefaultOperation;
import com.lanritec.belvarex.serviceclient.operation.IOperation;
import com.lanritec.belvarex.serviceclient.operation.custom.AppConfigOperation;
import com.lanritec.belvarex.serviceclient.operation.custom.ApplyDassOperation;
import com.lanritec.belvarex.serviceclient.operation.custom.ExportOperation;
import com.lanritec.belvarex.serviceclient.operation.custom.ExposeOperation;
import com.lanritec.belvarex.serviceclient.operation.custom.GetStatusOperation;
import com.lanritec.belvarex.serviceclient.operation.custom.ImportOperation;
import com.lanritec.belvarex.serviceclient.operation.custom.RestorePointOperation;
import com.lanritec.belvarex.serviceclient.operation.custom.RollbackOperation;
import com.lanritec.belvarex.serviceclient.operation.custom.UpdateAccessGroupOperation;
import com.lanritec.belvarex.serviceclient.operation.custom.hotfix.HotfixOperation;
import com.lanritec.belvarex.serviceclient.operation.handler.IOperationHandler;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.AppConfigOperationHandler;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.ApplyDassOperationHandler;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.ExportOperationHandler;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.ExposeOperationHandler;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.GetStatusOperationHandler;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.HotfixOperationHandler;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.ImportOperationHandler;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.RestorePointOperationHandler;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.RollbackOperationHandler;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.UpdateAccessGroupHandler;

public class OperationFactory {

    private static final String VERSION = "$Id: OperationFactory.java 187261 2016-04-13 09:26:59Z asmith $";

    private static final LogHelper oLog = new LogHelper(OperationFactory.class);

    /**
     * Private constructor: the class offers only static factory methods.
     */
    private OperationFactory() {
    }

    /**
     * Returns the appropriate Response Handler specific to each operation
     * 
     * @param operation
     * @return IOperationHandler operation's ResponseHandler
     */
    @SuppressWarnings("unchecked")
    public static <T> IOperationHandler<T> createResponseHandler(final PRPCOperation operation) {

        // Passes a null folder name, so handlers built through this overload receive no output
        // directory.
        return createResponseHandler(operation, null);
    }

    /**
     * Returns the appropriate Response Handler specific to each operation
     * 
     * @param operation
     * @param aDirName
     * @return IOperationHandler operation's ResponseHandler
     */
    @SuppressWarnings("unchecked")
    public static <T> IOperationHandler<T> createResponseHandler(final PRPCOperation operation, final String aDirName) {

        oLog.debug("Handler for operation {}", operation.name());

        // The cast to IOperationHandler<T> is unchecked because T is chosen by the caller and
        // erased at runtime; a mismatched T shows up only later, where the handler's typed values
        // are used.
        switch (operation) {

        case DEFAULT:
            // DEFAULT's handler is nested in DefaultOperation and is the only one built without
            // the folder name.
            return (IOperationHandler<T>) new DefaultOperation.DefaultOperationHandler();
        case EXPORT:
            return (IOperationHandler<T>) new ExportOperationHandler(aDirName);
        case EXPOSE:
            return (IOperationHandler<T>) new ExposeOperationHandler(aDirName);
        case GETSTATUS:
            // GETSTATUS always gets GetStatusOperationHandler here, even when getOperation returns
            // a RollbackOperation for a rollback status query.
            return (IOperationHandler<T>) new GetStatusOperationHandler(aDirName);
        case HOTFIX:
            return (IOperationHandler<T>) new HotfixOperationHandler(aDirName);
        case IMPORT:
            return (IOperationHandler<T>) new ImportOperationHandler(aDirName);
        case ROLLBACK:
            return (IOperationHandler<T>) new RollbackOperationHandler(aDirName);
        case MANAGERESTOREPOINTS:
            return (IOperationHandler<T>) new RestorePointOperationHandler(aDirName);
        case UPDATEACCESSGROUP:
            return (IOperationHandler<T>) new UpdateAccessGroupHandler(aDirName);
        case APPCONFIG:
            return (IOperationHandler<T>) new AppConfigOperationHandler(aDirName);
        case UPDATEDASS:
            return (IOperationHandler<T>) new ApplyDassOperationHandler(aDirName);
        default:
            // Reached only by a constant with no case above; with the current enum every constant
            // is covered.
            throw new UnsupportedOperationException(operation + " Not Supported");
        }
    }

    /**
     * 
     * Returns the appropriate IOperation specific to each operation
     * 
     * @param operation
     * @param parameters
     * 
     * @return IOperation operation object
     */
    public static IOperation getOperation(final PRPCOperation operation, final RequestParameters parameters) {
        oLog.debug("Operation object for {}", operation.name());

        // Each call returns a new operation object for the given parameters; unlike the handler
        // factory, this one takes no output folder.
        switch (operation) {

        case DEFAULT:
            return new DefaultOperation(parameters);
        case EXPORT:
            return new ExportOperation(parameters);
        case EXPOSE:
            return new ExposeOperation(parameters);
        case GETSTATUS:
            // A status query whose getstatus.operationName is rollback in any case, e.g. Rollback,
            // becomes a RollbackOperation with its flag set to true. Any other or missing value,
            // e.g. import, gives a GetStatusOperation.
            if (isRollbackStatus(parameters)) {
                return new RollbackOperation(parameters, true);
            }

            return new GetStatusOperation(parameters);
        case HOTFIX:
            return new HotfixOperation(parameters);
        case IMPORT:
            return new ImportOperation(parameters);
        case ROLLBACK:
            return new RollbackOperation(parameters);
        case MANAGERESTOREPOINTS:
            return new RestorePointOperation(parameters);
        case UPDATEACCESSGROUP:
            return new UpdateAccessGroupOperation(parameters);
        case APPCONFIG:
            return new AppConfigOperation(parameters);
        case UPDATEDASS:
            return new ApplyDassOperation(parameters);
        default:
            // Same coverage as the handler switch; the message is just the constant's name.
            throw new UnsupportedOperationException(operation + "");
        }
    }

    /**
     * Checking whether the current getstatus request is for rollback import status
     * 
     * @param parameters
     * @return
     */
    private static boolean isRollbackStatus(RequestParameters parameters) {

        // The Guava check treats a null or empty value as not a rollback query before the
        // case-insensitive comparison against the text ROLLBACK.
        String opName = parameters.getValue("getstatus.operationName");

        return !Strings.isNullOrEmpty(opName) && PRPCOperation.ROLLBACK.name().equalsIgnoreCase(opName);
    }
}
