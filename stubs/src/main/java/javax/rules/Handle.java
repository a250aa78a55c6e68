/*
 * Stand-in for javax.rules.Handle of the JSR-94 rule engine API, which no registry serves:
 * a marker for objects added to a stateful rule session.
 */
package javax.rules;

import java.io.Serializable;

public interface Handle extends Serializable {
}
