/*
 * Stand-in for javax.rules.admin.Rule of the JSR-94 rule engine API, which no registry serves.
 * Called members only.
 */
package javax.rules.admin;

import java.io.Serializable;

public interface Rule extends Serializable {
    String getName();

    String getDescription();

    Object getProperty(Object key);

    void setProperty(Object key, Object value);
}
