/*
 * Stand-in for javax.rules.RuleExecutionSetNotFoundException,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;


public class RuleExecutionSetNotFoundException extends RuleException
{
    public RuleExecutionSetNotFoundException(String aMessage)
    {
        super(aMessage);
    }

    public RuleExecutionSetNotFoundException(String aMessage, Exception aCause)
    {
        super(aMessage, aCause);
    }
}
