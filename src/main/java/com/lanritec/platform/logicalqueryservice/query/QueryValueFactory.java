package com.lanritec.platform.logicalqueryservice.query;

import com.lanritec.platform.datastore.query.Value;

/**
 * For internal use only.
 */
public interface QueryValueFactory {

    /**
     * Creates new static value for query.
     *
     * @param value Scalar value for query.
     * @return {@link Value}
     */
    Value scalar(String value);

    /**
     * Creates new sequence of values for query.
     *
     * @param values Values
     * @return {@link Value}
     */
    Value many(Value... values);

    /**
     * Creates new dynamic value for query.
     *
     * @param propertyName Clipboard path to value that is query parameter.
     * @return {@link Value}
     */
    Value parameter(String propertyName);

    /**
     * Creates new dynamic value for query.
     *
     * @param propertyName Clipboard path to value that is query parameter.
     * @param className Pega class name of record used to perform query.
     * @return {@link Value}
     */
    Value parameter(String propertyName, String className);

    /**
     * Creates new dynamic value for query based on the page property
     *
     * @param pageName Name of the page holding the property.
     * @param propertyName Property from page.
     * @return {@link Value}
     */
    Value pageProperty(String pageName, String propertyName);

}
