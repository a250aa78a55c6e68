/*
 * Stand-in for javax.rules.RuleException of the JSR-94 rule engine API, which no registry
 * serves: the base of the API's checked exceptions.
 */
package javax.rules;

public class RuleException extends Exception {
    private static final long serialVersionUID = 1L;

    public RuleException(String message) {
        super(message);
    }

    public RuleException(String message, Exception cause) {
        super(message, cause);
    }
}
