/*
 * Stand-in for javax.rules.admin.RuleExecutionSetCreateException of the JSR-94 rule engine API,
 * which no registry serves.
 */
package javax.rules.admin;

public class RuleExecutionSetCreateException extends RuleAdministrationException {
    private static final long serialVersionUID = 1L;

    public RuleExecutionSetCreateException(String message) {
        super(message);
    }

    public RuleExecutionSetCreateException(String message, Exception cause) {
        super(message, cause);
    }
}
