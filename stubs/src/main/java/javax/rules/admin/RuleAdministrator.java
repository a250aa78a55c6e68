/*
 * Stand-in for javax.rules.admin.RuleAdministrator,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules.admin;

import java.rmi.RemoteException;
import java.util.Map;

public interface RuleAdministrator
{
    RuleExecutionSetProvider getRuleExecutionSetProvider(Map aProperties) throws RemoteException;

    LocalRuleExecutionSetProvider getLocalRuleExecutionSetProvider(Map aProperties) throws RemoteException;

    void registerRuleExecutionSet(String aUri, RuleExecutionSet aSet, Map aProperties)
        throws RuleExecutionSetRegisterException, RemoteException;

    void deregisterRuleExecutionSet(String aUri, Map aProperties)
        throws RuleExecutionSetDeregistrationException, RemoteException;
}
