/*
 * Stand-in for javax.rules.admin.LocalRuleExecutionSetProvider of the JSR-94 rule engine API,
 * which no registry serves. Called members only.
 */
package javax.rules.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

public interface LocalRuleExecutionSetProvider {
    RuleExecutionSet createRuleExecutionSet(InputStream ruleExecutionSetStream, Map properties)
            throws RuleExecutionSetCreateException, IOException;

    RuleExecutionSet createRuleExecutionSet(Reader ruleExecutionSetReader, Map properties)
            throws RuleExecutionSetCreateException, IOException;

    RuleExecutionSet createRuleExecutionSet(Object ruleExecutionSetAst, Map properties)
            throws RuleExecutionSetCreateException;
}
