package com.lanritec.platform.codegeneration.ast.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.MessagingFeature;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.codegeneration.ast.ValueLocation;

/**
 * 
 * {@link ValueLocationImpl} abstracts away the differences between Property and direct Java usage property access. Additionally, it's also aware of meta-data on the node value.
 * 
 *
 * @param <T> Some Java object that represents the value
 */
public class ValueLocationImpl<T> implements ValueLocation<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private T value;
    private Property prop;

    /**
     * Accepts a value and optionally a Property object used to register error-information on.
     * 
     * @param value
     * @param prop
     */
    public ValueLocationImpl(T value, Property prop) {
        this.value = value;
        this.prop = prop;
    }

    /**
     * see {@link ValueLocation#value()}
     */
    @Override
    public T value() {
        return this.value;
    }

    /**
     * see {@link ValueLocation#prop()}
     */
    @Override
    public Property prop() {
        return this.prop;
    }
    
    /**
     * see {@link ValueLocation#registerError(String, String)} registration of error information on property, using the messaging feature.
     */
    @Override
    public void registerError(String msgId, String msg) {
        // prop is null when the location has no underlying property, so this call then throws a
        // NullPointerException; messaging must already be enabled on the page, as create does.
        MessagingFeature msgFeature = (MessagingFeature) this.prop.getFeature(Feature.MESSAGES);
        msgFeature.addMessage(msgId, msg);

    }
}
