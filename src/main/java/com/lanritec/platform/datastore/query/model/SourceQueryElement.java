/*
 * Holds only a link to its source element. accept routes visitors to the visit overload for this
 * type, and equality, hashing and toString come from AbstractQueryElement.
 */
package com.lanritec.platform.datastore.query.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.QueryElementVisitor;

public class SourceQueryElement extends AbstractQueryElement {

    /**
     * Stores the current version of this file
     */
    private static final String VERSION =
      ModuleVersion.register("$Id:$");

    public SourceQueryElement(QueryElement aSourceElement) {
        super(aSourceElement);
    }

    @Override
    public void accept(QueryElementVisitor aVisitor){
        aVisitor.visit(this);
    }
}
