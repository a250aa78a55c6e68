/*
 * Stand-in for javax.rules.admin.RuleExecutionSetCreateException,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules.admin;

import javax.rules.RuleException;

public class RuleExecutionSetCreateException extends RuleException
{
    public RuleExecutionSetCreateException(String aMessage)
    {
        super(aMessage);
    }

    public RuleExecutionSetCreateException(String aMessage, Exception aCause)
    {
        super(aMessage, aCause);
    }
}
