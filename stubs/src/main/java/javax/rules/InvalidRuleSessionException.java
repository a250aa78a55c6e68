/*
 * Stand-in for javax.rules.InvalidRuleSessionException,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;


public class InvalidRuleSessionException extends RuleException
{
    public InvalidRuleSessionException(String aMessage)
    {
        super(aMessage);
    }

    public InvalidRuleSessionException(String aMessage, Exception aCause)
    {
        super(aMessage, aCause);
    }
}
