/*
 * Concrete group location that stores the key-to-location map and its backing property in
 * ValueLocationImpl; LocationFactory passes a null page and an empty map when the group is absent.
 */
package com.lanritec.platform.codegeneration.ast.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.codegeneration.ast.GroupLocation;
import com.lanritec.platform.codegeneration.ast.ValueLocation;

import java.util.Map;

public class GroupLocationImpl<T> extends ValueLocationImpl<Map<String, ValueLocation<T>>> implements GroupLocation<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    public GroupLocationImpl(Map<String, ValueLocation<T>> value, Property prop) {
        super(value, prop);
    }

}
