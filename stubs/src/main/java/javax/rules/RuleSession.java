/*
 * Stand-in for javax.rules.RuleSession,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;

import java.io.Serializable;
import java.rmi.RemoteException;

public interface RuleSession extends Serializable
{
    RuleExecutionSetMetadata getRuleExecutionSetMetadata() throws InvalidRuleSessionException, RemoteException;

    void release() throws RemoteException, InvalidRuleSessionException;

    int getType() throws RemoteException, InvalidRuleSessionException;
}
