/*
 * Stand-in for javax.rules.InvalidHandleException,
 * part of the Java Rule Engine API (JSR-94), which no Maven repository serves.
 * Called members only.
 */
package javax.rules;


public class InvalidHandleException extends RuleException
{
    public InvalidHandleException(String aMessage)
    {
        super(aMessage);
    }

    public InvalidHandleException(String aMessage, Exception aCause)
    {
        super(aMessage, aCause);
    }
}
