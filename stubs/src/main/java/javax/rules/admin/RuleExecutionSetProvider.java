/*
 * Stand-in for javax.rules.admin.RuleExecutionSetProvider of the JSR-94 rule engine API, which
 * no registry serves. Called members only.
 */
package javax.rules.admin;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import org.w3c.dom.Element;

public interface RuleExecutionSetProvider extends Remote {
    RuleExecutionSet createRuleExecutionSet(Element ruleExecutionSetElement, Map properties)
            throws RuleExecutionSetCreateException, RemoteException;

    RuleExecutionSet createRuleExecutionSet(Serializable ruleExecutionSetAst, Map properties)
            throws RuleExecutionSetCreateException, RemoteException;

    RuleExecutionSet createRuleExecutionSet(String ruleExecutionSetUri, Map properties)
            throws RuleExecutionSetCreateException, IOException, RemoteException;
}
