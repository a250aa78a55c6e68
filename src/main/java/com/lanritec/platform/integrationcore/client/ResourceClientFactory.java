/*
 * Contract for factories of resource clients, with named options that shape the clients made after
 * they are set and that can be removed again by name.
 */
package com.lanritec.platform.integrationcore.client;

import java.util.Map;

/**
 * Makes the clients of one kind of resource. Options set on the factory apply to the clients it
 * makes afterwards.
 *
 * @param <T> the kind of client
 */
public interface ResourceClientFactory<T extends ResourceClient> {

    /**
     * @return a client built from the factory's options and the given parameters
     */
    T getClient(Map aParameters) throws Exception;

    /**
     * @return a client built from the factory's options
     */
    T getClient();

    void setOption(String aName, Object aValue);

    void resetOption(String aName);
}
