/*
 * Concrete list location that keeps the element locations and backing list in ValueLocationImpl;
 * LocationFactory passes null for both when the page lacks the list.
 */
package com.lanritec.platform.codegeneration.ast.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.codegeneration.ast.ListLocation;
import com.lanritec.platform.codegeneration.ast.ValueLocation;

import java.util.List;

public class ListLocationImpl<T> extends ValueLocationImpl<List<ValueLocation<T>>> implements ListLocation<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public ListLocationImpl(List<ValueLocation<T>> value, Property prop) {
        super(value, prop);
    }

}
