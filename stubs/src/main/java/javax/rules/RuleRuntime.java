/*
 * Stand-in for javax.rules.RuleRuntime,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Creates rule sessions on registered rule execution sets.
 */
public interface RuleRuntime extends Serializable
{
    int STATEFUL_SESSION_TYPE = 0;

    int STATELESS_SESSION_TYPE = 1;

    RuleSession createRuleSession(String aUri, Map aProperties, int aRuleSessionType)
        throws RuleSessionTypeUnsupportedException, RuleSessionCreateException,
               RuleExecutionSetNotFoundException, RemoteException;

    List getRegistrations() throws RemoteException;
}
