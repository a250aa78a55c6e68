/*
 * Stand-in for javax.rules.admin.RuleAdministrationException of the JSR-94 rule engine API,
 * which no registry serves.
 */
package javax.rules.admin;

import javax.rules.RuleException;

public class RuleAdministrationException extends RuleException {
    private static final long serialVersionUID = 1L;

    public RuleAdministrationException(String message) {
        super(message);
    }

    public RuleAdministrationException(String message, Exception cause) {
        super(message, cause);
    }
}
