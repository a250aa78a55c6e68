/*
 * A query value given as text and visitable by a ValueVisitor.
 */
package com.lanritec.platform.datastore.query;

import com.lanritec.platform.datastore.query.model.value.ValueVisitor;

public interface Value {

    String getValue();

    void accept(ValueVisitor visitor);
}
