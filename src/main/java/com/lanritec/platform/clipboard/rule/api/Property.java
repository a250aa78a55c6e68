/*
 * Base contract for clipboard values: copying, clearing, an emptiness check and a size; Page
 * extends it with named children.
 */
package com.lanritec.platform.clipboard.rule.api;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface Property {

    public static final String COPYRIGHT = "Copyright (c) 2019  Example Corp.";

    public static final String VERSION = ModuleVersion.register("$Id:$");

    public Property copy();

    public void clear();

    public boolean isEmpty();

    public int size();
}
