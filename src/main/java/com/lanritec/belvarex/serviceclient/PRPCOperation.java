/*
 * Lists the operations the client can run, each carrying an operation name and a service name that
 * callers read through the getters.
 */
package com.lanritec.belvarex.serviceclient;

/**
 * PRPC operation supported
 * 
 * 
 */
public enum PRPCOperation {
    EXPOSE("expose", "Expose"),
    /**
     * DEFAULT and ROLLBACK carry an empty service name. The command-line action is matched against
     * the uppercased constant name, not against opName.
     */
    IMPORT("import", "Import"), EXPORT("export", "Export"), HOTFIX("hotfix", "Hotfix"), GETSTATUS("getstatus", "GetStatus"), DEFAULT("default", ""), ROLLBACK(
            "rollback",
            ""),

    UPDATEACCESSGROUP("updateAccessGroup", "updateAccessGroup"), MANAGERESTOREPOINTS("manageRestorePoints", "RestorePoint"),APPCONFIG("appConfig", "AppConfig"),UPDATEDASS("updateDASS", "UpdateDynamicSystemSettings");

    private static final String VERSION = "$Id: PRPCOperation.java 203464 2016-07-14 11:29:28Z asmith $";

    /**
     * Mixed-case identifier such as updateAccessGroup or manageRestorePoints, distinct from the
     * constant name.
     */
    private final String opName;

    private final String serviceName;

    /**
     * constructor
     * 
     * @param operation
     * @param property
     */
    private PRPCOperation(final String operation, final String property) {
        opName = operation;
        serviceName = property;
    }

    /**
     * @return the service name
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @return the operation
     */
    public String getOperationName() {
        return opName;
    }
}
