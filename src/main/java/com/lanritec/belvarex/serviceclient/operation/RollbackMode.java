/*
 * Maps each rollback mode to the service identifier string it carries, which getServiceID()
 * returns.
 */
package com.lanritec.belvarex.serviceclient.operation;

/**
 * Rollback Enum Mode to handle the different enum types
 */
public enum RollbackMode {
    /**
     * The identifiers differ in case: "RollbackStatus" keeps its capitals while the other two are
     * all lowercase.
     */
    ASYNC("rollbackasync"), SYNC("rollback"), STATUS("RollbackStatus");
    
    public static final String COPYRIGHT = "Copyright (c) 2016 Example Software Ltd.";
    public static final String VERSION = "$Id: ExposeOperation.java 165291 2015-11-25 08:44:47Z DeveloperOne $";

    private final String serviceID;
    
    RollbackMode(String serviceID){
        this.serviceID = serviceID;
    }
    
    public String getServiceID(){
        return this.serviceID;
    }
}
