/*
 * Stand-in for javax.rules.StatefulRuleSession,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;

import java.rmi.RemoteException;
import java.util.List;

public interface StatefulRuleSession extends RuleSession
{
    boolean containsObject(Handle aHandle) throws RemoteException, InvalidRuleSessionException, InvalidHandleException;

    Handle addObject(Object anObject) throws RemoteException, InvalidRuleSessionException;

    List addObjects(List anObjects) throws RemoteException, InvalidRuleSessionException;

    void updateObject(Handle aHandle, Object anObject) throws RemoteException, InvalidRuleSessionException, InvalidHandleException;

    void removeObject(Handle aHandle) throws RemoteException, InvalidHandleException, InvalidRuleSessionException;

    List getObjects() throws RemoteException, InvalidRuleSessionException;

    List getHandles() throws RemoteException, InvalidRuleSessionException;

    List getObjects(ObjectFilter aFilter) throws RemoteException, InvalidRuleSessionException;

    void executeRules() throws RemoteException, InvalidRuleSessionException;

    void reset() throws RemoteException, InvalidRuleSessionException;

    Object getObject(Handle aHandle) throws RemoteException, InvalidHandleException, InvalidRuleSessionException;
}
