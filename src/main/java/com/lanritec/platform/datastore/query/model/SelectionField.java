/*
 * Adds nothing to Field beyond a public constructor that takes the name. FilterField extends it
 * with a case-sensitivity flag.
 */
package com.lanritec.platform.datastore.query.model;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An operand of a filter: a property, a parameter or a literal, named as the report gives it.
 */
public class SelectionField extends Field {

    /**
    * Stores the current version of this file
    */
    private static final String VERSION =
    ModuleVersion.register("$Id:$");

    public SelectionField(String aName) {
        super(aName);
    }
}
