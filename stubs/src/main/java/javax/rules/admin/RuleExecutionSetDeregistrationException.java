/*
 * Stand-in for javax.rules.admin.RuleExecutionSetDeregistrationException,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules.admin;

import javax.rules.RuleException;

public class RuleExecutionSetDeregistrationException extends RuleException
{
    public RuleExecutionSetDeregistrationException(String aMessage)
    {
        super(aMessage);
    }

    public RuleExecutionSetDeregistrationException(String aMessage, Exception aCause)
    {
        super(aMessage, aCause);
    }
}
