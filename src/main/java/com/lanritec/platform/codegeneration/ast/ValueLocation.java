package com.lanritec.platform.codegeneration.ast;

import com.lanritec.platform.clipboard.property.Property;

/**
 * 
 * ValueLocation abstracts away the differences between Property and direct Java usage property access. Additionally, it's also aware of meta-data on the node value. ASTNodes that needs to
 * store object able to report errors and move value between property is expected to use {@link ValueLocation}.
 * 
 *
 * @param <T> Some Java object that represents the value
 */
public interface ValueLocation<T> {

    /**
     * Programmatic (Java-object) representation of the value node in Java
     * 
     * @return value in Java representation
     */
    T value();

    /**
     * Registers an error message on the logically represented property in the underlying implementation (e.g. adds node-errors)
     * 
     * @param msgId id of the message
     * @param msg text of the message
     */
    void registerError(String msgId, String msg);
    
    /**
     * @return Property associated with this {@link ValueLocation}. Null if no underlying property
     */
    Property prop();

}
