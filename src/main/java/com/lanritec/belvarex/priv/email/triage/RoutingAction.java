/*
 * Read-only view of one routing decision for an email: an action type, plus case flow, case class,
 * operator, work queue and automatic reply values.
 */
package com.lanritec.belvarex.priv.email.triage;

public interface RoutingAction {
    static final String COPYRIGHT = "Copyright (c) 2018 Example Vendor Ltd.";
    static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: RoutingAction.java 0 2019-10-10 14:59:45Z - $");

    String getActionType();
    String getCaseFlow();
    String getCaseClassName();
    String getOperator();
    String getWorkQueue();
    String getAutomaticReply();
}
