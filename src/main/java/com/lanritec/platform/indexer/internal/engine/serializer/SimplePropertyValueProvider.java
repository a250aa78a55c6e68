/*
 * Adapts any function from ClipboardProperty to Object into a PropertyValueProvider, so that a
 * property getter can serve as a provider without a dedicated class.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.google.inject.assistedinject.Assisted;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueProvider;

import java.util.function.Function;

import javax.inject.Inject;

public class SimplePropertyValueProvider implements PropertyValueProvider {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Function<ClipboardProperty, Object> clipboardPropertyMethod;

    @Inject
    public SimplePropertyValueProvider(@Assisted final Function<ClipboardProperty, Object> clipboardPropertyMethod) {
        this.clipboardPropertyMethod = clipboardPropertyMethod;
    }

    @Override
    public Object valueOf(ClipboardProperty clipboardProperty) {
        // Returns exactly what the function returns, null included; exceptions from the function
        // propagate.
        return clipboardPropertyMethod.apply(clipboardProperty);
    }
}
