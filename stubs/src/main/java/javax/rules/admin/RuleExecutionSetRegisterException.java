/*
 * Stand-in for javax.rules.admin.RuleExecutionSetRegisterException,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules.admin;

import javax.rules.RuleException;

public class RuleExecutionSetRegisterException extends RuleException
{
    public RuleExecutionSetRegisterException(String aMessage)
    {
        super(aMessage);
    }

    public RuleExecutionSetRegisterException(String aMessage, Exception aCause)
    {
        super(aMessage, aCause);
    }
}
