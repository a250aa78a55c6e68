/*
 * Stand-in for javax.rules.StatelessRuleSession,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;

import java.rmi.RemoteException;
import java.util.List;

public interface StatelessRuleSession extends RuleSession
{
    List executeRules(List anObjects) throws InvalidRuleSessionException, RemoteException;

    List executeRules(List anObjects, ObjectFilter aFilter) throws InvalidRuleSessionException, RemoteException;
}
