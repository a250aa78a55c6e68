/*
 * Stand-in for javax.rules.ObjectFilter of the JSR-94 rule engine API, which no registry serves.
 * Called members only.
 */
package javax.rules;

import java.io.Serializable;

public interface ObjectFilter extends Serializable {
    Object filter(Object object);

    void reset();
}
