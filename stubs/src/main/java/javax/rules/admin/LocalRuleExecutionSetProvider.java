/*
 * Stand-in for javax.rules.admin.LocalRuleExecutionSetProvider,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

public interface LocalRuleExecutionSetProvider
{
    RuleExecutionSet createRuleExecutionSet(InputStream aStream, Map aProperties)
        throws RuleExecutionSetCreateException, IOException;

    RuleExecutionSet createRuleExecutionSet(Reader aReader, Map aProperties)
        throws RuleExecutionSetCreateException, IOException;

    RuleExecutionSet createRuleExecutionSet(Object anObject, Map aProperties)
        throws RuleExecutionSetCreateException;
}
