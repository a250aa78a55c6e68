/*
 * Stand-in for javax.rules.admin.RuleExecutionSetProvider,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules.admin;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

import org.w3c.dom.Element;

public interface RuleExecutionSetProvider
{
    RuleExecutionSet createRuleExecutionSet(Element anElement, Map aProperties)
        throws RuleExecutionSetCreateException, RemoteException;

    RuleExecutionSet createRuleExecutionSet(Serializable anAst, Map aProperties)
        throws RuleExecutionSetCreateException, RemoteException;

    RuleExecutionSet createRuleExecutionSet(String aUri, Map aProperties)
        throws RuleExecutionSetCreateException, IOException, RemoteException;
}
