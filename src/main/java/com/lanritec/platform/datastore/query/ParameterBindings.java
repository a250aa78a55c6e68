/*
 * As a functional interface it can be given as a lambda; for example, name -> Optional.empty()
 * leaves every parameter unset.
 */
package com.lanritec.platform.datastore.query;

import java.util.Optional;

/**
 * Gives the value bound to a query parameter, if the parameter is set.
 */
@FunctionalInterface
public interface ParameterBindings {

    /**
     * Stores the current version of this file
     */
    String VERSION = "$Id:$";

    Optional<Value> get(String parameterName);
}
