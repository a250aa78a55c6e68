/*
 * Marks a named single value held by a page as one kind of clipboard property, and registers its
 * module version.
 */
package com.lanritec.platform.clipboard.rule.api;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A single value of type T held by a {@link Page} under a name.
 */
public interface Scalar<T> extends Property {

    public static final String VERSION = ModuleVersion.register("$Id:$");

}
